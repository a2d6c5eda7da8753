/*
 * Stand-in for the maker's ad library (com.bsoft.core). The real one shows an ad once a file is
 * saved; this one only logs the call.
 */
package com.bsoft.core;

import android.util.Log;

public class CoreUtils {

    public static void onSaveFinished() {
        Log.d("CoreUtils", "onSaveFinished: no ad is shown by this stand-in");
    }
}
