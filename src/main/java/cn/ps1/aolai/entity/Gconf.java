/*
 * Column-key constants for a config table whose name is not a fixed TABLE constant but a static
 * field. setTable can replace it for all later getTable callers.
 */
package cn.ps1.aolai.entity;

public class Gconf {
  private static String tableName = "GCONF";
  public static final String KEY  = "confKey";
  public static final String VAL  = "confVal";
  public static final String TAG  = "confTag";
  public static final String NOTE = "confNote";

  public static void setTable(String name) {
    tableName = name;
  }
  public static String getTable() {
    return tableName;
  }

  private Gconf() {
    throw new IllegalStateException("Utility class");
  }
}
