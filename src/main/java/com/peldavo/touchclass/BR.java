/*
 * Declares one constant, _all, fixed at 0, and nothing else.
 */
package com.peldavo.touchclass;

public class BR {
  public static final int _all = 0;
}
