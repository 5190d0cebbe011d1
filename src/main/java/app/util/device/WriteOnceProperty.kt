/*
 * Delegate setter that accepts only the first non-null assignment. Later writes and null values
 * are logged and ignored.
 */
package app.util.device

import app.property.PropertySetter
import com.alsazo.analytics.utils.LogUtils
import kotlin.reflect.KProperty

class WriteOnceProperty<T> : PropertySetter<Any?, T> {
    private var value: T? = null

    override fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
        if (value != null || newValue == null) {
            LogUtils.e("illegal value ,can not set a exist value")
            return
        } else {
            value = newValue
        }
    }
}
