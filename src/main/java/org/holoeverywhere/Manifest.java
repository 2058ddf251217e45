/*
 * Holds the same permission name string as the constant in com.slidingmenu.lib.Manifest.
 */
package org.holoeverywhere;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.syvinia.videomessenger.permission.C2D_MESSAGE";
  }
}
