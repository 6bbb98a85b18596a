package com.valronix.day.cam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Package-scoped permission name; it must match the manifest declaration.
     */
    public static final String C2D_MESSAGE = "com.valronix.day.cam.permission.C2D_MESSAGE";
  }
}
