/*
 * Captures a generic Type, either from a subclass's type argument or from a given Type, normalizes
 * it with Gson's canonicalize, and keeps its raw class and hash code. Two instances are equal when
 * Gson judges their types equal, and toString prints the type through Gson.
 */
package types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

/** Holds a resolved generic type together with its raw class. */
public class GenericType<T> {
    public final Type resolvedType;
    public final Class<? super T> rawClass;
    public final int hash;

    /** Constructs a GenericType using its subclass's type parameter. */
    @SuppressWarnings("unchecked")
    public GenericType() {
        // An anonymous subclass such as new GenericType<List<String>>() {} yields List<String>
        // here with raw class List; a subclass without a type argument gets a plain Class and
        // fails.
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superClass;
        resolvedType = $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
        rawClass = (Class<? super T>) $Gson$Types.getRawType(resolvedType);
        // Computed once, since the type is final after construction.
        hash = resolvedType.hashCode();
    }

    public GenericType(Type type) {
        // A null type throws NullPointerException before any canonicalizing.
        Objects.requireNonNull(type);
        this.resolvedType = $Gson$Types.canonicalize(type);
        this.rawClass = (Class<? super T>) $Gson$Types.getRawType(resolvedType);
        this.hash = resolvedType.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof GenericType<?>
                && $Gson$Types.equals(resolvedType, ((GenericType) other).resolvedType);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(resolvedType);
    }
}
