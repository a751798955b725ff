/*
 * Parses a sync status object from JSON with Jackson streaming; writing JSON is not supported, and
 * toJson throws. The two tick counters are read as longs. RfVirtualFiles becomes a list of
 * FileEntry objects, and null elements are dropped.
 */
package app.model.sync

import json.JsonModel
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

class SyncState : JsonModel {
    companion object

    var largestTick: Long = 0
    var shareTick: Long = 0
    var rfVirtualFiles: MutableList<FileEntry>? = null

    override fun toJson(generator: JsonGenerator) {

        throw UnsupportedOperationException()
    }

    override fun fromJson(parser: JsonParser) {
        while (parser.nextToken() !== JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            parser.nextToken()
            if ("RfVirtualFiles" == fieldName) {
                // Replaces any earlier list and presizes it for 200 entries; a JSON null leaves it
                // empty rather than null.
                rfVirtualFiles = ArrayList(200)
                if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                    while (parser.nextToken() !==
                        JsonToken.END_ARRAY
                    ) {
                        if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                            val fileEntry = FileEntry()
                            fileEntry.fromJson(parser)
                            rfVirtualFiles!!.add(fileEntry)
                        }
                    }
                }
            } else if ("ShareTick" == fieldName) {
                shareTick = parser.longValue
            } else if ("LargestTick" == fieldName) {
                largestTick = parser.longValue
            } else {
                // Unrecognized fields are skipped whole, so the parser stays aligned on field
                // names.
                parser.skipChildren()
            }
        }
    }
}
