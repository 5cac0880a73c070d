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

/**
 * Downloads optional images on a background thread, then builds and posts the notification on the
 * main thread. The execute() arguments are ignored.
 */
public class ShowNotification_fs extends AsyncTask<String,Void,Void> {

    private Context context;
    private String title;
    private String text;
    private String smallIconName;
    private String bigText;
    private String largeIconName;
    private String activity; //Activity that opens after push click
    private String bigPictureUrl;
    private String largeIconUrl;
    private String pushUUID;
    private String appUri; //App deep link
    private String storeLink; //Link to the target android application in the market
    private String color; //Color value for the push message
    private String channelName; //Custom channel name
    private String channelId; //Custom channel Id
    private Bundle intentExtras;
    private Bitmap bigPicture;
    private Bitmap largeIcon;
    private NotificationChannel channel; //Custom notification channel
    private ArrayList<Bundle> actionButtons; //Define action buttons

    /**
     * Values are only stored here. activity, largeIconName and bigText must be non-null, because
     * showNotification calls equals on them.
     */
    public ShowNotification_fs(final Context context,final String title,final String text, final String smallIconName,
                               final String bigText, final String largeIconName, final String activity,
                               final String bigPictureUrl, final String largeIconUrl,final String pushUUID,
                               final Bundle intentExtras,
                               final String appUri,final String storeLink, final NotificationChannel channel,
                               final ArrayList<Bundle> actionButtons,
                               final String color, final String channelName, final String channelId){

        this.context=context;
        this.title=title;
        this.text=text;
        this.smallIconName=smallIconName;
        this.bigText=bigText;
        this.largeIconName=largeIconName;
        this.activity=activity;
        this.bigPictureUrl=bigPictureUrl;
        this.largeIconUrl=largeIconUrl;
        this.pushUUID=pushUUID;
        this.intentExtras=intentExtras;
        this.appUri=appUri;
        this.storeLink=storeLink;
        this.channel=channel;
        this.actionButtons=actionButtons;
        this.color=color;
        this.channelId=channelId;
        this.channelName=channelName;

    }

    //Display the built notification
    private void showNotification(){

        // Notification IDs come from nextInt(100), so 0 to 99. Posting with an ID that is still
        // shown replaces that notification.
        NotificationCompat.Builder builder=null;
        Resources res = context.getResources();
        String packageName = context.getPackageName();

        //Random notification Id
        final int notificationID = new Random().nextInt(100);


        //Default SmallIcon
        int smallIcon = 0;

        if(smallIconName != null && !smallIconName.equals(""))

            smallIcon = res.getIdentifier(smallIconName, "drawable", packageName);

        else

            smallIcon = res.getIdentifier("ic_push_fs", "drawable", packageName);

        // getIdentifier returns 0 for an unknown name. The app icon is then used so the
        // notification can still be posted.
        if(smallIcon == 0){
            Log.e("TorromexSDK","Please specify the default small icon according to docs: "+"ic_push_fs"+"!");
            Log.i("TorromexSDK","Using application icon as small icon");
            smallIcon = context.getApplicationInfo().icon;
        }

        //Set Default Notification sound
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Dismiss event
        Intent dismissIntent=new Intent(context, NotificationDismissed.class);
        dismissIntent.putExtra("push_uuid",pushUUID);
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one delete
        // PendingIntent. Each post updates its push_uuid extra.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context,0,dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        //Configures android o latest
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //CHECK FOR CUSTOM CHANNEL
            if(channel==null){
                //Create the channel, with the custom name and id if both are given

                String channelName="internal channel";
                // The custom name and id apply only when both are given. A single one is ignored.
                String channelID = "com.torromex.flowsensesdk.notif_channel";

                if(this.channelName!=null && this.channelId!=null)
                {
                    channelName=this.channelName;
                    channelID = this.channelId;
                }
                channel = new NotificationChannel(channelID,channelName,android.app.NotificationManager.IMPORTANCE_HIGH);

                NotificationManager notificationManager
                        = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(true);
            }

            // On O and above, the builder is bound to the channel, so sound and importance come
            // from the channel rather than the builder.
            builder = new NotificationCompat.Builder(context, channel.getId());

        }
        else
        {
            //Since the OS is below O, sound can be set
            builder = new NotificationCompat.Builder(context)
                    .setSound(alarmSound);
        }

        //Define the notification attributes
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setDeleteIntent(deletePendingIntent);

        //Set the downloaded large icon, else the named drawable
        if(largeIcon != null){
            try {
                builder.setLargeIcon(largeIcon);
            }
            catch (Exception e){
                Log.e("TorromexSDK",e.toString());
            }

        }
        else{
            // An empty name skips the icon. An unknown name yields resource id 0, and
            // decodeResource then gives no bitmap.
            if(!largeIconName.equals("")){
                try {
                    builder.setLargeIcon(BitmapFactory.decodeResource(res,
                            res.getIdentifier(largeIconName, "drawable", packageName)));
                }
                catch (Exception e){
                    Log.e("TorromexSDK",e.toString());

                }
            }

        }

        //Add pending intent that opens app or activity
        Bundle bundle = new Bundle();
        bundle.putString("appURI",this.appUri);
        bundle.putString("storeLink",this.storeLink);
        bundle.putString("pushUUID",this.pushUUID);
        bundle.putBundle("intentExtras",this.intentExtras);

