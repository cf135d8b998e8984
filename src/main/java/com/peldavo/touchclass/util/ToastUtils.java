/*
 * Declares an empty class with no members.
 */
package com.peldavo.touchclass.util;

public class ToastUtils {
}
