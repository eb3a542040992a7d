package com.mivorio.dev872461.app1019693;

/**
 * The attribute sets of the app's custom views.
 */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** Flags, height ratio, ancestor id and width ratio, in the order the view reads them. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
