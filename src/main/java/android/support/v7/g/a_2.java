/*
 * Holds constant tables of int identifiers in two nested classes, with no methods or state beyond
 * the constants. The first pairs three int arrays with named indexes, where each X_name constant
 * is a position inside array X, so code reading values collected for array X can pick one entry by
 * name. The second is a flat list of independent int identifiers. Nothing here computes values at
 * run time except the array setup in the static initializer.
 */
package android.support.v7.g;

public final class a_2 {

    /**
     * Each index constant is only meaningful against the array its prefix names: FontFamily_*
     * index FontFamily, FontFamilyFont_* index FontFamilyFont, RecyclerView_* index RecyclerView.
     */
    public static final class b {

        /**
         * Six entries, matched by the six FontFamily_* indexes 0 through 5, so every slot has
         * exactly one name.
         */
        public static final int[] FontFamily;
        /**
         * Declaration order does not follow index order; only the value counts, e.g.
         * FontFamilyFont_android_fontStyle = 2 selects the third element even though it is
         * declared second.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        /**
         * Eleven entries, covered by RecyclerView_* indexes 0 through 10 with no gaps or repeats.
         */
        public static final int[] RecyclerView;
        public static final int RecyclerView_fastScrollEnabled = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 9;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 10;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 8;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;

        static {
            FontFamily = new int[] {
                    2130772260, 2130772261, 2130772262, 2130772263, 2130772264, 2130772265
            };
            FontFamilyFont = new int[] {
                    16844082, 16844083, 16844095, 2130772266, 2130772267, 2130772268
            };
            // Example: RecyclerView_spanCount = 3 reads the fourth element here, and
            // RecyclerView_fastScrollHorizontalTrackDrawable = 10 reads the last.
            RecyclerView = new int[] {
                    16842948, 16842993, 2130772337, 2130772338, 2130772339, 2130772340, 2130772341, 2130772342, 2130772343, 2130772344,
                    2130772345
            };
        }
    }

    /**
     * Unlike the class above, these constants index nothing; each is a standalone identifier and
     * none is derived from another.
     */
    public static final class a_3 {

        public static final int compat_button_inset_horizontal_material = 2131361939;
        public static final int compat_button_inset_vertical_material = 2131361940;
        public static final int compat_button_padding_horizontal_material = 2131361941;
        public static final int compat_button_padding_vertical_material = 2131361942;
        public static final int compat_control_corner_material = 2131361943;
        public static final int fastscroll_default_thickness = 2131361979;
        public static final int fastscroll_margin = 2131361980;
        public static final int fastscroll_minimum_range = 2131361981;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361989;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131361990;
        public static final int item_touch_helper_swipe_escape_velocity = 2131361991;
        public static final int notification_action_icon_size = 2131361997;
        public static final int notification_action_text_size = 2131361998;
        public static final int notification_big_circle_margin = 2131361999;
        /**
         * Values are neither contiguous nor in declaration order (this one and the next few sit
         * apart from their neighbours), so no value may be computed by offsetting from another.
         */
        public static final int notification_content_margin_start = 2131361827;
        public static final int notification_large_icon_height = 2131362000;
        public static final int notification_large_icon_width = 2131362001;
        public static final int notification_main_column_padding_top = 2131361828;
        public static final int notification_media_narrow_margin = 2131361829;
        public static final int notification_right_icon_size = 2131362002;
        public static final int notification_right_side_padding_top = 2131361825;
        public static final int notification_small_icon_background_padding = 2131362003;
        public static final int notification_small_icon_size_as_large = 2131362004;
        public static final int notification_subtext_size = 2131362005;
        public static final int notification_top_pad = 2131362006;
        public static final int notification_top_pad_large_text = 2131362007;
    }
}
