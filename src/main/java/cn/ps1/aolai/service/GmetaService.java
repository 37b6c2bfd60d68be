/*
 * Turns alias-keyed requests into the table, column and condition pieces that AolaiDao receives.
 * It does this through each table's alias-to-column map (the dto), built from its GMETA rows and
 * cached in Redis per database. Writers map data through columns and add the tenant column.
 * Readers build the select list with selectOf and the conditions with condOf, and where adds the
 * tenant condition when data isolation is on. Joined queries have joinTables put join parameters
 * into the merged dto under "#", and setArgsAndCond copies them into the query args. setBlur then
 * masks read results against the aliases that the uri's FIELD rows permit.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.entity.Field;
import cn.ps1.aolai.entity.User;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Metadata-driven CRUD: a table's aliases map to its columns through its GMETA rows (the DTO).
 * Only columns from GMETA, checked names and operators of ConfUtil reach the SQL text; every value
 * is a parameter.
 */
public class GmetaService {
  /**
   * Matches a condition key in the form FmtUtil.pHolder builds, "{alias} opr", and captures the
   * alias and the operator text: "{qty} >=" gives qty and ">=".
   */
  private static final Pattern HOLDER = Pattern.compile("\\{(\\w+)\\} (.+)");

  @Autowired
  protected UtilsService utils;

  @Autowired
  protected AolaiDao dao;

  @Autowired
  protected RedisService redis;

  /**
   * The current request, read for the tenant value stored under User.COMP.
   */
  @Autowired
  private HttpServletRequest req;

  @Value("${spring.datasource.url}")
  private String dbUrl;

  // 区分共用 Redis 中各数据库的缓存
  public String rdsDbid() {
    return "." + dbUrl.replaceAll(".*/|\\?.*", "");
  }

  public String tableOf(String table) {
    return table;
  }

  public String getTable(Object base, String table) {
    // A base must be one word and is prefixed as a schema, so base "aolai_b" and table "TITEM"
    // give "aolai_b.TITEM"; a null base gives the bare table.
    return base == null ? tableOf(table) : checkBase(base) + "." + tableOf(table);
  }

  private String checkBase(Object base) {
    if (!utils.isMatch(String.valueOf(base), "\\w+")) { throw new FailedException("invalidParams"); }
    return String.valueOf(base);
  }

  // 租户字段
  public String tenantKey(String table) {
    // The lower-cased table name plus "Comp": "TITEM" gives "titemComp".
    return table.toLowerCase() + "Comp";
  }

  public void setDataIsolation(Map<String, Object> cond, String table) {
    if (ConfUtil.dataIsolation()) {
      // The key already carries its operator because it goes into conditions that are already
      // column-keyed, after condOf has run.
      cond.put(tenantKey(table) + " =", req.getAttribute(User.COMP));
    }
  }

  /**
   * The GMETA rows of a table, alias-keyed, in sort order.
   */
  public List<Map<String, String>> getTableMeta(Object table) {
    // gMETAS returns a new map on each call, so adding sort and style here touches no shared
    // state; the attribute names become the keys of each returned row.
    Map<String, String> dto = ConfUtil.gMETAS();
    dto.put("sort", "metaSort");
    dto.put("style", "metaStyle");
    Map<String, String> map = new HashMap<>();
    map.put("table", tableOf("GMETA"));
    map.put("field", selectOf(dto));
    // selectOf casts each column to text, so every value in the rows is a string.
    return dao.getMetaBy(map, Collections.singleton(String.valueOf(table)));
  }

  /**
   * Alias -> column of a table, cached until clearDto. A multilingual field maps to the column of
   * the first locale.
   */
  public Map<String, String> getDto(String table) {
    String key = "dto." + table + rdsDbid();
    Map<String, String> dto = redis.hmget(key);
    // An empty hash means nothing is cached yet; a table with no GMETA rows stays uncached,
    // because hmset skips an empty map, and is read again on the next call.
    if (dto.isEmpty()) {
      for (Map<String, String> meta : getTableMeta(table)) {
        String field = meta.get("field");
        // Only the first configured locale is used; with the default locale "zh", the alias name
        // of column itemName maps to itemName_zh.
        if ("1".equals(meta.get("lang"))) { field += "_" + ConfUtil.locales()[0]; }
        dto.put(meta.get("alias"), field);
      }
      // Stored without expiry under the per-database key, so a later GMETA change is seen only
      // after that key is deleted.
      redis.hmset(key, dto, 0);
    }
    return dto;
  }

