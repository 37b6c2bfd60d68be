/*
 * Fills PAGE, ROLE and ACTION for app tapp after deleting any earlier tapp rows, so the rows
 * inserted are the only tapp data. It checks that getMenuRole answers the pages a role holds
 * within one tenant in pageSort order, and that getActionList answers the uris granted to that
 * role and tenant.
 */
package cn.ps1.aolai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.ps1.aolai.dao.AolaiDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class RoleQueriesTest extends JobTest {
  @Autowired
  AolaiDao dao;

  @Test
  void roleQueriesAnswerWhatARoleGrants() {
    sql.update("DELETE FROM PAGE WHERE pageApp = 'tapp'");
    sql.update("DELETE FROM ROLE WHERE roleApp = 'tapp'");
    sql.update("DELETE FROM ACTION WHERE actApp = 'tapp'");
    sql.update("INSERT INTO PAGE (pageApp, pageId, pageSort) VALUES ('tapp', 'p1', 2), ('tapp', 'p2', 1),"
        + " ('tapp', 'p3', 0)");
    sql.update("INSERT INTO ROLE (roleId, roleApp, roleComp, rolePage) VALUES ('r1', 'tapp', 'c1', 'p1'),"
        + " ('r1', 'tapp', 'c1', 'p2'), ('r1', 'tapp', 'c2', 'p3'), ('r2', 'tapp', 'c1', 'p3')");
    sql.update("INSERT INTO ACTION (actApp, actUri, actComp, actRole) VALUES ('tapp', '/a', 'c1', 'r1'),"
        + " ('tapp', '/b', 'c1', 'r2')");

    List<Map<String, String>> pages = dao.getMenuRole(Map.of("pageApp", "tapp", "roleComp", "c1", "roleId", "r1"));
    // r1 in c1 holds p1 (sort 2) and p2 (sort 1), while p3 is r1's only in c2, so the pages come
    // back as p2 then p1.
    assertEquals(List.of("p2", "p1"), values(pages, "pageId"));
    List<Map<String, String>> acts = dao.getActionList(Map.of("actApp", "tapp", "actComp", "c1", "actRole", "r1"));
    // /b is granted to r2, so only /a is answered.
    assertEquals(List.of("/a"), values(acts, "actUri"));
  }
}
