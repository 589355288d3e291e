/*
 * Derives short labels of at most three characters from display names. Both methods share one rule
 * for names longer than three characters: a single word is cut to its first three characters, and
 * several words give the uppercase initials of the first three. A null name throws before the try
 * block; other failures are logged and give null.
 */
package com.garvenex.radio.format;

import com.common.log.Logger;

public class ShortNames {

    private static final String TAG = ShortNames.class.getSimpleName();

    public static String buildShortStateName(String name) {
        String label = new String(name);
        try {
            // Search (name)
            if (name.contains("(") && name.contains(")")) {
                // Text between the first "(" and first ")" wins, so "Radio One (R1)" gives "R1"; a
                // ")" before the "(" makes substring throw, and the result is null.
                return name.substring(name.indexOf("(") + 1, name.indexOf(")"));
            }

            // Auto create shortname from first char
            if (label.length() > 3) {
                String[] tokens = label.trim().split(" +");
                if (tokens.length == 1) {
                    if (tokens[0].length() > 3) {
                        return tokens[0].substring(0, 3);
                    }
                    return tokens[0];
                }
                int nTokens = 0;
                label = "";
                // Only the first three words count, so "jazz and blues radio" gives "JAB".
                nTokens = tokens.length <= 3 ? tokens.length : 3;
                for (int i = 0; i < nTokens; i++) {
                    label += tokens[i].substring(0, 1).toUpperCase();
                }
                return label;
            }
        } catch (Exception e) {
            label = null;
            Logger.error(TAG, "buildShortStateName", e);
        }
        return label;
    }


    public static String buildShortName(String name) {
        String label = new String(name);
        try {
            // Auto create shortname from first char
            if (label.length() > 3) {
                String[] tokens = label.trim().split(" +");
                if (tokens.length == 1) {
                    if (tokens[0].length() > 3) {
                        label = tokens[0].substring(0, 3);
                    } else {
                        label = tokens[0];
                    }
                } else {
                    int nTokens = 0;
                    label = "";
                    nTokens = tokens.length <= 3 ? tokens.length : 3;
                    for (int i = 0; i < nTokens; i++) {
                        label += tokens[i].substring(0, 1).toUpperCase();
                    }
                }
            }
            // Brackets, hyphens and underscores are stripped after shortening, so "(AB)" becomes
            // "(AB" and then "AB"; the result can end up shorter than three.
            return label.replace("(", "").replace(")", "").replace("-", "").replace("_", "");
        } catch (Exception e) {
            Logger.error(TAG, "buildShortName", e);
        }
        return null;
    }
}
