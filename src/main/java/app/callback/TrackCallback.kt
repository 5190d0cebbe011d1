package app.callback

/** Called with the result code of a tracked event (0 when stored) and its message. */
typealias TrackCallback = (Int, String) -> Unit
