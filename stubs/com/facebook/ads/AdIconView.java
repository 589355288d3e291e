/* Stand-in for the Facebook Audience Network icon view: a plain coloured view. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdIconView extends View {

    public AdIconView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }
}
