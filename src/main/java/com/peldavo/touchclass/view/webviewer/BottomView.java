/*
 * Builds the bottom control bar of a web page viewer, with page navigation, font size, text search
 * and text-to-speech controls, and reports user actions to the host through OnBottomViewListener.
 * The constructors inflate one layout and wire each sub-panel, and the bar starts slid down and
 * hidden. Clicks are routed through a single onClick that opens one panel and slides the others
 * away via hideButton. The host calls setPageData first to build the page strip, then
 * setPageProgress, onPageScrolled and updatePageView as the reader moves. Panels are shown and
 * hidden with short ViewAnimator translate and fade animations, and visibility changes are applied
 * when each animation finishes.
 */
package com.peldavo.touchclass.view.webviewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.EmojiConvert;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Map;

public class BottomView extends RelativeLayout implements View.OnClickListener {

    private RelativeLayout mBottomLayout, mPageLayout;
    private RelativeLayout mFontSettingLayout;
    private SeekBar mFontSizeSeekBar;
    private TextView mFontSizeDefaultView, mPageProgressTextView;
    private EditText mSearchEditText;
    private LinearLayout mPageSelectLayout, mSearchLayout;
    private RelativeLayout mPageContainLayout, mPageSelectedView;
    /**
     * mPageSeletedWidth is the pixel width of each page number cell, used both to lay out the
     * strip and to position the selection highlight. mPageTotalCount is the denominator shown in
     * the progress text.
     */
    private int mPageSeletedWidth, mPageTotalCount = 0;
    private InputMethodManager imm;
    OnBottomViewListener mOnBottomViewListener = null;
    private Runnable mIconSelector;
    private HorizontalScrollView mScrollView;
    private View mPageStudyLoadView;
    /**
     * Index of the page that currently holds the highlight and the centered scroll, or -1 when
     * none has been applied since setPageData.
     */
    private int mSelectPosition = -1;
    /**
     * Last page reported by setPageProgress. It is kept even while the page panel is hidden so
     * that opening the panel can apply it.
     */
    private int mTempSelectPosition = -1;
    private RelativeLayout mTTSLayout;
    private ImageView mTTSImageView;
    private TextView mTTSCloseTextView;
    private ImageView mSearchShowIconText, mFonSizeShowIconText, mTtsButtonText;
    private TextView mFontSizePreview;
    private AnimationDrawable mTTSDrawable;

    /**
     * Callbacks to the host. Every call is guarded by a null check except onPageChangeEvent in the
     * page strip click handler.
     */
    public interface OnBottomViewListener {
        void onPageChangeEvent(int page);

        void onTextSizeChangeEvent(int size);

        void onStartTTSEvent();

        void onFinishTTSEvent();

        void onTTSSpeedEvent(float speed);

        void onSearchEvent(String keyword);
    }

    public BottomView(Context context) {
        super(context);
        init();
    }

