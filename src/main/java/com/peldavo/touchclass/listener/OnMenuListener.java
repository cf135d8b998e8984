/*
 * Single callback that receives the MenuItem passed with a menu click.
 */
package com.peldavo.touchclass.listener;

import com.peldavo.touchclass.item.MenuItem;

public interface OnMenuListener {

    public void onMenuItemClickEvent(MenuItem item);
}
