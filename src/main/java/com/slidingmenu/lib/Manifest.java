/*
 * Exposes one permission name string as a constant, reached through the nested permission class.
 */
package com.slidingmenu.lib;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.syvinia.videomessenger.permission.C2D_MESSAGE";
  }
}
