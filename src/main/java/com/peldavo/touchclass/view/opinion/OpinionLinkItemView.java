package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;

import java.util.Map;

public class OpinionLinkItemView extends OpinionItemView {
    private TextView mPreviewTitleText;
    private TextView mPreviewLinkText;
    private TextView mPreviewDescText;
    private ImageView mPreviewImageText;

    private RelativeLayout mLinkLayout;

    public OpinionLinkItemView(Context context, int executeType) {
        super(context, executeType);
        // Reveals the link area and binds its views after the base layout is inflated.
        initLink();
    }

    public OpinionLinkItemView(Context context, AttributeSet attr) {
        // Nothing is inflated, so the link views stay null.
        super(context, attr);

    }

    protected void initLink() {
        View stub = findViewById(R.id.stub_link);
        // Shown before the lookups so the preview views below can be found.
        stub.setVisibility(View.VISIBLE);

        mLinkLayout = (RelativeLayout) findViewById(R.id.link_layout);
        mPreviewTitleText = (TextView) findViewById(R.id.preview_title_text);
        mPreviewLinkText = (TextView) findViewById(R.id.preview_link_text);
        mPreviewDescText = (TextView) findViewById(R.id.preview_desc_text);
        mPreviewImageText = (ImageView) findViewById(R.id.preview_image);
    }

    @Override
    public void setData(Map item) {
        super.setData(item);

        Object obj = item.get("Op_Link_GS");

        // Without a preview map, neither the card text nor the click handler is set.
        if (obj == null) {
            return;
        }

        Map temp = null;

        // Map values pass through TCUtil.convertHashMapToStringMap before they are read.
        if (obj instanceof Map) {
            temp = TCUtil.convertHashMapToStringMap((Map) obj);
        } else {
            temp = (Map<String, String>) obj;
        }

        mPreviewTitleText.setText((CharSequence) temp.get("title"));
        mPreviewDescText.setText((CharSequence) temp.get("desc"));
        mPreviewLinkText.setText((CharSequence) temp.get("url"));

        String imgName = (String) temp.get("img");

        // Loaded only when an img name exists, using the size "s" resize URL passed through
        // SecureUtil.getUrl.
        if (imgName != null) {
            Glide.with(getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(imgName, "s"))).into(mPreviewImageText);
        }


        // Final copy so the anonymous listener can read the map.
        final Map dataTemp = temp;
        mLinkLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String link = (String) dataTemp.get("link");

                if (URLUtil.isValidUrl(link)) {
                    startWeb(link);
                } else {
                    link = "http://" + link;

                    if (URLUtil.isValidUrl(link)) {
                        startWeb(link);
                    } else {
                        Toast.makeText(getContext(), "Invalid URL specified", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Opens the link with an ACTION_VIEW intent started from this view's context.
     */
    public void startWeb(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));

        getContext().startActivity(intent);
    }
}
