/*
 * Checks a logged-in member's profile screen against the stub server's members list, which hong()
 * and park() read back. Edits are saved with right_button, and save() then clears any reward
 * dialogs. Photo sources are fed by hand: the camera or album request is read off the shadow
 * activity, the file is written as the other app would write it, and result() delivers the answer
 * through onActivityResult by reflection. The photo test first repoints external storage and
 * empties FileProvider's cached roots, since both are static. home() dismisses the screens shown
 * after login so the avatar can be reached. NATIVE graphics mode lets the bitmaps really be
 * encoded to JPEG and PNG.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.view.common.TCBadgeDailog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** My profile: name and introduction, a photo from the camera, the album or the default avatars, the
 *  KakaoTalk and Facebook imports (neither signed in here), the gamification summary. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCProfileActivityTest {

    @Test
    public void editNameAndIntroduction() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            device.step("click close_button");
            while (device.dialog() != null) device.step("click ok_button");     // the rewards handed over
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
            String screen = device.step("click user_image");
            assertTrue(device.top() instanceof TCProfileActivity);
            // The gamification counts and the first badge name come from the stub's data for this
            // member.
            assertTrue(screen, screen.contains("[badge_cnt_text] 2") && screen.contains("[frame_cnt_text] 1")
                    && screen.contains("[badge_left_name] 첫 학습"));
            // Save starts disabled and only turns on once a field changes.
            assertFalse(device.find("right_button").isEnabled());

            // an emoji in the name: the save sends nothing
            device.step("type name_text 홍길동😀");
            device.step("click right_button");
            // The stored name stays unchanged and the profile stays open, so the emoji was refused
            // before any request.
            assertEquals("홍길동", hong().get("Mb_Name"));
            assertTrue(device.top() instanceof TCProfileActivity);

            device.step("type name_text 홍길순");
            device.step("type my_word_edit 오늘도 한 걸음");
            screen = device.step("click right_button");
            assertTrue(screen, screen.contains("회원 정보가 변경되었습니다."));
            assertEquals("홍길순", hong().get("Mb_Name"));
            assertEquals("오늘도 한 걸음", hong().get("Mb_Desc"));
            device.step("click ok_button");
            // The test fails only if the profile is still open and not finishing, still shows the
            // saved name, and still has save enabled. Closing the screen or disabling save both
            // pass.
            assertFalse(device.top() instanceof TCProfileActivity && !device.top().isFinishing()
                    && "홍길순".equals(text(device, "name_text")) && device.find("right_button").isEnabled());
        } finally {
            device.stop();
        }
    }

    @Test
    public void photoFromTheCameraAndTheAlbum() throws Exception {
        // one shared storage as on a phone (Robolectric puts the public Pictures directory elsewhere), and the
        // FileProvider's roots (a static cache) made afresh from it
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // getDeclaredField throws NoSuchFieldException if FileProvider has no such field, so the
        // test fails during setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Device device = Device.loggedIn("park@example.com", "park1234!");
        Application app = RuntimeEnvironment.getApplication();
        try {
            home(device);
            // Granting both permissions ahead of time keeps the app from asking for them partway
            // through the flow.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            // the phone's camera app
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = "com.android.camera.Camera";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

            device.step("click user_image");
            device.step("click user_edit_button");
            Activity profile = device.top();
            // The click is made directly, then peekNextStartedActivityForResult reads the request
            // without removing it, which gives the request code and the EXTRA_OUTPUT Uri the
            // answer must match.
            device.find("camera_button").performClick();
            ShadowActivity.IntentForResult capture = shadowOf(profile).peekNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output has to be a content Uri, the kind FileProvider hands out, and not a plain
            // file path.
            assertEquals("content", output.getScheme());
            device.settle();
            // the camera writes its picture to the file asked for and answers RESULT_OK
            // (through the provider's descriptor; closing a ParcelFileDescriptor needs java.io opened to Robolectric)
            try (OutputStream out = new FileOutputStream(app.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
                picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // A camera that writes to EXTRA_OUTPUT returns no data, so null is passed and the app
            // must read the file it asked for.
            result(profile, capture.requestCode, null);
            device.settle();
            assertTrue(device.find("right_button").isEnabled());
            String before = (String) park().get("Mb_Img");
            String screen = save(device);
            assertTrue(screen, screen.contains("회원 정보가 변경되었습니다."));
            String uploaded = (String) park().get("Mb_Img");
            // The stored image must change after the save, which shows the captured picture was
            // uploaded.
            assertNotEquals(before, uploaded);
            device.step("click ok_button");
            // Up to three back presses leave the profile screens, and the loop stops as soon as
            // another activity is on top.
            for (int i = 0; i < 3 && device.top() instanceof TCProfileActivity; i++) device.step("click left_button");

            // the album answers with the picked picture
            device.step("click user_image");
            device.step("click user_edit_button");
            profile = device.top();
            device.find("picture_button").performClick();
            ShadowActivity.IntentForResult pick = shadowOf(profile).peekNextStartedActivityForResult();
            // The album request is wrapped in a chooser, so only its action is checked, not the
            // picker inside it.
            assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
            device.settle();
            File file = File.createTempFile("album", ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The album's answer is a file Uri in the result data, unlike the camera's answer,
            // which comes with no data.
            result(profile, pick.requestCode, new Intent().setData(Uri.fromFile(file)));
            device.settle();
            screen = save(device);
            assertTrue(screen, screen.contains("회원 정보가 변경되었습니다."));
            // The album upload must replace the camera picture saved earlier.
            assertNotEquals(uploaded, park().get("Mb_Img"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void defaultAvatarAndTheSnsImportsNotSignedIn() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            home(device);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            device.step("click user_image");

            // KakaoTalk: no Kakao session opens, so its login panel shows; Back closes it
            device.step("click user_edit_button");
            String screen = device.step("click kakao_button");
            assertTrue(screen, screen.contains("카카오톡 프로필을 가져오시겠습니까?"));
            device.step("click ok_button");
            // Confirming shows the Kakao login panel inside the profile, and Back hides it without
            // leaving the activity.
            assertEquals(View.VISIBLE, device.find("kakao_login_layout").getVisibility());
            device.step("back");
            assertEquals(View.GONE, device.find("kakao_login_layout").getVisibility());
            assertTrue(device.top() instanceof TCProfileActivity);

            // Facebook: the SDK's login ends without a login (no network): nothing changes
            device.step("click user_edit_button");
            device.step("click facebook_button");
            device.step("click ok_button");
            // No access token is set, and the name and disabled save below show that nothing was
            // imported.
            assertNull(AccessToken.getCurrentAccessToken());
            assertTrue(device.top() instanceof TCProfileActivity);
            assertEquals("박민수", text(device, "name_text"));
            assertFalse(device.find("right_button").isEnabled());

            // a default avatar, picked from the grid, is saved as the numbered server picture
            device.step("click user_edit_button");
            device.step("click default_profile_button");
            assertTrue(device.top() instanceof TCProfileImageActivity);
            // Each pass waits for the grid to fill, picks position 3 and confirms. The loop runs
            // at most three times and stops once the picker has closed.
            for (int i = 0; i < 3 && device.top() instanceof TCProfileImageActivity; i++) {
                device.step("wait 200");
                GridView grid = (GridView) device.find("group_view");
                grid.performItemClick(grid.getChildAt(3), 3, 3);
                device.step("click right_button");
            }
            assertTrue(device.find("right_button").isEnabled());
            screen = save(device);
            assertTrue(screen, screen.contains("회원 정보가 변경되었습니다."));
            // Position 3 is saved as a server picture whose path ends with 03_profile.png.
            assertTrue((String) park().get("Mb_Img"), ((String) park().get("Mb_Img")).endsWith("/img/03_profile.png"));
        } finally {
            device.stop();
        }
    }

    /**
     * Closes the screen shown after login and any ranking popups, leaving the course home with the
     * avatar on top.
     */
    private static void home(Device device) throws Exception {
        device.step("click close_button");
        while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
    }

    /** The system hands the answer (RESULT_OK) to the activity that asked. */
    private static void result(Activity activity, int requestCode, Intent data) throws Exception {
        // onActivityResult is protected on Activity, so it is looked up there and made accessible.
        // It is always called with RESULT_OK and the given request code.
        Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        method.setAccessible(true);
        method.invoke(activity, requestCode, Activity.RESULT_OK, data);
    }

    /** Saves; the rewards the save earns are shown first (the first profile change earns 프로필 완성). */
    private static String save(Device device) throws Exception {
        // Each badge dialog the save earns is dismissed in turn. The dump returned is the one
        // taken after the last dialog, so it includes the save's message.
        String screen = device.step("click right_button");
        while (device.dialog() instanceof TCBadgeDailog) screen = device.step("click ok_button");
        return screen;
    }

    private static Bitmap picture() {
        // A 64×64 bitmap with one solid color, compressed as JPEG by both photo sources.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        return bitmap;
    }

    private static String text(Device device, String id) {
        return ((android.widget.TextView) device.find(id)).getText().toString();
    }

    /**
     * Linear search of the stub's members by Mb_Mail. It returns null when none matches, and
     * hong() or park() callers would then throw on get.
     */
    private static Map<String, Object> member(String mail) {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members"))
            if (mail.equals(m.get("Mb_Mail"))) return m;
        return null;
    }

    private static Map<String, Object> hong() {
        return member("hong@example.com");
    }

    private static Map<String, Object> park() {
        return member("park@example.com");
    }
}
