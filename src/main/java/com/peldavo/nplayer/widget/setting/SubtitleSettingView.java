/*
 * A draggable popup panel for subtitle settings: it picks subtitle tracks, adjusts the delay, font
 * scale and bottom position, turns display on or off, and removes external subtitle files. The
 * constructor stores the player and video-view controls, then calls init(), which inflates the
 * layout, wires listeners, builds the track rows with refreshTrack() and the file rows with
 * refreshSubtitleFileList(), and registers for "onSubtitleFileDownloadComplete". When that
 * notification arrives, update() rebuilds the track rows and may append the new file. A track
 * checkbox click selects or deselects the track in the player, posts
 * ON_SUBTITLE_TRACK_CHANGED_NOTIFICATION and relabels the rows. close() unregisters from
 * NotificationCenter and dismisses any open delay dialog.
 */
package com.peldavo.nplayer.widget.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.LocaleHelper;
import com.peldavo.nplayer.utils.NotificationCenter;
import com.peldavo.nplayer.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class SubtitleSettingView extends DragPopupView implements Observer {
    public final String TAG = "SubtitleSettingView";
    /**
     * Posted with the clicked row's track index and its new on/off state each time a track
     * checkbox is clicked.
     */
    public static final String ON_SUBTITLE_TRACK_CHANGED_NOTIFICATION = "onSubtitleTrackChanged";

    /**
     * The tag is the zero-based position among subtitle tracks that refreshTrack() set on the
     * checkbox. The box has already toggled when onClick runs, so isChecked() is the state the
     * user wants, and it is passed both to the player and to observers.
     */
    private View.OnClickListener mSubtitleCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer index = (Integer)v.getTag();
            String seletTrackIndex = String.valueOf(index);
            CheckBox checkBox = (CheckBox)v;
            Log.i(TAG, "subtitleCheckClick : " + seletTrackIndex + " " + checkBox.isChecked());
            if(checkBox.isChecked() == false) {
                mMediaPlayerControl.selectSubtitleTrack(index, false);
                NotificationCenter.defaultCenter().postNotification(ON_SUBTITLE_TRACK_CHANGED_NOTIFICATION, index, false);
            }
            else {
                mMediaPlayerControl.selectSubtitleTrack(index, true);
                NotificationCenter.defaultCenter().postNotification(ON_SUBTITLE_TRACK_CHANGED_NOTIFICATION, index, true);

            }
            // Re-reading from the player makes every row show the player's actual enabled flags,
            // not just the box that was clicked.
            updateTrackInfo();
        }
    };

    private IMediaController.MediaPlayerControl mMediaPlayerControl;
    private IVideoViewControl mVideoViewControl;
    private TextView mTextDelay;
    private View mBtnPlus;
    private View mBtnMinus;
    private ViewGroup mSubtitleTrackInfoLayout;
    private ViewGroup mSubtitleDelayLayout;
    private ViewGroup mSubtitleLayout;
    private ViewGroup mSubtitleURLLayout;
    private View mBtnAddSubtitle;
    private ViewGroup mSubtitleScaleLayout;
    private SeekBar mSeekBarkScale;
    private TextView mTextScale;
    private final int MAX_DELAY = 600;
    private AlertDialog mAlertDialog = null;
    /**
     * Set once the press-and-hold timer fires, so the click delivered after the finger lifts does
     * not add one more 0.05 s step.
     */
    private boolean mIsLongPress = false;
    private ViewGroup mSubtitleBottomMarginLayout;
    private SeekBar mSeekBarBottomMargin;
    private TextView mTextBottomMargin;

    /**
     * Holds the external subtitle files shown with remove buttons. It is the caller's list object
     * when one is passed, so the adds and removes below change that list too.
     */
    private ArrayList<SubtitleInfo> mSubtitleInfos = null;
    private OnRemoveSubtitleListerner mOnRemoveSubtitleListerner = null;
    private String mAddSubtitleOpenPath;
    private View mParent = null;

    public SubtitleSettingView(Context context, View parentView, IMediaController.MediaPlayerControl mediaPlayerControl, IVideoViewControl videoViewControl, ArrayList<SubtitleInfo> subtitleInfos, OnRemoveSubtitleListerner onRemoveSubtitleListerner) {
        super(context);
        mParent = parentView;
        mMediaPlayerControl = mediaPlayerControl;
        mVideoViewControl = videoViewControl;
        mSubtitleInfos = subtitleInfos;
        // An empty list replaces null so later iteration, add and remove need no null checks.
        if( mSubtitleInfos == null) {
            mSubtitleInfos = new ArrayList<SubtitleInfo>();
        }
        mOnRemoveSubtitleListerner = onRemoveSubtitleListerner;
        init();
    }

    @Override
    public void update(Observable o, Object arg) {
        HashMap<String, Object> data = (HashMap<String, Object>)arg;
        String notificationName = (String)data.get("notificationName");
        if(notificationName.equalsIgnoreCase("onSubtitleFileDownloadComplete")) {
            SubtitleInfo subtitleInfo = (SubtitleInfo)data.get("userInfo");
            refreshTrack();
            MediaPlayerItem mediaPlayerItem = null;
            if(mMediaPlayerControl.getMediaPlayerPlayList() != null) {
                mediaPlayerItem = mMediaPlayerControl.getMediaPlayerPlayList().getCurrentItem();
            }

            ArrayList<SubtitleInfo> subtitleInfoArrayList = null;
            if(mediaPlayerItem != null) {
                subtitleInfoArrayList = mediaPlayerItem.getSubtitles();
            }

            // The file is appended only if no subtitle of the current playlist item has the same
            // URL. With no playlist or no current item, the file is always appended.
            boolean existed = false;
            if(subtitleInfoArrayList != null) {
                for(SubtitleInfo si : subtitleInfoArrayList ) {
                    if(si.getUrl().equals(subtitleInfo.getUrl())) {
                        existed = true;
                        break;
                    }
                }
            }

            if(!existed) {
                mSubtitleInfos.add(subtitleInfo);
                refreshSubtitleFileList();
            }
        }
    }

    /**
     * The label shows two decimals, so 1.234 displays as "1.23 s". The player is only told when
     * the value differs, so passing the player's own delay, as init() does, just refreshes the
     * label.
     */
    private void setDelay(double delay) {
        mTextDelay.setText(String.format("%.2f s", delay));
        if(mMediaPlayerControl.getSubtitleDelay() != delay) {
            mMediaPlayerControl.setSubtitleDelay(delay);
        }
    }

    private View getBtnPlus() {
        return mBtnPlus;
    }

    private View getBtnMinus() {
        return mBtnMinus;
    }

    /**
     * Rebuilds every file row from scratch, one per SubtitleInfo. Each remove button is tagged
     * with its own entry so the shared click handler knows which file to drop. The add button is
     * shown even when the list is empty.
     */
    private void refreshSubtitleFileList() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSubtitleURLLayout.removeAllViews();
        if(mSubtitleInfos != null && mSubtitleInfos.size() > 0) {
            for(SubtitleInfo si : mSubtitleInfos) {
                View itemView = inflater.inflate(R.layout.subtitle_file_item_view, null);
                TextView fileName = (TextView)itemView.findViewById(R.id.subtitle_file_name);
                View btnRemoveSubtitle = itemView.findViewById(R.id.btn_delete);
                fileName.setText(si.getName());
                btnRemoveSubtitle.setTag(si);
                btnRemoveSubtitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the source from the player, the row from the layout and the
                        // entry from the shared list. It then rebuilds the track rows, since that
                        // file's track is gone, and finally reports the URL to the listener.
                        SubtitleInfo tag = (SubtitleInfo)v.getTag();
                        mMediaPlayerControl.removeTimedTextSource(tag.getUrl());
                        mSubtitleURLLayout.removeView(itemView);
                        mSubtitleInfos.remove(tag);
                        refreshTrack();
                        if( mOnRemoveSubtitleListerner != null) {
                            mOnRemoveSubtitleListerner.onRemoveSubtitle(tag.getUrl());
                        }
                    }
                });
                mSubtitleURLLayout.addView(itemView);
            }
        }
        mBtnAddSubtitle.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows for subtitle-type tracks only. The label number starts at 1, and the
     * checkbox tag is that number minus one, so it counts subtitle tracks rather than all tracks.
     * For example, tracks [video, audio, subtitle, subtitle] give rows "#1" and "#2" with tags 0
     * and 1.
     */
    private void refreshTrack() {
        ArrayList<TrackInfo> trackInfos = mMediaPlayerControl.getSubtitleTrackInfos();
        mBtnAddSubtitle.setVisibility(View.VISIBLE);
        mSubtitleTrackInfoLayout.removeAllViews();
        if (trackInfos != null) {
            int index = 1;
            for (final TrackInfo trackInfo : trackInfos) {
                if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                    String subtitleName = trackInfo.getName().toUpperCase(Locale.getDefault());
                    // Only the part before the first hyphen is kept, e.g. "en-US" becomes "en". It
                    // is then mapped through LocaleHelper and shown as the locale's display
                    // language.
                    String lang = trackInfo.getLanguage().split("-")[0];
                    String mime = trackInfo.getMediaFormat().get("dataType");
                    mime = mime.toUpperCase(Locale.getDefault());
                    boolean enabled = trackInfo.isEnabled();
                    String isoCode = LocaleHelper.isoBCodeToTCode(lang);
                    String trackInfoString = String.format("%s / %s / %s", subtitleName, mime, new Locale(isoCode).getDisplayLanguage() );
                    Log.i(TAG, trackInfoString + " " + isoCode);
                    TrackInfoItemView trackView = new TrackInfoItemView(getContext());
                    trackView.setTrackInfo(String.format("%s #%d", getContext().getString(R.string.track), index), trackInfoString, enabled);
                    trackView.setTag(trackInfo);
                    trackView.getCheckBox().setTag(index - 1);
                    mSubtitleTrackInfoLayout.addView(trackView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    trackView.getCheckBox().setOnClickListener(mSubtitleCheckClickListener);
                    index++;
                }
            }
        }

        // The delay controls only make sense when at least one subtitle track row exists.
        if(mSubtitleTrackInfoLayout.getChildCount() > 0) {
            mSubtitleDelayLayout.setVisibility(View.VISIBLE);
        }
        else {
            mSubtitleDelayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a fraction to a whole percent label, truncating, e.g. 0.125 becomes "12%".
     */
    private void setSubmargin(float submargin) {
        mTextBottomMargin.setText(String.format("%d%%", (int) (submargin * 100)));
    }

    private void setBottomMargin(float submargin) {
        setSubmargin(submargin);
        // The seek bar works in hundredths with max 50, so positions from 0.00 to 0.50 map to
        // progress 0 to 50.
        mSeekBarBottomMargin.setProgress((int)(submargin*100));
    }

    private void setScale(int scale) {
        mTextScale.setText(String.format("%d", scale));
    }

    /**
     * The font size is kept in hundredths, and the seek bar is zero-based, e.g. 0.10 gives scale
     * 10, label "10" and progress 9. The cast truncates any fraction left by the division.
     */
    private void setSubtitleScale(double subScale) {
        int scale = (int)(subScale / 0.01f);
        setScale(scale);
        mSeekBarkScale.setProgress(scale-1);
    }

    @Override
    protected void init() {
        super.init();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subtitle_setting_view, this);
        mTextDelay = (TextView)findViewById(R.id.text_subtitle_delay);
        mBtnPlus = findViewById(R.id.btn_subtitle_sync_plus);
        mBtnMinus = findViewById(R.id.btn_subtitle_sync_minus);
        mBtnAddSubtitle = findViewById(R.id.btn_add_subtitle);
        mSubtitleDelayLayout = (ViewGroup)findViewById(R.id.subtitle_delay_layout);
        mSubtitleLayout = (ViewGroup)findViewById(R.id.subtitle_layout);
        mSubtitleTrackInfoLayout = (ViewGroup)findViewById(R.id.subtitle_track_info_layout);
        mSubtitleURLLayout = (ViewGroup)findViewById(R.id.subtitle_url_layout);
        mSubtitleScaleLayout = (ViewGroup)findViewById(R.id.subtitle_scale_layout);
        mSeekBarkScale = (SeekBar)findViewById(R.id.seekbar_subtitle_scale);
        mTextScale = (TextView)findViewById(R.id.text_subtitle_scale);
        mSubtitleBottomMarginLayout = (ViewGroup)findViewById(R.id.subtitle_bottom_margin_layout);
        mSeekBarBottomMargin = (SeekBar)findViewById(R.id.seekbar_bottom_margin);
        mTextBottomMargin = (TextView)findViewById(R.id.text_bottom_margin);

        // Limits the bottom position to between 0% and 50% of the view.
        mSeekBarBottomMargin.setMax(50);
        mSeekBarBottomMargin.setKeyProgressIncrement(1);

        mSeekBarBottomMargin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setBottomMargin() calls setProgress() itself. This guard stops that call from
                // being sent back to the video view.
                if (!fromUser) {
                    return;
                }

                mVideoViewControl.setSubtitleFontPosition(((float)progress)/100);
                setSubmargin(((float)progress)/100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Because the scale is progress + 1, TV devices get scales 1 to 10 and other devices 1 to
        // 20.
        if(Util.is_gtv_device_type_tv(getContext())) {
            mSeekBarkScale.setMax(9);
        }
        else {
            mSeekBarkScale.setMax(19);
        }
        mSeekBarkScale.setKeyProgressIncrement(1);
        mSeekBarkScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser) {
                    return;
                }

                // Progress is zero-based and sent as hundredths, e.g. 9 becomes 0.10.
                mVideoViewControl.setSubtitleFontSize(((float)(progress + 1))/100);
                setScale(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarBottomMargin.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.video_setting_title_color), PorterDuff.Mode.SRC_IN);
        // SeekBar.getThumb() exists only from API level 16, so the thumb is tinted only there.
        if (Build.VERSION.SDK_INT >= 16) {
            mSeekBarBottomMargin.getThumb().setColorFilter(getContext().getResources().getColor(R.color.video_setting_title_color), PorterDuff.Mode.SRC_IN);
        }

        mSeekBarkScale.getProgressDrawable().setColorFilter(getContext().getResources().getColor(R.color.video_setting_title_color), PorterDuff.Mode.SRC_IN);
        if(Build.VERSION.SDK_INT >= 16) {
            mSeekBarkScale.getThumb().setColorFilter(getContext().getResources().getColor(R.color.video_setting_title_color), PorterDuff.Mode.SRC_IN);
        }

        // Loads the saved position and size into the labels and seek bars without triggering the
        // user-only listeners.
        setBottomMargin(mVideoViewControl.getSubtitleFontPosition());
        setSubtitleScale(mVideoViewControl.getSubtitleFontSize());

        // Tapping the delay label opens a dialog to type a delay in seconds. The dialog is built
        // on the parent view's context.
        mTextDelay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mParent.getContext());

            alert.setTitle(getContext().getString(R.string.subtitle_rate_setting));
            alert.setCancelable(true);

            final EditText input = new EditText(mParent.getContext());
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Locale.US keeps the decimal separator a dot, so Float.valueOf can parse the
            // prefilled text whatever the device locale.
            input.setText(String.format(Locale.US, "%.2f", mMediaPlayerControl.getSubtitleDelay()));
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus == false) {
                        Util.hideKeyboard(getContext(), v);
                        Log.i(TAG, "onFocusChane hideKeyboard");
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            alert.setView(input);

            alert.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // An empty field resets the delay to 0. Text that does not parse leaves the
                    // delay unchanged.
                    if(value.length() > 0) {
                        try {
                            setDelay(Float.valueOf(value));
                        }
                        catch (NumberFormatException e) {
                            // not a number (e.g. a lone "-"): keep the current delay
                        }
                    }
                    else {
                        setDelay(0);
                    }
                }
            });

            alert.setNegativeButton(getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

            // Kept in a field so close() can dismiss a dialog that is still open.
            mAlertDialog = alert.create();
            // Runs on every dismissal, whether by OK, Cancel or back, so the keyboard never stays
            // up.
            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Util.hideKeyboard(getContext(), input);
                    Log.i(TAG, "onDismisshideKeyboard");
                }
            });
            mAlertDialog.show();
            }
        });

        Switch switchShowSubtitle = (Switch)findViewById(R.id.switch_show_subtitle);
        // Calls setShowSubtitle only when the state really changes. The setChecked() call near the
        // end of init() can therefore fire this listener without a redundant player call, while
        // still syncing the panel layout.
        switchShowSubtitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isShowSubTitle = mVideoViewControl.isShowSubtitle();
                if(isShowSubTitle != isChecked) {
                    mVideoViewControl.setShowSubtitle(isChecked, true);
                }
                showSubtitleUI(isChecked);
            }
        });

        refreshTrack();

        // Implements hold-to-repeat for the plus and minus buttons. On press, it snapshots the
        // player's delay and starts a Timer that, after 500 ms and then every 200 ms, posts a 0.05
        // s step to the Handler made on the thread running init(). Returning false lets normal
        // click handling continue.
        OnTouchListener onTouchListener = new OnTouchListener() {
            private Handler mHandler = new Handler();
            private Timer mTimer;
            private double mDelay;
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsLongPress = false;
                    // Stops any timer left from an earlier press so that two timers never step
                    // together.
                    if(mTimer != null) {
                        mTimer.purge();
                        mTimer.cancel();
                        mTimer = null;
                    }

                    mDelay = mMediaPlayerControl.getSubtitleDelay();
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIsLongPress = true;
                                    if( v == getBtnMinus() ) {
                                        mDelay = mDelay - 0.05f;
                                        setDelay(mDelay);
                                    }
                                    else {
                                        mDelay = mDelay + 0.05f;
                                        setDelay(mDelay);
                                    }
                                }
                            });
                        }
                    }, 500, 200);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Stops the repeat. The final setDelay is posted, not called, so it is queued
                    // behind any step runnables already handed to the Handler.
                    if(mTimer != null) {
                        mTimer.purge();
                        mTimer.cancel();
                        mTimer = null;
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDelay(mDelay);
                        }
                    });
                }

                return false;
            }
        };

        // A single tap moves the player's current delay by 0.05 s, e.g. 1.00 becomes 1.05 for plus
        // or 0.95 for minus. The tap is skipped when a long press has already applied steps.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsLongPress == true) {
                    return;
                }

                double delay = mMediaPlayerControl.getSubtitleDelay();
                if( v == getBtnMinus() ) {
                    delay = delay - 0.05f;
                }
                else {
                    delay = delay + 0.05f;
                }

                setDelay(delay);
            }
        };

        // Both buttons share the same listeners. The listeners tell minus from plus by comparing
        // the view with getBtnMinus().
        getBtnPlus().setOnClickListener(onClickListener);
        getBtnPlus().setOnTouchListener(onTouchListener);
        getBtnMinus().setOnClickListener(onClickListener);
        getBtnMinus().setOnTouchListener(onTouchListener);

        // Syncs the delay label with the player. The switch and layout visibility follow the video
        // view's current show state.
        setDelay(mMediaPlayerControl.getSubtitleDelay());
        switchShowSubtitle.setChecked(mVideoViewControl.isShowSubtitle());
        showSubtitleUI(mVideoViewControl.isShowSubtitle());
        refreshSubtitleFileList();
        // Paired with the removeObserver in close(). Without close() this panel stays registered.
        NotificationCenter.defaultCenter().addObserver("onSubtitleFileDownloadComplete", this);
    }

    /**
     * Turning display off hides every subtitle control. Turning it on shows them, but the delay
     * row only appears when track rows exist, the same rule refreshTrack() applies.
     */
    private void showSubtitleUI(boolean isShowSubtitle) {
        if(isShowSubtitle) {
            mSubtitleLayout.setVisibility(View.VISIBLE);
            mSubtitleTrackInfoLayout.setVisibility(View.VISIBLE);
            mSubtitleURLLayout.setVisibility(View.VISIBLE);
            mSubtitleBottomMarginLayout.setVisibility(View.VISIBLE);
            mSubtitleScaleLayout.setVisibility(View.VISIBLE);
            if(mSubtitleTrackInfoLayout.getChildCount() > 0) {
                mSubtitleDelayLayout.setVisibility(View.VISIBLE);
            }
            else {
                mSubtitleDelayLayout.setVisibility(View.GONE);
            }
        }
        else {
            mSubtitleBottomMarginLayout.setVisibility(View.GONE);
            mSubtitleScaleLayout.setVisibility(View.GONE);
            mSubtitleDelayLayout.setVisibility(View.GONE);
            mSubtitleLayout.setVisibility(View.GONE);
            mSubtitleTrackInfoLayout.setVisibility(View.GONE);
            mSubtitleURLLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void close() {
        NotificationCenter.defaultCenter().removeObserver("onSubtitleFileDownloadComplete", this);
        if(mAlertDialog != null) {
            if(mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
        super.close();
    }

    /**
     * The first loop collects subtitle tracks and logs the enabled ones. The second re-tags and relabels the
     * existing rows without creating or removing any.
     */
    private void updateTrackInfo() {
        ArrayList<TrackInfo> trackInfos = mMediaPlayerControl.getSubtitleTrackInfos();
        int j = 0;
        int count = trackInfos.size();
        ArrayList<TrackInfo> subtitleTrackInfos = new ArrayList<TrackInfo>();
        for(int i = 0; i < count; i++) {
            TrackInfo trackInfo = trackInfos.get(i);
            boolean enabled = trackInfo.isEnabled();
            if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                subtitleTrackInfos.add(trackInfo);
                if(enabled == true) {
                    Log.i(TAG, "selectTrackIndex : " + trackInfo.getName() + " " + i);
                }
            }
        }

        // Rows are matched to tracks through their checkbox tag, not by their position in the
        // layout.
        count = mSubtitleTrackInfoLayout.getChildCount();
        for(int i = 0; i < count; i++ ) {
            TrackInfoItemView trackInfoItemView = (TrackInfoItemView)mSubtitleTrackInfoLayout.getChildAt(i);
            // The checkbox tag is the zero-based position set in refreshTrack(). It is used here
            // as an index into the player's subtitle-type tracks.
            trackInfoItemView.setTag(subtitleTrackInfos.get((Integer)trackInfoItemView.getCheckBox().getTag()));

            TrackInfo trackInfo = (TrackInfo)trackInfoItemView.getTag();
            String subtitleName = trackInfo.getName().toUpperCase(Locale.getDefault());
            String lang = trackInfo.getLanguage().split("-")[0];
            String mime = trackInfo.getMediaFormat().get("dataType");
            mime = mime.toUpperCase(Locale.getDefault());
            String audioInfoString = String.format("%s / %s / %s", subtitleName, mime, new Locale(LocaleHelper.isoBCodeToTCode(lang)).getDisplayLanguage() );
            boolean enabled = trackInfo.isEnabled();
            // Labels are renumbered from 1 in row order with ++j, the same numbering
            // refreshTrack() uses.
            trackInfoItemView.setTrackInfo(String.format("%s #%d", getContext().getString(R.string.track), ++j), audioInfoString, enabled);
        }
    }

    /**
     * Called with the removed file's URL after it has been dropped from the player and from this
     * panel's list.
     */
    public interface OnRemoveSubtitleListerner {
        void onRemoveSubtitle(String url);
    }
}
