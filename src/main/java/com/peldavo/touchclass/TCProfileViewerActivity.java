/*
 * Shows another member's profile: name, description, email and photo come first from the launching
 * intent, then are refreshed from the server along with groups, frame and gamification stats.
 * onCreate binds views before initIntent fills them and before requestMember fires, because
 * requestMember sends mEmail from the intent and its success path writes into those views. setData
 * only overwrites fields the server returned non-empty, so intent values stay when the response
 * lacks them. setGamification decides what stats are visible and hands the favorite-badge list to
 * setBadgeData, which fills up to three slots left to right.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.lib.AutoResizeTextView;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.common.UserCircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCProfileViewerActivity extends TCBaseActivity implements View.OnClickListener {

    private String mEmail;
    private String mName;
    private String mDesc;
    /**
     * Last image URL given to mUserImageView. setData compares against it so the view is reloaded
     * only when the server sends a different one.
     */
    private String mUserImageUrl;
    private UserCircleImageView mUserImageView;
    private TextView mDescText;
    private TextView mNameText;
    private TextView mEmailText;

    private TCProgressDialog mLoadingProgress;

    private TextView mBuesoTextView;
    private RelativeLayout mRankingLayout;
    private RelativeLayout mStudyPointLayout;
    private ImageView mFrameImageView;
    private LinearLayout mSummaryLayout;
    private AutoResizeTextView mRankingCntLabel;
    private AutoResizeTextView mPointCntLabel;
    private TextView mBadgeCntLabel;
    private TextView mFrameCntLabel;
    private LinearLayout mBadgeLeftView;
    private LinearLayout mBadgeCenterView;
    private LinearLayout mBadgeRightView;
    private ImageView mBadgeLeftImageView;
    private ImageView mBadgeCenterImageView;
    private ImageView mBadgeRightImageView;
    private LinearLayout mBadgeLayout;
    private TextView mBadgeLeftNameLabel;
    private TextView mBadgeCenterNameLabel;
    private TextView mBadgeRightNameLabel;
    private View mBadgeLineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_viewer);

        mUserImageView = (UserCircleImageView) findViewById(R.id.user_image);
        mNameText = (TextView) findViewById(R.id.name_text);
        mDescText = (TextView) findViewById(R.id.my_word_edit);
        mEmailText = (TextView) findViewById(R.id.member_email_text);
        mBuesoTextView = (TextView) findViewById(R.id.bueso_text);

        // Order matters: views must be bound before initIntent writes to them, and initIntent must
        // set mEmail before requestMember sends it.
        initTCGamification();
        initButton();
        initIntent();
        requestMember();

        // This listener is set after initButton, so it replaces the activity-wide one registered
        // for user_image, and onClick only ever handles the back button.
        mUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = mUserImageView.getImageUrl();
                // Opens the full-screen viewer with a one-item list only when the image has a URL
                // longer than two characters, with downloading switched off.
                if (url != null && url.length() > 2) {
                    List<String> urlList = new ArrayList<>();
                    urlList.add(mUserImageView.getImageUrl());

                    Intent intent = new Intent(TCProfileViewerActivity.this, TCImageDetailActivity.class);
                    intent.putExtra("image_list", (ArrayList<String>) urlList);
                    intent.putExtra("image_list_position", 0);
                    intent.putExtra("prevent_image_download", true);
                    startActivity(intent);
                }
            }
        });
    }

    private void initTCGamification() {
        mFrameImageView = (ImageView) findViewById(R.id.frame_image);
        mRankingCntLabel = (AutoResizeTextView) findViewById(R.id.ranking_cnt_text);
        mPointCntLabel = (AutoResizeTextView) findViewById(R.id.study_cnt_text);
        mBadgeCntLabel = (TextView) findViewById(R.id.badge_cnt_text);
        mFrameCntLabel = (TextView) findViewById(R.id.frame_cnt_text);
        mBadgeLeftView = (LinearLayout) findViewById(R.id.badge_left_layout);
        mBadgeCenterView = (LinearLayout) findViewById(R.id.badge_center_layout);
        mBadgeRightView = (LinearLayout) findViewById(R.id.badge_right_layout);
        mBadgeLayout = (LinearLayout) findViewById(R.id.badge_layout);
        mSummaryLayout = (LinearLayout) findViewById(R.id.summary_layout);

        mBadgeLeftNameLabel = (TextView) findViewById(R.id.badge_left_name);
        mBadgeCenterNameLabel = (TextView) findViewById(R.id.badge_center_name);
        mBadgeRightNameLabel = (TextView) findViewById(R.id.badge_right_name);

        mBadgeLeftImageView = (ImageView) findViewById(R.id.badge_left_image);
        mBadgeCenterImageView = (ImageView) findViewById(R.id.badge_center_image);
        mBadgeRightImageView = (ImageView) findViewById(R.id.badge_right_image);

        mBadgeLineView = findViewById(R.id.badge_line);
    }

    private void initIntent() {
        Intent intent = getIntent();
        // mEmail also identifies the member in requestMember and is passed to the image view along
        // with the name.
        mEmail = intent.getStringExtra("Mb_Mail");

        String userImageUrl = intent.getStringExtra("Mb_Image");
        mName = intent.getStringExtra("Mb_Name");
        mDesc = intent.getStringExtra("Mb_Desc");
        mEmail = intent.getStringExtra("Mb_Mail");

        mNameText.setText(mName);
        mDescText.setText(mDesc);
        mEmailText.setText(mEmail);
        mUserImageUrl = userImageUrl;
        // The image view gets email, URL and name together; setData reuses mEmail and mName from
        // this point when the URL changes.
        mUserImageView.setDataNoUser(mEmail, userImageUrl, mName);
    }

    private void initButton() {
        setOnClicListener(R.id.left_button);
        setOnClicListener(R.id.user_image);

        mRankingLayout = (RelativeLayout) findViewById(R.id.ranking_btn);
        mStudyPointLayout = (RelativeLayout) findViewById(R.id.study_point);
    }

    private void setOnClicListener(int id) {
        findViewById(id).setOnClickListener(this);
    }

    /**
     * Only the back button reaches here; see the image listener in onCreate.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_button) {
            finish();
        }
    }

    /**
     * Applies the member data returned by the server.
     *
     * @param jsonData member data
     */
    private void setData(Map<String, Object> jsonData) {
        // Server keys mirror the intent extras except for the image, which arrives as Mb_Img
        // rather than Mb_Image.
        String mbMail = (String) jsonData.get("Mb_Mail");
        String mbName = (String) jsonData.get("Mb_Name");
        String mbDesc = (String) jsonData.get("Mb_Desc");
        String mbImg = (String) jsonData.get("Mb_Img");

        // Gamification and frame are applied first, independently of whether the text fields below
        // change.
        setGamification(jsonData);

        if (!TextUtils.isEmpty(mbDesc))
            mDescText.setText(mbDesc);

        if (!TextUtils.isEmpty(mbName))
            mNameText.setText(mbName);

        if (!TextUtils.isEmpty(mbMail)) {
            mEmailText.setText(mbMail);
        }

        // Sel_Buseo is used only when it is a map. Any other type, including null, leaves the
        // group text untouched.
        Object buseoObj = jsonData.get("Sel_Buseo");
        if (buseoObj instanceof Map) {
            setGroup((Map<String, Object>) buseoObj);
        }

        // A null image from the server keeps the intent's image, and an unchanged URL skips
        // reloading.
        if (mbImg != null && !mbImg.equals(mUserImageUrl)) {
            mUserImageUrl = mbImg;
            mUserImageView.setDataNoUser(mEmail, mUserImageUrl, mName);
        }
    }

    public void requestMember() {
        // Runs asynchronously with this activity passed to enqueue. Success applies the data, and
        // failure shows the error message in an alert.
        GamificationRequest.userData(mEmail).enqueue(this, new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                setData(response);
            }

            @Override
            public void onFailed(String errMsg) {
                TCUtil.showAlertDialog(TCProfileViewerActivity.this, errMsg);
            }
        });
    }

    void setGroup(Map<String, Object> buseoMap) {
        // Joins the map's values in its key iteration order with a small gray dot divider at half
        // size. For example, values "Sales" and "Design" give "Sales   ●   Design". An empty map
        // hides the text view.
        if (buseoMap != null && buseoMap.size() > 0) {
            SpannableStringBuilder strBuilder = new SpannableStringBuilder();
            int j = 0;
            for (Object item : buseoMap.keySet()) {
                // The divider goes before every name except the first, so a single group shows
                // with no dot.
                if (j > 0) {
                    SpannableString divider = new SpannableString("   ●   ");
                    divider.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_hint_color)), 0, divider.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    divider.setSpan(new RelativeSizeSpan(0.5f), 0, divider.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    strBuilder.append(divider);
                }
                String name = (String) buseoMap.get(item);
                strBuilder.append(name);
                j++;
            }

            mBuesoTextView.setText(strBuilder);
        } else {
            mBuesoTextView.setVisibility(View.GONE);
        }
    }


    void setGamification(Map<String, Object> jsonData) {
        // The frame image is handled before the null check, so it is shown even when the response
        // has no gamification block.
        Map<String, Object> gameJsonObject = (Map<String, Object>) jsonData.get("gamification");
        String frameImg = (String) jsonData.get("Frame_AppImg");

        setFrameImage(frameImg);

        if (gameJsonObject == null) return;

        String viewYn = (String) gameJsonObject.get("View");
        // Stats are visible only when View is exactly the string "1". Anything else, including a
        // missing value, hides both the badge and summary sections.
        if (viewYn == null || !viewYn.equals("1")) {
            mBadgeLayout.setVisibility(View.GONE);
            mSummaryLayout.setVisibility(View.GONE);
            return;
        }
        mSummaryLayout.setVisibility(View.VISIBLE);

        String rank = (String) gameJsonObject.get("My_Order");
        String point = (String) gameJsonObject.get("My_Point");
        String badgeCnt = (String) gameJsonObject.get("Badge_Get_Cnt");
        String frameCnt = (String) gameJsonObject.get("Frame_Get_Cnt");

        // Each count is formatted only when present; a missing value leaves the label's existing
        // text.
        if (rank != null) {
            mRankingCntLabel.setText(TCString.getNumberFormatterDecimal(rank));
        }

        if (point != null) {
            mPointCntLabel.setText(TCString.getNumberFormatterDecimal(point));
        }

        if (badgeCnt != null) {
            mBadgeCntLabel.setText(TCString.getNumberFormatterDecimal(badgeCnt));
        }

        if (frameCnt != null) {
            mFrameCntLabel.setText(TCString.getNumberFormatterDecimal(frameCnt));
        }

        setBadgeData((ArrayList<Map<String, Object>>) gameJsonObject.get("Favorite_Badge"));

        // is_Support is read from the top-level response, not the gamification block. When it is
        // "1", the ranking, study point and badge divider are removed, while the counts above are
        // still filled.
        String supportYn = (String) jsonData.get("is_Support");
        if (supportYn != null && supportYn.equals("1")) {
            mRankingLayout.setVisibility(View.GONE);
            mStudyPointLayout.setVisibility(View.GONE);
            mBadgeLineView.setVisibility(View.GONE);
        }
    }

    void setBadgeData(ArrayList<Map<String, Object>> favoriteArray) {
        // Fills the left, center and right slots in list order and hides unused ones: two badges
        // show left and center, and one shows only left. A null or empty list hides all slots and
        // the whole badge layout.
        if (favoriteArray != null && favoriteArray.size() > 0) {
            mBadgeLayout.setVisibility(View.VISIBLE);
            switch (favoriteArray.size()) {
                case 3:
                    for (int i = 0; i < favoriteArray.size(); i++) {
                        setBadgeData(favoriteArray.get(i), getBadgeImageView(i), getBadgeLabel(i));
                    }
                    setBageHidden(false, false, false);
                    break;
                case 2:
                    setBadgeData(favoriteArray.get(0), getBadgeImageView(0), getBadgeLabel(0));
                    setBadgeData(favoriteArray.get(1), getBadgeImageView(1), getBadgeLabel(1));
                    setBageHidden(false, false, true);

                    break;
                case 1:
                    setBadgeData(favoriteArray.get(0), getBadgeImageView(0), getBadgeLabel(0));
                    setBageHidden(false, true, true);
                    break;
            }
        } else {
            setBageHidden(true, true, true);
            mBadgeLayout.setVisibility(View.GONE);
        }
    }

    void setBageHidden(boolean hiddenLeft, boolean hiddenCenter, boolean hiddenRight) {
        mBadgeLeftView.setVisibility((hiddenLeft ? View.GONE : View.VISIBLE));
        mBadgeCenterView.setVisibility((hiddenCenter ? View.GONE : View.VISIBLE));
        mBadgeRightView.setVisibility((hiddenRight ? View.GONE : View.VISIBLE));
    }


    /**
     * Maps slot index 0, 1, 2 to left, center, right. Other indexes give null, which setBadgeData
     * skips.
     */
    ImageView getBadgeImageView(int position) {
        switch (position) {
            case 0:
                return mBadgeLeftImageView;
            case 1:
                return mBadgeCenterImageView;
            case 2:
                return mBadgeRightImageView;
        }
        return null;
    }

    TextView getBadgeLabel(int position) {
        switch (position) {
            case 0:
                return mBadgeLeftNameLabel;
            case 1:
                return mBadgeCenterNameLabel;
            case 2:
                return mBadgeRightNameLabel;
        }
        return null;
    }

    /**
     * Reads the "on" image and name of one badge. Either target view may be null and is then left
     * alone.
     */
    void setBadgeData(Map<String, Object> badgeItem, ImageView badgeImageView, TextView badgeLabel) {
        String imgStr = (String) badgeItem.get("Badge_AppImg_On");
        String nameStr = (String) badgeItem.get("Badge_Name");
        if (badgeImageView != null) {
            setBadgeImage(badgeImageView, imgStr);
        }
        if (badgeLabel != null) {
            badgeLabel.setText(nameStr);
        }

    }

    void setBadgeImage(ImageView badgeImageView, String imgStr) {
        // Requests the "s" resized variant passed through SecureUtil.getUrl. Glide shows a 30%
        // scaled thumbnail first and the badge background placeholder until loading ends.
        String badgeUrl = SecureUtil.getUrl(TCImage.getResizeImageUrl(imgStr, "s"));
        Glide.with(this).load(badgeUrl).thumbnail(0.3f).placeholder(R.drawable.b_badge_bg).into(badgeImageView);
    }


    void setFrameImage(String imageUrl) {
        // A null URL leaves the frame image as it is, and unlike badges there is no placeholder.
        if (imageUrl != null) {
            String frameUrl = SecureUtil.getUrl(TCImage.getResizeImageUrl(imageUrl, "s"));
            Glide.with(this).load(frameUrl).thumbnail(0.3f).into(mFrameImageView);
        }
    }
}
