/*
 * Turns each incoming data message into a system notification, but only while the preferences
 * report a logged-in user. The payload fields are copied into a bundle for TCAlarmShareActivity,
 * which the notification opens through a PendingIntent. On Android O and later a "Notice" channel,
 * in a group named after the flavor, is created first. When the message's Cp_Id equals the
 * session's, it also fetches the unread alarm count and broadcasts it.
 */
package com.peldavo.touchclass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.AlarmRequest;
import com.peldavo.touchclass.util.TCPreferences;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

//푸시 받을때 동작
public class TCFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Process-wide sequence for notification ids; the first call returns 1, and the count restarts
     * when the process does.
     */
    private final static AtomicInteger counter = new AtomicInteger(0);


    @Override
    public void onMessageReceived(RemoteMessage message) {
        if(TCPreferences.getInstance().isLogin()) {
            sendNotice(message);
        }
    }

    private void requestAlarmCount(){
        if(TextUtils.isEmpty(TCSession.getInst().getAuthUuid())){
            return;
        }
        AlarmRequest.alarmCount().enqueue(this, new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // The count is read as a String; a missing or empty value sends no broadcast.
                String alarm_cnt = (String) data.get("alarm_cnt");
                if(!TextUtils.isEmpty(alarm_cnt)){
                    sendBroadCast(alarm_cnt);
                }
            }

            @Override
            public void onFailed(String msg) {

            }
        });
    }

    private void sendBroadCast(String alarm_cnt){
        // Receivers must register this exact action string to get the count, which arrives as the
        // String extra "alarm_cnt".
        Intent intent = new Intent("com.peldavo.touchclass.broadcast.alarm'");
        intent.putExtra("alarm_cnt", alarm_cnt);
        sendBroadcast(intent);
    }


    private void sendNotice(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String notice_cpid = data.get("Cp_Id");
        String notice_cpname = data.get("Cp_Name");
        String type = data.get("Type");
        String link = data.get("Link");
        String linkId = data.get("LinkID");
        String body = data.get("message");
        String date = data.get("CsT_Id");

        Bundle bundle = new Bundle();
        // Only keys present in the payload are copied, so the opened activity finds absent keys
        // rather than null values.
        if(notice_cpid != null) bundle.putString("Cp_Id", notice_cpid);
        if(notice_cpname != null) bundle.putString("Cp_Name", notice_cpname);
        if(link != null) bundle.putString("Link",link);
        if(type != null) bundle.putString("Type", type);
        if(linkId != null) bundle.putString("LinkID", linkId);
        if(date != null) bundle.putString("CsT_Id", date);

        String cpId = TCSession.getInst().getCpId();

        Intent intent = new Intent(this, TCAlarmShareActivity.class);
        intent.putExtra("push_bundle", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One id serves as both the PendingIntent request code and the notification id; for
        // example the first push gets 1 and the second 2, so both stay in the tray with their own
        // extras, and FLAG_CANCEL_CURRENT replaces only an earlier intent with the same code.
        int random = getID();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, random, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // The group and channel are created on every message; re-creating an existing id leaves it
        // in place.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String GROUP_ID = TCFlavor.FLAVOR_NAME;
            String GROUP_NAME = TCFlavor.FLAVOR_NAME;
            NotificationChannelGroup group = new NotificationChannelGroup(GROUP_ID, GROUP_NAME);
            notificationManager.createNotificationChannelGroup(group);

            //채널이름
            String channelId = "Notice";
            String channelName = "Notice";
            //채널 중요도
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setGroup(GROUP_ID);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The builder always names the "Notice" channel; below O the id is ignored and the sound
        // and the vibration (no delay, then 1000 ms) come from the builder.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Notice")
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(notice_cpname)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body))
                .setAutoCancel(true)
                .setVibrate(new long[] { 0L, 1000L})
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        notificationManager.notify(random, mBuilder.build());

        // The alarm count is refreshed only for pushes whose Cp_Id matches the company in the
        // current session.
        if(notice_cpid != null && cpId != null && notice_cpid.equals(cpId)) {
            requestAlarmCount();
        }


    }

    public static int getID(){
        return counter.incrementAndGet();
    }

}
