/*
 * Serves metadata-driven table work on top of GmetaService, using its utils, dao, redis and record
 * helpers. A custom column lives in two places that change together: a GMETA row and the physical
 * table. Each change clears the table's cached DTO so later reads see it. List queries merge DTOs,
 * build args and cond, add tenant isolation, run countRows and findList with the same filters, and
 * return the total plus masked items. Other methods insert tree nodes with tier-coded ids, build
 * CREATE TABLE column text from GMETA, and wrap MAX, MIN and SUM lookups.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.entity.Field;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AolaiService extends GmetaService {
  private static Logger log = LoggerFactory.getLogger(AolaiService.class);

  /**
   * Reads "table" from the JSON request parameters and returns that table's GMETA metadata wrapped
   * in a success result.
   */
  public Map<String, Object> getMetaList() {
    String[] keys = {"table"};
    Map<String, Object> params = utils.jsonParams(keys);
    Object table = params.get("table");
    return utils.success(getTableMeta(table));
  }

  /**
   * Adds a user-defined column. The request keys come from ConfUtil.gMETAS(), and the table must
   * already have GMETA rows. The field, type and default must pass isColumnDef, and the table and
   * field pair must be new. The physical columns are added first; then the GMETA row is written
   * with a custom style, which is what lets delMetaItem remove it later.
   */
  public Map<String, String> addMetaItem() {
    Map<String, String> metas = ConfUtil.gMETAS();
    String[] keys = metas.keySet().toArray(new String[metas.size()]);
    Map<String, Object> data = utils.jsonParams(keys);
    Map<String, Object> cond = new HashMap<>();
    cond.put("table", data.get("table"));

    if (!exists("GMETA", cond)) { return utils.invalidParams(); }
    // The new row's sort is the current row count, e.g. 5 existing rows give sort 5, which places
    // it after them.
    data.put("sort", count("GMETA", cond));  // 控制排序
    // meta is a string copy taken before style is set, so only data, the map finally stored,
    // carries the custom marker.
    Map<String, String> meta = utils.obj2Map(data);

    String field = meta.get("field");
    if (!isColumnDef(field, meta)) { return utils.invalidParams(); }
    cond.put("field", field);  // 转换并取出要添加的字段名, 判断是否重复
    if (exists("GMETA", cond)) { throw new FailedException("dataDuplicate"); }

    Map<String, String> map = new HashMap<>();
    // The DAO gets the physical table name from tableOf, while GMETA and the DTO cache keep the
    // logical name.
    map.put("table", tableOf(meta.get("table")));

    if ("1".equals(meta.get("lang"))) {
      // A multilingual field becomes one column per configured locale with the same type and
      // default, e.g. title with locales zh and en adds title_zh and title_en.
      for (String locale : ConfUtil.locales()) {
        map.put("field", setField(field + "_" + locale, meta));
        dao.addCol(map);  // 多语言字段
      }
    } else {
      map.put("field", setField(field, meta));
      dao.addCol(map);  // 普通字段
    }

    data.put("style", "{\"custom\":\"1\"}");  // 标记为自定义字段
    redis.clearDto(meta.get("table"), rdsDbid());  // 表的 DTO 随新字段更新
    return addRecord("GMETA", data, true);
  }

  /**
   * Removes a custom column only when it is unused. The GMETA row must exist and be marked custom,
   * and no FIELD row may reference its table and alias. No data row may hold a value other than
   * the column default. Only then is the GMETA row deleted, the DTO cache cleared and the column,
   * or each locale column, dropped.
   */
  public Map<String, String> delMetaItem() {
    String[] keys = {"table", "alias"};
    Map<String, Object> params = utils.jsonParams(keys);
    Map<String, String> meta = findOne("GMETA", params);
    if (utils.isFailed(meta)) { return utils.invalidParams(); }

    Map<String, String> style = utils.json2Map(meta.get("style"));
    if (!"1".equals(style.get("custom"))) {
      throw new FailedException("cantRemove"); // 不能删除固有字段
    }

    Map<String, Object> cond = new HashMap<>(); // 判断字段是否在用
    cond.put(Field.ORIGIN, params.get("table"));
    cond.put(Field.ALIAS, params.get("alias"));
    if (exists(Field.TABLE, cond)) { throw new FailedException("dataInUse"); }

    Map<String, Object> where = new HashMap<>(); // 判断数据是否在使用
    String alias = meta.get("alias");
    String table = meta.get("table");

    // With a null default, any non-null value counts as use; otherwise any value that differs from
    // the default does, e.g. default '0' becomes the condition != 0.
    if ("null".equals(meta.get("default"))) {
      where.put(utils.pHolder(alias, "IS NOT NULL"), "");
    } else {
      // the default is SQL text: a quoted string is compared without its quotes
      where.put(utils.pHolder(alias, "!="), meta.get("default").replaceAll("^'(.*)'$", "$1"));
    }

    if (exists(table, where)) { throw new FailedException("dataInUse"); }

    // The physical drop runs only after the GMETA delete succeeds; if that delete fails, nothing
    // is dropped and invalidParams is returned.
    if (utils.isSuccess(delete("GMETA", params))) {  // 清除
      redis.clearDto(table, rdsDbid());
      Map<String, String> map = new HashMap<>();
      map.put("table", tableOf(table));
      String field = meta.get("field");
      if ("1".equals(meta.get("lang"))) {  // 多语言字段: 每个语言一列, 同 addMetaItem
        // Joining with ", DROP COLUMN " lets one field value name every locale column, e.g.
        // title_zh, DROP COLUMN title_en.
        StringJoiner cols = new StringJoiner(", DROP COLUMN ");
        for (String locale : ConfUtil.locales()) { cols.add(field + "_" + locale); }
        field = cols.toString();
      }
      map.put("field", field);
      return utils.result(dao.dropCol(map) >= 0);  // DDL 的影响行数为 0
    }
    return utils.invalidParams();
  }

  // 查询用户的列表
  public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables,
      String uriKey, Map<String, Object> cond, Map<String, String> sort, String limit) {
    // Sets the join type to "left". The overloads below also pass base as null and limit as "0",
    // the value findAll passes for its unpaged query.
    return queryList(base, tables, uriKey, cond, sort, "left", limit);
  }
  public Map<String, Object> queryList(Map<String, Map<String, String>> tables, String uriKey,
      Map<String, Object> cond, Map<String, String> sort, String limit) {
    return queryList(null, tables, uriKey, cond, sort, "left", limit);
  }
  public Map<String, Object> queryList(Map<String, Map<String, String>> tables, String uriKey,
      Map<String, Object> cond, Map<String, String> sort) {
    return queryList(null, tables, uriKey, cond, sort, "left", "0");
  }
  /**
   * Main multi-table list query. The DTOs of all listed tables are merged into one map, and for a
   * key shared by two tables the one merged last wins. joinTables returns the table used for
   * isolation in [0] and the joined source for the DAO in [1]. countRows and findList share args
   * and cond, and the items are masked with the DTO chosen by uriKey.
   */
  public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables,
      String uriKey, Map<String, Object> cond, Map<String, String> sort, String left, String limit) {
    Map<String, String> allDto = new HashMap<>();
    for (Map.Entry<String, Map<String, String>> e : tables.entrySet()) {
      allDto.putAll(getDto(e.getKey()));
    }

    // 多表联合查询.
    String[] table = joinTables(base, allDto, tables, left);
    Map<String, String> args = queryArgs(table[1], uriKey, limit);
    cond = setArgsAndCond(args, allDto, cond, sort);

    setDataIsolation(cond, table[0]);
    int total = dao.countRows(args, cond);  // 统计总数
    log.debug("total...{}", total);
    Map<String, String> dto = getDtoBy(allDto, uriKey);  // 脱敏处理
    return splitPage(total, setBlur(dao.findList(args, cond), dto));
  }

  /**
   * Builds the total-plus-items map that every queryList returns; queryAll also uses it to return
   * total 0 with an empty list.
   */
  private Map<String, Object> splitPage(int total, List<Map<String, String>> items) {
    Map<String, Object> result = new HashMap<>();
    result.put("total", total);
    result.put("items", items);
    return result;
  }

  // 查询用户的列表(no base)
  public Map<String, Object> queryList(Map<String, String> args,
                                        Map<String, Object> cond, Map<String, String> sort) {
    // Single-table list query; args must hold the logical "table" and the "alias" used as uriKey.
    // Order matters: getDto, setArgsAndCond and setDataIsolation see the logical name, and only
    // after setArgsAndCond is args' "table" replaced by the physical name the DAO needs. The
    // caller's args map is changed in place.
    String table = args.get("table");
    String uriKey = args.get("alias");
    Map<String, String> allDto = getDto(table);
    cond = setArgsAndCond(args, allDto, cond, sort);
    args.put("table", tableOf(table));

    setDataIsolation(cond, table);
    int total = dao.countRows(args, cond);  // 统计总数
    Map<String, String> dto = getDtoBy(allDto, uriKey);  // 脱敏处理
    return splitPage(total, setBlur(dao.findList(args, cond), dto));
  }

  @Deprecated
  public Map<String, Object> queryList(Map<String, String> args, Map<String, Object> cond) {
    return queryList(args, cond, null);
  }

  // 查询用户的列表(one table)
  Map<String, Object> queryList(Object base, String table, String uriKey,
                                       Map<String, Object> cond, Map<String, String> sort) {
    // Carries base inside cond under "base", keeping any base the caller already put there, then
    // routes through queryAll with {null, table, uriKey}; cond is changed in place.
    if (base != null && !cond.containsKey("base")) { cond.put("base", base); }
    String[] args = {null, table, uriKey};
    return queryAll(cond, sort, args);
  }
  public Map<String, Object> queryList(String table, String uriKey,
                                        Map<String, Object> cond, Map<String, String> sort) {
    return queryList(null, table, uriKey, cond, sort);
  }

  @Deprecated
  public Map<String, Object> queryList(Object base, String table, String uriKey,
                                       Map<String, Object> cond) {
    return queryList(base, table, uriKey, cond, null);
  }

  public Map<String, Object> queryList(String table, String uriKey, Map<String, Object> cond) {
    return queryList(null, table, uriKey, cond, null);
  }

  public Map<String, Object> queryList(String table, Map<String, Object> cond) {
    return queryList(table, null, cond);
  }

  /**
   * convertArgs turns the args array into the DAO map; when it yields null, the result is total 0
   * with an empty list and no query runs.
   */
  public Map<String, Object> queryAll(Map<String, Object> cond,
                                       Map<String, String> sort, String[] args) {
    Map<String, String> map = convertArgs(args);
    if (map == null) { return splitPage(0, new ArrayList<>()); }
    return queryList(map, cond, sort);
  }

  // 查询所有（无分页）
  public List<Map<String, String>> findAll(Object base, Map<String, Map<String, String>> tables,
      String uriKey, Map<String, Object> cond, Map<String, String> sort) {
    return findAll(base, tables, uriKey, cond, sort, "left");
  }
  public List<Map<String, String>> findAll(Map<String, Map<String, String>> tables, String uriKey,
      Map<String, Object> cond, Map<String, String> sort) {
    return findAll(null, tables, uriKey, cond, sort, "left");
  }
  /**
   * Fetches rows without a total by passing limit "0" to the inherited findList.
   */
  public List<Map<String, String>> findAll(Object base, Map<String, Map<String, String>> tables,
      String uriKey, Map<String, Object> cond, Map<String, String> sort, String left) {
    return findList(base, tables, uriKey, cond, sort, left, "0");
  }
  public List<Map<String, String>> findAll(Map<String, Map<String, String>> tbls, String uriKey,
      Map<String, Object> cond, Map<String, String> sort, String left) {
    return findAll(null, tbls, uriKey, cond, sort, left);
  }

  /**
   * Inserts a node into a tree table described by keys, which needs at least seven entries. [0] is
   * the table, [1] a column shared by node and parent, [2] the id column, also used for ordering,
   * and [3] the parent id. [4] is the flag column, [5] the level column, [6] a column copied to
   * the parent, and an optional [7] is the base. tierW is the width of each tier in the id.
   */
  public Map<String, String> addTreeNode(Map<String, Object> item, String[] keys, int tierW) {
    // 按顺序排列
    String[] newKeys = {keys[1], keys[1], "i18n"};
    Map<String, Object> cond = utils.sameIf(item, 0, newKeys);
    Map<String, String> sort = new HashMap<>();
    sort.put(keys[2], "ASC");
    String base = keys.length > 7 ? keys[7] : null;
    String[] args = {base, keys[0], null, "0"};
    // Loads existing rows matching cond in ascending id order with limit "0"; newLeafId derives
    // the new id under pid from this list.
    List<Map<String, String>> list = findAll(cond, sort, args);

    // limit becomes 10^tierW by repeated multiplication, e.g. tierW 2 gives 100, so exactly 99
    // fetched rows raise overCounts.
    int w = tierW, limit = 1;
    while (w-- > 0) { limit *= 10;} // pow(10, tierW)

    if (list.size() == (limit - 1)) {
      throw new FailedException("overCounts");
    } // TIER_WEIGHT 位 空间

    Object pid = item.get(keys[3]);  // PID
    String itemId = utils.newLeafId(pid, list, keys[2], tierW);

    item.put(keys[2], itemId);  // ID
    item.put(keys[4], "1");     // FLAG
    // Level is the id length counted in tiers, e.g. id 0102 with tierW 2 is level 2.
    item.put(keys[5], itemId.length() / tierW);  // LEVEL

    // Any exception from the insert is logged with the item and handed to utils.doFailed(), the
    // same call made for a non-success result.
    try {
      Map<String, String> result = addRecord(base, keys[0], item, true);
      if (!utils.isSuccess(result)) { utils.doFailed(); }
    } catch (Exception e) {
      log.error("addTreeNode...{}", item);
      utils.doFailed();
    }

    // A non-root parent has its flag changed from 1 to 0 and receives the child's keys[6] value;
    // because the condition requires flag 1, a parent already at 0 is not matched.
    if (!"0".equals(pid)) {  // !ROOT_PID
      Map<String, Object> fields = new HashMap<>();
      fields.put(keys[4], "0"); // FLAG
      fields.put(keys[6], item.get(keys[6]));

      Map<String, Object> parentCond = new HashMap<>();
      parentCond.put(keys[1], item.get(keys[1]));
      parentCond.put(keys[2], pid);  // PID
      parentCond.put(keys[4], "1");  // FLAG
      update(base, keys[0], fields, parentCond);
    }
    return utils.success();
  }

  // 取得所有表名
  public List<String> getMetaTable() {
    // Lists the table names recorded in GMETA, querying its physical table name from tableOf.
    return dao.getMetaTable(tableOf("GMETA"));
  }

  @Deprecated
  public boolean tableExists(Object base, String table) {
    return !dao.showTables(getTable(base, table)).isEmpty();
  }

  @Deprecated
  public Map<String, String> createTable(Object base, String table) {
    // The \w+ check limits the name to word characters because it is placed into DDL text; the
    // column list comes from getMetaSql.
    if (!utils.isMatch(table, "\\w+")) { throw new FailedException(); }

    Map<String, String> map = new HashMap<>();
    map.put("table", getTable(base, table));
    map.put("field", getMetaSql(table));

    dao.create(map);
    log.debug("createTable...{}", map);
    return utils.success();
  }

  /**
   * Builds the CREATE TABLE column list from GMETA. With data isolation on, the tenant key column
   * comes first and starts the primary key, making the key composite; locale columns never join
   * the key. E.g. tenant key k, id (pkey) and name give "k INT NOT NULL DEFAULT 0,id ...,name
   * ...,PRIMARY KEY (k,id)". With isolation off and no pkey columns, no PRIMARY KEY clause is
   * added.
   */
  private String getMetaSql(String table) {
    List<Map<String, String>> metas = getTableMeta(table);
    StringJoiner s = new StringJoiner(",");
    String pkey = "";  // primary key

    if (ConfUtil.dataIsolation()) {
      pkey = tenantKey(table);
      s.add(pkey + " INT NOT NULL DEFAULT 0");
    }

    for (int i = 0; i < metas.size(); i++) {
      Map<String, String> meta = metas.get(i);
      String field = meta.get("field");

      if ("1".equals(meta.get("lang"))) {
        for (String locale : ConfUtil.locales()) {
          s.add(setField(field + "_" + locale, meta)); // 多语言设置
        }
      } else {
        s.add(setField(field, meta));  // 普通字段设置
        pkey = setPkey(pkey, field, meta);
      }
    }

    if (pkey.length() > 0) {
      s.add("PRIMARY KEY (" + pkey + ")");
    }
    return s.toString();
  }

  // 字段名、类型及默认值的格式
  private boolean isColumnDef(String field, Map<String, String> meta) {
    // Checks the parts that setField places into DDL text. field must be word characters. type is
    // a word with an optional (n) or (n, m) and trailing words, e.g. DECIMAL(10, 2) or INT
    // UNSIGNED. default is a quoted string with no quote or backslash inside, or a token such as
    // 0, -1.5 or NOW(). String.valueOf turns a missing default into null, which matches, giving
    // DEFAULT null.
    return utils.isMatch(String.valueOf(field), "\\w+")
        && utils.isMatch(String.valueOf(meta.get("type")),
            "\\w+( ?\\(\\d+( ?, ?\\d+)?\\))?( \\w+)*")
        && utils.isMatch(String.valueOf(meta.get("default")),
            "'[^'\\\\]*'|[\\w.+-]+(\\(\\))?");
  }

  // 辅助设置
  private String setField(String field, Map<String, String> meta) {
    // Formats "name type[ NOT NULL] DEFAULT value", e.g. title, VARCHAR(64), null set to 1 and
    // default '' give title VARCHAR(64) NOT NULL DEFAULT ''.
    field = String.join(" ", field, meta.get("type"));
    if ("1".equals(meta.get("null"))) { //  NOT NULL
      field += " NOT NULL";
    }
    return field + " DEFAULT " + meta.get("default");
  }

  /**
   * Appends field to the comma list when meta marks it as pkey, e.g. id and then code give
   * id,code.
   */
  private String setPkey(String pkey, String field, Map<String, String> meta) {
    if ("1".equals(meta.get("pkey"))) { // primary key
      pkey += pkey.length() > 0 ? ("," + field) : field;
    }
    return pkey;
  }

  // 取得最大编码（最大值加一）
  public long getMaxCode(Object base, String table, String field) {
    return getMaxCode(base, table, field, null);
  }

  public long getMaxCode(String table, String field) {
    return getMaxCode(null, table, field, null);
  }

  /**
   * Returns the column's MAX plus one, e.g. 41 gives 42; the getMaxValue overloads return the MAX
   * itself as text.
   */
  public long getMaxCode(Object base, String table, String field, Map<String, Object> cond) {
    return getMaxVal(base, table, field, cond) + 1;
  }

  public long getMaxCode(String table, String field, Map<String, Object> cond) {
    return getMaxCode(null, table, field, cond);
  }

  public String getMaxValue(Object base, String table, String field) {
    return getMaxValue(base, table, field, null);
  }

  public String getMaxValue(String table, String field) {
    return getMaxValue(null, table, field, null);
  }

  public String getMaxValue(Object base, String table, String field, Map<String, Object> cond) {
    return String.valueOf(getMaxVal(base, table, field, cond));
  }

  public String getMaxValue(String table, String field, Map<String, Object> cond) {
    return getMaxValue(null, table, field, cond);
  }

  /**
   * getMaxVal, getMinVal and sumTotal all go through the inherited getMValue, passing the name of
   * the SQL aggregate to apply.
   */
  private long getMaxVal(Object base, String table, String field, Map<String, Object> cond) {
    return getMValue(base, table, field, cond, "MAX");
  }

  private long getMinVal(Object base, String table, String field, Map<String, Object> cond) {
    return getMValue(base, table, field, cond, "MIN");
  }

  public String getMinValue(Object base, String table, String field) {
    return getMinValue(base, table, field, null);
  }

  public String getMinValue(String table, String field) {
    return getMinValue(null, table, field, null);
  }

  public String getMinValue(Object base, String table, String field, Map<String, Object> cond) {
    return String.valueOf(getMinVal(base, table, field, cond));
  }

  public String getMinValue(String table, String field, Map<String, Object> cond) {
    return getMinValue(null, table, field, cond);
  }

  // 统计总值
  public long sumTotal(Object base, String table, String field, Map<String, Object> cond) {
    return getMValue(base, table, field, cond, "SUM");
  }

  public long sumTotal(String table, String field, Map<String, Object> cond) {
    return sumTotal(null, table, field, cond);
  }

  public long sumTotal(Object base, String table, String field) {
    return sumTotal(base, table, field, null);
  }

  public long sumTotal(String table, String field) {
    return sumTotal(null, table, field, null);
  }

  /**
   * Both overloads pass a null base to the inherited groupCount; the single-key form wraps its key
   * in a one-element array.
   */
  public List<Map<String, String>> groupCount(String table, String[] keys, Map<String, Object> cond){
    return groupCount(null, table, keys, cond);
  }
  public List<Map<String, String>> groupCount(String table, String key, Map<String, Object> cond){
    return groupCount(null, table, new String[]{key}, cond);
  }
}
