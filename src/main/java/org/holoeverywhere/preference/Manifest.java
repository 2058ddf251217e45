/*
 * Gives this package its own copy of the identical permission name constant.
 */
package org.holoeverywhere.preference;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.syvinia.videomessenger.permission.C2D_MESSAGE";
  }
}
