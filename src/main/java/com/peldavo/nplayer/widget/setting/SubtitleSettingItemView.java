/*
 * Row view that shows one subtitle file name; its only constructor inflates the layout and caches
 * the name TextView, so setFileName can be called right after construction.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.sdk.R;

public class SubtitleSettingItemView extends LinearLayout {
    private TextView mTextFileName;

    public SubtitleSettingItemView(Context context) {
        super(context);
        init();
    }

    /**
     * Replaces the displayed text; the row keeps no other copy of the name.
     */
    public void setFileName(String fileName){
        mTextFileName.setText(fileName);
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subtitle_setting_item_view, this);

        mTextFileName   = (TextView) findViewById(R.id.subtitle_file_name);
    }
}
