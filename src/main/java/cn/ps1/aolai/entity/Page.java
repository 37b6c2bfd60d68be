/*
 * Constants for the PAGE table name and the column keys of a page row, from pageApp and pageId
 * through pageRoute and pageGroup to pageSort. Every member is static; the private constructor
 * throws, so no instance is made.
 */
package cn.ps1.aolai.entity;

public class Page {
  public static final String TABLE  = "PAGE";
  public static final String APP    = "pageApp";
  public static final String ID     = "pageId";
  public static final String NAME   = "pageName";
  public static final String ROUTE  = "pageRoute";
  public static final String CMPT   = "pageCmpt";
  public static final String TYPE   = "pageType";
  public static final String MODULE = "pageModule";
  public static final String GROUP  = "pageGroup";
  public static final String ACTION = "pageAction";
  public static final String ICON   = "pageIcon";
  public static final String SORT   = "pageSort";
  public static final String OPUID  = "pageOpUid";

  private Page() {
    throw new IllegalStateException("Utility class");
  }
}
