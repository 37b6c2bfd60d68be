/*
 * Checks the GMETA metadata jobs. They read a table's column rows, list the described tables, and
 * build a table from its meta rows in the default schema (null) or in aolai_b. addMetaItem and
 * delMetaItem add or drop one column, and bad, duplicate or in-use items get their own replies.
 * Rows go into TITEM through items, one text per row in the form "id,scope,name,qty".
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ps1.aolai.utils.FailedException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class MetaJobsTest extends JobTest {
  /**
   * A column itemNote with alias note: nullable, not a key, one language. Later tests swap one
   * part of it to make a bad item.
   */
  static final String NOTE = "{'table':'TITEM','field':'itemNote','alias':'note','type':'VARCHAR(20)',"
      + "'null':'1','default':'``','pkey':'0','lang':'0'}";

  @Test
  void getMetaListAnswersTheColumnsOfATable() throws Exception {
    Map<String, Object> result = (Map<String, Object>) post("getMetaList", "{'table':'FIELD'}");
    assertEquals("1", result.get("status"));
    // The columns come in the sort order of FIELD's own meta rows.
    assertEquals(List.of("fieldUri", "fieldSort", "fieldAlias", "fieldOrigin", "fieldOpts",
        "fieldCustom", "fieldOpUid"), values((List<Map<String, String>>) result.get("info"), "field"));
    assertEquals(Map.of("status", "0", "info", "invalidParams"), post("getMetaList", "{}"));
  }

  @Test
  void getMetaTableNamesTheDescribedTables() throws Exception {
    itemMeta();
    assertTrue(((List<String>) post("getMetaTable", "{}"))
        .containsAll(List.of("FIELD", "GMETA", "LAYOUT", "TITEM")));
  }

  @Test
  void createTableBuildsTheTableFromItsMetaRows() {
    itemMeta();
    // TITEM exists only after createTable, and building it in one schema does not build it in
    // another.
    assertFalse(aolai.tableExists(null, "TITEM"));
    aolai.createTable(null, "TITEM");
    assertTrue(aolai.tableExists(null, "TITEM"));
    assertFalse(aolai.tableExists("aolai_b", "TITEM"));
    // A per-language column such as itemName becomes one column per locale, _zh and _en.
    assertEquals(List.of("itemId", "itemPid", "itemScope", "itemName_zh", "itemName_en", "itemQty",
        "itemLeaf", "itemLevel"), columns("TITEM"));
    items("1,s,a,0");
    // itemLeaf is not given by items and comes out as 1 for a new row.
    assertEquals("1", sql.queryForObject("SELECT itemLeaf FROM TITEM", String.class));
    assertThrows(Exception.class, () -> items("1,s,b,0"));  // itemId is the primary key

    aolai.createTable("aolai_b", "TITEM");
    assertTrue(aolai.tableExists("aolai_b", "TITEM"));
    // A table name holding a semicolon is refused with FailedException instead of being built.
    assertThrows(FailedException.class, () -> aolai.createTable(null, "TITEM;"));
  }

  @Test
  void addMetaItemAddsAColumnAndDelMetaItemDropsIt() throws Exception {
    itemMeta();
    aolai.createTable(null, "TITEM");
    // A row is written first, so addMetaItem must refresh a table description that is already
    // cached.
    items("1,s,a,0");  // the table's DTO is cached now
    assertEquals(Map.of("status", "1"), post("addMetaItem", NOTE));
    Map<String, Object> cond = new HashMap<>();
    cond.put("table", "TITEM");
    cond.put("alias", "note");
    Map<String, String> meta = aolai.findOne("GMETA", cond);
    // TITEM has seven meta rows with sorts 0 to 6, so the new row gets sort 7.
    assertEquals("7", meta.get("sort"));
    // The new column is marked custom, unlike qty, which delMetaItem later refuses with
    // cantRemove.
    assertEquals("{\"custom\":\"1\"}", meta.get("style"));
    assertTrue(columns("TITEM").contains("itemNote"));

    // the new alias is in use at once; a value other than the default keeps the column
    aolai.update("TITEM", Map.of("note", "x"), Map.of("id", "1"));
    String del = "{'table':'TITEM','alias':'note'}";
    // The drop is refused while a row holds a value other than the column's default.
    assertEquals(Map.of("status", "0", "info", "dataInUse"), post("delMetaItem", del));
    aolai.update("TITEM", Map.of("note", ""), Map.of("id", "1"));
    assertEquals(Map.of("status", "1"), post("delMetaItem", del));
    assertFalse(columns("TITEM").contains("itemNote"));
    assertTrue(aolai.findOne("GMETA", cond).isEmpty());
    // The cached description is refreshed too, so rows read afterwards no longer carry note.
    assertFalse(aolai.findAll("TITEM", null).get(0).containsKey("note"));

    // With lang 1 one meta row gives two locale columns, and a single delMetaItem drops both.
    post("addMetaItem", NOTE.replace("Note", "Tip").replace("note", "tip").replace("'lang':'0'", "'lang':'1'"));
    assertTrue(columns("TITEM").containsAll(List.of("itemTip_zh", "itemTip_en")));
    assertEquals(Map.of("status", "1"), post("delMetaItem", "{'table':'TITEM','alias':'tip'}"));
    // Eight columns remain, the same count as before either column was added.
    assertEquals(8, columns("TITEM").size());  // both locale columns are dropped
  }

  @Test
  void metaJobsRefuseBadItems() throws Exception {
    itemMeta();
    aolai.createTable(null, "TITEM");
    Map<String, String> invalid = Map.of("status", "0", "info", "invalidParams");
    // Refused with invalidParams: an undescribed table, a type with SQL after a semicolon, and a
    // default that is not a plain value.
    assertEquals(invalid, post("addMetaItem", NOTE.replace("TITEM", "TNONE")));
    assertEquals(invalid, post("addMetaItem", NOTE.replace("VARCHAR(20)", "INT; DROP TABLE GMETA")));
    assertEquals(invalid, post("addMetaItem", NOTE.replace("``", "1 OR 1")));
    // Reusing an existing column name answers dataDuplicate.
    assertEquals(Map.of("status", "0", "info", "dataDuplicate"),
        post("addMetaItem", NOTE.replace("itemNote", "itemQty")));

    assertEquals(invalid, post("delMetaItem", "{'table':'TITEM','alias':'none'}"));
    assertEquals(Map.of("status", "0", "info", "cantRemove"),
        post("delMetaItem", "{'table':'TITEM','alias':'qty'}"));
    post("addMetaItem", NOTE);
    // A FIELD row that names the alias blocks the drop with dataInUse, even though no row holds a
    // value for it.
    sql.update("INSERT INTO FIELD (fieldUri, fieldAlias, fieldOrigin) VALUES ('/t', 'note', 'TITEM')");
    assertEquals(Map.of("status", "0", "info", "dataInUse"),
        post("delMetaItem", "{'table':'TITEM','alias':'note'}"));
  }
}
