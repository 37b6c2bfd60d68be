/*
 * Declares the MyBatis mapper that the services call for their database steps. It covers table DDL
 * (create, add column, drop column), single and batch inserts, update and delete, and list,
 * single-row and count queries. It also has metadata, grouping and sort-shifting queries. Each
 * @Param name is the key that binds an argument in the mapping statement, so renaming one breaks
 * that binding. Table and column names travel as map entries or plain strings, beside a cond map
 * of filter values.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AolaiDao {
  void create(Map<String, String> map);
  /**
   * Like create, this takes "table" and "field" entries. AolaiService puts column-definition text
   * in "field", such as a name, type and DEFAULT clause, not a bare column name.
   */
  int addCol(Map<String, String> map);
  int dropCol(Map<String, String> map);

  @Deprecated
  List<Map<String, String>> query(@Param("field") String table);
  int addOne(@Param("map") Map<String, String> map, @Param("info") Map<String, Object> info);
  int batchAdd(@Param("map") Map<String, String> map,
               @Param("info") Map<String, Object> info,
               @Param("items") List<Map<String, Object>> items);
  int delete(@Param("table") String table, @Param("cond") Map<String, Object> cond);
  int update(@Param("table") String table,
             @Param("info") Map<String, Object> info,
             @Param("cond") Map<String, Object> cond);

  /**
   * findList and countRows take the same map and cond, so a caller can count and fetch rows with
   * one set of filters.
   */
  List<Map<String, String>> findList(@Param("map") Map<String, String> map,
                                      @Param("cond") Map<String, Object> cond);
  Map<String, String> findOne(@Param("map") Map<String, String> map,
                               @Param("cond") Map<String, Object> cond);
  int countRows(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

  List<String> getMetaTable(@Param("table") String table);
  List<String> showTables(@Param("table") String table);
  List<Map<String, String>> getMetaBy(@Param("map") Map<String, String> map,
                                       @Param("items") Set<String> items);
  List<Map<String, String>> getMenuRole(Map<String, Object> map);
  List<Map<String, String>> getActionList(Map<String, Object> map);
  long getMValue(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);
  List<Map<String, String>> groupCount(@Param("table") String table,
                                       @Param("map") Map<String, String> map,
                                       @Param("cond") Map<String, Object> cond);
  int decrSort(@Param("table") String table, @Param("field") String sort,
               @Param("cond") Map<String, Object> cond);
  int incrSort(@Param("table") String table, @Param("field") String sort,
               @Param("cond") Map<String, Object> cond);
}
