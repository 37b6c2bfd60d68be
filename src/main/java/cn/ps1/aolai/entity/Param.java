/*
 * Constants for the PARAM table name and the column keys of its rows, all prefixed param; the
 * private constructor throws to keep the class static-only.
 */
package cn.ps1.aolai.entity;

public class Param {
  public static final String TABLE = "PARAM";
  public static final String BB   = "paramBb";
  public static final String KEY  = "paramKey";
  public static final String VAL  = "paramVal";
  public static final String NOTE = "paramNote";
  public static final String EDIT = "paramEdit";
  public static final String TAG  = "paramTag";
  public static final String TYPE = "paramType";
  public static final String TIME = "paramTime";

  private Param() {
    throw new IllegalStateException("Utility class");
  }
}
