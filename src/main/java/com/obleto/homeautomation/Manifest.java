/*
 * Holds the app's custom push messaging permission name as a constant.
 */
package com.obleto.homeautomation;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obleto.homeautomation.permission.C2D_MESSAGE";
  }
}
