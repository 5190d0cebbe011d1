package listener

/**
 * Load progress of one ad loader, as its lifecycle observers follow it.
 */
interface AdLoadListener {
    fun onLoadStart()

    fun onLoadFinished(success: Boolean)

    /**
     * What the SDK callbacks call with the load outcome.
     */
    fun onLoadResult(success: Boolean) {
        onLoadFinished(success)
    }
}
