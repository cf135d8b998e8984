/*
 * Text watcher that shows a given view while the edited text is non-empty and makes it invisible,
 * keeping its space, when the text is empty. Each text change also resets the study check timer
 * held by TCStudyManager.
 */
package com.peldavo.touchclass.view.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.peldavo.touchclass.manager.TCStudyManager;

public class CleanTextWacher implements TextWatcher {

    private View mView;
    public CleanTextWacher(View clearView){
        mView = clearView;
    };

    @Override
    public void afterTextChanged(Editable s) {
        setVisibilityCleanButton(s.toString(), mView);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Called for every change, so each edit restarts the timer.
        TCStudyManager.getInst().resetStudyCheckTimer();

    }

    private void setVisibilityCleanButton(String text, View v) {
        if (text.toString().length() > 0) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }
}
