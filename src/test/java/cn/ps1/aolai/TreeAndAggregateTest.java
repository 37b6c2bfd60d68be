/*
 * Checks tree insertion with addTreeNode and column aggregates over TITEM. KEYS gives the table
 * followed by the aliases that addTreeNode is passed for scope, id, parent, leaf flag, level and
 * qty.
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.ps1.aolai.utils.FailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TreeAndAggregateTest extends JobTest {
  static final String[] KEYS = {"TITEM", "scope", "id", "pid", "leaf", "level", "qty"};

  @BeforeEach
  void createItems() {
    itemMeta();
    aolai.createTable(null, "TITEM");
  }

  /**
   * tierW is the number of id digits each tier adds. The new id is read back from the item map
   * after the call.
   */
  String node(String pid, int qty, int tierW) {
    Map<String, Object> item = new HashMap<>();
    item.put("scope", "s1");
    item.put("pid", pid);
    item.put("name", "n");
    item.put("qty", qty);
    aolai.addTreeNode(item, KEYS, tierW);
    return (String) item.get("id");
  }

  Map<String, Object> row(String id) {
    return sql.queryForMap("SELECT itemLeaf, itemLevel, itemQty FROM TITEM WHERE itemId = ?", id);
  }

  @Test
  void addTreeNodeGrowsIdsATierAtATime() {
    // Children of root "0" get one tier (01, 02), and children of 01 get a second tier (0101,
    // 0102) at level 2.
    assertEquals("01", node("0", 1, 2));
    assertEquals("02", node("0", 2, 2));
    assertEquals("0101", node("01", 5, 2));
    assertEquals("0102", node("01", 6, 2));
    assertEquals(Map.of("itemLeaf", "1", "itemLevel", 2, "itemQty", 6), row("0102"));
    assertEquals(Map.of("itemLeaf", "0", "itemLevel", 1, "itemQty", 5), row("01"));  // set by its first child
    assertEquals("1", row("02").get("itemLeaf"));
  }

  @Test
  void addTreeNodeRefusesAFullScope() {
    // With a tier one digit wide, the ids 1 to 9 fill the scope and a tenth node throws
    // FailedException.
    for (int i = 1; i <= 8; i++) { node("0", i, 1); }
    assertEquals("9", node("0", 9, 1));
    assertThrows(FailedException.class, () -> node("0", 10, 1));
  }

  @Test
  void aggregatesOfAColumn() {
    // On an empty table getMaxCode answers 1, the min value is "0" and the sum is 0.
    assertEquals(1, aolai.getMaxCode("TITEM", "qty"));
    assertEquals("0", aolai.getMinValue("TITEM", "qty"));
    assertEquals(0, aolai.sumTotal("TITEM", "qty"));
    items("1,s1,a,10", "2,s1,b,20", "3,s2,c,30");
    // The largest qty is 30, so the next code is 31.
    assertEquals(31, aolai.getMaxCode("TITEM", "qty"));
    assertEquals("20", aolai.getMaxValue("TITEM", "qty", Map.of("scope", "s1")));
    assertEquals("10", aolai.getMinValue("TITEM", "qty"));
    // Only the s2 row with qty 30 passes qty above 15.
    assertEquals(30, aolai.sumTotal("TITEM", "qty", Map.of("scope", "s2", "{qty} >", 15)));
    assertEquals(60, aolai.sumTotal(null, "TITEM", "qty"));

    aolai.createTable("aolai_b", "TITEM");
    assertEquals("0", aolai.getMaxValue("aolai_b", "TITEM", "qty"));
    // groupCount answers one map per group, with the count as a string, in the order shown.
    assertEquals(List.of(Map.of("scope", "s1", "count", "2"), Map.of("scope", "s2", "count", "1")),
        aolai.groupCount("TITEM", "scope", null));
    assertEquals(List.of(Map.of("scope", "s1", "name", "a", "count", "1")),
        aolai.groupCount("TITEM", new String[] {"scope", "name"}, Map.of("qty", 10)));
  }
}
