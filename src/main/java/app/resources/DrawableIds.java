package app.resources;

public final class DrawableIds {
    public static final int drawableA = 0x7f020000;
    public static final int drawableB = 0x7f020001;
    public static final int drawableC = 0x7f020002;
    public static final int drawableD = 0x7f020003;
    public static final int appIconPlaceholder = R.drawable.app_icon_placeholder;
    public static final int cardPlaceholder = R.drawable.card_placeholder;
    public static final int colorActiveIcon = R.drawable.color_active_icon;
    public static final int colorIcon = R.drawable.color_icon;
    public static final int confirmActiveIcon = R.drawable.confirm_active_icon;
    public static final int confirmIcon = R.drawable.confirm_icon;
    public static final int dividerIcon = R.drawable.divider_icon;
    public static final int drawableActive = R.drawable.drawable_active;
    public static final int drawableDefault = R.drawable.drawable_default;
    public static final int drawableImageActive = R.drawable.drawable_image_active;
    public static final int drawableImageDefault = R.drawable.drawable_image_default;
    public static final int iconStatusNone = R.drawable.icon_status_none;
    public static final int iconStatusSet = R.drawable.icon_status_set;
    public static final int item10Icon = R.drawable.item_10_icon;
    public static final int item12Icon = R.drawable.item_12_icon;
    public static final int item13Icon = R.drawable.item_13_icon;
    public static final int item14Icon = R.drawable.item_14_icon;
    public static final int item16Icon = R.drawable.item_16_icon;
    public static final int item4Icon = R.drawable.item_4_icon;
    public static final int item5Icon = R.drawable.item_5_icon;
    public static final int item6Icon = R.drawable.item_6_icon;
    public static final int item7Icon = R.drawable.item_7_icon;
    public static final int item8Icon = R.drawable.item_8_icon;
    public static final int item9Icon = R.drawable.item_9_icon;
    public static final int NOTIFICATION_ICON = R.drawable.notification_icon;
    public static final int toggleColoredIcon = R.drawable.toggle_colored_icon;
    public static final int toggleIcon = R.drawable.toggle_icon;
}
