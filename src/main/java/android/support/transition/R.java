package android.support.transition;

public final class R {

    public static final class id {
        public static final int action_container=0x7f100275;
        public static final int action_divider=0x7f10027c;
        public static final int action_image=0x7f100276;
        public static final int action_text=0x7f100277;
        public static final int actions=0x7f100284;
        public static final int async=0x7f10005b;
        public static final int blocking=0x7f10005c;
        public static final int chronometer=0x7f100281;
        public static final int forever=0x7f10005d;
        public static final int ghost_view=0x7f100012;
        public static final int icon=0x7f1000b9;
        public static final int icon_group=0x7f100285;
        public static final int info=0x7f100282;
        public static final int italic=0x7f10005e;
        public static final int line1=0x7f100015;
        public static final int line3=0x7f100016;
        public static final int normal=0x7f10002c;
        public static final int notification_background=0x7f100283;
        public static final int notification_main_column=0x7f10027e;
        public static final int notification_main_column_container=0x7f10027d;
        public static final int parent_matrix=0x7f100017;
        public static final int right_icon=0x7f100286;
        public static final int right_side=0x7f10027f;
        public static final int save_image_matrix=0x7f10001a;
        public static final int save_non_transition_alpha=0x7f10001b;
        public static final int save_scale_type=0x7f10001c;
        public static final int tag_transition_group=0x7f10001e;
        public static final int text=0x7f10001f;
        public static final int text2=0x7f100020;
        public static final int time=0x7f100280;
        public static final int title=0x7f100023;
        public static final int transition_current_scene=0x7f100024;
        public static final int transition_layout_save=0x7f100025;
        public static final int transition_position=0x7f100026;
        public static final int transition_scene_layoutid_cache=0x7f100027;
        public static final int transition_transform=0x7f100028;
    }
}
