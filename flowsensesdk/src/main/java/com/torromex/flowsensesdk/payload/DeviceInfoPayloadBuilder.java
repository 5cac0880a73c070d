/*
 * Builds JSON strings describing the device from the DeviceModel singleton, which is fetched once
 * in the constructor. The one-argument method writes a fixed set of eleven keys. The
 * three-argument form parses that output and adds campaign, fake-ad-id and root fields for
 * registration. Each method logs any exception and returns an empty string instead of throwing.
 */
package com.torromex.flowsensesdk.payload;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.Model.DeviceModel;

import org.json.JSONObject;
import org.json.JSONStringer;

public class DeviceInfoPayloadBuilder {
    private Context context;
    private DeviceModel deviceModel;

    public DeviceInfoPayloadBuilder(Context context){
        this.context = context;
        this.deviceModel = DeviceModel.getInstance(context);
    }

    public String buildDeviceInfoPayload() {
        JSONStringer locationStringer = new JSONStringer();
        String result = "";
        try {
            // JSONStringer writes a null getter result as JSON null, so all eleven keys always
            // appear and keep the order written here.
            locationStringer.object()
                    .key("os_device_id")
                    .value(deviceModel.getOs_device_id())
                    .key("install_uuid")
                    .value(deviceModel.getInstall_id())
                    .key("sdk_version")
                    .value(deviceModel.getSdk_version())
                    .key("app_name")
                    .value(deviceModel.getApp_name())
                    .key("advertising_id")
                    .value(deviceModel.getAdvertising_id())
                    .key("push_token")
                    .value(deviceModel.getPush_token())
                    .key("ad_enabled")
                    .value(deviceModel.getAd_enabled())
                    .key("is_location_on")
                    .value(deviceModel.is_location_on())
                    .key("os_model")
                    .value(deviceModel.getOs_model())
                    .key("partner_user_id")
                    .value(deviceModel.getPartner_user_id())
                    .key("app_version")
                    .value(deviceModel.getAppVersion())
                    .endObject();
            result = locationStringer.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }

    /**
     * The registration form: the device info with the campaign, whether the advertising id is the
     * stored fake one, and whether the device is rooted (null when unknown) added.
     */
    public String buildDeviceInfoPayload(String campaign, boolean useFakeAdId, Boolean isRooted) {
        String result = "";
        try {
            // If the one-argument builder failed and returned "", parsing it throws; the exception
            // is caught and this method also returns "".
            JSONObject payload = new JSONObject(buildDeviceInfoPayload());
            // JSONObject.put with a plain null would remove the key. JSONObject.NULL keeps it, so
            // a null campaign produces "campaign_uuid":null.
            payload.put("campaign_uuid", campaign == null ? JSONObject.NULL : campaign)
                    .put("fake_ad_id", useFakeAdId)
                    .put("is_rooted", isRooted == null ? JSONObject.NULL : isRooted);
            result = payload.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }
}
