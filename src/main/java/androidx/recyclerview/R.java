package androidx.recyclerview;

/**
 * RecyclerView library resources.
 */
public final class R {
    // aapt-generated file.
    private R() {
    }

    /**
     * RecyclerView attributes.
     */
    public static final class attr {
        // aapt-generated file.
        private attr() {
        }

        public static final int fastScrollEnabled = 2130968972;
        public static final int fastScrollHorizontalThumbDrawable = 2130968973;
        public static final int fastScrollHorizontalTrackDrawable = 2130968974;
        public static final int fastScrollVerticalThumbDrawable = 2130968975;
        public static final int fastScrollVerticalTrackDrawable = 2130968976;
        public static final int layoutManager = 2130969124;
        public static final int recyclerViewStyle = 2130969373;
        public static final int reverseLayout = 2130969378;
        public static final int spanCount = 2130969428;
        public static final int stackFromEnd = 2130969434;
    }

    /**
     * RecyclerView dimensions
     */
    public static final class dimen {
        // aapt-generated file.
        private dimen() {
        }

        public static final int fastscroll_default_thickness = 2131165341;
        public static final int fastscroll_margin = 2131165342;
        public static final int fastscroll_minimum_range = 2131165343;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165355;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165356;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165357;
    }

    /**
     * RecyclerView id.
     */
    public static final class id {
        // aapt-generated file.
        private id() {
        }

        public static final int item_touch_helper_previous_elevation = 2131362498;
    }

    /**
     * RecyclerView styleable.
     */
    public static final class styleable {
        // aapt-generated file.
        private styleable() {
        }

        public static final int[] RecyclerView =
                new int[]{
                        0x010100c4, 0x010100eb, 0x010100f1, 0x7f04018c,
                        0x7f04018d, 0x7f04018e, 0x7f04018f, 0x7f040190,
                        0x7f040224, 0x7f040322, 0x7f040354, 0x7f04035a
                };
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }
}
