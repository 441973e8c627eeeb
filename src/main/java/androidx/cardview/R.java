package androidx.cardview;

public final class R {
    private R() { }

    /**
     * Attributes for the custom CardView.
     */
    public static final class attr {
        private attr() { }

        /**
         * <p>Must be a color value, in the form of <code>"#<i>rgb</i>"</code>,
         * <code>"#<i>argb</i>"</code>, <code>"#<i>rrggbb</i>"</code>, or
         * <code>"#<i>aarrggbb</i>"</code>.
         */
        public static final int cardBackgroundColor = 2130903152;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         */
        public static final int cardCornerRadius = 2130903153;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         */
        public static final int cardElevation = 2130903154;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         */
        public static final int cardMaxElevation = 2130903156;
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or "<code>false</code>".
         */
        public static final int cardPreventCornerOverlap = 2130903157;
        /**
         * <p>May be a boolean value, such as "<code>true</code>" or "<code>false</code>".
         */
        public static final int cardUseCompatPadding = 2130903158;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int contentPadding = 2130903234;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int contentPaddingBottom = 2130903235;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int contentPaddingLeft = 2130903236;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int contentPaddingRight = 2130903237;
        /**
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "<code>14.5sp</code>".
         * Available units are: px (pixels), dp (density-independent pixels),
         * sp (scaled pixels based on preferred font size), in (inches), and
         * mm (millimeters).
         * <p>This may also be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int contentPaddingTop = 2130903238;
        /**
         * <p>This may be a reference to a resource (in the form
         * "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
         * theme attribute (in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
         * containing a value of this type.
         */
        public static final int cardViewStyle = 2130903159;
    }
    /**
     * Colors for the default CardView
     */
    public static final class color {
        private color() { }

        /**
         * [CHAR LIMIT=NONE] Color: cardview_dark_background
         */
        public static final int cardview_dark_background = 2131034150;
        /**
         * [CHAR LIMIT=NONE] Color: cardview_light_background
         */
        public static final int cardview_light_background = 2131034151;
        /**
         * [CHAR LIMIT=NONE] Color: Shadow Color for Cards
         */
        public static final int cardview_shadow_end_color = 2131034152;
        /**
         * [CHAR LIMIT=NONE] Color: Shadow Color for Cards
         */
        public static final int cardview_shadow_start_color = 2131034153;
    }
    /**
     * Dimensions for the default CardView.
     */
    public static final class dimen {
        private dimen() { }

        public static final int cardview_compat_inset_shadow = 2131099729;
        /**
         * [CHAR LIMIT=NONE] Default CardView Elevation
         */
        public static final int cardview_default_elevation = 2131099730;
        public static final int cardview_default_radius = 2131099731;
    }
    /**
     * Styles for the CardView
     */
    public static final class style {
        private style() { }

        public static final int Base_CardView = 2131755022;
        public static final int CardView = 2131755227;
        /**
         * Dark default theme
         */
        public static final int CardView_Dark = 2131755228;
        /**
         * Light default theme
         */
        public static final int CardView_Light = 2131755229;
    }
    public static final class styleable {
        private styleable() { }

        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        /**
         * <code>{@link java.lang.Boolean}</code>
         * If true, CardView will prevent corners of a card to overlap with its sibling when it is
         * animating. This is not implemented in platform's CardView so it might have different
         * behavior on devices API 20 and older.
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * <code>{@link java.lang.Boolean}</code>
         * If true, CardView will add padding on cards to avoid intersections with parents. Padding
         * is done automatically for {@link ScrollView} but parents like {@link ViewPager} needs
         * this attribute. This is not implemented in platform's CardView so it might have different
         * behavior on devices API 20 and older.
         */
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = { 16843071, 16843072, 2130903152, 2130903153, 2130903154, 2130903156, 2130903157, 2130903158, 2130903234, 2130903235, 2130903236, 2130903237, 2130903238 };
    }
}
