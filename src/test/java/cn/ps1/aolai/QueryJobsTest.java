/*
 * Checks aolai's generic queries over TITEM, which is filled before each test with four rows: ids
 * 1 to 4 in scopes s1 and s2 with qty 10 to 40. Covered are paged results with totals, operator
 * conditions keyed by utils.pHolder, limit strings, schema names, masking by a uri's field
 * permits, per-tenant isolation, and joins described by a layout. Conditions are maps from aliases
 * to values, and rows come back as maps keyed by alias.
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ps1.aolai.service.LayoutService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.FailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("unchecked")
class QueryJobsTest extends JobTest {
  @Autowired
  UtilsService utils;
  @Autowired
  LayoutService layout;

  @BeforeEach
  void addItems() {
    itemMeta();
    aolai.createTable(null, "TITEM");
    items("1,s1,a,10", "2,s1,b,20", "3,s2,c,30", "4,s2,d,40");
  }

  /**
   * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException. No
   * arguments give an empty map.
   */
  static Map<String, Object> cond(Object... pairs) {
    Map<String, Object> cond = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) { cond.put((String) pairs[i], pairs[i + 1]); }
    return cond;
  }

  /**
   * Only the table and limit slots of args are set. Rows come back sorted by id.
   */
  List<String> ids(Map<String, Object> cond, String limit) {
    String[] args = {null, "TITEM", null, limit};
    return values(aolai.findAll(cond, Map.of("id", "ASC"), args), "id");
  }

  @Test
  void queryListAnswersAPageOfOneTable() {
    // total counts every match, while items follow qty descending: b (20) before a (10).
    Map<String, Object> page = aolai.queryList("TITEM", null, cond("scope", "s1"), Map.of("qty", "DESC"));
    assertEquals(2, page.get("total"));
    List<Map<String, String>> items = (List<Map<String, String>>) page.get("items");
    assertEquals(List.of("2", "1"), values(items, "id"));
    assertEquals(List.of("b", "a"), values(items, "name"));
    assertEquals("20", items.get(0).get("qty"));
  }

  @Test
  void conditionsTakeTheOperatorsOfTheirKeys() {
    assertEquals(List.of("3", "4"), ids(cond(utils.pHolder("scope", "!="), "s1"), "0"));
    // Two keys on one alias are ANDed: qty above 15 and at most 30 leaves ids 2 and 3.
    assertEquals(List.of("2", "3"), ids(cond(utils.pHolder("qty", ">"), 15, utils.pHolder("qty", "<="), 30), "0"));
    assertEquals(List.of("3"), ids(cond(utils.pHolder("name", "like"), "%c%"), "0"));
    // 'in' takes either an array or a Set.
    assertEquals(List.of("1", "3"), ids(cond(utils.pHolder("id", "in"), new String[] {"1", "3"}), "0"));
    assertEquals(List.of("2", "4"), ids(cond(utils.pHolder("id", "in"), Set.of("2", "4")), "0"));
    // IS NOT NULL takes no value, and the unknown alias 'other' is passed over, since all four
    // rows still count.
    assertEquals(4, aolai.count("TITEM", cond(utils.pHolder("name", "IS NOT NULL"), "", "other", "x")));
    // A raw key holding SQL is refused with FailedException.
    assertThrows(FailedException.class, () -> ids(cond("{qty} >0 OR 1=1 --", 1), "0"));

    assertEquals("c", aolai.findOne("TITEM", cond("id", "3")).get("name"));
    assertTrue(aolai.findOne("TITEM", cond("id", "9")).isEmpty());
    assertTrue(aolai.exists("TITEM", cond("scope", "s2")));
    assertFalse(aolai.exists("TITEM", cond("scope", "s3")));
  }

  @Test
  void limitAndBaseChooseTheRows() {
    // "2" takes two rows, "1,2" skips one and takes two, and "0" sets no limit.
    assertEquals(List.of("1", "2"), ids(null, "2"));
    assertEquals(List.of("2", "3"), ids(null, "1,2"));
    assertEquals(4, ids(null, "0").size());
    // "3,2" skips three rows, leaving only id 4, while total still counts all four.
    Map<String, Object> page = aolai.queryList(utils.joinCond("TITEM"), null, null, Map.of("id", "ASC"), "3,2");
    assertEquals(4, page.get("total"));
    assertEquals(List.of("4"), values((List<Map<String, String>>) page.get("items"), "id"));

    aolai.createTable("aolai_b", "TITEM");
    aolai.addRecord("aolai_b", "TITEM", cond("id", "9"), false);
    assertEquals(1, aolai.queryList("aolai_b", "TITEM", null, cond()).get("total"));
    assertEquals(List.of("9"), values(aolai.findAll(null, null, new String[] {"aolai_b", "TITEM"}), "id"));
    // A table name holding a semicolon gives an empty page instead of an exception, and a schema
    // holding a space gives no rows.
    assertEquals(0, aolai.queryList("TITEM;", cond()).get("total"));
    assertTrue(aolai.findAll(null, null, new String[] {"aolai b", "TITEM"}).isEmpty());
  }

  @Test
  void valuesAreMaskedUnlessTheUrisFieldsPermitThem() {
    // On /tq, id is permitted and qty is not.
    sql.update("INSERT INTO FIELD (fieldUri, fieldAlias, fieldOrigin, fieldOpts) VALUES"
        + " ('/tq', 'id', 'TITEM', '{\"permit\":\"1\"}'), ('/tq', 'qty', 'TITEM', '{\"permit\":\"0\"}')");
    Map<String, String> item = aolai.findAll("TITEM", "/tq", cond("id", "1"), null).get(0);
    assertEquals("1", item.get("id"));
    assertEquals("******", item.get("qty"));
    // name has no FIELD row on /tq, so it is masked as well.
    assertEquals("******", item.get("name"));
    // A uri with no FIELD rows, or no uri at all, masks nothing.
    assertEquals("10", aolai.findAll("TITEM", "/tnone", cond("id", "1"), null).get(0).get("qty"));
    assertEquals("10", aolai.findAll("TITEM", cond("id", "1")).get(0).get("qty"));
  }

  @Test
  void dataIsolationKeepsRowsToTheSignedInTenant() {
    // The table is dropped so that it is rebuilt with the tenant column.
    sql.execute("DROP TABLE TITEM");
    // The property is cleared in finally so later tests run without isolation.
    System.setProperty("aolai.dataIsolation", "true");
    try {
      aolai.createTable(null, "TITEM");
      assertEquals("titemComp", columns("TITEM").get(0));
      // The request's userComp attribute picks the tenant that rows are written to and read from.
      request().setAttribute("userComp", "7");
      items("1,s1,a,10");
      request().setAttribute("userComp", "8");
      items("1,s1,b,20", "2,s1,c,30");
      // Tenant 8 sees only its own two rows, though tenant 7 also has an id 1.
      assertEquals(2, aolai.queryList("TITEM", cond()).get("total"));
      aolai.update("TITEM", cond("name", "x"), cond("id", "1"));
      request().setAttribute("userComp", "7");
      // The update made as tenant 8 left tenant 7's row unchanged.
      assertEquals(List.of("a"), values(aolai.findAll("TITEM", null), "name"));
    } finally {
      System.clearProperty("aolai.dataIsolation");
    }
  }

  @Test
  void jointTablesJoinTheTablesOfTheSharedLayout() {
    addMeta("TKIND", new String[][] {{"kindId", "kindId", "VARCHAR(8)", "''", "1", "0"},
        {"kindName", "kindName", "VARCHAR(32)", "''", "0", "0"}});
    aolai.createTable(null, "TKIND");
    aolai.addRecord("TKIND", cond("kindId", "s1", "kindName", "small"), false);
    aolai.addRecord("TKIND", cond("kindId", "s2", "kindName", "big"), false);
    Map<String, Object> joint = new HashMap<>();
    // TITEM is the main table with no join condition, and TKIND joins where scope equals kindId.
    joint.put("TITEM", null);
    joint.put("TKIND", Map.of("scope", "kindId"));
    aolai.addRecord("LAYOUT", cond("layoutUri", "/tj", "layoutOper", "", "layoutJoint", joint), true);
    sql.update("INSERT INTO FIELD (fieldUri, fieldAlias, fieldOrigin) VALUES"
        + " ('/tj', 'kindName', 'TKIND'), ('/tj', 'qty', 'TITEM')");

    Map<String, Object> params = cond("fieldUri", "/tj", "joint",
        layout.jointCond(layout.jointCond("kindName", "like", "bi"), "qty", ">", 35));
    Map<String, Map<String, String>> tables = layout.jointTables(params);
    List<Map<String, String>> rows = aolai.findAll(tables, null, params, Map.of("id", "ASC"));
    assertEquals(1, rows.size());
    assertEquals("4:big", rows.get(0).get("id") + ":" + rows.get(0).get("kindName"));

    params = cond("fieldUri", "/tj", "joint", layout.jointCond("qty", "<", 25));
    rows = aolai.findAll(layout.jointTables(params), null, params, Map.of("id", "ASC"));
    // qty below 25 leaves ids 1 and 2, both in s1, so both join to small.
    assertEquals(List.of("small", "small"), values(rows, "kindName"));
  }
}
