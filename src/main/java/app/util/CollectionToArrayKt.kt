/*
 * Copies a collection's elements into an array. The given array is reused when it is large enough,
 * and null is written just after the last element; otherwise a new array of the same component
 * type is allocated. The loop copes with an iterator that yields fewer or more elements than size
 * reported.
 */
package app.util

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    var result = array
    val size = collection.size
    var i = 0
    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    var arr = if (size <= result.size) result
    else java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>

    while (true) {
        arr[i++] = iterator.next()
        if (i < arr.size) {
            if (!iterator.hasNext()) {
                if (arr === result) {
                    result[i] = null
                    return result
                }
                // The collection yielded fewer elements than its size reported, so the new array
                // is trimmed to the count actually copied.
                result = arr.copyOf(i)
                return result
            }
        } else {
            if (!iterator.hasNext()) {
                return arr
            }
            // Grow the array by about half its size
            var newCapacity = i * 3 + 1 ushr 1
            if (newCapacity <= i) {
                if (i < Int.MAX_VALUE - 2) {
                    newCapacity = Int.MAX_VALUE - 2
                } else {
                    throw OutOfMemoryError()
                }
            }
            arr = arr.copyOf(newCapacity)
        }
    }
}
