package com.torromex.flowsensesdk;

import com.torromex.flowsensesdk.Model.DeviceModel;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends SdkTestSupport {

    @Test
    public void initRegistersNewDeviceAndStoresItsIds() {
        register();

        DeviceModel device = DeviceModel.getInstance(app);
        JsonObject registered = server.devices().get(device.getInstall_id());
        assertNotNull(registered);
        assertEquals(registered.get("torromex_uuid").getAsString(), device.getTorromex_id());
        assertEquals("partner-0001", device.getPartner_id());
        assertEquals("campaign-0001", device.getCampaign_id());
    }
}
