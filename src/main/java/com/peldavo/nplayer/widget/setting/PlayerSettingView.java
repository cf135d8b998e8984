/*
 * Builds a draggable settings popup whose pages sit in a ViewPager: video, audio and subtitle
 * settings views, each paired with a tab button. init picks the tab types from the decoder type
 * and the player's track list and stores them in mTabList. It binds those types by index to tab
 * slots in mTabUIList and gives the pager an adapter that builds one page per type. Tab taps and
 * swipes both change the pager page, and the page listener calls select to recolor the tabs and
 * set the title. Subtitle add and remove requests go to OnWillSubtitleListener, and onDismiss
 * closes the pages that were built.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.common.widget.DragPopupView;
import com.peldavo.nplayer.media.SubtitleInfo;
import com.peldavo.nplayer.media.TrackInfo;
import com.peldavo.nplayer.media.widget.IMediaController;
import com.peldavo.nplayer.media.widget.IVideoViewControl;
import com.peldavo.nplayer.sdk.R;

import java.util.ArrayList;

public class PlayerSettingView extends DragPopupView {

    public final String TAG = "PlayerSettingView";

    private View mParent;
    private IMediaController.MediaPlayerControl mMediaPlayerControl;
    private IVideoViewControl mVideoViewControl;
    /**
     * Handed to each SubtitleSettingView when the pager builds it, so a list given later through
     * setSubtitleInfos reaches only subtitle pages built after that call.
     */
    private ArrayList<SubtitleInfo> mSubtitleInfos;

    private TextView mTextTitle;

    private View mBtnTab1;
    private View mBtnTab2;
    private View mBtnTab3;

    private ImageView mImageTab1;
    private ImageView mImageTab2;
    private ImageView mImageTab3;

    private TextView mTextTab1;
    private TextView mTextTab2;
    private TextView mTextTab3;

    private View mBtnClose;

    private ViewPager mViewPager;

    /**
     * Tab type codes in display order: 1 for video, 2 for audio, 3 for subtitle. Index i here,
     * index i in mTabUIList and pager position i all describe the same tab.
     */
    private ArrayList<Integer> mTabList = new ArrayList<>();
    /**
     * Tab slots in use, filled in init to the same length as mTabList; slots not in this list stay
     * hidden.
     */
    private ArrayList<TabUI> mTabUIList = new ArrayList<>();

    /**
     * Built the first time the adapter needs them and reused whenever the pager asks for that page
     * again; null until then, which is why onDismiss checks them.
     */
    private VideoSettingView mVideoSettingView;
    private AudioSettingView mAudioSettingView;
    /**
     * Rebuilt each time the pager instantiates a subtitle page, so it holds only the most recent
     * instance.
     */
    private SubtitleSettingView mSubtitleSettingView;
    private View mBtnSubtitleLayout;
    private OnWillSubtitleListener mOnWillSubtitleListener;
    public PlayerSettingView(Context context, View parent, IMediaController.MediaPlayerControl mediaPlayerControl, IVideoViewControl videoViewControl) {
        super(context);
        mParent = parent;
        mMediaPlayerControl = mediaPlayerControl;
        mVideoViewControl = videoViewControl;
        init();
    }

    public void setSubtitleInfos(ArrayList<SubtitleInfo> subtitleInfos) { mSubtitleInfos = subtitleInfos; }

    /**
     * The listener is read when a subtitle page is built; if it is still null at that moment, that
     * page hides its add button.
     */
    public void setOnWillAddSubtitleListener(OnWillSubtitleListener onWillSubtitleListener) {
        mOnWillSubtitleListener = onWillSubtitleListener;
    }

    @Override
    protected void init() {
        super.init();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_setting_view, this);

        mViewPager = (ViewPager)findViewById(R.id.pager);

        mBtnClose = findViewById(R.id.btn_close);
        mTextTitle = (TextView)findViewById(R.id.text_title);

        mBtnTab1 = findViewById(R.id.btn_tab1);
        mBtnTab2 = findViewById(R.id.btn_tab2);
        mBtnTab3 = findViewById(R.id.btn_tab3);

        mImageTab1 = (ImageView)findViewById(R.id.image_tab1);
        mImageTab2 = (ImageView)findViewById(R.id.image_tab2);
        mImageTab3 = (ImageView)findViewById(R.id.image_tab3);

        mTextTab1 = (TextView)findViewById(R.id.text_tab1);
        mTextTab2 = (TextView)findViewById(R.id.text_tab2);
        mTextTab3 = (TextView)findViewById(R.id.text_tab3);

        // Each slot bundles one tab button's icon, label and container; all three start hidden and
        // only the slots chosen below are shown.
        TabUI tab1 = new TabUI();
        tab1.imageView = mImageTab1;
        tab1.textView = mTextTab1;
        tab1.tabLayout = mBtnTab1;
        tab1.tabLayout.setVisibility(GONE);

        TabUI tab2 = new TabUI();
        tab2.imageView = mImageTab2;
        tab2.textView = mTextTab2;
        tab2.tabLayout = mBtnTab2;
        tab2.tabLayout.setVisibility(GONE);

        TabUI tab3 = new TabUI();
        tab3.imageView = mImageTab3;
        tab3.textView = mTextTab3;
        tab3.tabLayout = mBtnTab3;
        tab3.tabLayout.setVisibility(GONE);


        // Tab types are chosen once here; a later change in tracks does not update the tabs.
        int decoderType = mMediaPlayerControl.getDecoderType();
        // decoder type 2 shows only the subtitle tab
        if (decoderType == 2) {
            mTabList.add(3);
        } else {
            // Each flag is set by any number of matching tracks, so each type enters mTabList at
            // most once, in the order video, audio, subtitle.
            boolean videoTrack = false;
            boolean audioTrack = false;
            for(TrackInfo trackInfo : mMediaPlayerControl.getTrackInfos()) {
                if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    videoTrack = true;
                } else if (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioTrack = true;
                }
            }
            if (videoTrack == true) {
                mTabList.add(1);
            }

            if (audioTrack == true) {
                mTabList.add(2);
            }

            mTabList.add(3);
        }

        // Subtitle type 3 is added on both branches, so mTabList holds one to three entries and
        // one case always matches. With two tabs the outer slots are used and the middle one stays
        // hidden; for example an audio-only file gives mTabList [2, 3], shown in tab1 and tab3.
        if (mTabList.size() == 1) {
            mTabUIList.add(tab1);
        } else if (mTabList.size() == 2) {
            mTabUIList.add(tab1);
            mTabUIList.add(tab3);
        } else if (mTabList.size() == 3) {
            mTabUIList.add(tab1);
            mTabUIList.add(tab2);
            mTabUIList.add(tab3);
        }

        for(TabUI tabUI : mTabUIList) {
            tabUI.tabLayout.setVisibility(VISIBLE);
        }

        // Runs for swipes and tab taps alike, since taps also go through setCurrentItem.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected " + position);
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Pages are built as the pager needs them, and instantiateItem returns the page view
        // itself as the page key, which isViewFromObject compares by identity.
        mViewPager.setAdapter(new PagerAdapter() {
            //돌려야하는 페이지의 총 개수를 리턴.
            @Override
            public int getCount() {
                return mTabList.size();
            }

            //position번째의 페이지를 생성
            @Override
            public Object instantiateItem(View v, int position) {
                View view = null;

                int tabType = mTabList.get(position);

                // With decoder type 2 every position gets a subtitle page regardless of tabType;
                // mTabList then holds one entry, so there is a single page.
                if (mMediaPlayerControl.getDecoderType() == 2) {
                    mSubtitleSettingView = new SubtitleSettingView(getContext(), mParent, mMediaPlayerControl, mVideoViewControl, mSubtitleInfos,
                            new SubtitleSettingView.OnRemoveSubtitleListerner() {
                                @Override
                                public void onRemoveSubtitle(String path) {
                                    if (mOnWillSubtitleListener != null) {
                                        mOnWillSubtitleListener.OnWillRemoveSubtitle(path);
                                    }
                                }
                            });
                    View viewAddSubtitle = mSubtitleSettingView.findViewById(R.id.btn_add_subtitle);
                    // The add button only forwards to the listener; without one the button is
                    // hidden on this page instance.
                    if (viewAddSubtitle != null) {
                        if (mOnWillSubtitleListener != null) {
                            viewAddSubtitle.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mOnWillSubtitleListener != null) {
                                        mOnWillSubtitleListener.onWillAddSubtitle();
                                    }
                                }
                            });
                        } else {
                            viewAddSubtitle.setVisibility(GONE);
                        }
                    }
                    view = mSubtitleSettingView;
                    view.setTag(2);
                } else {

                    if (tabType == 1) {
                        // Reusing the cached view works because destroyItem detaches it from the
                        // pager first, so it has no parent when added again.
                        if (mVideoSettingView != null) {
                            view = mVideoSettingView;
                        } else {
                            mVideoSettingView = new VideoSettingView(getContext(), mParent, mMediaPlayerControl, mVideoViewControl);
                            view = mVideoSettingView;
                        }
                        view.setTag(tabType);
                    } else if (tabType == 2) {
                        if (mAudioSettingView != null) {
                            view = mAudioSettingView;
                        } else {
                            mAudioSettingView = new AudioSettingView(getContext(), mParent, mMediaPlayerControl);
                            view = mAudioSettingView;
                        }
                        view.setTag(tabType);
                    } else if (tabType == 3) {
                        // Same setup as the decoder type 2 branch: remove requests are forwarded
                        // with the path, and the add button is wired or hidden depending on the
                        // listener.
                        mSubtitleSettingView = new SubtitleSettingView(getContext(), mParent, mMediaPlayerControl, mVideoViewControl, mSubtitleInfos,
                                new SubtitleSettingView.OnRemoveSubtitleListerner() {
                                    @Override
                                    public void onRemoveSubtitle(String path) {
                                        if (mOnWillSubtitleListener != null) {
                                            mOnWillSubtitleListener.OnWillRemoveSubtitle(path);
                                        }
                                    }
                                });

                        final View viewAddSubtitle = mSubtitleSettingView.findViewById(R.id.btn_add_subtitle);
                        if (viewAddSubtitle != null) {
                            if (mOnWillSubtitleListener != null) {
                                viewAddSubtitle.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mOnWillSubtitleListener != null) {
                                            mOnWillSubtitleListener.onWillAddSubtitle();
                                        }
                                    }
                                });
                            } else {
                                viewAddSubtitle.setVisibility(GONE);
                            }
                        }
                        view = mSubtitleSettingView;
                        view.setTag(tabType);
                    }
                }

                ((ViewPager)v).addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

                return view;
            }

            @Override
            public void finishUpdate(View arg0) {
            }


            @Override
            public boolean isViewFromObject(View v, Object obj) {
                return v == obj;
            }

            @Override
            public void destroyItem(View v, int position, Object obj) {
                ( (ViewPager) v).removeView(( View ) obj);
            }

            @Override
            public void restoreState(Parcelable arg0, ClassLoader arg1) {
            }


            // Null means no pager state is saved, and restoreState ignores what it receives.
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(View arg0) {
            }

        });

        // The click calls close from DragPopupView; the null check allows a layout without
        // btn_close.
        if (mBtnClose != null) {
            mBtnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }

        // Gives each used slot the icon and label of its tab type and makes a tap jump to the
        // matching pager position.
        final int size = mTabUIList.size();
        for (int i = 0; i < size; i++) {
            TabUI tabUI = mTabUIList.get(i);
            int tabType = mTabList.get(i);

            if (tabType == 1) {
                tabUI.imageView.setImageResource(R.drawable.tab_video_normal);
                tabUI.textView.setText(getContext().getString(R.string.video));
            } else if (tabType == 2) {
                tabUI.imageView.setImageResource(R.drawable.tab_audio_normal);
                tabUI.textView.setText(getContext().getString(R.string.audio));
            } else if (tabType == 3) {
                tabUI.imageView.setImageResource(R.drawable.tab_subtitle_normal);
                tabUI.textView.setText(getContext().getString(R.string.subtitle));
            }

            final int index = i;
            tabUI.tabLayout.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Jumps without animation; the page change listener then runs select. Tapping
                    // the tab already shown changes no page, so select is not called.
                    mViewPager.setCurrentItem(index, false);
                }
            });
        }

        // The pager does not report its starting page 0 through onPageSelected, so the first tab
        // is highlighted here directly.
        select(0);
    }

    /**
     * Closes only the pages that were built; pages never shown are still null, and only the latest
     * subtitle page is reached through its field.
     */
    @Override
    protected void onDismiss() {
        super.onDismiss();
        if (mSubtitleSettingView != null) {
            mSubtitleSettingView.close();
        }

        if (mAudioSettingView != null) {
            mAudioSettingView.close();
        }

        if (mVideoSettingView != null) {
            mVideoSettingView.close();
        }
    }

    /**
     * Gives the tab at position the selected color and sets the title from its type; every other
     * tab gets the normal color. A position outside 0 to size-1 leaves all tabs unselected and the
     * title unchanged.
     */
    private void select(int position) {

        int size = mTabUIList.size();
        TabUI tabUI;
        for(int i = 0; i < size; i++) {
            tabUI = mTabUIList.get(i);
            int tabType = mTabList.get(i);

            if (i == position) {
                if (tabType == 1) {
                    mTextTitle.setText(getContext().getString(R.string.video));
                } else if (tabType == 2) {
                    mTextTitle.setText(getContext().getString(R.string.audio));
                } else if (tabType == 3) {
                    mTextTitle.setText(getContext().getString(R.string.subtitle));
                }

                tabUI.tabLayout.setSelected(true);
                tabUI.imageView.setColorFilter(getResources().getColor(R.color.setting_tab_select_text_color));
                tabUI.textView.setTextColor(getResources().getColor(R.color.setting_tab_select_text_color));
            } else {
                tabUI.tabLayout.setSelected(false);
                tabUI.imageView.setColorFilter(getResources().getColor(R.color.setting_tab_text_color));
                tabUI.textView.setTextColor(getResources().getColor(R.color.setting_tab_text_color));
            }
        }
    }

    /**
     * onWillAddSubtitle fires when the add button on a subtitle page is tapped;
     * OnWillRemoveSubtitle receives the path a subtitle page passes when it asks to remove a
     * subtitle.
     */
    public interface OnWillSubtitleListener {
        void onWillAddSubtitle();
        void OnWillRemoveSubtitle(String url);
    }

    /**
     * Holds the views of one tab slot so init and select can treat the three slots alike.
     */
    private class TabUI {
        public ImageView imageView;
        public TextView textView;
        public View tabLayout;
    }
}
