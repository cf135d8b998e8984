/*
 * A Dialog subclass whose two constructors pass the context, and optionally a theme resource id,
 * directly to Dialog.
 */
package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;

public class TCProgressDialog extends Dialog{
    /**
     * @param context the context
     */
    public TCProgressDialog(Context context) {
        super(context);
    }

    public TCProgressDialog(Context context, int theme){
        super(context, theme);
    }

    public void setMessage(CharSequence message) {

    }
}
