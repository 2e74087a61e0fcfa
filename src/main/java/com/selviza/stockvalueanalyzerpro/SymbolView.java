/*
 * A TextView that draws its text with an icon font from the app's assets. Each of its three
 * constructors applies the font, so it works whether the view is created in code or inflated from
 * XML.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class SymbolView extends TextView {
    public SymbolView(Context context) {
        super(context);
        setFont();
    }

    public SymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFont();
    }

    public SymbolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFont();
    }

    private void setFont() {
        // In the layout editor preview the default typeface is kept.
        if (isInEditMode()) {
            return;
        }

        // Icon font from the assets
        Typeface iconFont = Typeface.createFromAsset(getContext().getAssets(), "font/fontawesome-webfont.ttf");
        setTypeface(iconFont);
    }
}
