/*
 * Wraps a signals string with equality and hashing based on that string alone; its printed form
 * adds a fixed label in front.
 */
package ads.selection

class AdSelectionSignals(val signals : String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdSelectionSignals) return false
        return signals == other.signals
    }

    override fun hashCode(): Int {
        return signals.hashCode()
    }

    override fun toString(): String {
        return "AdSelectionSignals: ${signals}"
    }

}