  // 查询的列，"#" 开头的是连接条件的值
  private String selectOf(Map<String, String> dto) {
    StringJoiner s = new StringJoiner(",");
    for (Map.Entry<String, String> e : dto.entrySet()) {
      // Keys starting with "#" hold join parameter values that joinTables adds, not columns, so
      // they stay out of the select list.
      if (!e.getKey().startsWith("#")) {
        // Each value is cast to text and named by its alias in backquotes, e.g. "CAST(itemQty AS
        // CHAR) AS `qty`".
        s.add("CAST(" + e.getValue() + " AS CHAR) AS `" + e.getKey() + "`");
      }
    }
    return s.toString();
  }

  /**
   * Alias-keyed conditions to column-keyed ones, such as "metaTable =" or "fieldSort >". Keys that
   * are not aliases of the dto are left out.
   */
  private Map<String, Object> condOf(Map<String, String> dto, Map<String, Object> cond) {
    Map<String, Object> where = new LinkedHashMap<>();
    if (cond == null) { return where; }
    for (Map.Entry<String, Object> e : cond.entrySet()) {
      // A plain key means equality; with dto {qty: itemQty, scope: itemScope}, {"{qty} >": 5,
      // "scope": "a"} becomes {"itemQty >": 5, "itemScope =": "a"}.
      String[] key = parseKey(String.valueOf(e.getKey()));
      String col = dto.get(key[0]);
      // Aliases that are not in the dto are dropped, but a known alias with an operator outside
      // ConfUtil's table throws invalidParams.
      if (col != null) { where.put(col + " " + checkOpr(key[1]), e.getValue()); }
    }
    return where;
  }

  private String[] parseKey(String key) {
    Matcher m = HOLDER.matcher(key);
    return m.matches() ? new String[] {m.group(1), m.group(2)} : new String[] {key, "="};
  }

  private String checkOpr(String opr) {
    if (ConfUtil.getOpr(opr) == null) { throw new FailedException("invalidParams"); }
    return opr;
  }

  // 单表的条件，含数据隔离
  private Map<String, Object> where(String table, Map<String, String> dto,
      Map<String, Object> cond) {
    Map<String, Object> where = condOf(dto, cond);
    setDataIsolation(where, table);
    return where;
  }

