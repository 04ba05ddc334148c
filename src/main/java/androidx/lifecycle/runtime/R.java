package androidx.lifecycle.runtime;

/**
 * Lifecycle runtime library resources.
 */
public final class R {
    // aapt-generated file.
    private R() {
    }

    /**
     * Lifecycle runtime id.
     */
    public static final class id {
        public static final int view_tree_lifecycle_owner = 2131363553;

        // aapt-generated file.
        private id() {
        }
    }
}
