/*
 * Holds one shared instance and a static, mutable list that starts with three vendor strings, both
 * set once in the static initializer. The list is an anonymous ArrayList subclass. Its
 * Object-typed contains, indexOf, lastIndexOf and remove return false or -1 for arguments that are
 * neither null nor a String, without searching. Null and String arguments go to the normal
 * ArrayList lookup. The extra String-typed helpers forward straight to the base ArrayList methods.
 */
package analytics.calibration;

import java.util.ArrayList;

public final class VendorRegistry {
    public static final VendorRegistry instance;

    /**
     * Public and mutable, so an add or remove by any caller changes the list for everyone; after
     * class initialization it holds three entries in the order added below.
     */
    public static final ArrayList<String> vendors;

    static {
        // The final fields can only be assigned here, and each is assigned exactly once when the
        // class initializes.
        VendorRegistry registry = new VendorRegistry();
        instance = registry;
        vendors = new ArrayList<String>() {
            {
                add("HUAWEI");
                add("OPPO");
                add("vivo");
            }

            public int count() {
                return super.size();
            }

            // The int argument selects ArrayList.remove(int), not the remove(Object) override
            // below; it returns the removed element and throws IndexOutOfBoundsException for an
            // index outside 0 to size minus 1.
            public final String removeAt(int index) {
                return (String)this.remove(index);
            }

            // Calls the base contains directly, skipping the type check in the override; a String
            // argument would pass that check anyway.
            public boolean containsVendor(String element) {
                return super.contains(element);
            }

            public int indexOfVendor(String element) {
                return super.indexOf(element);
            }

            public String removeByIndex(int index) {
                return (String)this.remove(index);
            }

            public int lastIndexOfVendor(String element) {
                return super.lastIndexOf(element);
            }

            // Non-String elements are rejected; null is passed through to the list
            @Override
            public final boolean contains(Object element) {
                boolean result;
                // Null gives false and a String gives false, so both reach the list search; any
                // other type gives true. For example, contains(42) returns false at once, and
                // contains(null) returns false unless a null was added.
                if (element == null ? false : !(element instanceof String)) {
                    result = false;
                } else {
                    result = super.contains((String)element);
                }

                return result;
            }

            // Removes only the first equal element and reports whether one was found.
            public boolean removeVendor(String element) {
                return super.remove(element);
            }

            @Override
            public final int indexOf(Object element) {
                int result;
                // Same type guard as contains, with -1 meaning not found.
                if (element == null ? false : !(element instanceof String)) {
                    result = -1;
                } else {
                    result = super.indexOf((String)element);
                }

                return result;
            }

            @Override
            public final int lastIndexOf(Object element) {
                int result;
                if (element == null ? false : !(element instanceof String)) {
                    result = -1;
                } else {
                    result = super.lastIndexOf((String)element);
                }

                return result;
            }

            @Override
            public final boolean remove(Object element) {
                boolean result;
                if (element == null ? false : !(element instanceof String)) {
                    result = false;
                } else {
                    result = super.remove((String)element);
                }

                return result;
            }

            @Override
            public final int size() {
                // Plain delegation; count() returns the same value.
                return super.size();
            }
        };
    }
}
