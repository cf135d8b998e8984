/*
 * Renders one opinion entry from a map of string fields as a list row, choosing its layout from an
 * execute type. The normal constructor inflates that type's layout and binds views through initUi.
 * The lock constructor inflates a lock layout and binds only the date and comment count, and for
 * locked rows setData skips its main block. Clicks go to an OnContentListener with the row
 * position given to setOnContentListener, while like, save and user-name taps in OPINION_IMAGE
 * mode go to an OnOpinionDetailListener. Counter updates change both the visible text and the
 * stored map.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.Map;

public class OpinionItemView extends LinearLayout {
    static final String TAG = "OpinionItemView";

    /**
     * Execute types. They pick the layout in getXmlID and the branches taken in setData and
     * setPageOderParam.
     */
    public static final int OPINION_DEFAULT = 0;
    public static final int OPINION_VIDEO = 1;
    public static final int OPINION_IMAGE = 2;
    public static final int OPINION_IMAGE_MUTI = 3;
    public static final int OPINION_LINK = 4;
    public static final int OPINION_STICKER = 5;
    public static final int OPINION_FILE = 6;
    public static final int OPINION_LOCK = 7;

    public UseImageWithFrameView mUserImage;
    public TextView mUserName;
    public TextView mDateText;
    public TextView mDescritionText;
    public TextView mCommentCountText;
    public TextView mLikeCount;
    public TextView mSaveCount;
    private TextView mCstNameText;
    private TextView mCourseOrderText;
    public TextView mMoreText;
    /**
     * Looked up by tag, so it is null in layouts that lack it; setData checks for that.
     */
    private ImageView mLockImageView;

    private ImageView mLikeImageView;
    private ImageView mStoreImageView;

    public LinearLayout mLikLayout;
    private LinearLayout mStoreLayout;

    private Button mModifyButton;

    /**
     * Holds one of the OPINION_ constants passed to the constructor.
     */
    protected int mExcuteTeyp;

    /**
     * The map last given to setData; the count update methods write back into it.
     */
    protected Map mOpinionItem;
    protected OnContentListener mOnContentListener;
    protected String mSearchText;
    /**
     * Row position supplied with the content listener and passed back on clicks.
     */
    protected int mPosition;
    protected OnOpinionDetailListener mOnOpinionDetailListener;

    /**
     * True only when the lock constructor received true. In that case setData sets only the counts
     * and the date.
     */
    private boolean mIsLock = false;

    public OpinionItemView(Context context, int executeType) {
        super(context);

        mExcuteTeyp = executeType;

        LayoutInflater layoutInfeater;
        layoutInfeater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, so the findViewById calls in initUi search
        // it.
        layoutInfeater.inflate(getXmlID(executeType), this, true);

        initUi();
    }

    public OpinionItemView(Context context, int executeType, boolean isLock) {
        super(context);

        mExcuteTeyp = executeType;

        LayoutInflater layoutInfeater;
        layoutInfeater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInfeater.inflate(getLockXmlID(executeType), this, true);

        mIsLock = isLock;

        // Only the date and comment count exist here. The other view fields stay null, which the
        // null checks in setCount allow for.
        initLockUi();
    }


    public OpinionItemView(Context context, AttributeSet attr) {
        // No layout is inflated, so every view field stays null.
        super(context, attr);
    }


    protected void initLockUi() {
        mDateText = (TextView) findViewById(R.id.opinion_date_text);
        mCommentCountText = (TextView) findViewById(R.id.opinion_comment_count_text);
    }

    protected void initUi() {
        // Views must be bound before the event setup, because initCommonEvent attaches a listener
        // to mModifyButton.
        initCommon();
        initCommonEvent();
        initOpinion();
    }

    private void initCommon() {
        mUserImage = (UseImageWithFrameView) findViewById(R.id.opinion_user_image);

        mUserName = (TextView) findViewById(R.id.opinion_user_name_text);
        mDateText = (TextView) findViewById(R.id.opinion_date_text);
        mDescritionText = (TextView) findViewById(R.id.opinion_description_text);
        mCommentCountText = (TextView) findViewById(R.id.opinion_comment_count_text);
        mLikeCount = (TextView) findViewById(R.id.opinion_like_count_text);
        mSaveCount = (TextView) findViewById(R.id.opinion_save_count_text);
        mCourseOrderText = (TextView) findViewById(R.id.course_order);
        mModifyButton = (Button) findViewById(R.id.opinion_modify_button);

        mLockImageView = findViewWithTag("lock_image");

    }

    private void initOpinion() {
        // Tag lookups return null when the layout has no such view. setData and setOpinion check
        // for that.
        mCstNameText = (TextView) findViewWithTag("cst_user_name_text");
        mMoreText = (TextView) findViewWithTag("opinion_more_content");
    }

    /**
     * Called only from setData in OPINION_IMAGE mode. The like and save views, and so
     * updateLikeImage and updateStoreImage, depend on setData having run for that type.
     */
    private void initOpinionDetail() {

        mLikeImageView = (ImageView) findViewById(R.id.like_image);
        mStoreImageView = (ImageView) findViewById(R.id.save_image);

        mLikLayout = (LinearLayout) findViewById(R.id.like_layout);
        mStoreLayout = (LinearLayout) findViewById(R.id.store_layout);

        initDetailEvent();
    }

    public void userUpdatePrevent() {
        mUserImage.isUpdate = false;
    }

    private void initCommonEvent() {
        // Both click handlers call mOnContentListener without a null check, so
        // setOnContentListener must be called before the row or the edit button can be clicked.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnContentListener.onOpinionDetailEvent(mPosition);
            }
        });
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled here.
                return false;
            }
        });

        mModifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnContentListener.onShowEditEvent(mPosition);
            }
        });

    }

    private void initDetailEvent() {
        mLikLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOpinionDetailListener != null) {
                    mOnOpinionDetailListener.onLikeEvent();
                }
            }
        });

        mStoreLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOpinionDetailListener != null) {
                    mOnOpinionDetailListener.onStoreEvent();
                }
            }
        });
    }

    private void setOpinionDetail() {
        mUserName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOpinionDetailListener != null) {
                    mOnOpinionDetailListener.onOpinionUserNameClick(mOpinionItem);
                }
            }
        });
    }

    private void setOpinion() {
        // Delayed by 50 ms so the check runs after the text and max line count set later in
        // setData have been laid out.
        mDescritionText.postDelayed(new Runnable() {
            @Override
            public void run() {
                int lines = mDescritionText.getLineCount();

                // With three or more lines, a non-zero ellipsis count on the last line means text
                // was cut, so the more label is shown; otherwise it is hidden.
                if (lines >= 3) {
                    int ellipsisCount = mDescritionText.getLayout().getEllipsisCount(lines - 1);
                    if (ellipsisCount > 0) {
                        if (mMoreText != null) {
                            mMoreText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mMoreText != null) {
                            mMoreText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (mMoreText != null) {
                        mMoreText.setVisibility(View.GONE);
                    }
                }
            }
        }, 50);
    }

    private void setPageOderParam(String mail, String myMail){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCourseOrderText.getLayoutParams();

        // For these types the edit button is always hidden and the course order text is pinned to
        // the parent's right edge.
        if(mExcuteTeyp == OPINION_VIDEO || mExcuteTeyp == OPINION_IMAGE_MUTI || mExcuteTeyp == OPINION_LINK){
            mModifyButton.setVisibility(View.GONE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } else {
            // Other types show the edit button only when the poster's mail equals the session
            // mail. Passing 0 drops the right-alignment rule while the button is visible.
            if (mail != null && mail.equals(myMail)) {
                mModifyButton.setVisibility(View.VISIBLE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            } else {
                mModifyButton.setVisibility(View.GONE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

        }

        // Setting the params again applies the rule change.
        mCourseOrderText.setLayoutParams(params);
    }

    /**
     * 각각 카운트를 set합니다.
     *
     * @param item
     */

    public void setCount(Map item) {
        // Each counter view may be absent, as in the lock layout. Values are read as strings from
        // is_Like, is_Store and is_Comment.
        if (mLikeCount != null) {
            mLikeCount.setText((String) item.get("is_Like"));
        }
        if (mSaveCount != null) {
            mSaveCount.setText((String) item.get("is_Store"));
        }
        if (mCommentCountText != null) {
            mCommentCountText.setText((String) item.get("is_Comment"));
        }
    }

    public void setData(Map item) {
        mOpinionItem = item;

        // Compared in setPageOderParam with the poster's mail, or the admin mail, to decide
        // whether the edit button appears.
        String myMail = TCSession.getInst().getEmail();
        String isAdmin = (String) item.get("is_Admin");
        String mail = (String) item.get("Mb_Mail");
        String pageOrder = (String) item.get("Pg_Order");
        String subOrder = (String) item.get("Cc_Order");
        CharSequence userName = (String) item.get("Mb_Name");
        CharSequence description = (String) item.get("Op_Desc");

        setCount(item);

        // 비잠금일 경우
        if (!mIsLock) {
            String opinionLock = (String) item.get("Op_Secret");

            // The lock icon shows only when Op_Secret is "1". A missing value leaves its
            // visibility unchanged.
            if(mLockImageView != null && opinionLock != null) {
                mLockImageView.setVisibility(opinionLock.equals("1") ? VISIBLE : GONE);
            }

            String pageOderText;

            if(mExcuteTeyp == OPINION_IMAGE_MUTI) {
                pageOderText = getResources().getString(R.string.tc_curriculum_page_2);

                String cstUserName = (String) item.get("Cs_Name");
                // Multi-image rows show Cs_Name when it is present and hide the label otherwise.
                if(mCstNameText != null && cstUserName != null) {
                    mCstNameText.setText(cstUserName);
                    mCstNameText.setVisibility(View.VISIBLE);
                } else if(mCstNameText != null){
                    mCstNameText.setVisibility(View.GONE);
                }
            } else {
                pageOderText = getResources().getString(R.string.tc_curriculum_page_1);
            }

            // Cc_Order fills the format's first placeholder and Pg_Order the second, and the
            // result is parsed as HTML.
            String pageOderString = String.format(pageOderText, subOrder, pageOrder);

            mCourseOrderText.setText(Html.fromHtml(pageOderString));

            // Default, multi-image and link rows cap the description at three lines and check
            // whether to show the more label. Video rows cap it too but always hide the label.
            if (mExcuteTeyp == OPINION_DEFAULT) {
                setOpinion();

                mDescritionText.setMaxLines(3);
            } else {
                if (mExcuteTeyp == OPINION_VIDEO) {
                    mDescritionText.setMaxLines(3);

                    if(mMoreText != null) {
                        mMoreText.setVisibility(View.GONE);
                    }

                    //description
                    int textColor = getResources().getColor(R.color.opinion_search_word_color);

                    // When a search text is set, matches in the name and description get the
                    // highlight colour on white, and missing values become empty strings.
                    if (mSearchText != null) {
                        if (userName != null) {
                            userName = TCUtil.setTextColorAndBackground(userName.toString(), mSearchText, textColor, Color.WHITE);
                        } else {
                            userName = "";
                        }

                        if (description != null) {
                            description = TCUtil.setTextColorAndBackground(description.toString(), mSearchText, textColor, Color.WHITE);
                        } else {
                            description = "";
                        }
                    }
                } else if (mExcuteTeyp == OPINION_IMAGE) {
                    // Detail mode binds the like and save views and makes the user name clickable.
                    initOpinionDetail();

                    setOpinionDetail();
                } else if (mExcuteTeyp == OPINION_IMAGE_MUTI
                        || mExcuteTeyp == OPINION_LINK) {
                    setOpinion();

                    mDescritionText.setMaxLines(3);
                }
            }

            // Any non-null is_Admin other than "0" shows the admin's name, image and frame, and
            // the admin mail replaces the member mail for the edit check below.
            if (isAdmin != null && !isAdmin.equals("0")) {
                mail = (String) item.get("Ad_Mail");
                mUserName.setText((String) item.get("Ad_Name"));
                mUserImage.setDataAdmin(mail, (String) item.get("Ad_Img"), (String) item.get("Ad_Name"), (String) item.get("Frame_AppImg"));
            } else {
                mUserImage.setData(mail, (String) item.get("Mb_Img"), (String) item.get("Mb_Name"), (String) item.get("Mb_Desc"), (String) item.get("Frame_AppImg"));
                mUserName.setText(userName);

            }

            setPageOderParam(mail, myMail);

            // Set after setOpinion has scheduled its delayed check, so that check sees this text.
            mDescritionText.setText(description);
        }

        // Runs for locked rows too. The flag passed to convertDate is true only in OPINION_IMAGE
        // mode.
        mDateText.setText(TCTime.convertDate(getContext(), (String) item.get("Op_Date"), (mExcuteTeyp == OPINION_IMAGE) ? true : false));
    }

    public void pauseMedia() {

    }

    public void resumeMedia() {

    }

    public void destroyMedia() {

    }

    public void setMediaTime(int mSec, double volum, boolean isPlaying) {

    }


    /**
     * Requires initOpinionDetail to have run, which happens only through setData in OPINION_IMAGE
     * mode.
     */
    public void updateStoreImage(boolean isAdd) {
        if (isAdd) {
            mStoreImageView.setImageResource(R.drawable.save_full_icon);
        } else {
            mStoreImageView.setImageResource(R.drawable.save_icon);
        }
    }

    public void updateLikeImage(boolean isAdd) {
        if (isAdd) {
            mLikeImageView.setImageResource(R.drawable.good_check_icon);
        } else {
            mLikeImageView.setImageResource(R.drawable.good_icon);
        }


    }

    public String updateLikeCount(boolean isAdd) {
        String countString = getCount(mLikeCount, isAdd);
        // Written back so that getOpinionItem returns the new count.
        mOpinionItem.put("is_Like", countString);

        return countString;
    }

    public String updateCommentCount(boolean isAdd) {
        String countString = getCount(mCommentCountText, isAdd);
        mOpinionItem.put("is_Comment", countString);

        return countString;
    }

    public String updateStoreCount(boolean isAdd) {
        String countString = getCount(mSaveCount, isAdd);
        mOpinionItem.put("is_Store", countString);
        return countString;
    }

    public void updateUser() {
        mUserImage.initUserImage();
    }

    /**
     * Parses the shown text, adds or subtracts one, clamps at zero and writes the result back.
     * Example: "0" decremented gives -1, which is clamped to "0"; "4" incremented gives "5". The
     * text must be a plain integer, or Integer.valueOf throws NumberFormatException.
     */
    private String getCount(TextView view, boolean isAdd) {
        Integer countInteger = Integer.valueOf(view.getText().toString());

        if (isAdd) {
            countInteger++;
        } else {
            countInteger--;

            if (countInteger < 0) {
                countInteger = 0;
            }
        }

        String countString = Integer.toString(countInteger);
        view.setText(countString);

        return countString;
    }

    public Map getOpinionItem() {
        if (mOpinionItem == null) {
            return null;
        }
        // Returns null before setData, otherwise the result of TCUtil.convertStringMapToHashMap on
        // the stored map.
        return TCUtil.convertStringMapToHashMap(mOpinionItem);
    }

    public String getOpId() {
        if (mOpinionItem == null) {
            return null;
        }
        return (String) mOpinionItem.get("Op_Id");
    }

    /**
     * FILE shares the list layout, and STICKER, LOCK and unknown types fall back to it as well.
     */
    private int getXmlID(int executeType) {
        switch (executeType) {
            case OPINION_DEFAULT:
            case OPINION_VIDEO:
            case OPINION_FILE:
                return R.layout.opinion_list_item;
            case OPINION_IMAGE_MUTI:
                return R.layout.study_opinion_item;


            case OPINION_LINK:
                return R.layout.study_course_opinion_item;

            case OPINION_IMAGE:
                return R.layout.opinion_detail_list_item;

            default:
                return R.layout.opinion_list_item;
        }
    }

    /**
     * Every type maps to the same lock layout.
     */
    private int getLockXmlID(int executeType) {
        switch (executeType) {
            case OPINION_DEFAULT:
            case OPINION_VIDEO:
            case OPINION_IMAGE:
            case OPINION_IMAGE_MUTI:
            case OPINION_LINK:
            case OPINION_STICKER:
            case OPINION_FILE:
                return R.layout.opinion_list_lock_item;
            default:
                return R.layout.opinion_list_lock_item;
        }
    }


    /**
     * The position captured here is what the click handlers pass back.
     */
    public void setOnContentListener(OnContentListener listener, int position) {
        mPosition = position;
        mOnContentListener = listener;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setOnOpinionDetailListener(OnOpinionDetailListener listener) {
        mOnOpinionDetailListener = listener;
    }

    /**
     * Receives row actions, with positions taken from setOnContentListener.
     */
    public interface OnContentListener {
        void onVideoFullScreenEvent(String fileName, int opType, double volum);

        void onImageEvent(ArrayList<String> listImages, int position);

        void onOpinionDetailEvent(int position);

        void onDragLayoutLockEvent(boolean lock);

        void onShowEditEvent(int position);
    }

    /**
     * Receives like, save and user-name taps from OPINION_IMAGE rows; each call is skipped while
     * no listener is set.
     */
    public interface OnOpinionDetailListener {
        void onStoreEvent();

        void onLikeEvent();

        void onOpinionUserNameClick(Map item);
    }
}
