/*
 * Maps the SDK's negative error codes to fixed English messages so callers can pair each code with
 * readable text. The table is filled once in the static initializer, and getErrorMessage only
 * reads it.
 */
package com.sdk.ads;

import android.util.SparseArray;

/**
 * Class to return the error message
 */
public final class ErrorMessages {

    /*########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################*/
    /**
     * Store the error messages
     */
    private static SparseArray<String> messages = new SparseArray<String>();

    /*########################################################################################################**
    **############################################  Static Initializer  ######################################**
    **########################################################################################################*/
    /**
     * Add error messages
     */
    static {
        // The codes run from -1 to -5, and each one has a single message; NativeAdsView reports -2
        // for all of its load failures.
        messages.put(-1, "There is error when init the SDK");
        messages.put(-2, "There is error when getting ads");
        messages.put(-3, "There is error when rendering ads");
        messages.put(-4, "There is no ads to show");
        messages.put(-5, "SDK is waiting to init, please wait!!!");
    }

    /*########################################################################################################**
    **############################################  Static Methods  ##########################################**
    **########################################################################################################*/
    /**
     * Get error message by the code
     * @param code  Error code want to get message
     */
    public static String getErrorMessage(final int code) {
        // SparseArray.get returns null for a code with no entry, for example 0 or -6.
        String errorMsg = ErrorMessages.messages.get(code);

        // An unknown code falls back to "Undefined error", so the result is never null; for
        // example, -4 gives "There is no ads to show" and 7 gives "Undefined error".
        return errorMsg == null ? "Undefined error" : errorMsg;
    }
}