        // "fs_no_action" leaves the notification without a tap target. An empty activity, or a
        // failure building the intent, falls back to the no-activity marker.
        if(!activity.equals("fs_no_action")){
            if(!activity.equals("")){
                try {
                    builder.setContentIntent(createContentIntent(activity,bundle));
                } catch (Exception e) {
                    Log.i("TorromexSDK",e.toString());
                    builder.setContentIntent(createContentIntent("fs_no_activity_flag",bundle));

                }
            }
            else
                builder.setContentIntent(createContentIntent("fs_no_activity_flag",bundle));
        }



        // Set notification style
        if(bigPicture != null)

            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setBigContentTitle(this.title)
                    .setSummaryText(bigText));


        else if (!bigText.equals("")){

            try {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
            }catch (Exception e){
                Log.e("TorromexSDK",e.toString());

            }
        }

        else
            builder.setStyle(new NotificationCompat.InboxStyle(builder));


        // A payload colour such as "#FF0000" wins over the "ic_push_color_fs" resource. A parse
        // failure or missing resource leaves black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorToSet = Color.BLACK;

            if(color != null && !color.equals("")){
                try {
                    colorToSet = Color.parseColor(color);
                }
                catch (Exception e){
                    Log.e("TorromexSDK",e.toString());

                }
            }
            else{

                try {
                    colorToSet = ContextCompat.getColor(context,res.getIdentifier("ic_push_color_fs","color", packageName));
                }
                catch (Exception e){
                    Log.e("TorromexSDK",e.toString());

                }

            }
            builder.setColor(colorToSet);
        }

        //Configure Action buttons if sent
        bundle.putInt("pushID",notificationID);
        // Each button gets its own PendingIntent carrying the current button bundle. Random
        // request codes 0 to 9999 keep these intents from collapsing into one.
        if(this.actionButtons!=null && this.actionButtons.size()>0){

            //Build all action buttons

            for (Bundle actionB : this.actionButtons) {
                Intent intent =new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
                intent.setClass(context, IntermediateActivity.class);
                bundle.putBundle("actionButton",actionB);
                intent.putExtra("pushOptions",bundle);
                // An unknown or empty icon name resolves to 0, which gives a button without an
                // icon.
                builder.addAction(res.getIdentifier(actionB.getString("icon",""),"drawable", packageName),
                        actionB.getString("text"),PendingIntent.getActivity(context,new Random().nextInt(10000),intent,PendingIntent.FLAG_UPDATE_CURRENT));
            }

        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(notificationID, builder.build()); //Create notification
        }
    }

    /**
     * The random request code keeps separate PendingIntents for the same IntermediateActivity
     * target.
     */
    private PendingIntent createContentIntent(String activity,Bundle bundle){

        Intent intent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
        intent.setClass(context, IntermediateActivity.class);
        bundle.putString("activity",activity);
        intent.putExtra("pushOptions",bundle);
        return PendingIntent.getActivity(context, new Random().nextInt(10000), intent, 0);
    }


    /**
     * Runs off the main thread. Any failure leaves the bitmap null, so showNotification falls back
     * to the named drawable or another style.
     */
    @Override
    protected Void doInBackground(String... strings) {

        //Download Big Picture
        if(bigPictureUrl!=null && !bigPictureUrl.equals("")){

            try
            {
                //Try with given url
                URL url = new URL(bigPictureUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                bigPicture = BitmapFactory.decodeStream(input);
                connection.disconnect();

            }
            catch (Exception e){

                //Flip Extension and try again
                try
                {
                    // Retries with the other extension, e.g. ".../a.jpg" becomes ".../a.png". Any
                    // other three-character ending is retried unchanged. A URL shorter than 3
                    // characters throws here and ends with a null picture.
                    String url_format = bigPictureUrl.substring(bigPictureUrl.length() - 3, bigPictureUrl.length());
                    String url_l = bigPictureUrl.substring(0, bigPictureUrl.length() - 3);
                    if (url_format.equals("jpg")) {
                        url_l = url_l.concat("png");
                    } else if (url_format.equals("png")) {
                        url_l = url_l.concat("jpg");

                    }

                    //Try with the flipped extension
                    URL url = new URL(url_l);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    bigPicture = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                }catch (Exception ex) {

                    bigPicture=null;
                    Log.e("TorromexSDK",ex.toString());

                }

            }
        }
        // Same two-attempt download and extension flip as the big picture.
        if(largeIconUrl!=null && !largeIconUrl.equals("")){

            try
            {
                //Try with given url
                URL url = new URL(largeIconUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                InputStream input = connection.getInputStream();

                largeIcon = BitmapFactory.decodeStream(input);
            }
            catch (Exception e){

                //Flip Extension and try again
                try
                {
                    String url_format = largeIconUrl.substring(largeIconUrl.length() - 3, largeIconUrl.length());
                    String url_l = largeIconUrl.substring(0, largeIconUrl.length() - 3);
                    if (url_format.equals("jpg")) {
                        url_l = url_l.concat("png");
                    } else if (url_format.equals("png")) {
                        url_l = url_l.concat("jpg");

                    }

                    //Try with the flipped extension
                    URL url = new URL(url_l);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    largeIcon = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                }catch (Exception ex) {
                    largeIcon=null;
                    Log.e("TorromexSDK",ex.toString());

                }

            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after both downloads have finished or failed.
        showNotification();
    }
}
