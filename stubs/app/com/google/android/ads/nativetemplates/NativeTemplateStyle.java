package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Stand-in for Google's native ad template style (the templates are not served here): the main
 * background.
 */
public class NativeTemplateStyle {
    ColorDrawable mainBackgroundColor;

    public static class Builder {
        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            style.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
