/*
 * Opinion item that shows a sticker image loaded with Glide from the map's Op_Stk URL. A URL
 * containing "_ani.png" is switched to the ".webp" file, and an animated WebP result plays three
 * loops. A tap on the image sends the item position to the content listener when the execution
 * type is 0. For other types it replays the animation.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.GlideApp;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;

import java.util.Map;

public class OpinionStickerItemView extends OpinionItemView {

    private ImageView mImageView;

    public OpinionStickerItemView(Context context, int exeType) {
        super(context, exeType);

        // Reveals the sticker stub and binds the image view that setImageLoad fills.
        initSticker();
    }

    public OpinionStickerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void initSticker() {
        findViewById(R.id.stub_sticker).setVisibility(VISIBLE);

        mImageView = findViewById(R.id.content_image_view);
    }

    @Override
    public void setData(Map map) {
        super.setData(map);

        // A missing Op_Stk value reaches url.contains in setImageLoad and throws a
        // NullPointerException.
        String url = (String)map.get("Op_Stk");
        setImageLoad(url);
    }

    private void setImageLoad(String url)
    {
        // For example, "a_ani.png" becomes "a_ani.webp", so the animated version is loaded
        // instead.
        if(url.contains("_ani.png"))
            url = url.replace("_ani.png", "_ani.webp");

        // Returning false leaves the long press unconsumed, so it passes on to other handlers.
        mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        GlideApp.with(getContext())
                .load(SecureUtil.convertUrl(url))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // Only animated WebP drawables get a loop count of 3. Returning false lets
                        // Glide put the resource into the image view itself.
                        if (resource instanceof WebpDrawable) {
                            WebpDrawable drawable = (WebpDrawable) resource;
                            drawable.setLoopCount(3);
                        }
                        return false;
                    }
                })
                .into(mImageView);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mExcuteTeyp, mPosition and mOnContentListener come from OpinionItemView; the
                // listener is called without a null check.
                if(mExcuteTeyp == 0)
                {
                    mOnContentListener.onOpinionDetailEvent(mPosition);
                }
                else
                {
                    // Reads whatever drawable is currently shown and restarts it for three more
                    // loops if it is an animated WebP.
                    Drawable drawable = mImageView.getDrawable();

                    if (drawable instanceof WebpDrawable) {
                        WebpDrawable webpDrawable = (WebpDrawable) drawable;
                        webpDrawable.setLoopCount(3);
                        webpDrawable.start();
                    }
                }
            }
        });
    }
}
