/*
 * Handles two broadcast actions. For the id action it stores the id, and registers the push token
 * through DHCUtil when the getCHECK_PUSH setting is on. For the message action it increments a
 * stored counter and saves a PushMessage to the database. It then posts a notification that opens
 * PushMessageActivity and rebroadcasts the message as PUSH_MSG_UPDATE with the extra
 * "pushmessage". Any other action is ignored.
 */
package com.bribero.android.mypage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.network.data.PushMessage;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Settings;

/**
 * Takes what the push service delivers: the push id it binds this device under (extra "user_id"),
 * and messages (extras "message" and "extra").
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.deliveryherochina.android.PUSH_USER_ID")) {
            Settings.setPUSH_USER_ID(context, intent.getStringExtra("user_id"));
            if (Settings.getCHECK_PUSH(context)) {
                DHCUtil.registerPushToken(context);
            }
        } else if (intent.getAction().equals("com.deliveryherochina.android.PUSH_MSG")) {
            // The running count gives each message its own id, which its notification shares.
            Settings.addPUSH_MSG_COUNT(context);
            // The counter is read after it is incremented, so the first message gets the count 1
            // higher than before.
            PushMessage msg = new PushMessage(Settings.getPUSH_MSG_COUNT(context), intent.getStringExtra("message"),
                    System.currentTimeMillis(), intent.getStringExtra("extra"), true);
            DBHelper.getInstance().insertPUSH_MSG_TABLE(msg);
            Intent i = new Intent(context, PushMessageActivity.class);
            // A receiver's context is not an activity, so starting one from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.app_name)).setContentText(msg.getMessage())
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE));
            // Every notification uses request code 0 and an intent with no extras, so all of them
            // open PushMessageActivity the same way.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(msg.getId(), builder.build());
            // The same PushMessage object stored in the database is passed on in the broadcast.
            context.sendBroadcast(new Intent("com.deliveryherochina.android.PUSH_MSG_UPDATE").putExtra("pushmessage", msg));
        }
    }

}
