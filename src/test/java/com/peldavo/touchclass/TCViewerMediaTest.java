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

import com.peldavo.touchclass.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TCViewerMediaTest {

    /** Job 16, TTS and sounds: the bottom bar's TTS asks the page for its sentences, each is spoken in order and the
     *  page scrolls to the one being read, the last one ends the reading; the page's quiz sounds play their raw
     *  effects; an empty sentence list or a speech engine that fails to start only tells there is nothing to read. */
    @Test
    public void pageIsReadAloudQuizSoundsPlayAndNothingToReadIsTold() throws Exception {
        Device device = Device.loggedIn("hong@example.com", "test1234!");
        try {
            ViewerSteps.openViewer(device);
            device.step("wait 1500");
            WebView page = ViewerSteps.pageWith(device, "엑셀을 실행하면 리본 메뉴와 시트가 보입니다.");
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
}
