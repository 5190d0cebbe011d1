package app.json

import org.json.JSONArray

/**
 * JsonArray backed by an org.json [JSONArray].
 *
 */
class JsonArrayImpl internal constructor(private var array: JSONArray) : JsonArray {

    @Synchronized
    override fun length(): Int {
        return array.length()
    }

    private fun getValue(index: Int): Any? {
        return array.opt(index)?.let { JsonUtils.unwrap(it) }
    }

    @Synchronized
    override fun getString(index: Int, def: String?): String {
        return JsonUtils.optString(getValue(index), null)
    }

    @Synchronized
    override fun getInteger(index: Int, def: Int?): Int? {
        return JsonUtils.optInteger(getValue(index), null)
    }

    @Synchronized
    override fun getDouble(index: Int, def: Double?): Double? {
        return JsonUtils.optDouble(getValue(index), null)
    }

    @Synchronized
    override fun getObject(index: Int, required: Boolean): JsonObject? {
        return JsonUtils.optJsonObject(getValue(index), required)
    }

    /**
     * When the scan runs, an equal element already present makes this return false without
     * appending. Otherwise the wrapped value is appended and true is returned.
     */
    private fun addValue(value: Any?, dedupe: Boolean): Boolean {
        if (!dedupe) {
            var match: Any?
            synchronized(this) {
                val count = length()
                for (i in 0 until count) {
                    match = getValue(i)
                    // Each element is rewrapped with JsonValueImpl.of so it can be compared with a
                    // JsonValue argument; a raw element never equals the wrapper.
                    if (value is JsonValue) {
                        match = JsonValueImpl.of(match)
                    }
                    if (value == match) {
                        return false
                    }
                }
            }
        }

        array.put(JsonUtils.wrap(value))
        return true
    }

    /**
     * The lock is held across the whole addValue call, so no other locked call can append between
     * the scan and the put.
     */
    @Synchronized
    fun addString(str: String, dedupe: Boolean): Boolean {
        return addValue(str, dedupe)
    }

    @Synchronized
    fun addObject(value: JsonObject, dedupe: Boolean): Boolean {
        return addValue(value, dedupe)
    }

    @Synchronized
    override fun getJsonArray(): JSONArray {
        return array
    }

    /**
     * The hash comes from the compact JSON text, so it changes whenever the array is mutated.
     */
    @Synchronized
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    @Synchronized
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        other as JsonArrayImpl
        if (length() != other.length()) {
            return false
        }
        if (length() == 0) {
            return true
        }
        for (i in 0 until length()) {
            // A null element makes the arrays unequal, even if the other array also holds null at
            // that index.
            val value = getValue(i) ?: return false
            val matches = synchronized(other) {
                var valueMatch = other.getValue(i)
                if (value is JsonValue) {
                    valueMatch = JsonValueImpl.of(valueMatch)
                }
                value == valueMatch
            }
            if (!matches) {
                return false
            }
        }
        return true
    }

    @Synchronized
    override fun toJsonString(): String {
        // The output is indented two spaces per level. If serialization throws, "[]" is returned.
        return try {
            // Removes escaped forward slashes.
            array.toString(2).replace("\\/", "/")
        } catch (ex: Exception) {
            "[]"
        }
    }

    @Synchronized
    override fun toString(): String {
        return array.toString() ?: "[]"
    }

    companion object {

        fun empty(): JsonArray {
            return JsonArrayImpl(JSONArray())
        }

        /**
         * Turns a string into a <code>JsonArray</code>.
         *
         * @param input String to be turned into the array.
         * @param suppressExceptions True to return an empty array if the string passed in is not valid JSON, false
         * to return null instead
         * @return JsonArray object contained inside the string
         */
        fun parse(input: String, suppressExceptions: Boolean): JsonArray? {
            // Never throws. Invalid input gives an empty array when suppressExceptions is true,
            // and null otherwise.
            try {
                return JsonArrayImpl(JSONArray(input))
            } catch (ex: Exception) {
                if (suppressExceptions) {
                    return JsonArrayImpl(JSONArray())
                }
            }
            return null
        }
    }
}
