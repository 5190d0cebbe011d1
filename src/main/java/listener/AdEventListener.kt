package listener

/**
 * Show events of one ad.
 */
interface AdEventListener {
    fun onAdClicked()

    fun onAdDismissed()

    fun onAdShowFailed(message: String?)

    fun onAdShowed()
}
