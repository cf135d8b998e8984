/*
 * A single row for one media track. It inflates a layout holding a name label, an info label and a
 * checkbox, and tints the checkbox with the menu text color. setTrackInfo fills all three, and
 * getCheckBox exposes the box so the owning panel can tag it and attach its click listener.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.nplayer.sdk.R;

public class TrackInfoItemView extends LinearLayout {

    private View mBtnEnabled;
    private TextView mTextTrackName;
    private TextView mTextTrackInfo;
    private CheckBox mCheckEnabled;

    public TrackInfoItemView(Context context) {
        super(context);
        init();
    }

    public TrackInfoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * setChecked does not fire the checkbox's OnClickListener, so filling or relabelling a row
     * never selects a track by itself.
     */
    public void setTrackInfo(String name, String info, boolean enabled) {
        mTextTrackName.setText(name);
        mTextTrackInfo.setText(info);
        mCheckEnabled.setChecked(enabled);
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.track_info_item_view2, this);

        mTextTrackName = (TextView)findViewById(R.id.text_track_name);
        mTextTrackInfo = (TextView)findViewById(R.id.text_track_info);
        mCheckEnabled = (CheckBox)findViewById(R.id.check_track_enabled);
        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;
        // The selector drawable is tinted with MULTIPLY before it is set as the checkbox button.
        Drawable unchecked = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        unchecked.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), mode);
        mCheckEnabled.setButtonDrawable(unchecked);
        Log.i("", "");
    }

    public CheckBox getCheckBox() {
        return mCheckEnabled;
    }
}
