/*
 * Builds the video settings panel of the player: a row showing the current video track that opens
 * a track picker, an aspect ratio picker, and horizontal and vertical mirror checkboxes. The
 * constructor stores the player and video view controls and then calls init, which inflates the
 * layout, wires every click handler and registers the view with NotificationCenter for
 * "onVideoStreamChanged". Track labels are rebuilt by updateTrackInfo at the end of init, after a
 * choice in the track dialog, and whenever the notification arrives through update. The owner
 * should call close when the panel goes away, so the observer is removed and any open dialog is
 * dismissed.
 */
package com.peldavo.nplayer.widget.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.sdk.R;
import com.peldavo.nplayer.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class VideoSettingView extends LinearLayout implements Observer {
    public final String TAG = "VideoSettingView";

    /**
     * View whose context builds the AlertDialogs, so the dialogs are created on that view's
     * context rather than on this panel's.
     */
    private View mParent;
    private IMediaController.MediaPlayerControl mMediaPlayerControl;

    private View mTrackInfoLayout;
    private View mVerticalMirrorLayout;
    private View mHorizontalMirrorLayout;
    private View mBtnAspectRatio;
    private TextView mTextTrackName;
    private TextView mTextTrackInfo;
    private CheckBox mCheckVerticalMirror;
    private CheckBox mCheckHorizontalMirror;
    private TextView mTextAspectRatioValue;

    /**
     * Only the most recently shown dialog is kept here, so close can dismiss just that one.
     */
    private AlertDialog mDialog;
    private IVideoViewControl mVideoViewControl;
    /**
     * Full track list of every type; positions in it are the indices passed to selectTrack, not
     * the per-type numbers shown to the user.
     */
    private ArrayList<TrackInfo> mTrackInfos;
    private View.OnClickListener mVideoCheckClickListener;

    /**
     * Posted with the full-list index of the chosen video track whenever the user picks one in the
     * track dialog.
     */
    public static final String ON_VIDEO_STREAM_INDEX_CHANGE_NOTIFIACATION = "onVideoStreamIndexChange";

    public VideoSettingView(Context context, View parent, IMediaController.MediaPlayerControl mediaPlayerControl, IVideoViewControl videoViewControl) {
        super(context);

        // Selects the track whose index is stored in the clicked view's tag
        mVideoCheckClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer trackIndex = (Integer) v.getTag();
                mMediaPlayerControl.selectTrack(trackIndex);
                updateTrackInfo();
            }
        };

        // These fields are assigned before init runs because init and the listeners it installs
        // read both controls and the track list.
        mParent = parent;
        mMediaPlayerControl = mediaPlayerControl;
        mVideoViewControl = videoViewControl;
        mTrackInfos = mediaPlayerControl.getTrackInfos();

        init();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Called by NotificationCenter for "onVideoStreamChanged"; the arguments are ignored and
        // the labels are rebuilt from the player's current tracks.
        updateTrackInfo();
    }

    public void close() {
        // Unregisters the observer added in init, so the notification stops reaching a panel that
        // has been closed.
        NotificationCenter.defaultCenter().removeObserver("onVideoStreamChanged", this);
        if(mDialog!=null && mDialog.isShowing())
            mDialog.dismiss();
    }

    private void updateTrackInfo()  {
        // Track list is fetched again on each call, so labels follow any change the player made
        // since construction; a null list leaves both labels as they are.
        mTrackInfos = mMediaPlayerControl.getTrackInfos();
        int trackSize = mTrackInfos != null ? mTrackInfos.size() : 0;
        // This first pass only logs an enabled subtitle track with its list position and changes
        // no view.
        for(int i=0; i<trackSize; i++) {
            TrackInfo trackInfo = mTrackInfos.get(i);
            boolean selected = trackInfo.isEnabled();
            if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE && selected) {
                Log.i("", "selectTrackIndex : " + trackInfo.getName() + " " + i);
            }
        }
        if(mTrackInfos!=null) {
            // Video tracks are numbered from 1 counting only video tracks, so for tracks [audio,
            // video, video] the second video track shows as "#2".
            int index = 1;
            for(TrackInfo trackInfo : mTrackInfos) {
                if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    String codecName = trackInfo.getName().toUpperCase(Locale.getDefault());
                    String language = trackInfo.getLanguage();
                    String width = trackInfo.getMediaFormat().get("width");
                    String height = trackInfo.getMediaFormat().get("height");
                    boolean selected = trackInfo.isEnabled();
                    String finalText = null;
                    // Resolution appears only when both width and height exist in the media
                    // format, giving e.g. "H264 / 1920x1080 / English"; otherwise the form is
                    // "H264 / English".
                    if(width != null && height != null) {
                        finalText = String.format("%s / %sx%s / %s", codecName, width, height, new Locale(language).getDisplayLanguage());
                    } else {
                        finalText = String.format("%s / %s", codecName, new Locale(language).getDisplayLanguage());
                    }


                    // Only the enabled video track writes the labels; if none is enabled the
                    // previous text stays, and if several are, the last one wins.
                    if (selected) {
                        mTextTrackName.setText(String.format("%s #%d", getContext().getString(R.string.track), index));
                        mTextTrackInfo.setText(finalText);
                    }

                    ++index;

                }

            }
        }


    }

    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layout is inflated into this LinearLayout itself, so the findViewById calls below search
        // its children.
        inflater.inflate(R.layout.video_setting_view, this);

        // Registration must be undone by close.
        NotificationCenter.defaultCenter().addObserver("onVideoStreamChanged", this);

        mTrackInfoLayout = findViewById(R.id.track_info_layout);
        mTextTrackName = (TextView)findViewById(R.id.text_track_name);
        mTextTrackInfo = (TextView)findViewById(R.id.text_track_info);

        mBtnAspectRatio = findViewById(R.id.btn_aspect_ratio);
        mTextAspectRatioValue = (TextView)findViewById(R.id.text_aspect_ratio_value);

        mVerticalMirrorLayout = findViewById(R.id.vertical_mirror_layout);
        mHorizontalMirrorLayout = findViewById(R.id.horizontal_mirror_layout);
        mCheckHorizontalMirror = (CheckBox)findViewById(R.id.check_horizontal_mirror);
        mCheckVerticalMirror = (CheckBox)findViewById(R.id.check_vertical_mirror);

        // A separate drawable is loaded for each checkbox because a drawable's state and callback
        // belong to a single view; MULTIPLY tints the selector with the menu text color.
        Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawable.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), PorterDuff.Mode.MULTIPLY);
        mCheckVerticalMirror.setButtonDrawable(drawable);
        drawable = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        drawable.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), PorterDuff.Mode.MULTIPLY);
        mCheckHorizontalMirror.setButtonDrawable(drawable);

        // Opens a single-choice list of the video tracks; choosing one switches the player to it.
        mTrackInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.checked_text_view);
                // Maps each shown label to the track's position in the full list; labels are
                // unique because each one carries its "#n" number.
                final HashMap<String, Integer> trackMap = new HashMap<String, Integer>();

                // Stays -1 when no video track is enabled, which leaves the list with nothing
                // checked.
                int selectIndex = -1;
                int index = 1;
                // Counts every track, video or not, so it matches the index selectTrack expects;
                // index counts video tracks only.
                int trackIndex = 0;
                for (TrackInfo trackInfo : mTrackInfos) {
                    if(trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        String codecName = trackInfo.getName().toUpperCase(Locale.getDefault());
                        String language = trackInfo.getLanguage();
                        String width = trackInfo.getMediaFormat().get("width");
                        String height = trackInfo.getMediaFormat().get("height");
                        boolean selected = trackInfo.isEnabled();
                        String finalText = null;
                        if(width != null && height != null) {
                            // Entry has two lines, the "Track #n" heading over the same codec,
                            // resolution and language text used by updateTrackInfo.
                            finalText = String.format("%s\n%s / %sx%s / %s", String.format("%s #%d", getContext().getString(R.string.track), index), codecName, width, height, new Locale(language).getDisplayLanguage());
                        } else {
                            finalText = String.format("%s\n%s / %s", String.format("%s #%d", getContext().getString(R.string.track), index), codecName, new Locale(language).getDisplayLanguage());
                        }

                        trackMap.put(finalText, trackIndex);
                        arrayAdapter.add(finalText);

                        // Adapter position of the enabled track: with [audio, video, video] where
                        // the last is enabled, index is 2 and selectIndex becomes 1.
                        if (selected) selectIndex = index - 1;

                        index++;
                    }

                    trackIndex++;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mParent.getContext());
                builder.setTitle(getContext().getString(R.string.track));

                builder.setSingleChoiceItems(arrayAdapter, selectIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = arrayAdapter.getItem(which);
                        // Converts the tapped label back to its full-list index; in the example
                        // above, picking "Track #2" yields 2.
                        int selectIndex = trackMap.get(value);
                        Log.i(TAG, "select Track Index = " + selectIndex);
                        mMediaPlayerControl.selectTrack(selectIndex);
                        // Notification goes out after the player switched, then the labels are
                        // refreshed before the dialog closes.
                        NotificationCenter.defaultCenter().postNotification(ON_VIDEO_STREAM_INDEX_CHANGE_NOTIFIACATION, selectIndex);

                        updateTrackInfo();

                        dialog.dismiss();
                    }
                });


                builder.setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                mDialog = builder.show();
            }
        });

        // Opens a single-choice list of fixed aspect ratios; the order of entries here must match
        // the switch cases and getSelection below.
        mBtnAspectRatio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.checked_text_view);
                arrayAdapter.add(getContext().getString(R.string.default_value));
                arrayAdapter.add("1:1");
                arrayAdapter.add("3:2");
                arrayAdapter.add("4:3");
                arrayAdapter.add("5:3");
                arrayAdapter.add("16:9");
                arrayAdapter.add("1.618:1");
                arrayAdapter.add("1.85:1");
                arrayAdapter.add("2.39:1");
                arrayAdapter.add("32:9");
                arrayAdapter.add("18.5:9");

                AlertDialog.Builder builder = new AlertDialog.Builder(mParent.getContext());
                builder.setTitle(getContext().getResources().getString(R.string.aspect_ratio));

                // The list stays open after a choice, so this button is the way to close it.
                builder.setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Pre-checks the entry matching the ratio the video view currently uses.
                builder.setSingleChoiceItems(arrayAdapter, getSelection(mVideoViewControl.getAspectRatioWidth(), mVideoViewControl.getAspectRatioHeight()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = arrayAdapter.getItem(which);
                        // Label is updated right away with the tapped entry's text.
                        mTextAspectRatioValue.setText(value);

                        switch (which) {
                            case 0:
                                // Both values zero select the "Default" entry.
                                mVideoViewControl.setAspectRatio(0.0f, 0.0f);
                                break;
                            case 1:
                                mVideoViewControl.setAspectRatio(1.0f, 1.0f);
                                break;
                            case 2:
                                mVideoViewControl.setAspectRatio(3.0f, 2.0f);
                                break;
                            case 3:
                                mVideoViewControl.setAspectRatio(4.0f, 3.0f);
                                break;
                            case 4:
                                mVideoViewControl.setAspectRatio(5.0f, 3.0f);
                                break;
                            case 5:
                                mVideoViewControl.setAspectRatio(16.0f, 9.0f);
                                break;
                            case 6:
                                mVideoViewControl.setAspectRatio(1.618f, 1.0f);
                                break;
                            case 7:
                                mVideoViewControl.setAspectRatio(1.85f, 1.0f);
                                break;
                            case 8:
                                mVideoViewControl.setAspectRatio(2.39f, 1.0f);
                                break;
                            case 9:
                                mVideoViewControl.setAspectRatio(32.0f, 9.0f);
                                break;
                            case 10:
                                mVideoViewControl.setAspectRatio(18.5f, 9.0f);
                                break;
                        }
                    }
                });

                mDialog = builder.show();
            }

            // Maps a width and height pair to its list position, e.g. (16, 9) gives 5; any pair
            // not listed falls back to 0, the "Default" entry.
            public int getSelection(double x, double y) {
                if (x == 0.0f && y == 0.0f) {
                    return 0;
                } else if (x == 1.0f && y == 1.0f) {
                    return 1;
                } else if (x == 3.0f && y == 2.0f) {
                    return 2;
                } else if (x == 4.0f && y == 3.0f) {
                    return 3;
                } else if (x == 5.0f && y == 3.0f) {
                    return 4;
                } else if (x == 16.0f && y == 9.0f) {
                    return 5;
                } else if (x == 1.618f && y == 1.0f){
                    return 6;
                } else if (x == 1.85f && y == 1.0f) {
                    return 7;
                } else if (x == 2.39f && y == 1.0f) {
                    return 8;
                } else if (x == 32.0f && y == 9.0f) {
                    return 9;
                } else if (x == 18.5f && y == 9.0f) {
                    return 10;
                } else
                    return 0;
            }
        });

        // Mirror rows are hidden when the platform is below API 16, the video view uses a
        // SurfaceView, the media type is not 1, or the decoder type is 2 or 3.
        if(Build.VERSION.SDK_INT < 16 || mVideoViewControl.useSurfaceView() || mMediaPlayerControl.getMediaType() != 1 || mMediaPlayerControl.getDecoderType() == 2 || mMediaPlayerControl.getDecoderType() == 3) {
            mVerticalMirrorLayout.setVisibility(View.GONE);
            mHorizontalMirrorLayout.setVisibility(View.GONE);
        }
        else {
            // Aspect ratio label is set only on this branch, from the pair the video view
            // currently uses; a pair not in the list leaves the text from the layout.
            double aspect[] = new double[2];
            aspect[0] = mVideoViewControl.getAspectRatioWidth();
            aspect[1] = mVideoViewControl.getAspectRatioHeight();

            if (aspect[0] == 0.0f && aspect[1] == 0.0f)
                mTextAspectRatioValue.setText(getContext().getString(R.string.default_value));
            else if (aspect[0] == 1.0f && aspect[1] == 1.0f)
                mTextAspectRatioValue.setText("1:1");
            else if (aspect[0] == 3.0f && aspect[1] == 2.0f)
                mTextAspectRatioValue.setText("3:2");
            else if (aspect[0] == 4.0f && aspect[1] == 3.0f)
                mTextAspectRatioValue.setText("4:3");
            else if (aspect[0] == 5.0f && aspect[1] == 3.0f)
                mTextAspectRatioValue.setText("5:3");
            else if (aspect[0] == 16.0f && aspect[1] == 9.0f)
                mTextAspectRatioValue.setText("16:9");
            else if (aspect[0] == 1.618f && aspect[1] == 1.0f)
                mTextAspectRatioValue.setText("1.618:1");
            else if (aspect[0] == 1.85f && aspect[1] == 1.0f)
                mTextAspectRatioValue.setText("1.85:1");
            else if (aspect[0] == 2.39f && aspect[1] == 1.0f)
                mTextAspectRatioValue.setText("2.39:1");
            else if (aspect[0] == 32.0f && aspect[1] == 9.0f)
                mTextAspectRatioValue.setText("32:9");
            else if (aspect[0] == 18.5f && aspect[1] == 9.0f)
                mTextAspectRatioValue.setText("18.5:9");

            // Checkboxes start from the video view's current mirror state.
            mCheckHorizontalMirror.setChecked(mVideoViewControl.isHorizontalMirror());
            mCheckVerticalMirror.setChecked(mVideoViewControl.isVerticalMirror());

            mCheckHorizontalMirror.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the click listener runs the checkbox has already toggled, so isChecked
                    // gives the new state to apply.
                    boolean check = mCheckHorizontalMirror.isChecked();
                    mVideoViewControl.setHorizontalMirror(check, true);
                }
            });

            mCheckVerticalMirror.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean check = mCheckVerticalMirror.isChecked();
                    mVideoViewControl.setVerticalMirror(check, true);
                }
            });
        }

        // Fills the track labels once the views exist; the click handlers above are only run
        // later, when the user taps.
        updateTrackInfo();
    }
}
