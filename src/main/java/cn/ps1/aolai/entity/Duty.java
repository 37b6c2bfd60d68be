/*
 * Constants for the DUTY table name and its column keys; the throwing private constructor keeps
 * the class from being instantiated.
 */
package cn.ps1.aolai.entity;

public class Duty {
  public static final String TABLE = "DUTY";
  public static final String ID    = "dutyId";
  public static final String APP   = "dutyApp";
  public static final String COMP  = "dutyComp";
  public static final String ROLE  = "dutyRole";
  public static final String OPUID = "dutyOpUid";

  private Duty() {
    throw new IllegalStateException("Utility class");
  }
}
