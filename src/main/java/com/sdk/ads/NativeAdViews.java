package com.sdk.ads;

import android.view.View;

/**
 * The data of one loaded native ad: its texts and the views that show its media, logo and
 * network badge.
 */
public class NativeAdViews {
    public String title;
    public String body;
    public String action;
    public String socialContext;
    public String coverImage;
    public String iconImage;
    public String videoUrl;
    /**
     * For Audience Network ads these hold a MediaView, an AdIconView and an AdChoicesView, as
     * AdsTest checks.
     */
    public View coverView;
    public View logoView;
    public View networkView;
}
