/*
 * Robolectric test, with native graphics, of choosing and clearing a profile frame as the second
 * account: it leaves the home's popups, opens the profile and its frame list, saves a choice and
 * checks the server's member record and TCSession's frame, then clears the frame the same way.
 * park() reads that member record from StubServer's data.
 */
package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;

/** The earned frames from the profile; choosing one, and clearing it by tapping the picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCFrameActivityTest {

    @Test
    public void chooseAFrameThenClearIt() throws Exception {
        Device device = Device.loggedIn("park@example.com", "park1234!");
        try {
            // close_button closes the first popup; the loop then closes every ranking popup with
            // left_button.
            device.step("click close_button");
            while (device.top() instanceof TCRankingPopupActivity) device.step("click left_button");
            device.step("click user_image");
            device.step("click frame_btn");
            assertTrue(device.top() instanceof TCFrameActivity);
            RecyclerView list = (RecyclerView) device.find("recycler_view");
            // The account has earned two frames.
            assertEquals(2, list.getAdapter().getItemCount());
            // the frame in use (의견왕 액자, the second) carries the check
            assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.check_image).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.check_image).getVisibility());

            // settle lets the list rebind so the check moves to row 0.
            list.getChildAt(0).performClick();
            device.settle();
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.check_image).getVisibility());
            String screen = device.step("click save_button");
            assertTrue(screen, screen.contains("프레임을 설정했습니다."));
            // Saving writes F1 to the member's Frame_ID on the server.
            assertEquals("F1", park().get("Frame_ID"));
            device.step("click ok_button");
            // After the dialog the session frame is an image path ending in frame1.png.
            assertTrue(TCSession.getInst().getFrame().endsWith("/img/frame1.png"));
            while (device.top() instanceof TCFrameActivity) device.step("click left_button");
            assertTrue(device.top() instanceof TCProfileActivity);

            // a tap on the picture drops the choice: saving clears the frame in use
            device.step("click frame_btn");
            // A tap on the profile picture drops the selection, so the next save clears instead of
            // sets.
            device.find("user_image").performClick();
            screen = device.step("click save_button");
            assertTrue(screen, screen.contains("프레임을 해제했습니다."));
            // The cleared frame is an empty string on the server but null in the session.
            assertEquals("", park().get("Frame_ID"));
            device.step("click ok_button");
            assertEquals(null, TCSession.getInst().getFrame());
        } finally {
            device.stop();
        }
    }

    /**
     * Returns the member map whose Mb_Mail matches, or null when none does.
     */
    private static Map<String, Object> park() {
        for (Map<String, Object> m : (List<Map<String, Object>>) StubServer.data().get("members"))
            if ("park@example.com".equals(m.get("Mb_Mail"))) return m;
        return null;
    }
}
