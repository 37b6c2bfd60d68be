/*
 * Constants for the OPERLOG table name and the column keys of a log row. Its UID constant has the
 * same text, operUid, as Oper.UID, so both name the same key. The private constructor throws.
 */
package cn.ps1.aolai.entity;

public class OperLog {
  public static final String TABLE  = "OPERLOG";
  public static final String ID     = "logId";
  public static final String UID    = "operUid";
  public static final String COMP   = "logComp";
  public static final String OPER   = "logOper";
  public static final String URI    = "logUri";
  public static final String IP     = "logIp";
  public static final String ARGS   = "logArgs";
  public static final String MSEC   = "logMsec";
  public static final String STATUS = "logStatus";
  public static final String INFO   = "logInfo";
  public static final String TIME   = "logTime";

  private OperLog() {
    throw new IllegalStateException("Utility class");
  }
}
