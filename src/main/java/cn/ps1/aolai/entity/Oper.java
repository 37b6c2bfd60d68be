/*
 * Constants for the OPER table name, a KEY string and two column keys.
 */
package cn.ps1.aolai.entity;

public class Oper {
  public static final String KEY   = "oper";
  public static final String TABLE = "OPER";
  public static final String UID   = "operUid";
  public static final String NAME  = "operName";

  private Oper() {
    throw new IllegalStateException("Utility class");
  }
}
