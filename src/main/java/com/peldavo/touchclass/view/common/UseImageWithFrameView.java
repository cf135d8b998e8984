/*
 * A compound view that shows a user's circular profile image under a frame image and opens a
 * profile screen when tapped. setData (type 0) or setDataAdmin (type 1) stores the user fields and
 * then runs three steps. First it loads the images, using the session's own image and frame when
 * the email matches the session user. Then it installs the click handler. Then it registers a
 * TCDataManager observer, only for the session user while isUpdate is true, so that updateUserData
 * refreshes the images when user data changes. The observer is removed when the view is detached.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCProfileActivity;
import com.peldavo.touchclass.TCProfileViewerActivity;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.lib.SimpleTarget;
import com.peldavo.touchclass.manager.TCDataManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.view.image.CropCircleTransformation;

public class UseImageWithFrameView extends RelativeLayout {
    private ImageView mUserImageView, mFrameImageView;

    private String mEmail, mName, mMbImage, mDesc, mFrameImage;

    /**
     * 0 is set by setData and 1 by setDataAdmin. It decides whether the thumb URL is used below
     * API 24 and whether tapping another user opens the viewer.
     */
    private int mType = 0;

    /**
     * Read only inside initBroadCast, so it must be set before setData or setDataAdmin to take
     * effect.
     */
    public boolean isUpdate = true;

    public UseImageWithFrameView(Context context) {
        super(context);

        init();
    }

    public UseImageWithFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public UseImageWithFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering here stops the data manager from keeping and calling this view once it
        // leaves the window.
        unRegisterTCObserver();
    }

    public void setData(String mail, String image, String name, String desc, String frameImage) {
        mName = name;
        mEmail = mail;
        mDesc = desc;
        mMbImage = image;
        mFrameImage = frameImage;

        mType = 0;

        initUserImage();
        initEvent();
        initBroadCast();
    }

    public void setDataAdmin(String mail, String image, String name, String frameImage) {
        mName = name;
        mEmail = mail;
        mMbImage = image;
        mFrameImage = frameImage;

        mType = 1;

        initUserImage();
        initEvent();
        initBroadCast();
    }

    private void initBroadCast() {
        // This is checked again on each data call, so a view reused for a different user drops the
        // observer registered for the previous one.
        if(mEmail != null && mEmail.equals(TCSession.getInst().getEmail()) && isUpdate) {
            registerTCObserver();
        } else if(mTcObserver != null) {
            unRegisterTCObserver();
        }
    }

    public void initUserImage() {
        if(mEmail != null && mEmail.equals(TCSession.getInst().getEmail()))
        {
            // For the session user the stored session image and frame override the values passed
            // in.
            mMbImage = TCSession.getInst().getMbImage();
            mFrameImage = TCSession.getInst().getFrame();
        }
        loadImage();
    }

    public void loadImage() {
        // Stays empty when there is no image, which selects the placeholder branch below.
        String image_url = "";

        if(!TextUtils.isEmpty(mMbImage)) {
            int api = Build.VERSION.SDK_INT;
            // Below API 24 regular users load the "/thumb" variant of the image
            if(api < 24) {
                // Inserts the thumb segment before the last path part: "img/u1.png" gives pos 3,
                // so the result is "img" + "/thumb" + "/u1.png" = "img/thumb/u1.png".
                int pos = mMbImage.lastIndexOf("/");
                if (mType == 0)
                    image_url = mMbImage.substring(0, pos) + "/thumb" + mMbImage.substring(pos, mMbImage.length());
                else
                    image_url = mMbImage;
            }else {
                image_url = mMbImage;
            }
        }

        if(TextUtils.isEmpty(image_url)) {
            // Clearing cancels any earlier Glide load, so a late result cannot replace the
            // empty-user drawable.
            Glide.with(getContext()).clear(mUserImageView);
            mUserImageView.setImageResource(R.drawable.i_s_user_empty);
        } else{
            Glide.with(getContext())
                    .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(image_url, "s")))
                    .placeholder(R.drawable.i_s_user_empty)
                    .apply(new RequestOptions().transform(new CropCircleTransformation(getContext())))
                    .into(mUserImageView);
        }

        // Without a frame the overlay is cleared and made transparent, so a recycled view shows no
        // previous frame.
        if(!TextUtils.isEmpty(mFrameImage)) {
            Glide.with(getContext())
                    .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(mFrameImage, "s")))
                    .into(mFrameImageView);
        }else{
            Glide.with(getContext()).clear(mFrameImageView);
            mFrameImageView.setImageResource(android.R.color.transparent);
        }
    }

    private void initEvent(){
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String user_email = TCSession.getInst().getEmail();

                // The session user always opens their own profile screen, whatever the type.
                if(mEmail != null && mEmail.equals(user_email) ) {
                    startActivity(TCProfileActivity.class);
                }else {
                    // For type 1, a tap on another user does nothing.
                    if(mType == 0) {
                        Intent intent = new Intent(getContext(), TCProfileViewerActivity.class);
                        intent.putExtra("Mb_Mail", mEmail);
                        intent.putExtra("Mb_Image", mMbImage);
                        intent.putExtra("Mb_Name", mName);

                        if (mDesc != null)
                            intent.putExtra("Mb_Desc", mDesc);

                        // NEW_TASK is needed because getContext() may not be an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * A null URL makes the frame transparent, while an empty string still goes to Glide. The
     * thumbnail(0.3f) call shows a 30% size version while the full image loads.
     */
    public void setFrameImage(String imageUrl) {
        if(imageUrl != null) {
            Glide.with(getContext())
                    .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imageUrl, "s")))
                    .thumbnail(0.3f)
                    .into(mFrameImageView);
        } else {
            mFrameImageView.setImageResource(android.R.color.transparent);
        }
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this layout before the
        // findViewById calls.
        inflater.inflate(R.layout.userimage_with_frame, this, true);

        mUserImageView = findViewById(R.id.user_u_image);
        mFrameImageView = findViewById(R.id.frame_u_image);
    }

    private void startActivity(Class<?> _class){
        Intent intent = new Intent(getContext(), _class);
        intent.putExtra("Mb_Mail", mEmail);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Reloads from the session without the below-API-24 thumb rule. A SimpleTarget receives the
     * drawable and sets it on the image view by hand.
     */
    public void updateUserData() {
        setFrameImage(TCSession.getInst().getFrame());

        Glide.with(getContext())
                .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(TCSession.getInst().getMbImage(), "s")))
                .placeholder(R.drawable.i_s_user_empty)
                .apply(new RequestOptions().transform(new CropCircleTransformation(getContext())))
                .into(new SimpleTarget<Drawable>()
                {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
                    {
                        mUserImageView.setImageDrawable(resource);
                    }
                });
    }

    /**
     * Null while no observer is registered.
     */
    TCDataManager.TCObserver mTcObserver = null;

    public void registerTCObserver() {
        // Reuses an existing observer, so repeated registration passes the same instance to
        // addObserver.
        if(mTcObserver == null) {
            mTcObserver = new TCDataManager.TCObserver() {
                @Override
                public void onUserDataChange() {
                    updateUserData();
                }
            };
        }

        TCDataManager.getInst().addObserver(mTcObserver);
    }

    public void unRegisterTCObserver() {
        TCDataManager.getInst().deleteObserver(mTcObserver);
        // Clearing the field makes the next registerTCObserver create a fresh observer.
        mTcObserver = null;
    }
}
