/*
 * Declares an empty class with no fields or methods.
 */
package com.peldavo.touchclass;

public class DataBindingInfo {}
