/*
 * Constants naming the LAYOUT table and the column keys of its rows, so each is spelled once;
 * instantiation is blocked by a private constructor that throws.
 */
package cn.ps1.aolai.entity;

public class Layout {
  public static final String TABLE = "LAYOUT";
  public static final String URI   = "layoutUri";
  public static final String HEAD  = "layoutHead";
  public static final String OPTS  = "layoutOpts";
  public static final String OPER  = "layoutOper";
  public static final String JOINT = "layoutJoint";
  public static final String STATE = "layoutState";
  public static final String OPUID = "layoutOpUid";

  private Layout() {
    throw new IllegalStateException("Utility class");
  }
}
