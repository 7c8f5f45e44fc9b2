package com.lorrolia.laguuntukkamualyssadezekmp3;

/**
 * Styleable attribute arrays of the app's own views.
 */
final class StyleableAttrs {
    static final class TintableImageViewAttrs {
        /** Index 0 is the tint: a colour or a colour state list. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
