package app.json

import com.kochava.core.json.internal.JsonType
import org.json.JSONObject

/**
 * Defines a JSON value.
 *
 */
class JsonValueImpl constructor(value: Any?) : JsonValue {

    private val value: Any

    /**
     * Creates a new <code>JsonValue</code> object with the value passed in.  The value passed in cannot be null.
     *
     * @param value Object to be stored as a JSON value
     * @throws IllegalArgumentException Thrown if <code>value</code> is null
     */
    init {
        // The parameter type admits null, so this runtime check is what keeps the field non-null.
        // Use of() to map null to a JSON null instead.
        @Suppress("SENSELESS_COMPARISON")
        if (value != null) {
            this.value = value
        } else {
            throw IllegalArgumentException("Argument cannot be null")
        }
    }

    override val type: JsonType
        get() = JsonType.getType(value)

    /**
     * Returns the value stored in this JSON value.
     *
     * @return The stored value.
     */
    override fun getValue(): Any {
        return value
    }

    /**
     * Returns whether or not this value is a JSON object.
     *
     * @return True if it is a JSONObject already, false otherwise.
     */
    override fun isJsonObject(): Boolean {
        return type == JsonType.JsonObject
    }

    /**
     * Returns a JSON object built from the JSON value.
     *
     * @return A JSON object built out of the stored value.
     */
    override fun asJsonObject(): JsonObject? {
        return JsonUtils.optJsonObject(value, true)
    }

    /**
     * Returns whether or not this value is a JSON array.
     *
     * @return True if it is a JSONArray already, false otherwise
     */
    override fun isJsonArray(): Boolean {
        return type == JsonType.JsonArray
    }

    /**
     * Returns the JsonArray built from the JsonValue.
     *
     * @return A JsonArray built out of the stored value.
     */
    override fun asJsonArray(): JsonArray? {
        return JsonUtils.optJsonArray(value, true)
    }

    /**
     * Determines whether or not this object is a string.
     *
     * @return Whether or not this object is a string
     */
    override fun isString(): Boolean {
        return type == JsonType.String
    }

    /**
     * Returns whether or not this value is null.
     *
     * @return True if the type of the value is Null, false otherwise.
     */
    override fun isNull(): Boolean {
        return type == JsonType.Null
    }

    /**
     * Returns the string representation of this value, with an empty string as the default.
     *
     * @return String representation of this JSON value.
     */
    override fun getString(): String {
        return JsonUtils.optString(value, "")
    }

    /**
     * Determines if the type of the object is valid JSON.
     *
     * @return True if the type of the object is valid, False otherwise
     */
    override fun isValid(): Boolean {
        return type != JsonType.Invalid
    }

    override fun hashCode(): Int {
        val type = type
        // All invalid values hash the same through "invalid". Appending the type keeps equal text
        // of different types apart in the hash input.
        val valueString = if (type == JsonType.Invalid) "invalid" else value.toString()
        return valueString.plus(type).hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        other as JsonValueImpl
        val type = type
        if (type != other.type) {
            return false
        }
        return when (type) {
            // All invalid values are equal to each other, and so are all nulls. This matches
            // hashCode, which gives each of these groups one hash.
            JsonType.Invalid, JsonType.Null -> true
            else -> value == other.value
        }
    }

    override fun toString(): String {
        return if (type == JsonType.Invalid) "invalid" else value.toString()
    }

    companion object {
        private val NULL_VALUE = JSONObject.NULL
        /**
         * This sentinel is stored for unsupported types so the field stays non-null. equals and
         * hashCode treat all invalid values alike, so its identity never matters.
         */
        private val INVALID_VALUE = Any()

        /**
         * Wraps any object as a JsonValue; null becomes a JSON null and unsupported types an invalid value.
         */
        fun of(value: Any?): JsonValue {
            val type = JsonType.getType(value)
            // Both a Kotlin null and a value JsonType classifies as Null map to the shared
            // JSONObject.NULL.
            if (value == null || type == JsonType.Null) {
                return JsonValueImpl(NULL_VALUE)
            }

            return if (type == JsonType.Invalid) {
                JsonValueImpl(INVALID_VALUE)
            } else JsonValueImpl(value)
        }

        /**
         * Unlike of(), these skip the type check and store the value as given.
         */
        fun ofDouble(value: Double): JsonValue {
            return JsonValueImpl(value)
        }

        fun ofInt(value: Int): JsonValue {
            return JsonValueImpl(value)
        }

        fun ofLong(value: Long): JsonValue {
            return JsonValueImpl(value)
        }

        fun ofBoolean(value: Boolean): JsonValue {
            return JsonValueImpl(value)
        }

        fun ofNull(): JsonValue {
            return JsonValueImpl(NULL_VALUE)
        }
    }

}
