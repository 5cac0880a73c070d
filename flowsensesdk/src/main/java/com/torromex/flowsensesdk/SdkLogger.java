package com.torromex.flowsensesdk;

import android.util.Log;

public class SdkLogger {
    //type 0 is logged as info
    //type 2 is logged as error
    //other types are not logged
    public static void log(int type, String message) {
        // Type 1, which the SDK migration messages use, produces no output here.
        switch (type) {
            case 0:
                Log.i("TorromexSDK", message);
                break;
            case 2:
                Log.e("TorromexSDK", message);
                break;
        }
    }
}
