/*
 * Holds the ACTION table name and the column keys of its rows as constants, so each is spelled
 * once; the private constructor throws to stop instantiation.
 */
package cn.ps1.aolai.entity;

public class Action {
  public static final String TABLE  = "ACTION";
  public static final String APP    = "actApp";
  public static final String URI    = "actUri";
  public static final String COMP   = "actComp";
  public static final String ROLE   = "actRole";
  public static final String ROUTE  = "actRoute";
  public static final String MARK   = "actMark";
  public static final String PERMIT = "actPermit";
  public static final String STATE  = "actState";

  private Action() {
    throw new IllegalStateException("Utility class");
  }
}
