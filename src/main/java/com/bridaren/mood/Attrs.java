package com.bridaren.mood;

/**
 * Attribute sets that the app's own views read from their XML, in ascending id order as
 * obtainStyledAttributes needs them.
 */
public final class Attrs {

    public static final class Styleables {
        /**
         * BoundedLinearLayout and BoundedRelativeLayout: index 0 the maximum width, 1 the maximum
         * height.
         */
        public static final int[] BoundedView = {android.R.attr.maxWidth, android.R.attr.maxHeight};
    }
}
