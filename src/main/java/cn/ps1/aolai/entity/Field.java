/*
 * Constants naming the FIELD table and its columns; AolaiService matches fieldOrigin and
 * fieldAlias against these to find custom columns still in use before dropping them.
 */
package cn.ps1.aolai.entity;

public class Field {
  public static final String TABLE   = "FIELD";
  public static final String URI    = "fieldUri";
  public static final String SORT   = "fieldSort";
  public static final String ALIAS  = "fieldAlias";
  public static final String ORIGIN = "fieldOrigin";
  public static final String OPTS   = "fieldOpts";
  public static final String CUSTOM = "fieldCustom";
  public static final String OPUID  = "fieldOpUid";

  private Field() {
    throw new IllegalStateException("Utility class");
  }
}
