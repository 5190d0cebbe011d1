package contract

/**
 * Marker for what a BaseViewModel takes or publishes.
 */
interface Action
