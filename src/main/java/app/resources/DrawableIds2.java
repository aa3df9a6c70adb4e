package app.resources;

public final class DrawableIds2 {
    public static final int categoryDefault = R.drawable.category_default;
    public static final int categoryDefaultLarge = R.drawable.category_default_large;
    public static final int ic_notification = R.drawable.ic_notification;
    public static final int icClose = R.drawable.ic_close;
    public static final int icMicrophone = R.drawable.ic_microphone;
    public static final int iconPrimary = R.drawable.icon_primary;
    public static final int iconSecondary = R.drawable.icon_secondary;
    public static final int icViewCompact = R.drawable.ic_view_compact;
    public static final int icViewNormal = R.drawable.ic_view_normal;
    public static final int icViewWide = R.drawable.ic_view_wide;
    public static final int itemIconSet = R.drawable.item_icon_set;
    public static final int itemIconUnset = R.drawable.item_icon_unset;
    public static final int pausedAnimation = R.drawable.paused_animation;
    public static final int playingAnimation = R.drawable.playing_animation;
    public static final int progressBarDrawable = R.drawable.progress_bar_drawable;
    public static final int tabIcon1 = R.drawable.tab_icon_1;
    public static final int tabIcon10 = R.drawable.tab_icon_10;
    public static final int tabIcon11 = R.drawable.tab_icon_11;
    public static final int tabIcon12 = R.drawable.tab_icon_12;
    public static final int tabIcon2 = R.drawable.tab_icon_2;
    public static final int tabIcon3 = R.drawable.tab_icon_3;
    public static final int tabIcon5 = R.drawable.tab_icon_5;
    public static final int tabIcon7 = R.drawable.tab_icon_7;
    public static final int tabIcon8 = R.drawable.tab_icon_8;
    public static final int tabIcon9 = R.drawable.tab_icon_9;
    public static final int taskIcon = R.drawable.task_icon;
    public static final int typeDefaultIcon = R.drawable.type_default_icon;
    public static final int typeOtherIcon = R.drawable.type_other_icon;
}
