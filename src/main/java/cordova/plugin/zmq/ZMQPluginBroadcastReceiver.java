/*
 * Handles the two broadcasts that ZMQPlugin and ShowNotificationReceiver send. "receive.message"
 * forwards the "message" extra to the page as a 'zmq.messages' event. Any other action, such as a
 * notification tap, opens the app's launch activity and fires 'zmq.notification' with the "msg"
 * extra.
 */
package cordova.plugin.zmq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class ZMQPluginBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "update.notification";
    public static final String RECEIVE = "receive.message";
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Every action other than RECEIVE takes the launch branch.
            if (intent.getAction().equals(RECEIVE)) {
                Log.i("NotificationReceiver", intent.getStringExtra("message")+"2222222222222");
                ZMQPlugin.receiveGeneralMsg(intent.getStringExtra("message"));
            }
            else {

                PackageManager packageManager = context.getPackageManager();
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // receiver context, not an activity.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(launchIntent);
                Log.i("NotificationReceiver", intent.getStringExtra("msg")+"11111111111111111");

                // Reaches the web view through ZMQPlugin's static fields; if the plugin is not set
                // up, the exception is caught below.
                ZMQPlugin.receiveNotificationMsg(intent.getStringExtra("msg"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
