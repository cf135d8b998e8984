/*
 * Opinion card variant showing one image. The (Context, int) constructor reveals the image stub.
 * setData loads the first usable URL among Op_Img1 to Op_Img5 at "m" size and hides the progress
 * bar when loading ends. A tap opens the image viewer or the opinion detail, depending on the
 * inherited mExcuteTeyp.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.view.common.ImageResizeView;

import java.util.ArrayList;
import java.util.Map;

public class OpinionImageItemView extends OpinionItemView {
    /**
     * Copied into the image view on each setData, so it must be set before setData to take effect.
     */
    public boolean isDetail = false;
    
    private ProgressBar mProgress;
    
    public OpinionImageItemView(Context context, int typeExcute) {
        super(context,typeExcute);

        initImage();
    }
    
    public OpinionImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ImageResizeView mImageView;
    
    protected void initImage(){
        View stub = findViewById(R.id.stub_image);
        stub.setVisibility(View.VISIBLE);

        mProgress = (ProgressBar) findViewById(R.id.paper_progress);
        
        mImageView = (ImageResizeView) findViewById(R.id.content_image_view);
    }

    @Override
    public void setData(Map obj) {
        super.setData(obj);

        mImageView.isDetail=isDetail;
        
        // Stops at the first key whose value is longer than 5 chars. If none qualify, this call
        // loads nothing and sets no click listener.
        for (int i = 1; i<=5; i++) {
            String imgUrl = (String) obj.get("Op_Img"+i);
            
            if (imgUrl != null && imgUrl.length() > 5) {
                setImageLoad(imgUrl);
                break;
            }
        }
    }
    /**
     * Reads the map held in mOpinionItem and returns a list of at most one URL: the first Op_Img
     * value longer than 5 chars, unresized.
     */
    public ArrayList<String> getItemList (){
        ArrayList<String> localImageList = new ArrayList<>();
        for (int i = 1; i<=5; i++) {
            String imgUrl = (String) mOpinionItem.get("Op_Img"+i);
            
            if (imgUrl != null && imgUrl.length() > 5) {
                localImageList.add(imgUrl);
                break;
            }
        }
        return localImageList;
    }
    private void setImageLoad(String imgUrl){
        Glide.with(getContext())
                .load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imgUrl,"m")))
                .transition(new DrawableTransitionOptions().crossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        // The spinner is hidden whether the load succeeds or fails; returning
                        // false leaves error and result handling to Glide.
                        mProgress.setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mProgress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(mImageView);
        
        mImageView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // In OPINION_IMAGE mode the tap asks for the image viewer at index 0. Otherwise it
                // asks for the detail screen at mPosition. Nothing happens without a listener.
                if (mExcuteTeyp == OPINION_IMAGE) {
                    if (mOnContentListener !=null)
                        mOnContentListener.onImageEvent(getItemList(),0);
                }else{
                    if (mOnContentListener !=null)
                        mOnContentListener.onOpinionDetailEvent(mPosition);
                }
            }
        });
        mImageView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }



}
