/*
 * DrawerLayout subclass that has only the three-argument constructor, which passes all its
 * arguments to DrawerLayout.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
}
