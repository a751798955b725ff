/*
 * Fills a sync share model from JSON by streaming through it with a Jackson parser; writing JSON
 * is not supported, and toJson throws. fromJson walks the outer object and goes into the Data
 * object only. From Data's recognized fields it sets the user profile, managed shares, cookie, two
 * company lists and file-cache URLs. The parser must be positioned on the outer START_OBJECT when
 * fromJson is called, and it is left on that object's matching END_OBJECT.
 */
package app.model.sync

import json.JsonModel
import user.json.UserProfile
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

class ShareData : JsonModel {
    companion object

    val dataKey = "Data"
    var user: UserProfile? = null
    var managedShares: MutableList<ShareInfo>? = null
    var cookie: String? = null
    var filecacheUrls: MutableList<String>? = null
    /**
     * Starts empty and is only appended to, so a second fromJson call adds to the entries already
     * here instead of replacing them.
     */
    var sharingCompanies: MutableList<CompanyAssociation> = ArrayList()
    val allSharingCompanies: MutableList<CompanyAssociation> = ArrayList()
    override fun toJson(generator: JsonGenerator) {
        throw UnsupportedOperationException()
    }

    /**
     * Reads top-level fields until END_OBJECT. Only the value under dataKey is parsed; the others,
     * and a null Data, are skipped whole.
     */
    override fun fromJson(parser: JsonParser) {
        while (parser.nextToken() !== JsonToken.END_OBJECT) {
            val fieldName = parser.currentName
            // Moves onto the field's value, so each branch below sees the value's first token
            // (START_OBJECT, START_ARRAY, a scalar or VALUE_NULL) as the current token.
            parser.nextToken()
            if (dataKey == fieldName && parser.currentToken() !== JsonToken.VALUE_NULL) {
                // Reads Data's own fields up to its END_OBJECT; the outer loop then continues with
                // the next top-level field.
                while (parser.nextToken() !== JsonToken.END_OBJECT) {
                    val nestedField = parser.currentName
                    parser.nextToken()
                    if ("User" == nestedField) {
                        if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                            // The profile is built with six nulls and then filled by its own
                            // fromJson, which receives the parser on the value's START_OBJECT.
                            user = UserProfile(null, null, null, null, null, null)
                            user!!.fromJson(parser)
                        }
                    } else if ("ManagedShares" == nestedField) {
                        // A new list is made before the null check, so a JSON null gives an empty
                        // list rather than null; for example [null, {...}] yields one ShareInfo,
                        // because null elements are skipped.
                        managedShares = ArrayList()
                        if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                            while (parser.nextToken() !==
                                JsonToken.END_ARRAY
                            ) {
                                if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                                    val share = ShareInfo()
                                    share.fromJson(parser)
                                    managedShares!!.add(share)
                                }
                            }
                        }
                    } else if ("Cookie" == nestedField) {
                        cookie = parser.text
                    } else if ("SharingCompanies" == nestedField) {
                        // Unlike managedShares, no new list is made here: a null value leaves
                        // sharingCompanies as it was, and elements are appended to it.
                        if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                            while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                if (parser.currentToken() !==
                                    JsonToken.VALUE_NULL
                                ) {
                                    val share = CompanyAssociation()
                                    share.fromJson(parser)
                                    sharingCompanies.add(share)
                                }
                            }
                        }
                    } else if ("AllSharingCompanies" == nestedField) {
                        // Handled the same way as SharingCompanies, but the elements go into
                        // allSharingCompanies.
                        if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                            while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                if (parser.currentToken() !==
                                    JsonToken.VALUE_NULL
                                ) {
                                    val share = CompanyAssociation()
                                    share.fromJson(parser)
                                    allSharingCompanies.add(share)
                                }
                            }
                        }
                    } else if ("FilecacheUrls" == nestedField) {
                        // Each element's text is added without a null check, so this branch
                        // expects an array of string values.
                        filecacheUrls = ArrayList()
                        if (parser.currentToken() !== JsonToken.VALUE_NULL) {
                            while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                filecacheUrls!!.add(parser.text)
                            }
                        }
                    } else {
                        // For an object or array, skipChildren jumps to its closing token; a
                        // scalar stays in place. Either way, the next nextToken lands on the
                        // following field name.
                        parser.skipChildren()
                    }
                }
            } else {
                parser.skipChildren()
            }
        }
    }
}
