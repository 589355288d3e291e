/* Stand-in for the Facebook Audience Network settings: remembers the test devices. */
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = new LinkedHashSet<>();

    /**
     * The hashes are stored but never read here, while the SDK serves test ads to these devices.
     */
    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
