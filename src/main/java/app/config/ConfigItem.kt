package app.config

/** One row of the `configs` table: key is `name`. */
data class ConfigItem(
    val key: String,
    val value: String?,
)
