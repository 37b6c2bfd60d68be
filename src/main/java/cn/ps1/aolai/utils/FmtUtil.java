package cn.ps1.aolai.utils;

public class FmtUtil {

  /**
   * A condition key carrying an operator, e.g. "{fieldSort} >".
   */
  public static String pHolder(String alias, String opr) {
    return "{" + alias + "} " + opr;
  }

  private FmtUtil() {
    // Blocks instantiation, even by reflection; static use only.
    throw new IllegalStateException("Utility class");
  }
}
