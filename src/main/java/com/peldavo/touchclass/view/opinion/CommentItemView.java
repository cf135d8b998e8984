/*
 * Binds one comment, held as a string-keyed Map, to an inflated row: the author avatar and name,
 * the date or upload state, HTML-rendered text, an optional image or sticker, and an optional file
 * link. Child views are looked up in onFinishInflate, so the row must come from XML before
 * initCommentListItem runs. setView stores the map in mCommentData, which setImageView,
 * setFileView and the click handlers read later. Settings, name taps and upload retries are
 * passed, with the map, to the OnCommentListener given to setOnCommentListener.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.GlideApp;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCImageDetailActivity;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.Map;

public class CommentItemView  extends RelativeLayout{    
    private ImageView mLockImageView;
    public UseImageWithFrameView mUserImage;
    public TextView mUserName;
    public TextView mDataText;
    public TextView mDescritionText;
    public LinearLayout mFileLayout;
    public TextView mFileName;

    private ImageView mImageView;
    private ProgressBar mUploadProgress;
    private ImageButton mRetryButton;
    private boolean isUploading = false;
    Map mCommentData;
    private Button mSettingButton;

    public CommentItemView(Context context) {
        super(context);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate(); 
        initUi();
    }

    public boolean isUploading() {
        return isUploading;
    }
    private void initUi(){

        // The lock icon is found by tag rather than id, so it may be absent; setView checks it for
        // null before use.
        mLockImageView = findViewWithTag("lock_image");

        mUserImage = findViewById(R.id.comment_user_image);
        mUserName = findViewById(R.id.comment_user_name_text);
        mDataText = findViewById(R.id.comment_date_text);
        mDescritionText = findViewById(R.id.comment_desc_text);
        mImageView = findViewById(R.id.comment_image_view);
        mUploadProgress = findViewById(R.id.upload_progress);
        mRetryButton = (ImageButton) findViewById(R.id.comment_retry_button);

        mFileLayout = findViewById(R.id.opinion_item_file);
        mFileName = findViewById(R.id.preview_title_text);


        mSettingButton = findViewById(R.id.comment_modify_btn);
        mUserImage.isUpdate = false;
    }

    
    /**
     * itemView is not used; binding depends only on cmObj.
     */
    public void initCommentListItem(View itemView, Map<String,String > cmObj) {
        setView(cmObj);
    }

    /**
     * Cm_Img wins over Cm_Stk: a Cm_Img longer than 3 chars is swapped for its "m" resized URL and
     * replaces the sticker. A sticker named "x_ani.png" is loaded as "x_ani.webp". The view is
     * shown only if the chosen string is longer than 5 chars.
     */
    private void setImageView() {
        String contentImage = (String) mCommentData.get("Cm_Img");
        String strStiker = (String) mCommentData.get("Cm_Stk");

        if(strStiker != null && strStiker.contains("_ani.png")){
            strStiker = strStiker.replace("_ani.png","_ani.webp");
        }
        if (contentImage != null && contentImage.length() > 3){
            contentImage = TCImage.getResizeImageUrl(contentImage,"m");
            strStiker = contentImage;
        }
        if (strStiker != null && strStiker.length() > 5){
            mImageView.setVisibility(View.VISIBLE);
            GlideApp.with(getContext())
                    .load(SecureUtil.getUrl(strStiker))
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Animated WebP results are limited to three loops; returning false
                            // lets Glide still put the drawable into mImageView.
                            if (resource instanceof WebpDrawable) {
                                WebpDrawable drawable = (WebpDrawable) resource;
                                drawable.setLoopCount(3);
                            }
                            return false;
                        }
                    }).into(mImageView);
            mImageView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // For a photo the detail screen gets the original Cm_Img URL, not the resized
                    // one. For a sticker a tap replays the animation for another three loops.
                    String mImgImgUrl = (String) mCommentData.get("Cm_Img");
                    if (mImgImgUrl != null && mImgImgUrl.length() > 3){
                        startImageActivity(mImgImgUrl);
                    }else{
                        Drawable drawable = mImageView.getDrawable();

                        if (drawable instanceof WebpDrawable) {
                            WebpDrawable webpDrawable = (WebpDrawable) drawable;
                            webpDrawable.setLoopCount(3);
                            webpDrawable.start();
                        }
                    }
                }
            });
        }else{
            mImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The download URL is built from the domain for the session's CpId plus
     * "/files/download/comment/" and Cm_Id. The file row shows only when Cm_File is longer than 5
     * chars.
     */
    private void setFileView() {
        String contentImage = (String) mCommentData.get("Cm_File");

        if (contentImage != null && contentImage.length() > 5){

            String strHost = TCURL.getCpDomain(TCSession.getInst().getCpId());
            final String url = String.format("%s/files/download/%s/%s",strHost,"comment",mCommentData.get("Cm_Id"));

            String filename = (String) mCommentData.get("Cm_File_Name");

            mFileLayout.setVisibility(View.VISIBLE);
            mFileName.setText(filename);

            mFileLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_VIEW hands the URL to whatever app handles it, such as a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                }
            });

        }else{
            mFileLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the detail screen on a one-item list at position 0. FLAG_ACTIVITY_NEW_TASK lets this
     * start from a context that is not an Activity.
     */
    public void startImageActivity(String mImgImgUrl) {


        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(mImgImgUrl);

        Intent TCWebIntent = new Intent(getContext(), TCImageDetailActivity.class);
        TCWebIntent.putExtra("image_list", imageList);
        TCWebIntent.putExtra("image_list_position", 0);
        TCWebIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(TCWebIntent);

    }

    /**
     * Returns false when either the session email or mbMail is null. Otherwise it is a
     * case-sensitive match.
     */
    private boolean isOneSelfId(String mbMail){
        if (TCSession.getInst().getEmail() != null && mbMail != null)
            return TCSession.getInst().getEmail().equals(mbMail);
        else
            return false;
    }

    /**
     * Each branch sets the visibility of the retry button, progress bar, date, settings button and
     * file/image views. A recycled row therefore carries no state from a previous comment, except
     * the lock icon and date text when their keys are null.
     */
    private void setView(final Map cmData){

        mCommentData = cmData;

        final String mbMail = (String) cmData.get("Mb_Mail");
        String cmDesc = (String) cmData.get("Cm_Desc");
        String cmDescEntity = (String) cmData.get("Cm_Desc_entity");

        String request = (String) cmData.get("Request");

        String cmDate = (String) cmData.get("Cm_Date");

        String isAdmin = (String) cmData.get("is_Admin");
        String adImg = (String) cmData.get("Mb_Img");
        String adName = (String) cmData.get("Mb_Name");
        String cmSecret = (String) cmData.get("Cm_Secret");

        // A null Cm_Secret leaves the lock icon as it was; only "1" shows it.
        if (mLockImageView != null){
            if (cmSecret != null){
                mLockImageView.setVisibility(cmSecret.equals("1")?VISIBLE:GONE);
            }
        }

        // For is_Admin "1" the avatar and name come from Ad_Img/Ad_Name. Any non-null value other
        // than "0" takes the admin avatar path; for example "2" keeps Mb_Img/Mb_Name.
        if (isAdmin != null && isAdmin.equals("1")) {
            adImg = (String) cmData.get("Ad_Img");
            adName = (String) cmData.get("Ad_Name");
        }

        if (isAdmin != null && !isAdmin.equals("0")) {
            mUserImage.setDataAdmin(mbMail,adImg,adName,(String) cmData.get("Frame_AppImg"));
        }else{
            mUserImage.setData(mbMail,adImg,adName,(String) cmData.get("Mb_Desc"), (String) cmData.get("Frame_AppImg"));
        }

        mUserName.setText(adName);

        if (request != null && request .equals("YES")){
            mRetryButton.setVisibility(View.GONE);
            mDataText.setVisibility(View.VISIBLE);
            mUploadProgress.setVisibility(View.VISIBLE);

            // Writing "NO" back into the shared map means the next bind of the same map shows the
            // date branch instead of the uploading state again.
            cmData.put("Request","NO");

            mDataText.setText(getResources().getString(R.string.tc_comment_uploading));
            mUploadProgress.setVisibility(View.VISIBLE);

            // Widens the date's right margin to comment_loading_margin so the uploading text does
            // not sit under the progress bar.
            RelativeLayout.LayoutParams layoutParras = (RelativeLayout.LayoutParams) mDataText.getLayoutParams();
            layoutParras.rightMargin = (int) getContext().getResources().getDimension(R.dimen.comment_loading_margin);

            mDataText.setLayoutParams(layoutParras);
        }


        else if (request != null && request.equals("Error")){
            
            mRetryButton.setVisibility(View.VISIBLE);
            mUploadProgress.setVisibility(View.GONE);
            mDataText.setVisibility(View.GONE);
            mRetryButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The button hides itself and shows the spinner at once; the listener receives
                    // the same map to resend.
                    mRetryButton.setVisibility(View.GONE);
                    mUploadProgress.setVisibility(View.VISIBLE);
                    mOnCommentListener.onCommentWriteRetryEvent(cmData);
                }
            });
        }else{
            // Rows neither uploading nor failed show the date with the date margin. When Cm_Date is null, the
            // date text keeps its previous value.
            mRetryButton.setVisibility(View.GONE);
            mUploadProgress.setVisibility(View.GONE);
            mDataText.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams layoutParras = (RelativeLayout.LayoutParams) mDataText.getLayoutParams();
            layoutParras.rightMargin = (int) getContext().getResources().getDimension(R.dimen.comment_date_margin);

            mDataText.setLayoutParams(layoutParras);

            if (cmDate != null) {
                mDataText.setText(TCTime.convertDate(getContext(),cmDate,true));
            }
        }

        int paddingRight = 0;

        setImageView();
        setFileView();

        // The settings button appears only on the signed-in user's own comments, and not while
        // they are uploading.
        if (isOneSelfId(mbMail) && !(request !=null && request.equals("YES"))) {
            mSettingButton.setVisibility(View.VISIBLE);
            paddingRight = getResources().getDimensionPixelSize(R.dimen.comment_desc_padding_right);
            mSettingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnCommentListener.onCommentSettingEvent(cmData);
                }
            });
        }else{
            mSettingButton.setVisibility(View.GONE);
        }
        // The padding is reset to 0 on every bind, so a recycled row does not keep the space made
        // for the settings button.
        mDescritionText.setPadding(0,0,paddingRight,0);

        if (cmDesc != null && cmDesc.length() > 0){
            mDescritionText.setLinksClickable(true);

            String stringDesc;

            // Cm_Desc_entity is used only when it is strictly longer than Cm_Desc; otherwise the
            // plain text is rendered.
            if (cmDescEntity != null && cmDescEntity.length() > cmDesc.length()) {
                stringDesc = cmDescEntity;
            } else {
                stringDesc = cmDesc;
            }

            // Adds an inline color to hashtag spans so they stand out after HTML parsing.
            stringDesc = stringDesc.replace("<span class=\"hash_tag\"","<span class=\"hash_tag\" style='color:#40C3BF;'");


            // HTML parsing folds raw newlines into spaces, so they are turned into <br> to keep
            // the line breaks.
            stringDesc = stringDesc.replace("\n","<br>");

            mDescritionText.setText(fromHtml(stringDesc));
        }else {
            mDescritionText.setText("");
        }

        mUserName.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mOnCommentListener != null)
                    mOnCommentListener.onCommentUserNameClick(cmData);
            }
        });
        
    }
    /**
     * Below API 24 it uses the one-argument parser. From API 24 it uses
     * FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH, so paragraphs are split by a single line break.
     */
    @SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
        Spanned result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            result = Html.fromHtml(html);
        } else {
            result = Html.fromHtml(html, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
        }
        return result;
    }


    /**
     * Callbacks get the comment map that was bound in setView.
     */
    public interface OnCommentListener {
        public void onCommentSettingEvent(Map data);
        public void onCommentUserNameClick(Map data);
        public void onCommentWriteRetryEvent(Map data);
    }

    public void setOnCommentListener(OnCommentListener onCommentListener){
        this.mOnCommentListener = onCommentListener;
    }
    OnCommentListener mOnCommentListener = null;
}
