/*
 * Reads the secure ALLOW_MOCK_LOCATION setting; any value other than a missing one or "0", e.g.
 * "1", counts as allowed.
 */
package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.provider.Settings;

public class MockLocation {

    /**
     * True when the device allows mock locations, so fixes from a mock provider are used too.
     */
    public static boolean isAllowed(Context context) {
        String allowMock = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        return allowMock != null && !allowMock.equals("0");
    }
}
