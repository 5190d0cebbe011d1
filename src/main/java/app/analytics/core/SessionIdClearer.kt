/*
 * Acts as a (code, message) callback: code 0 removes "#session_id" from the manager's common
 * properties. Other codes are ignored, and so is the message.
 */
package app.analytics.core

internal class SessionIdClearer(private val manager: PropertyManager) : Function2<Int, String, Unit> {
    override fun invoke(p1: Int, p2: String) {
        clearSessionId(p1,p2)
    }

    fun clearSessionId(code: Int, message: String) {
        if (code == 0) {
            if (manager.commonProperties.containsKey("#session_id")) {
                manager.commonProperties.remove("#session_id")
            }
        }
    }
}
