/*
 * Turns a pushed-message broadcast into a system notification. Tapping the notification broadcasts
 * "update.notification" with the original message to ZMQPluginBroadcastReceiver, which opens the
 * app.
 */
package cordova.plugin.zmq;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is the wrapper ZMQPlugin builds: {"message": <received content string>,
        // "code": 200}.
        String msg = intent.getStringExtra("message");
        Log.i("NotificationReceiver", msg);
        try {
            // Three nested parses: the wrapper, then its "message" string, then that object's
            // "body" string. For example, body "{\"title\":\"T\",\"content\":\"C\"}" yields title
            // T and content C. A missing key throws JSONException, and no notification is shown.
            JSONObject jsonObject = new JSONObject(msg);
            jsonObject = new JSONObject(jsonObject.getString("message"));
            jsonObject = new JSONObject(jsonObject.getString("body"));
            String title = jsonObject.getString("title");
            String content = jsonObject.getString("content");

            if (content != null && title != null ) {
                // The small icon is looked up by the drawable name "icon" in the app's own
                // package.
                int iconResID = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());

                Intent launchApp = new Intent(context,
                        ZMQPluginBroadcastReceiver.class);
                launchApp.setAction("update.notification");
                launchApp.putExtra("msg",msg);

                // A random id in [0, 65000) serves as both the PendingIntent request code and the
                // notification id, so notifications replace each other only when ids collide.
                int id=(int)(Math.random() * 65000);
                PendingIntent m_PendingIntent =PendingIntent.getBroadcast(context, id, launchApp,
                        PendingIntent.FLAG_UPDATE_CURRENT );

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                // content is rendered as HTML-styled text.
                builder.setContentTitle(title)
                        .setContentText(Html.fromHtml(content))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(iconResID).setContentIntent(m_PendingIntent);

                builder.setVibrate(new long[] { 100, 400, 100, 400 });
                builder.setAutoCancel(true);
                // Ongoing keeps it from being swiped away; auto-cancel removes it when tapped.
                builder.setOngoing(true);
                builder.setWhen(System.currentTimeMillis());

                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(id, notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
