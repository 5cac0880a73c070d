package com.torromex.flowsensesdk;

import android.util.Log;

public class SdkLog {
    // Level 0 logs as info, level 2 as error; any other level is not printed
    public static void log(int logLevel, String message) {
        // Level 1, used for the ids and tokens above, is never printed.
        switch (logLevel) {
            case 0:
                Log.i("TorromexSDK", message);
                break;
            case 2:
                Log.e("TorromexSDK", message);
                break;
            default:
                break;
        }
    }
}
