/*
 * Declares a class with no fields, methods or superclass beyond Object.
 */
package com.peldavo.touchclass.view.common;

public class TCRelativeLayout
{
}
