package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCProfileActivity;
import com.peldavo.touchclass.TCProfileViewerActivity;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;

/**
 * Round member avatar. setData also makes a tap open the member's profile (your own opens
 * TCProfileActivity); setDataNoUser only shows the picture.
 */
public class UserCircleImageView extends ImageView {
    private String mEmail, mName, mMbImage, mDesc;

    public UserCircleImageView(Context context) {
        super(context);
    }

    public UserCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(String mail, String image, String name, String desc) {
        mEmail = mail;
        mMbImage = image;
        mName = name;
        mDesc = desc;

        loadImage();
        initEvent();
    }

    public void setDataNoUser(String mail, String image, String name) {
        mEmail = mail;
        mMbImage = image;
        mName = name;

        loadImage();
    }

    /**
     * The image as it was given to setData or setDataNoUser, not the resized and signed URL that
     * is loaded.
     */
    public String getImageUrl() {
        return mMbImage;
    }

    private void loadImage() {
        // No image shows the empty-user drawable without any network load.
        if (TextUtils.isEmpty(mMbImage)) {
            Glide.with(getContext()).clear(this);
            setImageResource(R.drawable.i_s_user_empty);
        } else {
            Glide.with(getContext())
                    .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(mMbImage, "s")))
                    .placeholder(R.drawable.i_s_user_empty)
                    .apply(RequestOptions.circleCropTransform())
                    .into(this);
        }
    }

    private void initEvent() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (mEmail != null && mEmail.equals(TCSession.getInst().getEmail())) {
                    intent = new Intent(getContext(), TCProfileActivity.class);
                    intent.putExtra("Mb_Mail", mEmail);
                } else {
                    intent = new Intent(getContext(), TCProfileViewerActivity.class);
                    intent.putExtra("Mb_Mail", mEmail);
                    intent.putExtra("Mb_Image", mMbImage);
                    intent.putExtra("Mb_Name", mName);
                    if (mDesc != null)
                        intent.putExtra("Mb_Desc", mDesc);
                }
                // NEW_TASK because the context of a list row need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }
}
