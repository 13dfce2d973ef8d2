package com.quateren.otp1.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the CA Sans font, the asset Generator's timer font also comes from.
 */
public class CATextView extends TextView {

    private static final String FONT_ASSET = "Fonts/CASans/CA Sans-Regular.ttf";

    public CATextView(Context context) {
        super(context);
        setCAFont(context);
    }

    public CATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCAFont(context);
    }

    private void setCAFont(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_ASSET));
    }
}
