/* Stand-in for the Facebook Audience Network media view: a plain coloured view. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class MediaView extends View {

    public MediaView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }
}
