/*
 * Single-method setter with the same shape as Kotlin's delegated property setValue.
 */
package app.property;

import kotlin.reflect.KProperty;

public interface PropertySetter<T, V> {
    void setValue(T thisRef, KProperty<?> property, V value);
}
