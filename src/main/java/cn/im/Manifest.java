/*
 * Defines the app's permission name as a constant joined from two string parts.
 */
package cn.im;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public static final String im = "getui.permission.GetuiService" + "."
        + "cn.im";
  }
}
