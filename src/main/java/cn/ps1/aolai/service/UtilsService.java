/*
 * Helpers shared by the services. They read the request's JSON body, build {"status", "info"}
 * result maps, convert JSON with one Jackson mapper, pick entries from maps and lists, and build
 * tree ids. A conversion failure becomes FailedException("invalidParams"), which AolaiController's
 * handler turns into a failed result when it is thrown during one of its requests.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.FmtUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UtilsService {
  /**
   * One shared mapper; a Jackson ObjectMapper may be used from many threads once it is configured.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  @Autowired
  private HttpServletRequest req;

  /**
   * The JSON body of the request. Every key must be present and not empty.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> jsonParams(String[] keys) {
    Map<String, Object> params;
    try {
      // The body is read as a LinkedHashMap, which keeps its key order; malformed JSON becomes
      // invalidParams.
      params = JSON.readValue(req.getInputStream(), LinkedHashMap.class);
    } catch (IOException e) {
      throw new FailedException("invalidParams");
    }
    for (String key : keys) {
      // A body of JSON null gives null params, which fails any required key; with no keys, null is
      // returned.
      Object val = params == null ? null : params.get(key);
      // A missing value and an empty string both count as absent; 0 and false pass.
      if (val == null || "".equals(val)) { throw new FailedException("invalidParams"); }
    }
    return params;
  }

  public Map<String, String> success() {
    Map<String, String> result = new HashMap<>();
    result.put("status", "1");
    return result;
  }

  public Map<String, Object> success(Object data) {
    Map<String, Object> result = new HashMap<>();
    result.put("status", "1");
    result.put("info", data);
    return result;
  }

  private Map<String, String> failed(String info) {
    Map<String, String> result = new HashMap<>();
    result.put("status", "0");
    result.put("info", info);
    return result;
  }

  public Map<String, String> result(boolean ok) {
    // A false result carries info "failed".
    return ok ? success() : failed("failed");
  }

  public Map<String, String> invalidParams() {
    return failed("invalidParams");
  }

  public boolean isSuccess(Map<String, ?> map) {
    return map != null && "1".equals(map.get("status"));
  }

  public boolean isFailed(Map<String, ?> map) {
    // A null or empty map counts as failed; a non-empty map whose status is neither "0" nor "1" is
    // neither failed nor success.
    return map == null || map.isEmpty() || "0".equals(map.get("status"));
  }

  public void doFailed() {
    throw new FailedException();
  }

  /** JSON 转换 */
  public String obj2Str(Object obj) {
    try {
      return JSON.writeValueAsString(obj);
    } catch (JsonProcessingException e) {
      throw new FailedException("invalidParams");
    }
  }

  private <T> T parse(Object obj, Class<T> type, T empty) {
    // null and "" give the empty value; a string is parsed as JSON text and any other object is
    // converted, such as a Map into a LinkedHashMap.
    if (obj == null || "".equals(obj)) { return empty; }
    try {
      return obj instanceof String ? JSON.readValue((String) obj, type) : JSON.convertValue(obj, type);
    } catch (IOException | IllegalArgumentException e) {
      throw new FailedException("invalidParams");
    }
  }

  @SuppressWarnings("unchecked")
  public <T> Map<String, T> obj2Map(Object obj) {
    return parse(obj, LinkedHashMap.class, new LinkedHashMap<>());
  }

  public <T> Map<String, T> json2Map(String str) {
    return obj2Map(str);
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> obj2List(Object obj) {
    return parse(obj, ArrayList.class, new ArrayList<>());
  }

  public <T> List<T> json2List(String str) {
    return obj2List(str);
  }

  /** map 中的指定项 */
  public <T> Map<String, T> newMap(Map<String, T> map, String... keys) {
    Map<String, T> result = new HashMap<>();
    for (String key : keys) {
      // Missing keys are skipped, and the result is a HashMap, so the given key order is lost.
      if (map.containsKey(key)) { result.put(key, map.get(key)); }
    }
    return result;
  }

  // 各项中 key 的值，JSON 对象的文本转为对象
  public <T> List<Object> getArr(List<Map<String, T>> list, String key) {
    List<Object> arr = new ArrayList<>();
    for (Map<String, T> item : list) {
      Object val = item.get(key);
      // Only strings starting with "{" are parsed, so JSON arrays stay as text.
      arr.add(val instanceof String && ((String) val).startsWith("{") ? obj2Map(val) : val);
    }
    return arr;
  }

  public <T> Set<T> toSet(List<Map<String, T>> list, String key) {
    Set<T> set = new HashSet<>();
    for (Map<String, T> item : list) { set.add(item.get(key)); }
    return set;
  }

  public <T> Map<String, Map<String, T>> list2Map(List<Map<String, T>> list, String key) {
    Map<String, Map<String, T>> map = new LinkedHashMap<>();
    // The key is String.valueOf the value, so null becomes "null"; a later item with the same key
    // replaces the earlier one but keeps its first position.
    for (Map<String, T> item : list) { map.put(String.valueOf(item.get(key)), item); }
    return map;
  }

  public boolean isEmpty(Collection<?> list) {
    return list == null || list.isEmpty();
  }

  public boolean isEmpty(Map<?, ?> map) {
    return map == null || map.isEmpty();
  }

  /**
   * The item's entries for keys[i] onwards, as a query condition.
   */
  public Map<String, Object> sameIf(Map<String, Object> item, int i, String[] keys) {
    // With keys {"a","b","c"} and i = 1, the entries for b and c are taken; an i greater than
    // keys.length throws.
    return newMap(item, Arrays.copyOfRange(keys, i, keys.length));
  }

  // 多表关联，首表无连接条件
  public Map<String, Map<String, String>> joinCond(String table) {
    Map<String, Map<String, String>> tables = new LinkedHashMap<>();
    // A null join map marks this as the first table, which has no ON.
    tables.put(table, null);
    return tables;
  }

  public String pHolder(String alias, String opr) {
    return FmtUtil.pHolder(alias, opr);
  }

  public boolean isMatch(String str, String regex) {
    // The whole string must match, and null never matches.
    return str != null && str.matches(regex);
  }

  /**
   * The next child id of pid among rows: pid followed by the largest child number plus one, in
   * tierW digits. The root "0" gives no prefix.
   */
  public String newLeafId(Object pid, List<Map<String, String>> rows, String idKey, int tierW) {
    String prefix = "0".equals(pid) ? "" : String.valueOf(pid);
    int max = 0;
    for (Map<String, String> row : rows) {
      String id = row.get(idKey);
      // Only ids one tier below pid count: they start with the prefix and are tierW digits longer.
      // With pid "01", tierW 2 and ids "0101", "0103", "010301", the suffixes 1 and 3 give "0104";
      // with no children the result is "0101".
      if (id != null && id.length() == prefix.length() + tierW && id.startsWith(prefix)) {
        // A suffix that is not all digits throws NumberFormatException.
        max = Math.max(max, Integer.parseInt(id.substring(prefix.length())));
      }
    }
    return prefix + String.format("%0" + tierW + "d", max + 1);
  }
}
