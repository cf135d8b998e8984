/*
 * Binds one comment map onto an inflated row and routes its clicks. onFinishInflate looks up the
 * child views, and initCommentListItem then calls setView. setView picks the poster's identity
 * (member or admin) and the upload state shown: uploading, failed with a retry button, or the
 * posted date. It then fills in the text and the optional attached image. Name and retry taps go
 * to the registered OnCommentListener with the bound map, and image taps open the image detail
 * screen. The child views exist only after inflation, so setView must not run before
 * onFinishInflate.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCImageDetailActivity;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.Map;

public class NoticeCommentItemView extends RelativeLayout{

    static final String TAG = "NoticeCommentItemView";
    public TextView mUserName;
    public TextView mDataText, mDescritionText;
    public UseImageWithFrameView mUserImage;
    private ImageView mImageView;
    private ImageButton mRetryButton;
    private ProgressBar mUploadProgress;
    private ImageView  mLockImageView;

    private boolean  isUploading = false;
    /**
     * Map most recently bound by setView; it is the caller's own map object, so the "Request"
     * rewrite in setView is visible to whoever holds it.
     */
    Map mCommentData;

    // 이벤트 핸들링 객체
    OnCommentListener mOnCommentListener = null;

    public boolean isUploading() {
        return isUploading;
    }

    /**
     * Both callbacks receive the same map that was passed to setView, so the receiver can identify
     * which comment was tapped.
     */
    public interface OnCommentListener {
        public void onCommentUserNameClick(final Map itemData);
        public void onCommentWriteRetryEvent(final Map itemData);
    }

    public NoticeCommentItemView(Context context) {
        super(context);
    }

    public NoticeCommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child views are looked up only here, so this view must come from XML inflation before
     * any data is bound.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initUi();
    }

    private void initUi() {

        // Looked up by tag rather than id, so a layout without it leaves this null; setView checks
        // for that before touching it.
        mLockImageView = (ImageView) findViewWithTag("lock_image");

        mUserImage = (UseImageWithFrameView) findViewById(R.id.comment_user_image);
        mUserName = (TextView)findViewById(R.id.comment_user_name_text);
        mDataText = (TextView)findViewById(R.id.comment_date_text);
        mDescritionText = (TextView)findViewById(R.id.comment_desc_text);
        mImageView = (ImageView)findViewById(R.id.comment_image_view);
        mUploadProgress = (ProgressBar)findViewById(R.id.upload_progress);
        mRetryButton = (ImageButton)findViewById(R.id.comment_retry_button);

    }

    public void initCommentListItem(View view, final Map<String, String> itemData){
        setView(itemData);
    }

    /**
     * An image is shown only when Re_Img is longer than five characters; e.g. null or "abc" hides
     * the slot. A longer value loads the "s" resize of that address through SecureUtil.getUrl, and
     * tapping opens the unresized address.
     */
    private void setImageView(Map itemData){

        final String url = (String)itemData.get("Re_Img");
        if( url != null && url.length() > 5 ) {
            mImageView.setVisibility(VISIBLE);

            Glide.with(getContext())
                    .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(url, "s")))
                    .into(mImageView);

            mImageView.setOnClickListener( new OnClickListener() {

                @Override
                public void onClick(View view) {
                    startImageActivity(url);
                }
            });
        }else{

            mImageView.setVisibility(GONE);
        }
    }

    /**
     * Opens the detail screen with a one-element list positioned at index 0.
     * FLAG_ACTIVITY_NEW_TASK lets the start succeed when this view's context is not an Activity.
     */
    public void startImageActivity(final String uri) {

        ArrayList list = new ArrayList();
        list.add(uri);

        Intent intent = new Intent(getContext(), TCImageDetailActivity.class);
        intent.putExtra("image_list", list);
        intent.putExtra("image_list_position", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
    private void setView(final Map itemData){

        mCommentData = itemData;

        String mbMail = (String)itemData.get("Mb_Mail");
        String reDesc = (String)itemData.get("Re_Desc");
        String request = (String)itemData.get("Request");
        String reDate = (String)itemData.get("Re_Date");
        String isAdmin = (String)itemData.get("is_Admin");
        String mbImg = (String)itemData.get("Mb_Img");
        String mbName = (String)itemData.get("Mb_Name");
        String reSecret = (String)itemData.get("Re_Secret");

        // The lock shows only for Re_Secret "1". When Re_Secret is absent, the lock's visibility
        // is left as it was.
        if( mLockImageView != null && reSecret != null)
            mLockImageView.setVisibility( reSecret.equals("1") ? VISIBLE : GONE);

        // Only the value "1" swaps the picture and name to the Ad_ keys; Mb_Mail is still passed
        // as the identity either way.
        if( isAdmin != null && isAdmin.equals("1") ){
            mbImg = (String)itemData.get("Ad_Img");
            mbName = (String)itemData.get("Ad_Name");
        }

        // Any non-null is_Admin other than "0" takes the admin path. For example, "2" calls
        // setDataAdmin but keeps the Mb_Img and Mb_Name values, because the swap above needs "1".
        if(isAdmin != null && !isAdmin.equals("0")){
            mUserImage.setDataAdmin(mbMail, mbImg, mbName, (String)itemData.get("Frame_AppImg"));
        }else{
            final String mbDesc = (String)itemData.get("Mb_Desc");
            mUserImage.setData(mbMail, mbImg, mbName, mbDesc, (String)itemData.get("Frame_AppImg"));
        }

        mUserName.setText(mbName);

        // Request drives three states: "YES" shows the uploading text with a spinner, "Error"
        // shows the retry button, and anything else, including null, shows the formatted date.
        if(request != null && request.equals("YES")){

            mRetryButton.setVisibility(GONE);
            mDataText.setVisibility(VISIBLE);
            mUploadProgress.setVisibility(VISIBLE);
            // Writes into the caller's map, so binding the same map again falls through to the
            // date branch instead of showing the uploading state a second time.
            itemData.put("Request", "NO");

            mDataText.setText(getResources().getString(R.string.tc_comment_uploading));
            mUploadProgress.setVisibility(VISIBLE);

            // Each state sets its own right margin on the date text, so the margin from an earlier
            // binding of this view does not carry over.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDataText.getLayoutParams();
            params.rightMargin = (int)getContext().getResources().getDimension(R.dimen.comment_loading_margin);
            mDataText.setLayoutParams(params);
        }


        else if(request != null && request.equals("Error")){
            mRetryButton.setVisibility(VISIBLE);
            mUploadProgress.setVisibility(GONE);
            mDataText.setVisibility(GONE);

            mRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands back the bound map so the receiver can resend that comment.
                    mOnCommentListener.onCommentWriteRetryEvent(itemData);
                }
            });
        }else {

            mRetryButton.setVisibility(GONE);
            mUploadProgress.setVisibility(GONE);
            mDataText.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDataText.getLayoutParams();
            params.rightMargin = (int)getContext().getResources().getDimension(R.dimen.comment_date_margin);
            mDataText.setLayoutParams(params);

            // With no Re_Date, the date text keeps whatever it already held.
            if( reDate != null)
                mDataText.setText(TCTime.convertDate(getContext(), reDate, true));
        }

        // A null or empty description clears the text rather than leaving a previous value.
        if( reDesc != null && reDesc.length() > 0){
            mDescritionText.setText(reDesc);
        }else{
            mDescritionText.setText("");
        }

        setImageView(itemData);

        // 사용자 이름 클릭 이벤트 핸들링
        mUserName.setOnClickListener(new OnClickListener() {
            // Taps on the name are passed on only when a listener has been registered with
            // setOnCommentListener.
            @Override
            public void onClick(View view) {
                if(mOnCommentListener != null)
                    mOnCommentListener.onCommentUserNameClick(itemData);
            }
        });
    }

    public void setOnCommentListener(OnCommentListener listener){
        mOnCommentListener = listener;
    }
}