    public BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates into this view and attaches it as a child, so every findViewById below searches the
     * inflated tree. initAnimation runs last and slides the main bar down, which leaves it
     * INVISIBLE after 100 ms.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.viewer_bottom_view, this, true);
        mBottomLayout = (RelativeLayout)findViewById(R.id.bottom_layout);
        initFontSetting();
        initIconButton();
        initProgress();
        initPageSelect();
        initSearch();
        initImm();
        initTTS();
        initAnimation(mBottomLayout);
    }

    private void initTTS() {
        mTTSLayout = (RelativeLayout)findViewById(R.id.tts_layout);
        mTTSImageView = (ImageView)findViewById(R.id.tts_gif_image);
        mTTSCloseTextView = (TextView)findViewById(R.id.tts_close);
        setOnClicListener(mTTSCloseTextView);
        // The TTS image background must be an AnimationDrawable, because the cast fails otherwise.
        // It is started and stopped together with the TTS panel.
        mTTSDrawable = (AnimationDrawable)mTTSImageView.getBackground();
    }

    private void initIconButton() {
        mTtsButtonText = (ImageView)findViewById(R.id.tts_button);
        mFonSizeShowIconText = (ImageView)findViewById(R.id.font_size_icon_button);
        mSearchShowIconText = (ImageView)findViewById(R.id.show_searchlayout_button);
        setOnClicListener(mTtsButtonText);
        setOnClicListener(mFonSizeShowIconText);
        setOnClicListener(mSearchShowIconText);
        setOnClicListener(R.id.search_button);
    }

    private void initFontSetting() {
        // The stored font_size is an offset from -4 to 4 added to a 13sp base. The seek bar runs 0
        // to 40, and the two are mapped by progress = offset * 5 + 20. For example, an offset of 2
        // gives progress 30.
        int fontSize = TCPreferences.getInstance().getIntPreferences("font_size", 0);
        mFontSettingLayout = (RelativeLayout)findViewById(R.id.font_setting_layout);
        mFontSizePreview = (TextView)findViewById(R.id.font_size_preview);
        mFontSizeDefaultView = (TextView)findViewById(R.id.font_default);
        mFontSizeSeekBar = (SeekBar)findViewById(R.id.course_progress_seekbar);
        mFontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the progress is turned into an offset, stored, and sent to the host.
                // The thumb is then snapped to its band center, so 17 becomes offset 0 and moves
                // to 20.
                float progress = seekBar.getProgress();
                int size = (int)convertFontSize((int)progress);
                TCPreferences.getInstance().setIntPreferences("font_size", size);
                if (mOnBottomViewListener != null)
                    mOnBottomViewListener.onTextSizeChangeEvent(size);
                seekBar.setProgress(adjectSeekBar(progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the preview. The programmatic snap and setProgress calls
                // therefore leave the preview unchanged.
                if (fromUser) {
                    mFontSizePreview.setTextSize(convertFontSize(progress) + 13);
                }
            }
        });
        mFontSizeSeekBar.setProgress(fontSize * 5 + 20);

        mFontSizeDefaultView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = TCPreferences.getInstance().getIntPreferences("font_size", 0);
                // Resets only when a non-default size is stored, so tapping default at offset 0
                // sends no event.
                if (size != 0) {
                    TCPreferences.getInstance().setIntPreferences("font_size", 0);
                    if (mOnBottomViewListener != null)
                        mOnBottomViewListener.onTextSizeChangeEvent(0);
                    mFontSizeSeekBar.setProgress(20);
                    mFontSizePreview.setTextSize(13);
                }
            }
        });
        mFontSizePreview.setTextSize(fontSize + 13);
    }

    /**
     * Shows a centered, lightly dimmed dialog that cannot be dismissed by an outside touch and
     * closes itself after 800 ms. The Handler is bound to the calling thread's Looper, so this
     * must be called on a thread that has one, normally the UI thread. The dialog is returned so
     * the caller can dismiss it earlier.
     */
    public TCProgressDialog showProgress(String title, String message) {
        final TCProgressDialog dialog = new TCProgressDialog(this.getContext(), R.style.TCAlertDialog);
        dialog.setTitle("");
        dialog.setContentView(R.layout.tc_white_alertdialog);

        TextView titleView = (TextView)dialog.findViewById(R.id.title);
        TextView messageView = (TextView)dialog.findViewById(R.id.message);
        titleView.setText(title);
        messageView.setText(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        }, 800);
        return dialog;
    }

    private void initPageSelect() {
        mPageLayout = (RelativeLayout)findViewById(R.id.page_layout);
        mScrollView = (HorizontalScrollView)findViewById(R.id.page_select_scroll);
        mScrollView.setHorizontalScrollBarEnabled(false);
        mPageSelectLayout = (LinearLayout)findViewById(R.id.page_select_layout);
        mPageContainLayout = (RelativeLayout)findViewById(R.id.page_contain_layout);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The highlight view is inserted at index 0 of the container, so it is drawn beneath any
        // sibling added later. Its load indicator is kept for showPageLoadView.
        mPageSelectedView = (RelativeLayout)inflater.inflate(R.layout.page_select_view, null);
        mPageContainLayout.addView(mPageSelectedView, 0);

        mPageStudyLoadView = mPageSelectedView.findViewById(R.id.page_selected_load_view);
    }

    private void initSearch() {
        mSearchLayout = (LinearLayout)findViewById(R.id.search_layout);
        mSearchEditText = (EditText)findViewById(R.id.search_edittext);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in the search box restarts the study manager's check timer.
                TCStudyManager.getInst().resetStudyCheckTimer();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setOnClicListener(int id) {
        findViewById(id).setOnClickListener(this);
    }

    private void setOnClicListener(View view) {
        view.setOnClickListener(this);
    }

    private void initProgress() {
        mPageProgressTextView = (TextView)findViewById(R.id.page_progress_text);
        setOnClicListener(R.id.page_progress_text);
    }

    public void hideTTSLayout() {
        mSearchShowIconText.setVisibility(View.VISIBLE);
        mFonSizeShowIconText.setVisibility(View.VISIBLE);
        mPageProgressTextView.setVisibility(View.VISIBLE);
        mTtsButtonText.setVisibility(View.VISIBLE);
        if (mTTSLayout.getVisibility() == View.VISIBLE) {
            // Runs the show animation in reverse. The controls were made VISIBLE just above so
            // they can fade back in, and the panel is hidden and the speaking animation stopped
            // only when progress reaches 1.
            ViewAnimator.animate(mTTSImageView).translationX(0, ViewHelper.getX(mTtsButtonText) - TCUtil.convertDpToPixel(15, this.getContext()))
                         .andAnimate(mTTSCloseTextView).scale(1, 0)
                         .andAnimate(mSearchShowIconText).alpha(0, 1)
                         .andAnimate(mFonSizeShowIconText).alpha(0, 1)
                         .andAnimate(mPageProgressTextView).alpha(0, 1)
                         .andAnimate(mTtsButtonText).alpha(0, 1)
                         .custom(new AnimationListener.Update<View>() {
                             @Override
                             public void update(View view, float value) {
                                 if (value >= 1) {
                                     mTTSLayout.setVisibility(View.GONE);
                                     mTTSDrawable.stop();
                                 }
                             }
                         }, 0, 1).duration(300).start();
        }
    }

    private void showTTSLayout() {
        // The panel must be VISIBLE before animating. The TTS image slides in from the speaker
        // button's x minus 15dp while the other controls fade out, and those controls become GONE
        // when the 300 ms animation ends.
        mTTSLayout.setVisibility(View.VISIBLE);
        mTTSDrawable.start();
        ViewAnimator.animate(mTTSImageView).translationX(ViewHelper.getX(mTtsButtonText) - TCUtil.convertDpToPixel(15, this.getContext()), 0).alpha(0, 1)
                         .andAnimate(mTTSCloseTextView).scale(0, 1)
                         .andAnimate(mSearchShowIconText).alpha(1, 0)
                         .andAnimate(mFonSizeShowIconText).alpha(1, 0)
                         .andAnimate(mPageProgressTextView).alpha(1, 0)
                         .andAnimate(mTtsButtonText).alpha(1, 0)
                         .custom(new AnimationListener.Update<View>() {
                             @Override
                             public void update(View view, float value) {
                                 if (value >= 1) {
                                     mSearchShowIconText.setVisibility(View.GONE);
                                     mFonSizeShowIconText.setVisibility(View.GONE);
                                     mPageProgressTextView.setVisibility(View.GONE);
                                     mTtsButtonText.setVisibility(View.GONE);
                                 }
                             }
                         }, 0, 1).duration(300).start();
    }

    @Override
    public void onClick(View v) {
        // The hideButton type names which sub-panel to keep. 0 keeps font settings, 1 keeps search
        // and 2 keeps the page strip. The main bar slides away in each case.
        int id = v.getId();
        if (id == R.id.tts_close) {
            hideTTSLayout();
            if (mOnBottomViewListener != null) {
                mOnBottomViewListener.onFinishTTSEvent();
            }
        } else if (id == R.id.tts_button) {
            showTTSLayout();
            if (mOnBottomViewListener != null)
                mOnBottomViewListener.onStartTTSEvent();
        } else if (id == R.id.font_size_icon_button) {
            showAnimation(mFontSettingLayout, 100);
            hideButton(0);
        } else if (id == R.id.page_progress_text) {
            showAnimation(mPageLayout, 100);
            // Applies the page stored by setPageProgress while the strip was hidden.
            setCurrentPage(mTempSelectPosition);
            hideButton(2);
        } else if (id == R.id.show_searchlayout_button) {
            showAnimation(mSearchLayout, 100);
            hideButton(1);
            // Focus and keyboard are requested after 210 ms, just past the 200 ms show animation
            // of the search panel.
            mSearchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSearchEditText.requestFocus();
                    showKeyboard();
                }
            }, 210);
        } else if (id == R.id.search_button) {
            String text = mSearchEditText.getText().toString();
            // Emoji input closes the keyboard but ends without a search event. Empty input shows
            // an error dialog instead.
            if (text != null && text.length() > 0) {
                hideKeyboard();
                if (EmojiConvert.isEmoji(text, getContext())) {
                    return;
                }
                if (mOnBottomViewListener != null)
                    mOnBottomViewListener.onSearchEvent(text);
            } else {
                TCUtil.customDialog(getContext(), getResources().getString(R.string.tc_error),
                             getResources().getString(R.string.tc_input_search_word_desc), null, null, null, null);
            }
        }
    }

    private void initImm() {
        imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void showKeyboard() {
        imm.showSoftInput(mSearchEditText, 0);
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }

    public void setOnBottomViewListener(OnBottomViewListener listener) {
        mOnBottomViewListener = listener;
    }

    /**
     * Centers the page cell in the scroller after 150 ms, replacing any pending request. For
     * example, with the cell's left at 500, this view 1000 wide and the cell 100 wide, the scroll
     * is 500 - (1000 - 100) / 2 = 50. The runnable clears the field when it runs, so the attach
     * and detach hooks only deal with a request that is still pending.
     */
    private void animateToIcon(int position) {
        final View iconView = mPageSelectLayout.getChildAt(position);
        if (mIconSelector != null) {
            removeCallbacks(mIconSelector);
        }
        mIconSelector = new Runnable() {
            public void run() {
                final int scrollPos = iconView.getLeft() - (getWidth() - iconView.getWidth()) / 2;
                mScrollView.smoothScrollTo(scrollPos, 0);
                mIconSelector = null;
            }
        };
        this.postDelayed(mIconSelector, 150);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A centering request still pending when the view is attached is posted to run at once.
        if (mIconSelector != null) {
            this.post(mIconSelector);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIconSelector != null)
            removeCallbacks(mIconSelector);
    }

    private void showPageLoadView(final int visible) {
        // Returns when the indicator already has the requested visibility. This stops repeat calls
        // from replaying the scale animation.
        if (visible == mPageStudyLoadView.getVisibility())
            return;
        float start = 1;
        float end = 0;
        // When showing, the indicator is made visible first and scales from 0 to 1. When hiding,
        // it scales from 1 to 0 and takes the requested visibility only at the end.
        if (visible == View.VISIBLE) {
            mPageStudyLoadView.setVisibility(View.VISIBLE);
            start = 0;
            end = 1;
        }

        ViewAnimator.animate(mPageStudyLoadView).scale(start, end).custom(new AnimationListener.Update<View>() {
            @Override
            public void update(View view, float value) {
                if (value >= 1) {
                    mPageStudyLoadView.setVisibility(visible);
                }
            }
        }, 0, 1).accelerate().duration(300).start();
    }

    /**
     * Marks a page cell as studied in blue. If that page is the current one, its load indicator is
     * also shown.
     */
    public void updatePageView(int page, int currentPage) {
        TextView textView = (TextView)mPageSelectLayout.getChildAt(page);
        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.v3_blue_color));
        }
        if (page == currentPage)
            showPageLoadView(View.VISIBLE);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        if (mPageSelectedView == null)
            return;

        // Moves the highlight by whole cells plus the swipe fraction. For example, with 51 px
        // cells, position 2 and offset 0.5, leftMargin = 102 + 25.5, which is truncated to 127. An
        // offset of exactly 0 leaves the margin unchanged.
        if (positionOffset <= 1 && positionOffset > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mPageSelectedView.getLayoutParams();
            params.leftMargin = (int)(position * mPageSeletedWidth + (mPageSeletedWidth) * positionOffset);
            mPageSelectedView.setLayoutParams(params);
        }
    }

    /**
     * Rebuilds the page strip from scratch and resets the selection to -1, so the next
     * setCurrentPage is always applied. Each page map needs a non-null Pg_Id string, and a page is
     * drawn blue when its first matching study row has an Sl_Date. Cells are 41dp tall and 10 px
     * wider than that.
     */
    public void setPageData(ArrayList pages, ArrayList<Map> studyList) {
        mSelectPosition = -1;
        mPageTotalCount = pages.size();
        mPageSelectLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int pageHeight = (int)TCUtil.convertDpToPixel(41, getContext());
        mPageSeletedWidth = pageHeight + 10;
        for (int i = 0; i < mPageTotalCount; i++) {
            Map page = (Map)pages.get(i);
            String pgId = (String)page.get("Pg_Id");
            // Only the first study entry for this page decides whether it is marked as studied
            boolean exist = false;
            for (Map study : studyList) {
                String studyPgId = (String)study.get("Pg_Id");
                String studyDate = (String)study.get("Sl_Date");
                if (pgId.equals(studyPgId)) {
                    if (studyDate != null) {
                        exist = true;
                    }
                    break;
                }
            }
            TextView textView = (TextView)inflater.inflate(R.layout.page_select_textview, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPageSeletedWidth, pageHeight);
            if (exist)
                textView.setTextColor(getResources().getColor(R.color.v3_blue_color));
            textView.setText(String.valueOf(i + 1));
            textView.setLayoutParams(params);
            // The tag stores the zero-based index that the click handler sends as the page to
            // open.
            textView.setTag(i);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer)v.getTag();
                    mOnBottomViewListener.onPageChangeEvent(pos);
                }
            });
            mPageSelectLayout.addView(textView, params);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mPageSeletedWidth, pageHeight);
        mPageSelectedView.setLayoutParams(params);
    }

    /**
     * Applies only a position change. A white page cell hides the load indicator, and any other
     * color, such as the studied blue, shows it. An index with no cell changes nothing, so
     * mSelectPosition keeps its old value.
     */
    private void setCurrentPage(int position) {
        if (mSelectPosition != position) {
            TextView textView = (TextView)mPageSelectLayout.getChildAt(position);
            if (textView != null) {
                int curColor = textView.getTextColors().getDefaultColor();
                showPageLoadView(curColor == Color.WHITE ? View.GONE : View.VISIBLE);
                mSelectPosition = position;
                animateToIcon(mSelectPosition);
            }
        }
    }

    public void setPageProgress(int page) {
        mTempSelectPosition = page;
        // The highlight moves only while the page panel is visible. Otherwise the position waits
        // in mTempSelectPosition.
        if (mPageLayout.getVisibility() == View.VISIBLE)
            setCurrentPage(page);
        // Shows the page as one-based over the total, with the part from the slash shrunk to 60%
        // and grayed. For example, page 2 of 10 gives "3 / 10" with the span covering characters 2
        // to 6.
        String str = (page + 1) + " / " + mPageTotalCount;
        Spannable spannable = new SpannableString(str);
        int index = str.indexOf("/");
        int length = str.length();
        spannable.setSpan(new RelativeSizeSpan(0.6f), index, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.GRAY), index, length,
                             Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPageProgressTextView.setText(spannable);
    }

    /**
     * Does nothing when the panel is already visible. Both INVISIBLE from the hide animations and
     * GONE from hideNoAnimationButton count as hidden, and the panel slides up 100 px while fading
     * in over 200 ms.
     */
    private void showAnimation(View layout, int sleep) {
        if (layout.getVisibility() == View.VISIBLE)
            return;
        layout.setVisibility(View.VISIBLE);

        ViewAnimator.animate(layout).translationY(100.0f, 0).alpha(0, 1).accelerate().duration(200).start();
    }

    private void initAnimation(final View layout) {
        // The start-up variant only slides, with no fade, and takes 100 ms. It leaves the bar
        // INVISIBLE so that showButton can animate it in.
        ViewAnimator.animate(layout).translationY(0, 100).custom(new AnimationListener.Update<View>() {
            @Override
            public void update(View view, float value) {
                if (value >= 1) {
                    layout.setVisibility(View.INVISIBLE);
                }

            }
        }, 0, 1).accelerate().duration(100).start();
    }

    /**
     * Slides the panel down 100 px while fading it out. It becomes INVISIBLE rather than GONE once
     * progress reaches 1.
     */
    private void hideAnimation(final View layout) {
        ViewAnimator.animate(layout).translationY(0, 100).alpha(1, 0).custom(new AnimationListener.Update<View>() {
            @Override
            public void update(View view, float value) {
                if (value >= 1) {
                    layout.setVisibility(View.INVISIBLE);
                }

            }
        }, 0, 1).accelerate().duration(200).start();
    }

    public void showButton() {
        // Ignored while the TTS panel is open. The font panel is animated away, but the page strip
        // is cut off at once before the main bar slides in.
        if (mTTSLayout.getVisibility() == View.VISIBLE)
            return;

        if (mFontSettingLayout.getVisibility() == View.VISIBLE)
            hideAnimation(mFontSettingLayout);
        mPageLayout.setVisibility(View.GONE);
        Log.e("", "showButton  ");
        showAnimation(mBottomLayout, 0);
    }

    /**
     * Hides the bar and its panels at once with GONE and runs no animation. It does not check the
     * TTS panel.
     */
    public void hideNoAnimationButton() {
        mFontSettingLayout.setVisibility(View.GONE);
        mSearchLayout.setVisibility(View.GONE);
        mPageLayout.setVisibility(View.GONE);
        mBottomLayout.setVisibility(View.GONE);
    }

    public void hideButton(int type) {
        if (mTTSLayout.getVisibility() == View.VISIBLE)
            return;

        // Ignored while TTS is showing. Panels other than the kept one are animated out only if
        // visible, but the main bar is always animated down and the keyboard closed.
        if (type != 0 && mFontSettingLayout.getVisibility() == View.VISIBLE)
            hideAnimation(mFontSettingLayout);
        if (type != 1 && mSearchLayout.getVisibility() == View.VISIBLE)
            hideAnimation(mSearchLayout);
        if (type != 2 && mPageLayout.getVisibility() == View.VISIBLE)
            hideAnimation(mPageLayout);
        hideAnimation(mBottomLayout);
        hideKeyboard();
    }

    public boolean isBottomVisible() {
        return (mBottomLayout.getVisibility() == View.VISIBLE) ? true : false;
    }

    /**
     * Snaps seek bar progress to the center of its 10-wide band, with the same bounds as
     * convertFontSize. For example, 33 becomes 30.
     */
    private int adjectSeekBar(float size) {
        if (size < 5)
            return 0;
        else if (size < 15)
            return 10;
        else if (size < 25)
            return 20;
        else if (size < 35)
            return 30;
        else if (size <= 40)
            return 40;
        return 0;
    }

    /**
     * Maps progress bands to font offsets. Values below 5 give -4, below 15 give -2, below 25 give
     * 0, below 35 give 2, and up to 40 give 4. Values above 40 fall through to 0.
     */
    private float convertFontSize(int size) {
        if (size < 5)
            return -4;
        else if (size < 15)
            return -2;
        else if (size < 25)
            return 0;
        else if (size < 35)
            return 2;
        else if (size <= 40)
            return 4;

        return 0;
    }

    private void setTTSSpeed(int size) {
    }

    /**
     * Maps speed options 1 to 5 to playback rates from 0.8x to 2.0x. Any other value gives the
     * normal 1.0x.
     */
    public float getTTSSpeed(int type) {
        switch (type) {
        case 1:
            return 0.8f;
        case 2:
            return 1.0f;
        case 3:
            return 1.2f;
        case 4:
            return 1.5f;
        case 5:
            return 2.0f;
        default:
            return 1.0f;
        }
    }
}