  // 别名转为列名，对象存为 JSON
  private Map<String, Object> columns(Map<String, String> dto, Map<String, Object> data) {
    Map<String, Object> info = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : data.entrySet()) {
      String col = dto.get(e.getKey());
      Object val = e.getValue();
      if (col != null) {
        // Maps and collections are stored as JSON text and other values pass through unchanged;
        // aliases that are not in the dto are dropped.
        info.put(col, val instanceof Map || val instanceof Collection ? utils.obj2Str(val) : val);
      }
    }
    return info;
  }

  private String duplOf(Collection<String> cols) {
    StringJoiner s = new StringJoiner(",");
    // Sets each column to the value of the row being inserted: ["a","b"] gives "a = VALUES(a),b =
    // VALUES(b)".
    for (String col : cols) { s.add(col + " = VALUES(" + col + ")"); }
    return s.toString();
  }

  public Map<String, String> addRecord(Object base, String table, Map<String, Object> data,
      boolean dupl) {
    Map<String, Object> info = columns(getDto(table), data);
    // The tenant column is added before the duplicate list is built, so that list includes it too.
    if (ConfUtil.dataIsolation()) { info.put(tenantKey(table), req.getAttribute(User.COMP)); }
    Map<String, String> map = new HashMap<>();
    map.put("table", getTable(base, table));
    if (dupl) { map.put("dupl", duplOf(info.keySet())); }
    // Success means the DAO returned a count above zero.
    return utils.result(dao.addOne(map, info) > 0);
  }

  public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
    return addRecord(null, table, data, dupl);
  }

  public Map<String, String> batchAdd(String table, List<Map<String, Object>> items,
      boolean dupl) {
    Map<String, String> dto = getDto(table);
    // The first item fixes the column list, so items must not be empty; later items lose any alias
    // the first one lacks and get null for any alias they miss.
    List<String> cols = new ArrayList<>(columns(dto, items.get(0)).keySet());
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Map<String, Object> item : items) {
      Map<String, Object> info = columns(dto, item);
      Map<String, Object> row = new LinkedHashMap<>();
      for (String col : cols) { row.put(col, info.get(col)); }
      rows.add(row);
    }
    Map<String, Object> shared = new HashMap<>();
    // The tenant value is passed once, as shared, instead of being put into every row.
    if (ConfUtil.dataIsolation()) { shared.put(tenantKey(table), req.getAttribute(User.COMP)); }
    Map<String, String> map = new HashMap<>();
    map.put("table", tableOf(table));
    map.put("field", String.join(",", cols));
    if (dupl) { map.put("dupl", duplOf(cols)); }
    return utils.result(dao.batchAdd(map, shared, rows) > 0);
  }

  public Map<String, String> update(Object base, String table, Map<String, Object> fields,
      Map<String, Object> cond) {
    Map<String, String> dto = getDto(table);
    Map<String, Object> info = columns(dto, fields);
    return utils.result(dao.update(getTable(base, table), info, where(table, dto, cond)) > 0);
  }

  public Map<String, String> update(String table, Map<String, Object> fields,
      Map<String, Object> cond) {
    return update(null, table, fields, cond);
  }

  public Map<String, String> delete(String table, Map<String, Object> cond) {
    return utils.result(dao.delete(tableOf(table), where(table, getDto(table), cond)) > 0);
  }

  // 排序减一
  public Map<String, String> decrSort(String table, String field, Map<String, Object> cond) {
    Map<String, String> dto = getDto(table);
    // field is an alias and is turned into its column through the dto.
    return utils.result(dao.decrSort(tableOf(table), dto.get(field), where(table, dto, cond)) > 0);
  }

  public Map<String, String> findOne(String table, Set<String> fields, Map<String, Object> cond) {
    Map<String, String> dto = getDto(table);
    Map<String, String> map = new HashMap<>();
    map.put("table", tableOf(table));
    // When fields is given, only those of its aliases that are in the dto are selected; null
    // selects every alias.
    map.put("field", selectOf(fields == null ? dto : utils.newMap(dto, fields.toArray(new String[0]))));
    Map<String, String> row = dao.findOne(map, where(table, dto, cond));
    // No match gives an empty map instead of null.
    return row == null ? new HashMap<>() : row;
  }

  public Map<String, String> findOne(String table, Map<String, Object> cond) {
    return findOne(table, null, cond);
  }

  public int count(String table, Map<String, Object> cond) {
    Map<String, String> map = new HashMap<>();
    map.put("table", tableOf(table));
    return dao.countRows(map, where(table, getDto(table), cond));
  }

  public boolean exists(String table, Map<String, Object> cond) {
    return count(table, cond) > 0;
  }

  /**
   * args: [0] base, [1] table, [2] uriKey, [3] limit ("0", all rows, when not given).
   */
  public List<Map<String, String>> findAll(Map<String, Object> cond, Map<String, String> sort,
      String[] args) {
    Map<String, String> map = convertArgs(args);
    // A missing or non-word table, or a non-word base, yields no rows instead of an error.
    if (map == null) { return new ArrayList<>(); }
    String table = map.get("table");
    Map<String, String> allDto = getDto(table);
    // cond is replaced by its column-keyed form, so the tenant condition added below uses its
    // column key.
    cond = setArgsAndCond(map, allDto, cond, sort);
    map.put("table", tableOf(table));
    setDataIsolation(cond, table);
    // Values of aliases that the uri in args[2] does not permit are masked.
    return setBlur(dao.findList(map, cond), getDtoBy(allDto, map.get("alias")));
  }

  public List<Map<String, String>> findAll(String table, String uriKey, Map<String, Object> cond,
      Map<String, String> sort) {
    // Gives no base and no limit, so every row is returned.
    return findAll(cond, sort, new String[] {null, table, uriKey});
  }

  public List<Map<String, String>> findAll(String table, Map<String, Object> cond) {
    return findAll(table, null, cond, null);
  }

  // 多表联合查询（无总数）
  public List<Map<String, String>> findList(Object base, Map<String, Map<String, String>> tables,
      String uriKey, Map<String, Object> cond, Map<String, String> sort, String left,
      String limit) {
    Map<String, String> allDto = new HashMap<>();
    // When two tables share an alias, the later table's column overwrites the earlier one in the
    // merged dto.
    for (String table : tables.keySet()) { allDto.putAll(getDto(table)); }
    // table[0] is the first table's plain name, used for its tenant column; table[1] is the whole
    // FROM text, passed as the table arg.
    String[] table = joinTables(base, allDto, tables, left);
    Map<String, String> args = queryArgs(table[1], uriKey, limit);
    cond = setArgsAndCond(args, allDto, cond, sort);
    // Only the first table's tenant column is restricted.
    setDataIsolation(cond, table[0]);
    return setBlur(dao.findList(args, cond), getDtoBy(allDto, uriKey));
  }

  // fn: MAX, MIN or SUM of a field; 0 when no row
  public long getMValue(Object base, String table, String field, Map<String, Object> cond,
      String fn) {
    Map<String, String> map = new HashMap<>();
    map.put("table", getTable(base, table));
    Map<String, String> dto = getDto(table);
    // field is an alias turned into its column; fn is passed as given.
    map.put("field", dto.get(field));
    map.put("fn", fn);
    return dao.getMValue(map, where(table, dto, cond));
  }

  public List<Map<String, String>> groupCount(Object base, String table, String[] keys,
      Map<String, Object> cond) {
    Map<String, String> dto = getDto(table);
    // Unknown keys are dropped; the select list and the GROUP BY columns come from the same map,
    // so they name the same columns.
    Map<String, String> group = utils.newMap(dto, keys);
    Map<String, String> map = new HashMap<>();
    map.put("field", selectOf(group));
    map.put("group", String.join(",", group.values()));
    return dao.groupCount(getTable(base, table), map, where(table, dto, cond));
  }

  /**
   * {base, table, uriKey, limit} as query args; null when the table is missing or base or table
   * is not a word.
   */
  public Map<String, String> convertArgs(String[] args) {
    String table = args.length > 1 ? args[1] : null;
    // An args array shorter than two has no table and fails the word check before args[0] is read.
    if (!utils.isMatch(table, "\\w+") || args[0] != null && !utils.isMatch(args[0], "\\w+")) {
      return null;
    }
    Map<String, String> map = queryArgs(table, args.length > 2 ? args[2] : null,
        args.length > 3 ? args[3] : "0");
    if (args[0] != null) { map.put("base", args[0]); }
    return map;
  }

  public Map<String, String> queryArgs(String table, String uriKey, String limit) {
    Map<String, String> args = new HashMap<>();
    args.put("table", table);
    args.put("alias", uriKey);
    args.put("limit", limit);
    return args;
  }

  /**
   * Sets the select list, ORDER BY and LIMIT ("0" all rows, "n" or "offset,n") in args; cond
   * "base" selects the database. Returns the column-keyed cond.
   */
  public Map<String, Object> setArgsAndCond(Map<String, String> args, Map<String, String> allDto,
      Map<String, Object> cond, Map<String, String> sort) {
    // A "base" entry in cond selects the database, must be one word, and overrides a base set by
    // convertArgs.
    if (cond != null && cond.get("base") != null) { args.put("base", checkBase(cond.get("base"))); }
    args.put("field", selectOf(allDto));
    StringJoiner order = new StringJoiner(",");
    if (sort != null) {
      for (Map.Entry<String, String> e : sort.entrySet()) {
        String col = allDto.get(e.getKey());
        // Any sort value other than DESC, in any case, sorts ascending, and sort keys outside the
        // dto are skipped: {qty: "desc", id: "x"} gives "itemQty DESC,itemId ASC".
        if (col != null) { order.add(col + ("DESC".equalsIgnoreCase(e.getValue()) ? " DESC" : " ASC")); }
      }
    }
    if (order.length() > 0) { args.put("order", order.toString()); }
    String limit = args.remove("limit");
    // A limit of "0", or one not in the form "n" or "offset,n", is removed so the query has no
    // LIMIT; "10,20" is kept.
    if (!"0".equals(limit) && utils.isMatch(limit, "\\d+(,\\d+)?")) { args.put("limit", limit); }
    for (Map.Entry<String, String> e : allDto.entrySet()) {
      // Join parameters lose their "#", so "#j7" becomes arg "j7", which the ON text refers to as
      // #{map.j7}.
      if (e.getKey().startsWith("#")) { args.put(e.getKey().substring(1), e.getValue()); }
    }
    return condOf(allDto, cond);
  }

  /**
   * {first table, FROM clause}. Joins are left unless a join's map holds null -> "inner"; a plain
   * key joins two columns by their aliases, a pHolder key compares with a value, bound as a
   * parameter kept in allDto under "#".
   */
  public String[] joinTables(Object base, Map<String, String> allDto,
      Map<String, Map<String, String>> tables, String left) {
    String first = null;
    StringBuilder from = new StringBuilder();
    for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
      String table = getTable(base, checkName(e.getKey()));
      if (first == null) {
        // The first entry starts the FROM text and takes no join conditions, so tables must come
        // in a map with a defined order, such as the one joinCond builds.
        first = e.getKey();
        from.append(table);
        continue;
      }
      Map<String, String> cond = e.getValue() == null ? new HashMap<>() : e.getValue();
      // A null key in a join's map overrides the left argument; only "inner" gives an INNER JOIN,
      // and any other value gives a LEFT JOIN.
      Object join = cond.containsKey(null) ? cond.get(null) : left;
      from.append("inner".equals(join) ? " INNER JOIN " : " LEFT JOIN ").append(table);
      StringJoiner on = new StringJoiner(" AND ", " ON ", "");
      for (Map.Entry<String, String> c : cond.entrySet()) {
        if (c.getKey() == null) { continue; }
        String[] key = parseKey(c.getKey());
        // Aliases are resolved through the merged dto and checked as words, so an unknown alias
        // throws invalidParams.
        String col = checkName(allDto.get(key[0]));
        if (HOLDER.matcher(c.getKey()).matches()) {
          // The name comes from the dto size, which grows with each put, so every parameter in one
          // call gets its own name: with 7 entries the first is j7 and the next j8.
          String param = "j" + allDto.size();
          allDto.put("#" + param, c.getValue());
          on.add(col + " " + checkOpr(key[1]) + " #{map." + param + "}");
        } else {
          // A plain key's value is another alias: {"pid": "kid"} with pid -> itemPid and kid ->
          // kindId gives "itemPid = kindId".
          on.add(col + " = " + checkName(allDto.get(c.getValue())));
        }
      }
      from.append(on);
    }
    return new String[] {first, from.toString()};
  }

  private String checkName(String name) {
    if (!utils.isMatch(name, "\\w+")) { throw new FailedException("invalidParams"); }
    return name;
  }

  /**
   * With no uri, or a uri with no FIELD rows, all of allDto; else the aliases whose fieldOpts
   * permit is "1".
   */
  public Map<String, String> getDtoBy(Map<String, String> allDto, String uriKey) {
    // A null or empty uri applies no restriction.
    if (uriKey == null || uriKey.isEmpty()) { return allDto; }
    Map<String, Object> cond = new HashMap<>();
    cond.put(Field.URI, uriKey);
    // FIELD is metadata, read without data isolation as GMETA is
    Map<String, String> args = queryArgs(tableOf(Field.TABLE), null, "0");
    List<Map<String, String>> fields = dao.findList(args,
        setArgsAndCond(args, getDto(Field.TABLE), cond, null));
    if (fields.isEmpty()) { return allDto; }
    Map<String, String> dto = new HashMap<>();
    for (Map<String, String> field : fields) {
      // fieldOpts is JSON text, and only a permit of "1" keeps the alias, so a uri whose FIELD
      // rows permit nothing masks every value.
      if ("1".equals(utils.json2Map(field.get(Field.OPTS)).get("permit"))) {
        dto.put(field.get(Field.ALIAS), allDto.get(field.get(Field.ALIAS)));
      }
    }
    return dto;
  }

  // 脱敏：dto 中没有的别名，值被遮盖
  public List<Map<String, String>> setBlur(List<Map<String, String>> rows,
      Map<String, String> dto) {
    for (Map<String, String> row : rows) {
      // Rows are changed in place and the same list is returned; any alias outside dto has its
      // value replaced by "******".
      row.replaceAll((alias, val) -> dto.containsKey(alias) ? val : "******");
    }
    return rows;
  }
}
