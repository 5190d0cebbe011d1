package app.json

import org.json.JSONObject

/**
 * JsonObject backed by an org.json [JSONObject].
 *
 */
class JsonObjectImpl internal constructor(
    private val json: JSONObject
) : JsonObject {

    private fun getRaw(key: String): Any? {
        // A missing key gives null. Present values pass through JsonUtils.unwrap before the typed
        // getters convert them.
        return json.opt(key)?.let { JsonUtils.unwrap(it) }
    }

    @Synchronized
    override fun getInteger(key: String, def: Int?): Int? {
        return JsonUtils.optInteger(getRaw(key), def)
    }

    @Synchronized
    override fun getLong(key: String, def: Long?): Long? {
        return JsonUtils.optLong(getRaw(key), def)
    }

    @Synchronized
    override fun getDouble(key: String, def: Double?): Double? {
        return JsonUtils.optDouble(getRaw(key), def)
    }

    @Synchronized
    override fun getBoolean(key: String, def: Boolean?): Boolean? {
        return JsonUtils.optBoolean(getRaw(key), def)
    }

    @Synchronized
    override fun getString(key: String, def: String?): String? {
        return JsonUtils.optString(getRaw(key), def)
    }

    @Synchronized
    override fun getJsonObject(key: String, required: Boolean): JsonObject? {
        return JsonUtils.optJsonObject(getRaw(key), required)
    }

    @Synchronized
    override fun getJsonArray(key: String, required: Boolean): JsonArray? {
        return JsonUtils.optJsonArray(getRaw(key), required)
    }

    @Synchronized
    override fun getValue(key: String, required: Boolean): JsonValue? {
        val value = getRaw(key)
        // When required is true, a missing key yields a JSON-null JsonValue instead of null.
        return if (required || value != null) JsonValueImpl.of(value) else null
    }

    @Synchronized
    override fun toJsonValue(): JsonValue {
        return JsonValueImpl(this)
    }

    /**
     * Any exception from wrapping or from JSONObject.put is reported as false instead of being
     * thrown.
     */
    private fun put(key: String, value: Any?): Boolean {
        return try {
            json.put(key, JsonUtils.wrap(value))
            true
        } catch (ex: Exception) {
            false
        }
    }

    @Synchronized
    override fun setInt(key: String, value: Int): Boolean {
        return put(key, value)
    }

    @Synchronized
    fun setLong(key: String, value: Long): Boolean {
        return put(key, value)
    }

    @Synchronized
    fun setDouble(key: String, value: Double): Boolean {
        return put(key, value)
    }

    @Synchronized
    fun setBoolean(key: String, value: Boolean): Boolean {
        return put(key, value)
    }

    @Synchronized
    override fun setString(key: String, value: String): Boolean {
        return put(key, value)
    }

    @Synchronized
    override fun setJsonObject(key: String, value: JsonObject): Boolean {
        return put(key, value)
    }

    @Synchronized
    fun setJsonArray(key: String, value: JsonArray): Boolean {
        return put(key, value)
    }

    @Synchronized
    override fun setValue(key: String, value: JsonValue): Boolean {
        // The JsonValue's stored content is put, not the wrapper itself.
        return put(key, value.getValue())
    }

    @Synchronized
    override fun remove(key: String): Boolean {
        return json.remove(key) != null
    }

    @Synchronized
    override fun has(key: String): Boolean {
        return json.has(key)
    }

    @Synchronized
    override fun keys(): List<String> {
        val output = mutableListOf<String>()
        for (key in json.keys()) {
            output.add(key)
        }
        return output
    }

    @Synchronized
    override fun length(): Int {
        return json.length()
    }

    /**
     * This returns the backing JSONObject itself, so changes made through it bypass this object's
     * lock.
     */
    @get:Synchronized
    override val jsonObject: JSONObject
        get() = json

    @Synchronized
    override fun copy(): JsonObject? {
        // Makes a deep copy by serializing and reparsing. parse returns an empty object, not null,
        // if reparsing fails.
        return parse(json.toString())
    }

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
        other as JsonObjectImpl
        if (length() != other.length()) {
            return false
        }
        if (length() == 0) {
            return true
        }
        // Lengths are already equal, so matching every key here means the key sets are the same.
        for (key in json.keys()) {
            // A key whose value reads as null makes the objects unequal.
            val value = getRaw(key) ?: return false
            if (!other.isEqualValue(key, value)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the keys of other whose value is absent or different here, and ignores keys found
     * only in this object. For example, this {a:1,b:2} with other {a:1,b:3,c:4} gives {b:3,c:4}.
     */
    @Synchronized
    override fun difference(other: JsonObject): JsonObject? {
        val output = JsonObjectImpl(JSONObject())
        val otherJson = other.jsonObject
        // Wrapping other's backing object reads its values with the same unwrap as ours. Only this
        // object's lock is held.
        val source = JsonObjectImpl(otherJson)
        for (key in otherJson.keys()) {
            val value = source.getRaw(key) ?: continue
            if (!isEqualValue(key, value)) {
                output.put(key, value)
            }
        }
        return output
    }

    @Synchronized
    override fun merge(other: JsonObject) {
        val otherJson = other.jsonObject
        val source = JsonObjectImpl(otherJson)
        for (key in otherJson.keys()) {
            val value = source.getRaw(key) ?: continue
            // Values from other overwrite same-named keys here. Keys whose value reads as null are
            // skipped, and put failures are ignored.
            put(key, value)
        }
    }

    @Synchronized
    override fun isEqualValue(key: String, value: Any?): Boolean {
        var sourceValue: Any? = getRaw(key)
        val destinationValue: Any? = value
        // The stored value is rewrapped with JsonValueImpl.of to compare with a JsonValue
        // argument, since a raw value never equals the wrapper.
        if (destinationValue is JsonValue) {
            sourceValue = JsonValueImpl.of(sourceValue)
        }
        return destinationValue == sourceValue
    }

    @Synchronized
    override fun toJsonString(): String {
        return try {
            // Removes escaped forward slashes.
            json.toString(2).replace("\\/", "/")
        } catch (ex: Exception) {
            "{}"
        }
    }

    @Synchronized
    override fun toString(): String {
        return json.toString() ?: "{}"
    }

    companion object {

        fun empty(): JsonObject {
            return JsonObjectImpl(JSONObject())
        }

        fun parse(input: String): JsonObject? {
            return parseOrEmpty(input, true)
        }

        /**
         * With orEmpty true, bad input gives an empty object, so parse() never returns null.
         */
        fun parseOrEmpty(input: String, orEmpty: Boolean): JsonObject? {
            try {
                return JsonObjectImpl(JSONObject(input))
            } catch (ex: Exception) {
                if (orEmpty) {
                    return JsonObjectImpl(JSONObject())
                }
            }
            return null
        }
    }
}
