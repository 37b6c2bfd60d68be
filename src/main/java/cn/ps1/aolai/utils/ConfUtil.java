/*
 * Reads the aolai settings from the Spring Environment and holds the fixed set of operators
 * allowed in condition keys, through static methods that callers use without injection.
 */
package cn.ps1.aolai.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Settings from the application's properties, and the fixed operator table.
 */
@Component
public class ConfUtil {
  private static Environment env;
  private static final Map<String, String> OPRS = new HashMap<>();

  static {
    for (String op : new String[] {"=", "!=", ">", ">=", "<", "<=", "like", "in", "IS NOT NULL"}) {
      OPRS.put(op, op);
    }
  }

  @Autowired
  ConfUtil(Environment environment) {
    // The environment is kept in a static field, so the static readers work only after Spring has
    // built this bean.
    env = environment;
  }

  // 定义字段的 GMETA 属性 -> GMETA 的列
  public static Map<String, String> gMETAS() {
    Map<String, String> map = new LinkedHashMap<>();
    for (String key : new String[] {"table", "field", "alias", "type", "null", "default",
        "pkey", "lang"}) {
      // Each attribute maps to "meta" plus its capitalized name, so pkey maps to metaPkey; a new
      // ordered map is returned on each call, so callers may add to it.
      map.put(key, "meta" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
    }
    return map;
  }

  public static String[] locales() {
    // Comma-separated with default "zh"; the first locale names the multilingual columns.
    return env.getProperty("aolai.locales", "zh").split(",");
  }

  public static boolean dataIsolation() {
    return env.getProperty("aolai.dataIsolation", Boolean.class, false);
  }

  // 运算符，不在表中的为 null
  public static String getOpr(Object key) {
    return OPRS.get(key);
  }

  public static Object opExpr(Object key, Map<String, Object> map) {
    Object val = map.get("val");
    // like wraps the value in %, so "ab" becomes "%ab%"; every other operator leaves the value as
    // it is.
    return "like".equals(getOpr(key)) ? "%" + val + "%" : val;
  }
}
