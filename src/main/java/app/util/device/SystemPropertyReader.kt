package app.util.device

/** Reads an Android system property; null when it cannot be read. */
object SystemPropertyReader {
    fun getProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as String?
    } catch (e: Exception) {
        null
    }
}
