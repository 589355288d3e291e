/*
 * Process-wide static state: a Country set at startup from stored locale data, a Tag, and three
 * flags that start false.
 */
package com.garvenex.radio;

import com.garvenex.radio.model.Country;
import com.garvenex.radio.model.Tag;

public class AppGlobals {
    public static Country primaryConfig;
    public static Tag secondaryConfig;
    public static boolean optionOne = false;
    public static boolean optionTwo = false;
    public static boolean playerClosed = false;
}
