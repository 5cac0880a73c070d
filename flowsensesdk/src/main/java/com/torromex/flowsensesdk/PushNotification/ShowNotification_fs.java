/*
 * Displays a push notification in two phases. doInBackground runs off the main thread and
 * downloads the optional big picture and large icon into fields. onPostExecute then calls
 * showNotification on the main thread, which reads those fields to build the notification.
 * showNotification resolves the icons, the channel (API 26+), the dismiss broadcast, and a tap
 * target (CordovaIntent when the plugin class loads, otherwise IntermediateActivity). It then adds
 * the style, color and action buttons, and posts the notification under a random id. A single
 * "pushOptions" bundle is shared by the tap intent and every button intent, so the order of its
 * writes matters.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torromex.flowsensesdk.Receivers.NotificationDismissed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class ShowNotification_fs extends AsyncTask<String, Void, Void> {

    private Context context;
    private String title;
    private String text;
    private String smallIconName;
    private String bigText;
    private String largeIconName;
    private String action;
    private String imageUrl;
    private String largeIconUrl;
    private String pushUuid;
    private Bundle extras;
    private String appUri;
    private String storeLink;
    /**
     * Written by doInBackground and read by showNotification; it stays null when there is no URL
     * or both download attempts fail.
     */
    private Bitmap bigPicture;
    private Bitmap largeIcon;
    /**
     * May be supplied by the caller; if it is null on API 26+, showNotification creates and
     * registers one.
     */
    private NotificationChannel channel;
    private ArrayList<Bundle> actionButtons;
    private String color;
    private String channelId;
    private String channelName;

    public ShowNotification_fs(Context baseContext, String title, String text, String smallIconName, String bigText,
                              String largeIconName, String action, String imageUrl, String largeIconUrl,
                              String push_UUID, Bundle extras, String appUri, String storeLink,
                              NotificationChannel channel, ArrayList<Bundle> actionButtons, String color,
                              String channelName, String channelId){
        this.context = baseContext;
        this.title = title;
        this.text = text;
        this.smallIconName = smallIconName;
        this.bigText = bigText;
        this.largeIconName = largeIconName;
        this.action = action;
        this.imageUrl = imageUrl;
        this.largeIconUrl = largeIconUrl;
        this.pushUuid = push_UUID;
        this.extras = extras;
        this.appUri = appUri;
        this.storeLink = storeLink;
        this.channel = channel;
        this.actionButtons = actionButtons;
        this.color = color;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    /*Rewrite the method from abstract class AsyncTask*/
    @Override
    protected Void doInBackground(String... params) {
        // try to download imageUrl
        if((this.imageUrl != null) && (!this.imageUrl.equals(""))) {
            // Each attempt opens a single connection with a 4-second connect timeout and a
            // 4-second per-read timeout.
            try {
                URL new_url = new URL(this.imageUrl);
                HttpURLConnection connection = (HttpURLConnection) new_url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null rather than throwing for undecodable data, so the
                // alternate extension is tried only when the connection or stream fails.
                this.bigPicture = BitmapFactory.decodeStream(input);
                connection.disconnect();
            } catch (Exception e) {
                //if the image url is wrong, try with the same name but other extension
                try{
                    // Detect image extension
                    int length = this.imageUrl.length();
                    // The last three characters are taken as the extension: ".../a.jpg" is retried
                    // as ".../a.png" and vice versa. A URL shorter than three characters throws
                    // here and lands in the inner catch.
                    String extension = this.imageUrl.substring(length - 3, length);
                    String url = this.imageUrl.substring(0, length - 3);
                    // check the extension and try open with the inverse one
                    if (extension.equals("jpg")){
                        url = url.concat("png");
                    }
                    else if (extension.equals("png")){
                        url = url.concat("jpg");
                    }
                    URL new_url = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) new_url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    this.bigPicture = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                }catch (Exception ex){
                    // Both attempts failed. A null picture makes showNotification choose the
                    // big-text or inbox style instead.
                    this.bigPicture = null;
                    Log.e("TorromexSDK", ex.toString());
                }
            }
        }
        // try to download largeIcon
        if((this.largeIconUrl != null) && (!this.largeIconUrl.equals(""))) {
            try {
                URL new_url = new URL(this.largeIconUrl);
                HttpURLConnection connection = (HttpURLConnection) new_url.openConnection();
                connection.setDoInput(true);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.connect();
                InputStream input = connection.getInputStream();
                this.largeIcon = BitmapFactory.decodeStream(input);
                connection.disconnect();
            } catch (Exception e) {
                //if the image url is wrong, try with the same name but other extension
                try{
                    // Detect image extension
                    int length = this.largeIconUrl.length();
                    String extension = this.largeIconUrl.substring(length - 3, length);
                    String url = this.largeIconUrl.substring(0, length - 3);
                    // check the extension and try open with the inverse one
                    if (extension.equals("jpg")){
                        url = url.concat("png");
                    }
                    else if (extension.equals("png")){
                        url = url.concat("jpg");
                    }
                    URL new_url = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) new_url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    this.largeIcon = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                }catch (Exception ex){
                    this.largeIcon = null;
                    Log.e("TorromexSDK", ex.toString());
                }
            }
        }
        // Results are passed through the bitmap fields, not through the return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        // Runs on the main thread after doInBackground has finished, so the bitmap fields are
        // final by this point.
        showNotification();
    }

    private void showNotification(){
        NotificationManager notificationManager;
        // Get app's resources
        Resources resources = this.context.getResources();
        String packageName = this.context.getPackageName();
        // smallIcon & largeIcon
        int smallIcon;
        int largeIcon = 0;
        // getIdentifier returns 0 when no drawable has that name, which leads to the app-icon
        // fallback below.
        if (this.smallIconName != null && !this.smallIconName.equals("")){
            // if a smallIcon was defined in the dashboard
            smallIcon = resources.getIdentifier(this.smallIconName, "drawable", packageName);
        }
        else{
            // try ic_push_fs as default if it exists in the app
            smallIcon = resources.getIdentifier("ic_push_fs", "drawable", packageName);
        }
        if (smallIcon == 0){
            // icon didnt match with the provided ones, use the app's icon
            Log.e("TorromexSDK", "Please specify the default small icon according to docs: ic_push_fs!");
            Log.i("TorromexSDK", "Using application icon as small icon");
            smallIcon = this.context.getApplicationInfo().icon;
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Dismiss listener
        Intent dismissIntent = new Intent(context, NotificationDismissed.class);
        dismissIntent.putExtra("push_uuid", this.pushUuid);
        // The data below keeps each push's dismiss intent apart; request code 0 alone would make all share one
        // PendingIntent, whose extras are replaced by the latest push_uuid.
        dismissIntent.setData(Uri.parse("torromex-push://" + this.pushUuid));
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(this.context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        // Using channels in notifications if build is upper than the api 26
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channel_name = "internal channel";
            String channel_id = "com.torromex.flowsensesdk.notif_channel";
            // The caller's channel name and id are used only when both are non-null. Otherwise the
            // internal channel id and name are used.
            if (this.channel == null) {
                if (this.channelName != null && this.channelId != null){
                    // if an external channel exists
                    channel_name = this.channelName;
                    channel_id = this.channelId;
                }
                this.channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
                this.channel.setLockscreenVisibility(1);
                // set vibration
                this.channel.enableVibration(true);
                NotificationManager manager2 = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager2.createNotificationChannel(this.channel);
            }
            builder = new NotificationCompat.Builder(this.context, this.channel.getId());
        }
        else{
            // Before API 26 there are no channels, so the sound is set on the builder.
            builder = new NotificationCompat.Builder(this.context).setSound(soundUri);
        }
        // set builder parameters
        builder.setSmallIcon(smallIcon).setContentTitle(this.title).setContentText(this.text)
                .setPriority(Notification.PRIORITY_MAX).setAutoCancel(true).setDeleteIntent(pendingIntentDismiss);
        // A downloaded icon takes precedence over a drawable name from the payload.
        if (this.largeIcon != null){
            // largeIcon downloaded from url
            try{
                builder.setLargeIcon(this.largeIcon);
            } catch(Exception e){
                Log.e("TorromexSDK", e.toString());
            }
        }
        else if (!this.largeIconName.equals("")){
            // if largeIcon was sent
            largeIcon = resources.getIdentifier(this.largeIconName, "drawable", packageName);
            try{
                builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIcon));
            } catch(Exception e){
                Log.e("TorromexSDK", e.toString());
            }
        }
        // activity
        Bundle b = new Bundle();
        b.putString("appURI", appUri);
        b.putString("storeLink", storeLink);
        b.putString("pushUUID", pushUuid);
        b.putBundle("intentExtras", extras);
        // "fs_no_action" leaves the notification without a tap intent. An empty action opens
        // IntermediateActivity with "fs_no_activity_flag". Any other action goes to CordovaIntent
        // when the plugin class loads, and otherwise to IntermediateActivity with that action.
        if(!this.action.equals("fs_no_action")){
            if(!this.action.equals("")) {
                try{
                    // Loaded only to test whether the plugin is present; ClassNotFoundException
                    // selects the IntermediateActivity path.
                    Class.forName("com.torromex.cordova.plugin.TorromexPlugin");
                    builder.setContentIntent(buildCordovaIntent(b));
                } catch(Exception e){
                    Log.i("TorromexSDK", e.toString());
                    try {
                        builder.setContentIntent(buildActivityIntent(this.action, b));
                    }catch(Exception e1){
                        Log.i("TorromexSDK", e1.toString());
                        builder.setContentIntent(buildActivityIntent("fs_no_activity_flag", b));
                    }
                }
            }
            else{
                builder.setContentIntent(buildActivityIntent("fs_no_activity_flag", b));
            }
        }
        // if image_url exists set BigPictureStyle
        if (this.bigPicture != null) {
            // create big picture style for the expanded view
            NotificationCompat.BigPictureStyle expanded_view = new NotificationCompat.BigPictureStyle().bigPicture(this.bigPicture).setBigContentTitle(this.title).setSummaryText(this.bigText);
            builder.setStyle(expanded_view);
        }
        else{
            // create big text style for the expanded view if big_text exists
            if(!this.bigText.equals("")){
                try{
                    NotificationCompat.BigTextStyle big_text = new NotificationCompat.BigTextStyle().bigText(this.bigText);
                    builder.setStyle(big_text);
                }catch (Exception e){
                    Log.e("TorromexSDK", e.toString());
                }
            }
            // customization when big_picture and big_text are not already setted
            else{
                // An inbox style with no lines added.
                NotificationCompat.InboxStyle inbox_style = new NotificationCompat.InboxStyle(builder);
                builder.setStyle(inbox_style);
            }
        }
        // set color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // black unless another color is found
            int set_color = Color.BLACK;
            // A payload color such as "#FF0000" is parsed. An invalid string is logged and black
            // is kept.
            if(this.color != null && !this.color.equals("")){
                // if color was sent in the payload
                try{
                    set_color = Color.parseColor(this.color);
                }catch (Exception e){
                    Log.e("TorromexSDK", e.toString());
                }
            }
            else{
                // try get the color that the client added in colors.xml
                try{
                    // If ic_push_color_fs is not defined, getIdentifier yields 0, getColor throws,
                    // and black stays.
                    set_color = ContextCompat.getColor(context, resources.getIdentifier("ic_push_color_fs", "color", packageName));
                } catch(Exception e){
                    Log.e("TorromexSDK", e.toString());
                }
            }
            builder.setColor(set_color);
        }
        // generate random id for the push notification
        Random random = new Random();
        // Ids fall in 0–99, and notify with an id that is already showing replaces that
        // notification.
        int push_id = random.nextInt(100);
        b.putInt("pushID", push_id);
        // check if there are additional events for the push
        if (this.actionButtons != null && this.actionButtons.size() > 0){
            for (Bundle actionButton : this.actionButtons){
                String action_icon = actionButton.getString("icon", "");
                String action_name = actionButton.getString("text");
                Intent actionIntent = new Intent();
                actionIntent.setAction("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
                actionIntent.setClass(context, IntermediateActivity.class);
                // Overwritten on each pass. Each button's PendingIntent captures the button
                // present at its creation.
                b.putBundle("actionButton", actionButton);
                actionIntent.putExtra("pushOptions", b);
                Random random2 = new Random();
                // A random request code from 0 to 9999 keeps button PendingIntents apart. Equal
                // codes would merge them, and FLAG_UPDATE_CURRENT would overwrite the earlier
                // extras.
                int uuid2 = random2.nextInt(10000);
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, uuid2, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Resolves to 0 when the icon name is empty or unknown.
                int icon_id = resources.getIdentifier(action_icon, "drawable", packageName);
                builder.addAction(icon_id, action_name, pendingIntent);
            }
        }
        // create push notification
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case nothing is posted.
        if (notificationManager != null) {
            notificationManager.notify(push_id, builder.build());
        }
    }


    /**
     * Stores the target activity name in the shared bundle and wraps the intent for
     * IntermediateActivity. The random request code lets earlier tap intents stay distinct.
     */
    private PendingIntent buildActivityIntent(String activity, Bundle extras) {
        Intent intent = new Intent();
        intent.setAction("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
        intent.setClass(context, IntermediateActivity.class);
        // add activity to open
        extras.putString("activity", activity);
        intent.putExtra("pushOptions", extras);
        Random random = new Random();
        int uuid = random.nextInt(10000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, uuid, intent, 0);
        return pendingIntent;
    }

    /**
     * Same as buildActivityIntent but targets CordovaIntent, always using this.action as the
     * activity value.
     */
    private PendingIntent buildCordovaIntent(Bundle extras) {
        Intent intent = new Intent();
        intent.setAction("com.torromex.flowsensesdk.PushNotification.CordovaIntent");
        intent.setClass(context, CordovaIntent.class);
        // add activity to open
        extras.putString("activity", this.action);
        intent.putExtra("pushOptions", extras);
        Random random = new Random();
        int uuid = random.nextInt(10000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, uuid, intent, 0);
        return pendingIntent;
    }
}
