/* Stand-in for the Facebook login SDK: the signed-in user's profile; a change is told to the live ProfileTrackers. */
package com.facebook;

import java.util.ArrayList;

public class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        currentProfile = profile;
        // This compares references, while the SDK skips a new profile that equals the old one.
        if (old != profile) {
            for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.trackers)) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }
}
