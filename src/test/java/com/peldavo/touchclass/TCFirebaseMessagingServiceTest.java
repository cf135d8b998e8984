/*
 * Robolectric tests of the messaging service and of TCAlarmShareActivity, which the notification's
 * intent opens. A data message built as the SDK delivers it goes to onMessageReceived, and the
 * notification, the unread count and the screen reached by the tap are checked. The tap helper
 * builds TCAlarmShareActivity with a push_bundle made from the message data, requires it to finish
 * at once and returns the Intent it started, so route checks never open the target screens.
 * TCSession, TCPreferences and StubServer's data are changed along the way to cover another group,
 * logout and a missing session.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.util.TCPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A push delivered as Firebase delivers it, its notification, the tap and the routing, the unread count. */
@RunWith(RobolectricTestRunner.class)
public class TCFirebaseMessagingServiceTest {

    /**
     * Gives the notification manager and the record of started activities used by tap().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The data message as the SDK hands it to the service: the sender's keys plus Firebase's own. */
    private static RemoteMessage push(String cpId, String type, String link, String linkId, String text) {
        Bundle data = new Bundle();
        // The message id ends with linkId, so pushes for different links carry different ids.
        data.putString("google.message_id", "0:1700000000000%" + linkId);
        data.putString("from", "1234567890");
        // A Cp_Id other than the session's group makes the tap ask before switching, as the
        // routing test shows.
        data.putString("Cp_Id", cpId);
        data.putString("Cp_Name", "터치클래스 학습그룹");
        data.putString("Type", type);
        data.putString("Link", link);
        data.putString("LinkID", linkId);
        data.putString("CsT_Id", "101");
        data.putString("message", text);
        // RemoteMessage wraps the Bundle directly, as the SDK does for a received data message.
        return new RemoteMessage(data);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aPushShowsItsNotificationCountsAsUnreadAndItsTapOpensTheNotice() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            TextView badge = (TextView) device.find("alarm_image");
            // The badge starts at 2 unread.
            assertEquals("2", badge.getText().toString());
            // the server stores the alarm it pushes
            Map<String, Object> alarm = new HashMap<>();
            // The alarm is stored on the server before the push, so the count read afterwards
            // rises from 2 to 3.
            alarm.put("Ar_Id", "9200");
            alarm.put("Mb_Mail", "hong@example.com");
            alarm.put("Ar_Date", "2026-12-10 09:00:00");
            alarm.put("is_Read", "0");
            // A mutable copy of Map.of, which is immutable.
            alarm.put("Push", new HashMap<>(Map.of("Type", "Notice", "Link", "Notice", "LinkID", "201")));
            alarm.put("Nt_Id", "201");
            ((List<Map<String, Object>>) StubServer.data().get("alarms")).add(alarm);

            // create() runs the service's onCreate before the message is delivered.
            TCFirebaseMessagingService service = Robolectric.buildService(TCFirebaseMessagingService.class).create().get();
            service.onMessageReceived(push(TCSession.getInst().getCpId(), "Notice", "Notice", "201", "새 공지가 있습니다"));
            device.step("wait 500");

            List<Notification> shown = shadowOf(notifications()).getAllNotifications();
            // Exactly one notification: the one for this push.
            assertEquals(1, shown.size());
            Notification notification = shown.get(0);
            // The title comes from Cp_Name and the text from the message field.
            assertEquals("터치클래스 학습그룹", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("새 공지가 있습니다", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("3", badge.getText().toString());

            // the tap
            notification.contentIntent.send();
            String screen = device.step("wait 500");
            assertTrue(device.top() instanceof TCNoticeActivity);
            // The notice screen shows the title of notice 201 from the server data.
            assertTrue(screen, screen.contains("[notice_title_text] 12월 학습 이벤트 안내"));
        } finally {
            device.stop();
        }
    }

    /** What the tapped push opens, by Type and Link; another group asks first; no session goes to the start. */
    @Test
    public void theTappedPushRoutesByTypeAndLink() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            String cpId = TCSession.getInst().getCpId();
            // Each row is Type, Link, LinkID and the screen the tap must start.
            Object[][] routes = {
                    {"Opinion", "", "3001", TCOpinionDetailActivity.class},
                    {"Hash_Tag", "", "3001", TCOpinionDetailActivity.class},
                    {"Notice", "", "201", TCNoticeActivity.class},
                    {"Push", "MyCourse", "", TCCourseActivity.class},
                    {"Push", "Notice", "201", TCNoticeActivity.class},
                    {"Push", "Notice", "2", TCAlarmActivity.class},
                    {"StudyPush", "Alarm", "", TCAlarmActivity.class},
                    {"Push", "Store", "", TCStoreActivity.class},
                    {"StudyPush", "Study", "", TCViewerActivity.class},
                    {"Push", "MemberInfo", "", TCProfileActivity.class},
                    {"Push", "Unknown", "", TCAlarmActivity.class},
            };
            // Each route goes through a fresh share activity via tap(), which also requires it to
            // finish.
            for (Object[] route : routes) {
                Intent opened = tap(push(cpId, (String) route[0], (String) route[1], (String) route[2], "알림"));
                assertEquals(route[0] + "/" + route[1], ((Class<?>) route[3]).getName(), opened.getComponent().getClassName());
            }
            // a short notice id is no notice: the notices tab
            assertEquals(0, tap(push(cpId, "Push", "Notice", "2", "알림")).getIntExtra("type", -1));
            // A Comment push carries Op_Id inside a serializable map under the same key.
            assertEquals("3001", ((Map<?, ?>) tap(push(cpId, "Comment", "", "3001", "알림")).getSerializableExtra("Op_Id")).get("Op_Id"));

            // a push of another group asks before switching
            ActivityController<TCAlarmShareActivity> other = Robolectric.buildActivity(TCAlarmShareActivity.class,
                    shareIntent(push("99", "Push", "Alarm", "", "알림"))).setup();
            // Nothing starts for another group's push while its dialog waits for an answer.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(device.dialog() != null && device.dialog().isShowing());
            // The session's group stays as it was.
            assertEquals(cpId, TCSession.getInst().getCpId());
            // Destroyed so this activity and its dialog do not linger into the next checks.
            other.destroy();

            // logged out: a push shows nothing, and a tap without a session goes through the start screen
            TCPreferences.getInstance().setLogin(false);
            // With the login flag off the service posts nothing.
            Robolectric.buildService(TCFirebaseMessagingService.class).create().get().onMessageReceived(push(cpId, "Push", "Alarm", "", "알림"));
            assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
            // no session at all (as on a phone where nobody is signed in): none kept in memory or in the preferences
            TCSession.getInst().setAuthUuid("");
            TCPreferences.getInstance().setStringPreferences("oAuth_Uuid", "");
            // Without a session the tap starts TCLoadingActivity and passes Type and LinkID on as
            // string extras.
            Intent start = tap(push(cpId, "Notice", "", "201", "알림"));
            assertEquals(TCLoadingActivity.class.getName(), start.getComponent().getClassName());
            assertEquals("Notice", start.getStringExtra("Type"));
            assertEquals("201", start.getStringExtra("LinkID"));
        } finally {
            device.stop();
        }
    }

    /** The intent the notification's PendingIntent carries (push_bundle as the service builds it). */
    private Intent shareIntent(RemoteMessage message) {
        // Every data entry except "message" is copied, Firebase's own keys included.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : message.getData().entrySet())
            if (!e.getKey().equals("message")) bundle.putString(e.getKey(), e.getValue());
        return new Intent(app, TCAlarmShareActivity.class).putExtra("push_bundle", bundle);
    }

    /** Opens TCAlarmShareActivity as the tap does and returns the screen it starts; it finishes itself. */
    private Intent tap(RemoteMessage message) {
        // setup() runs create, start and resume, where the share activity routes and finishes.
        ActivityController<TCAlarmShareActivity> share = Robolectric.buildActivity(TCAlarmShareActivity.class, shareIntent(message)).setup();
        assertTrue(share.get().isFinishing());
        // Each call takes the next recorded start; null means nothing started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertFalse(opened == null);
        // Destroying each finished controller keeps them from piling up across the route loop.
        share.destroy();
        return opened;
    }
}
