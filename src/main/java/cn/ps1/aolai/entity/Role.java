/*
 * Constants for the ROLE table name and its column keys; a private constructor that throws keeps
 * the class from being instantiated.
 */
package cn.ps1.aolai.entity;

public class Role {
  public static final String TABLE  = "ROLE";
  public static final String ID     = "roleId";
  public static final String APP    = "roleApp";
  public static final String COMP   = "roleComp";
  public static final String PAGE   = "rolePage";
  public static final String ACTION = "roleAction";
  public static final String OPUID  = "roleOpUid";

  private Role() {
    throw new IllegalStateException("Utility class");
  }
}
