/*
 * Holds the data-binding variable id table; its only id is _all, with value 0.
 */
package com.melvodor.nakamap;

public class BR {
  public static final int _all = 0;
}
