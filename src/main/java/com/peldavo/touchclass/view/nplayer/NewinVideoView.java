/*
 * Plays a video from a signed URL inside a view that positions and sizes itself, and remembers the
 * playback position for each URL. Each constructor builds a CustomMediaController and wires its
 * listeners. Touches are intercepted or handled only while that controller reports full screen,
 * where a double tap asks to leave full screen. The size and position outside full screen are kept
 * in fields so that leaving full screen can restore them. The static initNPlayerSDK writes fixed
 * player settings and then picks an SDK init path based on a CPU feature check.
 */
package com.peldavo.touchclass.view.nplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.peldavo.nplayer.data.SettingManager;
import com.peldavo.nplayer.media.CpuFeatures;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.media.nPlayerSDK;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.NPlayerVideoView;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.db.TCDBManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCUtil;
import com.nineoldandroids.view.ViewHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class NewinVideoView extends NPlayerVideoView {

    private static String TAG = NewinVideoView.class.getSimpleName();
    /**
     * Newline-stripped URL before signing; it is the database key used to save and restore the
     * playback position.
     */
    private String mUrl = null;
    /**
     * Set only by the three-argument setVideoURL, and compared by toggleVideoController(String).
     */
    private String mCuId = null;
    private CustomMediaController mMediaController;
    /**
     * Size and position outside full screen, in pixels; setFullScreen(false, ...) restores them,
     * and they are 0 until the size setters run.
     */
    private int mWidth, mHeight, mTop, mLeft;
    /**
     * Display width in pixels, read once and used as the last fallback width in
     * setMediaControllerLoadSize.
     */
    private int mScreenWidth;
    private GestureDetector mTCGestureDetector;

    public NewinVideoView(Context context) {
        super(context);
        // initMediaController casts the context to Activity, so a non-Activity context throws
        // ClassCastException here.
        initMediaController();
    }

    public NewinVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMediaController();
    }

    public NewinVideoView(Context context, boolean chromecast) {
        super(context, chromecast);
        initMediaController();
    }

    /**
     * Copies an asset into the app's private files directory and returns its absolute path. An
     * existing copy larger than 1024 bytes is reused as is. On IOException the error is logged,
     * the partial copy is deleted and the same path is still returned.
     */
    private static String copyAssetToStorage(Context context, String assetName)
    {
        // openFileOutput writes into the same getFilesDir directory, so the returned path points
        // at the file that is written.
        File mediaFile = new File(context.getFilesDir(), assetName);
        // A missing file, or one of 1024 bytes or less, is copied again from assets.
        if (mediaFile.exists() && mediaFile.length() > 1024) {
            return mediaFile.getAbsolutePath();
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(assetName);

            int size = is.available();
            byte[] buffer = new byte[size];
            fos = context.openFileOutput(assetName, Context.MODE_PRIVATE);
            int read;
            while((read = is.read(buffer)) != -1)
                fos.write(buffer, 0, read);
            // The stream is closed inside the try so that a failed close also reaches the catch
            // and deletes the file.
            fos.close();
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
            closeQuietly(fos);
            // Deleting the partial file keeps the size check from reusing a truncated copy on the
            // next call.
            mediaFile.delete();
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }

        // The path is returned even after a failure, so the file there may not exist.
        return mediaFile.getAbsolutePath();
    }

    /**
     * Accepts null, and logs close failures instead of throwing them.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
        }
    }
    /**
     * Exceptions from SDK init are logged rather than rethrown, so callers cannot tell whether
     * init succeeded. Without the VFPv3-D16 feature the plain init is used; otherwise the license
     * file and a libffmpeg.so copied out of assets are passed to the VFP-specific init.
     */
    public static void initNPlayerSDK(Context context) {
        SettingManager.setStatusBarMode(context, 2);
        SettingManager.setVideoScalable(context, 0);
        SettingManager.setDoubleapMode(context, 0);
        SettingManager.setStringForKey(context, "screen_rotation", "2");
        SettingManager.setLongPressMode(context, 0);

        if (!CpuFeatures.hasVFP3d16()) {
            try {
                Log.e(TAG, "nPlayerSDK init Start");
                nPlayerSDK.init(context);
            } catch (RuntimeException e) {
                TCUtil.printStatckTrack(e);
            }
        } else {
            try {
                nPlayerSDK.initVFPv3D16Path(context, "YOUR_NPLAYER_LICENSE_KEY", "nPlayerSDK.lic", copyAssetToStorage(context, "libffmpeg.so"));
            } catch (Exception e) {
                TCUtil.printStatckTrack(e);
            }
        }
    }

    public void start() {
        super.start();
    }

    /**
     * 전달된 mode 대신 항상 -1로 super 클래스의 setStatusBarMode를 호출함
     */
    public void setStatusBarMode(int mode) {
        super.setStatusBarMode(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside full screen this returns false, so touches pass on to child views instead of
        // being taken by the player.
        if (mMediaController != null && mMediaController.isFullScreen()) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Reads the "time" string stored for mUrl. A missing or empty value gives 0.0 and a negative
     * one is clamped, so "-5" gives 0.0 while "12000" gives 12000.0.
     */
    public double getLastPosition() {
        Map map = TCDBManager.getInst(getContext()).getVideoTime(mUrl);
        double lastPostion = 0.0;
        String time = (String) map.get("time");
        if (time != null && !time.equals("")) {
            lastPostion = Double.valueOf(time);
            if (lastPostion < 0) lastPostion = 0.0;
        }
        return lastPostion;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // In full screen the gesture detector sees each event before the player. Otherwise false
        // leaves the event unconsumed.
        if (mMediaController != null && mMediaController.isFullScreen()) {
            mTCGestureDetector.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    public String getCuId() {
        return mCuId;
    }

    /**
     * mUrl and mCuId are updated before signing, so they keep the new values even when signing or
     * loading fails and the error is only logged. A true mediaList wraps the URL in a single-item
     * playlist that repeats that item; null or false loads it directly as a URI.
     */
    public void setVideoURL(String url, String cuid, Boolean mediaList) {
        mUrl = url.replaceAll("\n", "");
        mCuId = cuid;

        try {
            if (mediaList != null && mediaList) {
                MediaPlayerItem item = new MediaPlayerItem(SecureUtil.getSignedUrl(mUrl, 90000), "");
                MediaPlayerPlayList list = new MediaPlayerPlayList();
                list.addItem(item);
                list.setCurrentItem(item);
                list.setRepeatMode(MediaPlayerPlayList.REPEAT_MODE.REPEAT_MODE_ONE);
                setMediaPlayerList(list);
            } else {
                setVideoURI(Uri.parse(SecureUtil.getSignedUrl(mUrl, 90000)));
            }
        } catch (MediaPlayer.NewinAuthException e) {
            TCUtil.printStatckTrack(e);
        } catch (RuntimeException e) {
            TCUtil.printStatckTrack(e);
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
        }
    }

    /**
     * setVideoURL(String)과 같으나 setVideoPath를 사용함
     */
    public void setURL(String url) {
        // Leaves mCuId unchanged.
        mUrl = url.replaceAll("\n", "");
        try {
            setVideoPath(SecureUtil.getSignedUrl(mUrl, 90000));
        } catch (MediaPlayer.NewinAuthException e) {
            TCUtil.printStatckTrack(e);
        } catch (RuntimeException e) {
            TCUtil.printStatckTrack(e);
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
        }
    }

    /**
     * Same as the direct-URI branch of the three-argument form, but mCuId keeps any earlier value.
     */
    public void setVideoURL(String url) {
        mUrl = url.replaceAll("\n", "");

        try {
            setVideoURI(Uri.parse(SecureUtil.getSignedUrl(mUrl, 90000)));
        } catch (MediaPlayer.NewinAuthException e) {
            TCUtil.printStatckTrack(e);
        } catch (RuntimeException e) {
            TCUtil.printStatckTrack(e);
        } catch (IOException e) {
            TCUtil.printStatckTrack(e);
        }
    }

    private void initMediaController() {
        // The screen width is read first so setMediaControllerLoadSize has a fallback width.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

        mMediaController = new CustomMediaController(getContext(), R.layout.tcmedia_controller);

        setMediaController(mMediaController);
        mMediaController.setOnThumbPlayListener(new CustomMediaController.OnThumbPlayListener() {
            @Override
            public void onThumbPlayEvent() {
                // Toggles playback. Before starting, it refreshes the hide-UI timer so the
                // controls do not vanish right away.
                if (isPlaying()) {
                    pause();
                } else {
                    updateHideUITime();
                    start();
                }
            }
        });

        mMediaController.setOnCloseListener(new IMediaController.OnCloseListener() {
            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
            }
        });

        mMediaController.setOnMenuClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();

                Log.i(TAG, "onClick tag : " + tag);
                // Buttons without a string tag are ignored. The close and setting tags match but
                // do nothing.
                if (tag == null) {
                    return;
                }

                if (tag.equalsIgnoreCase("TAG_BTN_MENU_CLOSE")) {
                } else if (tag.equalsIgnoreCase("TAG_BTN_MENU_SETTING")) {
                } else if (tag.equalsIgnoreCase("TAG_BTN_MENU_PLAY")) {
                    showPlaySettingView();
                } else if (tag.equalsIgnoreCase("TAG_BTN_MENU_SCREEN")) {
                    showScreenSettingView();
                } else if (tag.equalsIgnoreCase("TAG_BTN_MENU_DECODER_TYPE")) {
                    showDecoderSettingView();
                }
            }
        });
        mMediaController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                Log.e(TAG, "onStopTrackingTouch : " + getCurrentPosition());
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                Log.e(TAG, "onStartTrackingTouch : " + getCurrentPosition());
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            }
        });

        setIconImage();
        mTCGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                // Asks the controller's listener to leave full screen instead of calling
                // setFullScreen here.
                if (isFullScreen()) {
                    mMediaController.mOnCustomMediaControllerListener.onFullscreenEvent(false);
                }
                return true;
            }

            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        });
    }

    private void setIconImage() {
        setGestureBrightnessResourceId(R.drawable.gesture_bright);
        setGestureForwardResourceId(R.drawable.gesture_right);
        setGestureBackwardRecsoureId(R.drawable.gesture_left);
    }

    public void setOnCustomMediaControllerListener(CustomMediaController.OnCustomMediaControllerListener listener) {
        mMediaController.setOnCustomMediaControllerListener(listener);
    }

    public void saveCurrentPostition() {
        // Only positions above zero are saved, keyed by mUrl, as a decimal string.
        if (getCurrentPosition() > 0) {
            TCDBManager.getInst(getContext()).insertVideoTime(mUrl, getCurrentPosition() + "");
        }
    }

    public void toggleVideoController(String cuid) {
        // A null cuid, or one that differs from mCuId, is ignored.
        if (cuid != null && cuid.equals(mCuId)) {
            toggleVideoController();
        }
    }

    public void toggleVideoController() {
        if (mMediaController.getVisibility() == View.VISIBLE) {
            mMediaController.hide();
        } else {
            mMediaController.show();
        }
    }

    public void setFullScreen(boolean isFull) {
        mMediaController.setFullScreen(isFull);
    }

    public boolean isFullScreen() {
        return mMediaController.isFullScreen();
    }

    /**
     * Full screen places the view at y = yPosition, x = 0, filling the parent. Leaving it restores
     * the saved mTop/mLeft and mWidth/mHeight.
     */
    public void setFullScreen(boolean isFull, int yPosition) {
        setFullScreen(isFull);
        if (isFull) {
            setMediaControllerLoaction(yPosition, 0);
            setVideoLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setMediaControllerLoaction(mTop, mLeft);
            setVideoLayoutParam(mWidth, mHeight);
        }
    }

    /**
     * Map values are dp strings converted to pixels, and a missing key becomes 0. The size is
     * applied before the view is moved to the saved position.
     */
    public void setMediaControllerDefaultSize(Map map) {
        mTop = getVideoConvertSize((String) map.get("top"));
        mLeft = getVideoConvertSize((String) map.get("left"));

        setMediaControllerDefaultSize(getVideoConvertSize((String) map.get("width")),
                getVideoConvertSize((String) map.get("height")));

        setMediaControllerLoaction(mTop, mLeft);
    }

    public void setMediaControllerDefaultSize(int width, int height) {
        Log.e("--", "width : " + width + " height : " + height);
        // The size is always recorded but applied only outside full screen, so leaving full screen
        // picks it up later.
        mWidth = width;
        mHeight = height;

        if (!mMediaController.isFullScreen())
            setVideoLayoutParam(width, height);
    }

    /**
     * width and height are the source dimensions used for the aspect ratio. With mWidth 1080 and a
     * 1920x1080 source, the height is 1080*1080/1920 = 607 after integer division. Nothing changes
     * if either width is 0 or less.
     */
    public void setMediaControllerLoadSize(int width, int height) {
        if (mWidth <= 0)
            mWidth = getWidth();

        if (mWidth <= 0)
            mWidth = mScreenWidth;

        if (mWidth > 0 && width > 0) {
            setMediaControllerDefaultSize(mWidth, mWidth * height / width);
        }
    }

    public void setMediaControllerLoaction(int top, int left) {
        // top maps to Y and left to X through nineoldandroids, which also covers older API levels.
        ViewHelper.setY(this, top);
        ViewHelper.setX(this, left);
    }

    private void setVideoLayoutParam(int width, int height) {
        // Changes the existing LayoutParams in place, so the view must already have them. The
        // controller is resized to match and then shown.
        getLayoutParams().width = width;
        getLayoutParams().height = height;

        mMediaController.setMediaControllerSize(width, height);
        mMediaController.show();
    }

    /**
     * @return 영상 비율에 맞춘 높이, 영상 너비를 모르면 cuInfo의 width
     */
    public int getVideoConvertHeight(Map cuInfo, MediaPlayer mediaPlayer) {
        // The width is parsed as a float and then truncated. For example, "320.0" with a 1280x720
        // video gives 320*720/1280 = 180.
        int convertHeight = (int) Float.parseFloat((String) cuInfo.get("width"));

        if (mediaPlayer.getVideoWidth() > 0) {
            convertHeight = ((int) Float.parseFloat((String) cuInfo.get("width")) * mediaPlayer.getVideoHeight() / mediaPlayer.getVideoWidth());
        }

        return convertHeight;
    }

    private int getVideoConvertSize(String size) {
        if (size == null)
            return 0;

        // The value is truncated before the dp conversion, so "12.7" is treated as 12 dp.
        return (int) TCUtil.convertDpToPixel((int) Float.parseFloat(size), getContext());
    }
}
