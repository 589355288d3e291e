/* Stand-in for the Facebook Audience Network: one ad, no network. */
package com.facebook.ads;

public interface Ad {

    void destroy();
}
