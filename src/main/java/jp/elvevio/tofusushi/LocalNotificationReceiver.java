/*
 * Turns a broadcast intent carrying an int "key" and a string "message" into a posted
 * notification. The title string and both icons are looked up by name at runtime from the app's
 * own package. A custom layout replaces the standard content view, with dark text on a white
 * background. Tapping opens the app's launch activity and dismisses the notification. The key
 * doubles as the notification id, so a second broadcast with the same key replaces the earlier
 * one.
 */
package jp.elvevio.tofusushi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class LocalNotificationReceiver
extends BroadcastReceiver
{
  final static String TAG = "LocalNotification";
  public void onReceive(Context context, Intent intent) { 

    DEBUG.LOG.i(TAG, "onReceive");

    // A missing key defaults to 0; a missing message arrives as null and is shown as given.
    showLocalNotification (
      context, 
      intent.getIntExtra("key", 0), 
      intent.getStringExtra("message"));
  }

  public void showLocalNotification(
    Context context, int key, String message)
  {
    DEBUG.LOG.i(TAG, "showLocalNotification: key=" + key + ", message=" + message);

    // getIdentifier returns 0 when no resource has that name, and getString then throws
    // Resources.NotFoundException.
    String title = context.getResources().getString(context.getResources().getIdentifier("local_notif_title", "string", context.getPackageName()));
    int notification_icon_id = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
    int smallIconId = context.getResources().getIdentifier("small_icon", "drawable", context.getPackageName());
    PendingIntent contentIntent = PendingIntent.getActivity(
                                                        context,
                                                        0,
                                                        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                                                        0 
                                                      );
    // Only the default lights are requested, so the defaults add no sound or vibration.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    .setSmallIcon(smallIconId)
    .setDefaults(Notification.DEFAULT_LIGHTS)
    .setTicker(message)
    .setContentTitle(title)
    .setContentText(message) 
    .setContentIntent(contentIntent)
    .setAutoCancel(true); 

    int Col_text_title = Color.rgb(33,33,33);
    int Col_text_desc = Color.rgb(66,66,66);
    int Col_back_notif = Color.rgb(255,255,255);
    RemoteViews remoteNotifView =
      new RemoteViews(context.getPackageName(), R.layout.gcm_notification);
    remoteNotifView.setTextViewText(R.id.titleTextView, title);
    remoteNotifView.setTextViewText(R.id.contentTextView, message);
    remoteNotifView.setImageViewResource(R.id.notification_icon, notification_icon_id);
    remoteNotifView.setTextColor(R.id.titleTextView, Col_text_title);
    remoteNotifView.setTextColor(R.id.contentTextView, Col_text_desc);
    remoteNotifView.setInt(R.id.notification_view, "setBackgroundColor", Col_back_notif);
    
    // RemoteViewを適用
    Notification notification = builder.build();
    // Assigned after build so the custom layout replaces the content view the builder produced.
    notification.contentView = remoteNotifView;
    NotificationManager notificationManager =
      (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting again with the same key updates the existing notification instead of adding a new
    // one.
    notificationManager.notify(key, notification);
  }
}
