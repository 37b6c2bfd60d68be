/*
 * Base of the integration tests: it boots the full context with MockMvc and resets the test
 * tables, metadata and caches before each test. Tests send jobs through post, or call the service
 * directly and read the database with the JdbcTemplate. itemMeta and items set up TITEM through
 * the same service calls the application uses.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.AolaiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The running context against the real MariaDB and Redis. Test tables start with T, test uris
 * with /t; each test starts without them.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class JobTest {
  @Autowired
  MockMvc mvc;
  @Autowired
  JdbcTemplate sql;
  @Autowired
  StringRedisTemplate redis;
  @Autowired
  AolaiService aolai;

  @BeforeEach
  void clean() {
    // Both databases are cleared because tests also write through a base.
    for (String db : new String[] {"aolai", "aolai_b"}) {
      sql.execute("DROP TABLE IF EXISTS " + db + ".TITEM, " + db + ".TKIND");
    }
    sql.update("DELETE FROM GMETA WHERE metaTable LIKE 'T%'");
    sql.update("DELETE FROM FIELD WHERE fieldUri LIKE '/t%'");
    sql.update("DELETE FROM LAYOUT WHERE layoutUri LIKE '/t%'");
    // The dto caches go together with the GMETA rows, or getDto would return column maps built
    // from deleted rows.
    redis.delete(redis.keys("dto.T*"));
    redis.delete(redis.keys("p./t*"));
  }

  /** A request job: POST of a JSON body as user u1; ' stands for " and ` for '. */
  Object post(String url, String json) throws Exception {
    return post(url, json, "u1");
  }

  Object post(String url, String json, String userId) throws Exception {
    // The userId header names the caller; the character swap lets JSON be written inside Java
    // strings, so "{'a':'x`y'}" becomes {"a":"x'y"}.
    String body = mvc.perform(MockMvcRequestBuilders.post("/" + url).header("userId", userId)
        .contentType(MediaType.APPLICATION_JSON).content(json.replace('\'', '"').replace('`', '\'')))
        .andReturn().getResponse().getContentAsString();
    // The response is parsed into plain maps, lists and values for assertions.
    return new ObjectMapper().readValue(body, Object.class);
  }

  /** The request of the Java jobs. */
  MockHttpServletRequest request() {
    // Spring's test support binds a mock request to the test thread, so attributes set on it are
    // what services read through their injected request.
    return (MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder
        .currentRequestAttributes()).getRequest();
  }

  /** GMETA rows of TITEM: id (key), pid, scope, name (one column per locale), qty, leaf, level. */
  void itemMeta() {
    // Columns per row: field, alias, type, default, pkey, lang; name has lang 1, so with the
    // default locale its column is itemName_zh.
    String[][] rows = {{"itemId", "id", "VARCHAR(16)", "''", "1", "0"},
        {"itemPid", "pid", "VARCHAR(16)", "''", "0", "0"},
        {"itemScope", "scope", "VARCHAR(8)", "''", "0", "0"},
        {"itemName", "name", "VARCHAR(32)", "''", "0", "1"},
        {"itemQty", "qty", "INT", "0", "0", "0"},
        {"itemLeaf", "leaf", "CHAR(1)", "'1'", "0", "0"},
        {"itemLevel", "level", "INT", "0", "0", "0"}};
    addMeta("TITEM", rows);
  }

  void addMeta(String table, String[][] rows) {
    List<Map<String, Object>> items = new ArrayList<>();
    for (String[] row : rows) {
      Map<String, Object> meta = new HashMap<>();
      meta.put("table", table);
      meta.put("field", row[0]);
      meta.put("alias", row[1]);
      meta.put("type", row[2]);
      // Every test column allows null.
      meta.put("null", "1");
      meta.put("default", row[3]);
      meta.put("pkey", row[4]);
      meta.put("lang", row[5]);
      // sort is the row's index, so the meta rows keep their listed order.
      meta.put("sort", items.size());
      items.add(meta);
    }
    aolai.batchAdd("GMETA", items, true);
  }

  /** Adds TITEM rows: id, scope, name, qty. */
  void items(String... rows) {
    for (String row : rows) {
      // A row "a,s1,Apple,3" gives id a, scope s1, name Apple and qty 3; qty must be an integer.
      String[] v = row.split(",");
      Map<String, Object> item = new HashMap<>();
      item.put("id", v[0]);
      item.put("scope", v[1]);
      item.put("name", v[2]);
      item.put("qty", Integer.valueOf(v[3]));
      aolai.addRecord("TITEM", item, false);
    }
  }

  List<String> columns(String table) {
    // The table's columns in the current database, in table order.
    return sql.queryForList("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA"
        + " = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", String.class, table);
  }

  static List<String> values(List<Map<String, String>> rows, String key) {
    List<String> list = new ArrayList<>();
    for (Map<String, String> row : rows) { list.add(row.get(key)); }
    return list;
  }
}
