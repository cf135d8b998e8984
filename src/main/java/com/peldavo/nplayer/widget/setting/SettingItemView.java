/*
 * Compound row that inflates a layout with a text label and a check box into itself, then exposes
 * both views so callers can set the text and check state directly.
 */
package com.peldavo.nplayer.widget.setting;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.peldavo.nplayer.sdk.R;

public class SettingItemView extends LinearLayout {
    private TextView mTextName;
    private CheckBox mCheckBox;
    public SettingItemView(Context context) {
        super(context);
        init();
    }
    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public TextView getTextName(){
        return mTextName;
    }
    public CheckBox getCheckBox(){
        return mCheckBox;
    }
    /**
     * Both constructors call this, so the row is complete whether it is built in code or from XML.
     * The checkbox selector drawable is tinted in MULTIPLY mode, which multiplies each pixel of
     * the selector by the menu text color. The tinted drawable then replaces the default button
     * image.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_item_view, this);

        mTextName   = (TextView) findViewById(R.id.text_name);
        mCheckBox   = (CheckBox) findViewById(R.id.check_box);

        PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

        Drawable checkedBg = ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.selector_checkbox, null);
        checkedBg.setColorFilter(getContext().getResources().getColor(R.color.menu_text_color), mode);

        mCheckBox.setButtonDrawable(checkedBg);
    }
}
