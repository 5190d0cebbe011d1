/*
 * Creates one private instance lazily, synchronized, on first access.
 */
package analytics.calibration

class LazyHolder private constructor() {

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LazyHolder()
        }
    }
}
