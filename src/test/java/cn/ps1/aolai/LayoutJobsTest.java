/*
 * Runs the field and layout jobs as posted requests against uri /t. Before each test three FIELD
 * rows are added: fieldUri with permit 1, fieldSort with permit 1 and hide, and fieldOpts with
 * permit 2. The tests then check how the shared layout (layoutOper empty) and a user's own layout
 * (layoutOper set to the user id) are built, read, reordered, edited and trimmed. Results are read
 * back through getFieldList as a given user, or straight from the LAYOUT and FIELD tables.
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class LayoutJobsTest extends JobTest {
  static final Map<String, String> OK = Map.of("status", "1");

  /** Fields of uri /t, taken from FIELD's own columns: fieldUri, fieldSort (hidden), fieldOpts (no permit). */
  @BeforeEach
  void addFields() throws Exception {
    // The order of these three posts fixes their fieldSort values at 0, 1 and 2, which the first
    // test checks.
    assertEquals(OK, post("addFieldItem", field("fieldUri", "{'permit':'1'}")));
    post("addFieldItem", field("fieldSort", "{'permit':'1','hide':'1'}"));
    post("addFieldItem", field("fieldOpts", "{'permit':'2'}"));
  }

  static String field(String alias, String opts) {
    // opts is spliced in unquoted, so it must already be a JSON object, while alias is placed
    // inside quotes.
    return "{'fieldUri':'/t','fieldOrigin':'FIELD','fieldAlias':'" + alias + "','fieldOpts':" + opts + "}";
  }

  /**
   * args is appended after the uri and so must start with a comma, as in ",'show':'1'". The answer
   * is reduced to the fieldAlias of each row, in answer order.
   */
  List<String> fieldList(String args, String userId) throws Exception {
    return values((List<Map<String, String>>) post("getFieldList", "{'fieldUri':'/t'" + args + "}", userId),
        "fieldAlias");
  }

  /**
   * An empty oper reads the shared layout, and a user id reads that user's own layout.
   */
  Map<String, String> layout(String oper) {
    return (Map) sql.queryForMap("SELECT layoutHead, layoutOpts FROM LAYOUT WHERE layoutUri = '/t'"
        + " AND layoutOper = ?", oper);
  }

  @Test
  void addFieldItemBuildsTheSharedLayout() throws Exception {
    // fieldOpts was added with permit 2, yet the layout holds permit 0 for it, so a permit outside
    // 0 and 1 is written as 0.
    assertEquals(Map.of("layoutHead", "[\"fieldUri\",\"fieldSort\",\"fieldOpts\"]", "layoutOpts",
        "[{\"permit\":\"1\"},{\"permit\":\"1\",\"hide\":\"1\"},{\"permit\":\"0\"}]"), layout(""));
    // A false comparison sorts before a true one, so the rows come back as fieldUri, fieldSort,
    // fieldOpts, and each one carries the sort it got on insert.
    assertEquals(List.of(0, 1, 2), sql.queryForList("SELECT fieldSort FROM FIELD WHERE fieldUri = '/t'"
        + " ORDER BY fieldAlias = 'fieldOpts', fieldAlias = 'fieldSort'", Integer.class));
  }

  @Test
  void getFieldListAnswersTheFieldsInLayoutOrder() throws Exception {
    List<Map<String, String>> fields = (List<Map<String, String>>) post("getFieldList", "{'fieldUri':'/t'}");
    // With no flags only fieldUri is answered, because fieldSort is hidden and fieldOpts has
    // permit 0.
    assertEquals(List.of("fieldUri"), values(fields, "fieldAlias"));
    assertEquals("VARCHAR(64)", fields.get(0).get("type"));  // joined with its GMETA row
    assertEquals("{\"permit\":\"1\"}", fields.get(0).get("layoutOpts"));
    // 'show' brings back the hidden fieldSort but still leaves out the permit-0 fieldOpts, while
    // 'all' answers every field.
    assertEquals(List.of("fieldUri", "fieldSort"), fieldList(",'show':'1'", "u1"));
    assertEquals(List.of("fieldUri", "fieldSort", "fieldOpts"), fieldList(",'all':'1'", "u1"));
  }

  @Test
  void setLayoutItemSavesTheUsersLayoutWithStoredPermits() throws Exception {
    // Reading first makes the later reads prove that setLayoutItem refreshes u1's cached list.
    assertEquals(List.of("fieldUri", "fieldSort"), fieldList(",'show':'1'", "u1"));  // now cached
    // The post carries no user id, yet the layout lands under u1, as the next read shows. The
    // posted permits are not kept: each head gets the permit of its FIELD row (fieldOpts 0,
    // fieldUri 1), while extra keys such as width stay.
    assertEquals(OK, post("setLayoutItem", "{'layoutUri':'/t','layoutHead':['fieldSort','fieldOpts',"
        + "'fieldUri'],'layoutOpts':[{'permit':'1','width':'9'},{'permit':'1'},{'permit':'0'}]}"));
    assertEquals("[{\"permit\":\"1\",\"width\":\"9\"},{\"permit\":\"0\"},{\"permit\":\"1\"}]",
        layout("u1").get("layoutOpts"));
    // u1 now sees its own order, and u2, with no layout of its own, still gets the shared order.
    assertEquals(List.of("fieldSort", "fieldUri"), fieldList(",'show':'1'", "u1"));
    assertEquals(List.of("fieldUri", "fieldSort"), fieldList(",'show':'1'", "u2"));

    // Only fieldUri's options change: hide is added, but the posted permit 0 is again replaced by
    // the stored permit 1.
    assertEquals(OK, post("setLayoutOpts", "{'layoutUri':'/t','layoutHead':'fieldUri',"
        + "'layoutOpts':{'hide':'1','permit':'0'}}"));
    assertEquals("[{\"permit\":\"1\",\"width\":\"9\"},{\"permit\":\"0\"},{\"permit\":\"1\",\"hide\":\"1\"}]",
        layout("u1").get("layoutOpts"));
    // Without 'show' the now hidden fieldUri drops out, leaving fieldSort, which is not hidden in
    // u1's layout.
    assertEquals(List.of("fieldSort"), fieldList("", "u1"));
    // A uri with no layout row is answered with noDataFound.
    assertEquals(Map.of("status", "0", "info", "noDataFound"), post("setLayoutOpts",
        "{'layoutUri':'/tnone','layoutHead':'fieldUri','layoutOpts':{'hide':'1'}}"));
  }

  @Test
  void setFieldItemsReordersTheFields() throws Exception {
    // The items must name every field of the uri: a list without fieldSort, or one with an unknown
    // alias, is refused.
    Map<String, String> invalid = Map.of("status", "0", "info", "invalidParams");
    String items = "{'fieldUri':'/t','items':[{'fieldAlias':'fieldOpts','fieldOpts':{'permit':'1'}},"
        + "{'fieldAlias':'fieldUri','fieldOpts':{'permit':'1'}}";
    assertEquals(invalid, post("setFieldItems", items + "]}"));
    assertEquals(invalid, post("setFieldItems", items + ",{'fieldAlias':'none','fieldOpts':{}}]}"));
    assertEquals(OK, post("setFieldItems", items + ",{'fieldAlias':'fieldSort','fieldOpts':{}}]}"));
    // The shared layout head follows the posted order.
    assertEquals("[\"fieldOpts\",\"fieldUri\",\"fieldSort\"]", layout("").get("layoutHead"));
    // fieldSort was posted with empty options and carries no permit now, so u1 is not answered it.
    assertEquals(List.of("fieldOpts", "fieldUri"), fieldList("", "u1"));
    // fieldSort in FIELD is renumbered to match the posted order.
    assertEquals(List.of("fieldOpts", "fieldUri", "fieldSort"), values((List) sql.queryForList(
        "SELECT fieldAlias FROM FIELD WHERE fieldUri = '/t' ORDER BY fieldSort"), "fieldAlias"));
  }

  @Test
  void setFieldItemChangesOneFieldsOptions() throws Exception {
    assertEquals(List.of("fieldUri"), fieldList("", "u1"));
    // Granting permit 1 to fieldOpts adds it after fieldUri in u1's list.
    assertEquals(OK, post("setFieldItem", "{'fieldUri':'/t','fieldAlias':'fieldOpts','fieldOpts':{'permit':'1'}}"));
    assertEquals(List.of("fieldUri", "fieldOpts"), fieldList("", "u1"));
    // A permit other than a digit is stored as 0, so fieldUri drops out of u1's list. The reply of
    // this post is not checked.
    post("setFieldItem", "{'fieldUri':'/t','fieldAlias':'fieldUri','fieldOpts':{'permit':'yes'}}");
    assertEquals("{\"permit\":\"0\"}", sql.queryForObject(
        "SELECT fieldOpts FROM FIELD WHERE fieldUri = '/t' AND fieldAlias = 'fieldUri'", String.class));
    assertEquals(List.of("fieldOpts"), fieldList("", "u1"));
  }

  @Test
  void delFieldItemRemovesOnlyCustomFields() throws Exception {
    // u1 gets its own layout that still names fieldSort before the delete.
    post("setLayoutItem", "{'layoutUri':'/t','layoutHead':['fieldSort','fieldUri'],'layoutOpts':[{},{}]}");
    // Fields added through addFieldItem are deletable.
    assertEquals(OK, post("delFieldItem", "{'fieldUri':'/t','fieldAlias':'fieldSort'}"));
    // The fields left are renumbered 0 and 1 with no gap.
    assertEquals(List.of("fieldUri:0", "fieldOpts:1"), sql.queryForList("SELECT CONCAT(fieldAlias, ':',"
        + " fieldSort) FROM FIELD WHERE fieldUri = '/t' ORDER BY fieldSort", String.class));
    assertEquals("[\"fieldUri\",\"fieldOpts\"]", layout("").get("layoutHead"));
    assertEquals(List.of("fieldUri"), fieldList(",'show':'1'", "u1"));  // u1's layout still names fieldSort

    // Once fieldCustom is 0 the field is refused with cantRemove and stays listed.
    sql.update("UPDATE FIELD SET fieldCustom = '0' WHERE fieldUri = '/t' AND fieldAlias = 'fieldUri'");
    assertEquals(Map.of("status", "0", "info", "cantRemove"),
        post("delFieldItem", "{'fieldUri':'/t','fieldAlias':'fieldUri'}"));
    assertTrue(fieldList(",'all':'1'", "u1").contains("fieldUri"));
  }
}
