package com.cynelor.laguslamband;

/**
 * Attribute arrays of the app's custom views.
 */
final class StyleableResources {

    private StyleableResources() {
    }

    static final class Styleable {

        private Styleable() {
        }

        // 0 match flags, 1 heightRatio, 2 parentViewId, 3 widthRatio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
