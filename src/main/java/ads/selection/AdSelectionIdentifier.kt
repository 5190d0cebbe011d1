/*
 * Wraps an identifier string; two instances are equal and hash alike when their strings match, and
 * each prints as the bare string.
 */
package ads.selection

class AdSelectionIdentifier(val identifier: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdSelectionIdentifier) return false
        return identifier == other.identifier
    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }

    override fun toString(): String {
        return identifier
    }
}
