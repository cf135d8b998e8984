package com.peldavo.touchclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.peldavo.touchclass.db.TCDBManager;
import com.peldavo.touchclass.stub.device.Device;
import com.peldavo.touchclass.stub.server.StubServer;
import com.peldavo.touchclass.view.nplayer.CustomMediaController;
import com.peldavo.touchclass.view.nplayer.NewinVideoView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TCViewerMediaTest {

    /** TTS and sounds: the bottom bar's TTS asks the page for its sentences, each is spoken in order and the
     *  page scrolls to the one being read, the last one ends the reading; the page's quiz sounds play their raw
     *  effects; an empty sentence list or a speech engine that fails to start only tells there is nothing to read. */
    @Test
    public void pageIsReadAloudQuizSoundsPlayAndNothingToReadIsTold() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            device.step("wait 1500");
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면");
            assertNotNull(page);

            device.step("click tts_button");
            assertEquals(View.VISIBLE, device.find("tts_layout").getVisibility());
            assertEquals("javascript:getTTSData()", shadowOf(page).getLastLoadedUrl());
            ViewerSteps.bridge(device, page, "callTTSData",
                    "[{\"text\":\"엑셀을 실행하면 리본 메뉴와 시트가 보입니다.\",\"top\":0},{\"text\":\"셀에 값을 입력하고 Enter 키를 누릅니다.\",\"top\":300.6}]");
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            assertNotNull(tts);
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals(2, shadowOf(tts).getSpokenTextList().size());
            assertEquals("셀에 값을 입력하고 Enter 키를 누릅니다.", shadowOf(tts).getSpokenTextList().get(1));
            assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
            assertTrue((device.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            // the engine reads the queue out, each sentence's start scrolling the page to it, the last one's end
            // closing the reading
            device.settle();
            assertEquals((int) (300 * page.getResources().getDisplayMetrics().density), page.getScrollY());
            assertTrue(shadowOf(tts).isShutdown());
            device.step("wait 500");
            assertEquals(View.GONE, device.find("tts_layout").getVisibility());
            assertTrue((device.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

            SoundPool sounds = ReflectionHelpers.getField(device.top(), "mSoundPool");
            ShadowSoundPool shadowSounds = shadowOf(sounds);
            ViewerSteps.bridge(device, page, "callSoundPlay", "correct");
            ViewerSteps.bridge(device, page, "callSoundPlay", "wrong");
            assertTrue(shadowSounds.wasResourcePlayed(R.raw.correct));
            assertTrue(shadowSounds.wasResourcePlayed(R.raw.wrong));
            assertFalse(shadowSounds.wasResourcePlayed(R.raw.click));

            // a page with nothing to read, and a phone whose speech engine fails to start
            String screen = ViewerSteps.bridge(device, page, "callTTSData", "[]");
            assertTrue(screen, screen.contains("읽을 내용이 없습니다."));
            assertTrue(tts == ShadowTextToSpeech.getLastTextToSpeechInstance());
            device.step("click ok_button");
            ViewerSteps.bridge(device, page, "callTTSData", "[{\"text\":\"시트\",\"top\":10}]");
            tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
            screen = device.step("wait 0");
            assertTrue(screen, screen.contains("읽을 내용이 없습니다."));
            assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
            assertTrue(shadowOf(tts).isShutdown());
        } finally {
            device.stop();
        }
    }

    /** Inline video: the page's play button starts the course's clip in the player laid over the page, logged
     *  at the server as a video element; the player's own pause ends that log and keeps the time reached. Before the
     *  page has loaded, the play button only asks to wait. */
    @Test
    @SuppressWarnings("unchecked")
    public void inlineVideoPlaysOverThePageAndIsLoggedStartAndEnd() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            // as the course home starts it for a course of the member's
            ViewerSteps.open(device, "Mb_Mail", "hong@example.com", "CsT_Id", "104");
            device.step("wait 1500");
            WebView page = ViewerSteps.pageWith(device, "video_play_btn");
            assertNotNull(page);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("/img/plan_outline.png"));

            // a tap on the play button before the page has finished loading only asks to wait
            String start = "{\"cuId\":\"951\",\"top\":\"120\",\"left\":\"0\",\"width\":\"320\",\"height\":\"180\"}";
            String screen = ViewerSteps.bridge(device, page, "callVideoStart", start);
            assertTrue(screen, screen.contains("콘텐츠를 불러오는 중입니다."));
            device.step("click ok_button");

            // the WebView tells the page has loaded, the page's script asks for the player and starts it
            shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
            ViewerSteps.bridge(device, page, "callLoadVideo");
            ViewerSteps.bridge(device, page, "callVideoStart", start);
            device.step("wait 500");
            NewinVideoView video = null;
            for (int i = 0; i < page.getChildCount(); i++) if (page.getChildAt(i) instanceof NewinVideoView) video = (NewinVideoView) page.getChildAt(i);
            assertNotNull(video);
            assertTrue(video.isPlaying());
            assertEquals("951", video.getCuId());
            float density = page.getResources().getDisplayMetrics().density;
            // laid where the page's video box is, 320 wide, and as high as the clip's 640x360 gives
            assertEquals((int) (320 * density), video.getLayoutParams().width);
            assertEquals(video.getLayoutParams().width * 360 / 640, video.getLayoutParams().height);
            assertEquals(120 * density, video.getY(), 1);

            List<Map<String, Object>> logs = ViewerSteps.rows(StubServer.data(), "elementlogs", "Mb_Mail", "hong@example.com", "Pg_Id", "10411");
            assertEquals(1, logs.size());
            Map<String, Object> log = logs.get(0);
            assertEquals("video", log.get("EType"));
            assertTrue(String.valueOf(log.get("Src")).endsWith("/media/plan_outline.mp4"));
            assertFalse(log.containsKey("end"));

            // a tap on the video shows or hides the player's controls
            View controls = null;
            for (int i = 0; i < video.getChildCount(); i++) if (video.getChildAt(i) instanceof CustomMediaController) controls = video.getChildAt(i);
            int shown = controls.getVisibility();
            ViewerSteps.bridge(device, page, "callToggleVideoController", "951");
            assertTrue(shown != controls.getVisibility());
            ViewerSteps.bridge(device, page, "callToggleVideoController", "951");
            assertEquals(shown, controls.getVisibility());

            device.step("wait 2000");
            video.findViewWithTag("TAG_BTN_THUMB_MODE_PLAY").performClick();
            device.settle();
            assertFalse(video.isPlaying());
            assertTrue(log.containsKey("end"));
            String url = String.valueOf(log.get("Src"));
            assertTrue(Double.parseDouble((String) TCDBManager.getInst(device.top()).getVideoTime(url).get("time")) >= 2000);
        } finally {
            device.stop();
        }
    }
}
