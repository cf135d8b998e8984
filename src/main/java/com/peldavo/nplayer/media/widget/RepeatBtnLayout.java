/*
 * Inflates a small row of buttons, start and end buttons plus an add button, and hands them out
 * through getters so other code can attach listeners and labels.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.peldavo.nplayer.sdk.R;

public class RepeatBtnLayout extends LinearLayout {
    private Button mBtnStart, mBtnEnd;
    private ImageButton mBtnAdd;

    public RepeatBtnLayout(Context context) {
        super(context);
        init();
    }

    public Button getBtnStart(){
        return mBtnStart;
    }

    public Button getBtnEnd(){
        return  mBtnEnd;
    }

    public ImageButton getBtnAdd(){
        return mBtnAdd;
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.repeat_btn_layout, this);

        mBtnStart = (Button)findViewById(R.id.btn_ab_repeat_start);
        mBtnEnd = (Button)findViewById(R.id.btn_ab_repeat_end);
        mBtnAdd = (ImageButton)findViewById(R.id.btn_add_repeat);
        // The add button starts out hidden; any caller that needs it must make it visible through
        // getBtnAdd.
        mBtnAdd.setVisibility(GONE);
    }
}
