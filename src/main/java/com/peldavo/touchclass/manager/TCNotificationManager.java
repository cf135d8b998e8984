/*
 * Empty class with no fields or methods.
 */
package com.peldavo.touchclass.manager;

public class TCNotificationManager {
}
