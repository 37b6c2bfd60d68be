/*
 * Maintains per-URI page layouts: parallel JSON arrays of column heads (layoutHead) and per-column
 * option objects (layoutOpts), plus join settings (layoutJoint), kept in the LAYOUT table and
 * built from FIELD rows. Reads check a Redis hash first and fall back to the database, preferring
 * the requesting user's own layout row over the shared one whose layoutOper is empty. Field edits
 * write FIELD, then rebuild the shared layout from the full field list. User edits save a row
 * tagged with the userId request attribute. Every successful layout write deletes all cached
 * entries for that URI, whoever they belong to.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.FmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LayoutService {

    private static Logger log = LoggerFactory.getLogger(LayoutService.class);

    /**
     * Column names read from LAYOUT and copied into the cache hash; filled once in the static
     * block below.
     */
    private static Set<String> layoutSet = new HashSet<>();

    @Autowired
    private AolaiService aolai;

    @Autowired
    private RedisService redis;

    @Autowired
    private UtilsService utils;

    /**
     * Source of the userId attribute that separates a user's layout from the shared one.
     */
    @Autowired
    HttpServletRequest req;

    static {
        layoutSet.add("layoutHead");
        layoutSet.add("layoutOpts");
        layoutSet.add("layoutJoint");
    }

    /**
     * Pairs heads and options by index, stops at the shorter list, and keeps only entries whose
     * permit is "1". Example: head [a,b], opts [{permit:1,w:80},{permit:0}], key "w" gives {a:80}.
     * The linked map keeps head order.
     */
    Map<String, String> getAliasArray(Map<String, String> item, String key) {
        List<String> head = utils.json2List(item.get("layoutHead"));

        List<Map<String, String>> opts = utils.json2List(item.get("layoutOpts"));

        Map<String, String> map = new LinkedHashMap<>();
        for(int i=0; i<head.size() && i<opts.size(); i++) {
            Map<String, String> opt = opts.get(i);
            if("1".equals(opt.get("permit"))) {
                map.put(head.get(i), opt.get(key));
            }
        }
        log.debug("getAliasArray...{}", map);
        return map;
    }

    /**
     * Works like getAliasArray but maps each permitted head to its whole option map, which
     * layout() later serialises per field.
     */
    private Map<String, Map<String, String>> getAliasOpts(Map<String, String> item) {
        List<String> head = utils.json2List(item.get("layoutHead"));
        List<Map<String, String>> opts = utils.json2List(item.get("layoutOpts"));
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for(int i=0; i<head.size() && i<opts.size(); i++) {
            Map<String, String> opt = opts.get(i);
            if("1".equals(opt.get("permit"))) {
                map.put(head.get(i), opt);
            }
        }
        return map;
    }


    Map<String, String> getLayoutBy(Object uriKey) {
        // Uses the current request's userId, so the result may be that user's own layout.
        return getLayoutBy(uriKey, req.getAttribute("userId"));
    }

    /**
     * 从缓存中获取内容
     * @param userId
     * @return
     */
    private Map<String, String> getLayoutBy(Object uriKey, Object userId) {
        // The key ends with the userId, so each user gets a separate cache entry; clearLayout
        // removes them all with a wildcard on the same prefix.
        String rk = "p."+uriKey+aolai.rdsDbid()+userId;
        Map<String, String> layout = redis.hmget(rk);
        if(layout.isEmpty()) {
            String[] layoutArr = layoutSet.toArray(new String[layoutSet.size()]);
            Map<String, String> item;
            // An empty userId asks for the shared layout only; any other value accepts the user's
            // row or the shared one.
            if("".equals(userId)) {
                item = getLayoutOne(uriKey);
            }else {
                item = getLayoutOne(uriKey, userId);
            }
            layout = utils.newMap(item, layoutArr);
            // Only the layoutSet columns are cached, with an expiry of 3600. An empty hash from
            // Redis always triggers a database read.
            redis.hmset(rk, layout, 3600);
        }
        return layout;
    }

    private Map<String, String> getLayoutOne(Object uriKey) {
        // Matches only the shared row, whose layoutOper is an empty string.
        Map<String, Object> cond = new HashMap<>();
        cond.put("layoutUri", uriKey);
        cond.put("layoutOper", "");
        return aolai.findOne("LAYOUT", layoutSet, cond);
    }

    private Map<String, String> getLayoutOne(Object uriKey, Object userId) {
        Map<String, String> sort = new HashMap<>();
        // Both the user's row and the shared row match layoutCond. Sorting layoutOper descending
        // puts a non-empty userId ahead of the empty string, so the first row is the user's own
        // when it exists.
        sort.put("layoutOper", "DESC");
        String[] args = new String[]{null,"LAYOUT","", "1"};
        Map<String, Object> cond = layoutCond(uriKey, userId);
        List<Map<String, String>> list = aolai.findAll(cond, sort, args);
        log.debug("getLayoutOne...{}", list);
        if(list.isEmpty()) {
            // Thrown when the URI has neither a user layout nor a shared one.
            throw new FailedException("noDataFound");
        }
        return list.get(0);
    }

    private Map<String, Object> layoutCond(Object uriKey, Object userId) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("layoutUri", uriKey);
        // The condition is layoutOper IN (userId, ""). The cast requires the userId attribute to
        // be a String.
        String[] userArr = new String[]{(String) userId,""};
        cond.put(utils.pHolder("layoutOper", "in"), userArr);
        return cond;
    }

    void clearLayout(Object uriKey) {
        redis.delKeys("p."+uriKey+aolai.rdsDbid()+"*");
    }

    /**
     * 添加一个新字段,并同步布局缓存
     * @return
     */
    public Map<String, String> addFieldItem() {
        // Adds a custom field at the end: fieldSort is set to the current field count, so it is
        // the next 0-based position.
        String[] keys = new String[]{"fieldUri","fieldOrigin","fieldAlias"};
        Map<String, Object> data = utils.jsonParams(keys);
        Object uriKey = data.get("fieldUri");
        List<Map<String, String>> list = getFields(uriKey);

        data.put("fieldSort", list.size());
        data.put("fieldCustom", "1");
        Map<String, String> opts = utils.obj2Map(data.get("fieldOpts"));
        // Any permit other than "1" is stored as "0", so a new field stays hidden in layouts
        // unless it is permitted explicitly.
        if(!"1".equals(opts.get("permit"))) {
            opts.put("permit", "0");
        }

        if(utils.isFailed(aolai.addRecord("FIELD", data, true))) {
            throw new FailedException();
        }

        // Only fieldAlias and fieldOpts are needed, because setLayoutItem reads just these two
        // keys from each entry.
        Map<String, String>  item = new HashMap<>();
        item.put("fieldAlias", String.valueOf(data.get("fieldAlias")));
        item.put("fieldOpts", utils.obj2Str(opts));
        list.add(item);

        return setLayoutItem(uriKey, list);
    }

    /**
     * 移除自定义字段,并同步缓存
     * @return
     */
    public Map<String, String> delFieldItem() {
        String[] keys = new String[]{"fieldUri","fieldAlias"};
        Map<String, Object> where = utils.jsonParams(keys);
        Object uriKey = where.get("fieldUri");
        List<Map<String, String>> list = getFields(uriKey);

        int idx = 0;
        // On a custom match, idx stays at the removed position. A non-custom match throws
        // cantRemove. With no match, idx ends at list.size().
        for(idx=0; idx<list.size(); idx++) {
            if(!list.get(idx).get("fieldAlias").equals(where.get("fieldAlias"))) {
                continue;
            }
            if("1".equals(list.get(idx).get("fieldCustom"))){
                list.remove(idx);
                break;
            }
            throw new FailedException("cantRemove");
        }

        if(utils.isFailed(aolai.delete("FIELD", where))) {
            throw new FailedException();
        }

        // Closes the gap in the order. With sorts 0..3 and index 1 removed, rows 2 and 3 become 1
        // and 2. This assumes each fieldSort equals its list position, which getFields' ordering
        // provides.
        Map<String, Object> cond = new HashMap<>();
        cond.put("fieldUri", uriKey);
        cond.put(utils.pHolder("fieldSort", ">"), idx);
        aolai.decrSort("FIELD","fieldSort",cond);

        return setLayoutItem(uriKey, list);
    }

    /**
     * 设置layout 并同步缓存，list必需和LayoutOpts对应
     * @param uriKey
     * @param list
     * @param <T>
     * @return
     */
    private <T> Map<String, String> setLayoutItem(Object uriKey, List<Map<String, T>> list) {
        // Always writes the shared layout (layoutOper empty), taking heads from fieldAlias and
        // options from fieldOpts in list order, so the two arrays stay index-aligned.
        Map<String, Object> params = new HashMap<>();
        params.put("layoutUri", uriKey);
        params.put("layoutHead", utils.obj2Str(utils.getArr(list, "fieldAlias")));
        params.put("layoutOpts", utils.obj2Str(utils.getArr(list, "fieldOpts")));
        params.put("layoutOper", "");
        params.put("layoutState", "1");

        return setLayoutItem(params);
    }

    private Map<String, String> setLayoutItem(Map<String, Object> params) {
        Map<String, String> result = aolai.addRecord("LAYOUT", params, true);
        // The cache is cleared only after a successful write; a failed result is returned
        // unchanged and the cache is left as it was.
        if(utils.isSuccess(result)) {
            clearLayout(params.get("layoutUri"));
        }
        return result;
    }

    /**
     * 设置布局
     * @return
     */
    public Map<String, String> setLayoutItem() {
        // Saves the caller's own arrangement. The client may reorder heads and change options, but
        // permit is recomputed from the caller's effective layout.
        String[] keys = new String[]{"layoutUri","layoutHead","layoutOpts"};
        Map<String, Object> params = utils.jsonParams(keys);
        Object userId = req.getAttribute("userId");
        Map<String, String> layout = getLayoutOne(params.get("layoutUri"), userId);

        List<String> head = utils.obj2List(params.get("layoutHead"));
        List<Map<String, String>>  opts = utils.obj2List(params.get("layoutOpts"));

        Map<String, String> permit = getAliasArray(layout, "permit");

        // A head keeps permit "1" only if it is permitted in the current layout. Example:
        // permitted {a,b} and request head [b,c] gives b "1" and c "0".
        for(int i=0; i<head.size() && i<opts.size(); i++) {
            Map<String, String> opt = opts.get(i);
            opt.put("permit", permit.get(head.get(i)) == null ? "0" : "1");
        }

        params.put("layoutOpts", utils.obj2Str(opts));
        params.put("layoutHead", utils.obj2Str(head));
        params.put("layoutOper", userId);
        return setLayoutItem(params);
    }

    /**
     * 设置layout项配置
     * @return
     */
    public Map<String, String> setLayoutOpts() {
        // Here layoutHead in the request names a single column, and its options are merged into
        // the caller's effective layout.
        String[] keys = new String[]{"layoutUri","layoutHead","layoutOpts"};
        Map<String, Object> params = utils.jsonParams(keys);
        Object userId = req.getAttribute("userId");
        Map<String, String> layout = getLayoutOne(params.get("layoutUri"), userId);
        List<String> head = utils.json2List(layout.get("layoutHead"));
        List<Map<String, String>> opts = utils.json2List(layout.get("layoutOpts"));

        // An alias not present in the layout's heads fails the request.
        int idx = head.indexOf(params.get("layoutHead"));
        if(idx == -1) {
            throw new FailedException();
        }

        Map<String, String> opt = opts.get(idx);
        String permit = opt.get("permit");
        Map<String, String> tmp = utils.obj2Map(params.get("layoutOpts"));
        for(Map.Entry<String, String> e: tmp.entrySet()) {
            opt.put(e.getKey(), e.getValue());
        }
        // The previous permit is restored after the merge, so a client cannot change visibility
        // rights through this call.
        opt.put("permit", permit);
        log.debug("setLayoutOpts..."+opts);
        params.put("layoutOpts", utils.obj2Str(opts));
        params.put("layoutHead", utils.obj2Str(head));
        // The result is saved as the user's row even when it was loaded from the shared layout.
        params.put("layoutOper", userId);
        return setLayoutItem(params);
    }

    /**
     * Replaces one field's options, found by URI and alias, with permit normalised as in
     * addFieldItem. On success the shared layout is rebuilt from all fields.
     */
    public Map<String, String> setFieldItem() {
        String[] keys = new String[]{"fieldUri","fieldAlias","fieldOpts"};
        Map<String, Object> params = utils.jsonParams(keys);

        Map<String, String> opts = utils.obj2Map(params.get("fieldOpts"));
        if(!"1".equals(opts.get("permit"))) {
            opts.put("permit", "0");
        }

        Map<String, Object> item = new HashMap<>();
        item.put("fieldOpts", utils.obj2Str(opts));

        Map<String, Object> cond = utils.newMap(params, new String[]{"fieldUri","fieldAlias"});

        Map<String, String> result = aolai.update("FIELD", item, cond);
        if(utils.isSuccess(result)) {
            Object uriKey = params.get("fieldUri");
            return setLayoutItem(uriKey, getFields(uriKey));
        }
        return result;
    }

    public Map<String, String> setFieldItems() {
        String[] keys = new String[]{"fieldUri","items"};
        Map<String, Object> params = utils.jsonParams(keys);
        Object uriKey = params.get("fieldUri");
        List<Map<String, String>> list = getFields(uriKey);
        List<Map<String, Object>> items = utils.obj2List(params.get("items"));

        // The request must list exactly as many items as there are stored fields, and there must
        // be at least one.
        if(list.isEmpty() || list.size()!=items.size()){
            return utils.invalidParams();
        }

        // Every item gets its origin table from the first stored field.
        String table = list.get(0).get("fieldOrigin");
        Set<String> set = utils.toSet(list, "fieldAlias");

        for(int i=0; i<items.size(); i++) {
            Map<String, Object> item = items.get(i);
            // Each alias must already belong to the URI; an unknown alias rejects the whole batch
            // before anything is written.
            if(!set.contains(item.get("fieldAlias"))) {
                return utils.invalidParams();
            }
            Object opts = item.get("fieldOpts");
            // Map options are serialised to JSON; string options are kept as they are.
            if(opts instanceof Map) {
                item.put("fieldOpts", utils.obj2Str(opts));
            }
            item.put("fieldOrigin", table);
            item.put("fieldUri", uriKey);
            // The position in the request becomes the new fieldSort, so the order of items defines
            // the new column order.
            item.put("fieldSort", i);
        }

        Map<String, String> result = aolai.batchAdd("FIELD", items, true);
        if(utils.isSuccess(result)) {
            return setLayoutItem(uriKey, items);
        }
        return result;
    }

    private List<Map<String, String>> getFields(Object uriKey) {
        Map<String, Object> cond = new HashMap<>();
        cond.put("fieldUri", uriKey);
        Map<String, String> sort = new HashMap<>();
        sort.put("fieldSort", "");
        // Returns the URI's FIELD rows ordered by fieldSort, the order that setLayoutItem turns
        // into head order.
        return aolai.findAll("FIELD", "", cond, sort);
    }

    /**
     * 获取布局的fields字段
     * @return
     */
    public List<Map<String, String>> getFieldsBy() {
        String[] keys = new String[]{"fieldUri"};
        Map<String, Object> params = utils.jsonParams(keys);
        Object uriKey = params.get("fieldUri");

        List<Map<String, String>> fieldList = getFieldsBy(uriKey);
        log.debug("getFieldsBy...{}", fieldList);
        // With all="1", returns every joined field without applying the layout filter.
        if("1".equals(params.get("all"))) {
            return fieldList;
        }
        return layout(fieldList, uriKey, params);
    }


    public List<Map<String, String>> getFieldsBy(Object uriKey) {
        // Adds a GMETA join on fieldOrigin=table and fieldAlias=alias to the FIELD join
        // conditions, then runs the named getFieldList query ordered by fieldSort.
        Map<String, Map<String, String>> tables = utils.joinCond("FIELD");
        Map<String, String> gmetaJoin = new HashMap<>();
        gmetaJoin.put("fieldOrigin","table");
        gmetaJoin.put("fieldAlias","alias");
        tables.put("GMETA", gmetaJoin);

        Map<String, Object> cond = new HashMap<>();
        cond.put("fieldUri", uriKey);
        Map<String, String> sort = new HashMap<>();
        sort.put("fieldSort", "ASC");
        return aolai.findAll(tables, "getFieldList", cond, sort);
    }

    /**
     * The output follows the cached layout's head order, not fieldSort. Fields missing from the
     * permitted heads are dropped, and so are fields marked hide="1" unless show="1".
     */
    private List<Map<String, String>> layout(List<Map<String, String>> list, Object uriKey, Map<String, Object> params) {
        Object show = params.get("show");
        Map<String, Map<String, String>> alias = getAliasOpts(getLayoutBy(uriKey));
        Map<String, Map<String,String>> items = utils.list2Map(list, "fieldAlias");

        log.debug("layout...{}", alias);
        List<Map<String, String>> fields = new ArrayList<>();
        for(Map.Entry<String, Map<String, String>> e : alias.entrySet()) {
            Map<String, String> item = items.get(e.getKey());
            Map<String, String> opts = e.getValue();
            if(item != null && ("1".equals(show) || !"1".equals(opts.get("hide")))) {
                // Attaches the column's option JSON to the field row itself.
                item.put("layoutOpts", utils.obj2Str(e.getValue()));
                fields.add(item);
            }
        }
        return fields;
    }

    /**
     * 获取指定的连接，将条件变为查询条件。
     * @param params
     * @return
     */
    public Map<String, Map<String, String>> jointTables(Map<String, Object> params) {
        // joint maps each field alias to {key: operator, ...operands}. When it is non-empty, only
        // those aliases are loaded.
        Map<String, Map<String, Object>> joint = utils.obj2Map(params.get("joint"));
        Map<String, Object> where = utils.newMap(params, "fieldUri");
        if(!utils.isEmpty(joint.keySet())){
            where.put(utils.pHolder("fieldAlias", "in"), joint.keySet());
        }
        List<Map<String, String>> fieldList = aolai.findAll("FIELD",where);

        // Join settings always come from the shared layout; the empty userId selects it.
        Map<String, String> layoutOne = getLayoutBy(where.get("fieldUri"), "");
        Map<String, Map<String, String>> tables = utils.json2Map(layoutOne.get("layoutJoint"));

        for(Map<String, String> field: fieldList) {
            String alias = field.get("fieldAlias");
            Map<String, Object> map = joint.get(alias);
            // Aliases without a joint entry add no condition.
            if(!utils.isEmpty(map)) {
                Map<String, String> cond = tables.get(field.get("fieldOrigin"));
                Object key = map.get("key");
                Object val = ConfUtil.opExpr(key, map);
                String fieldKey = FmtUtil.pHolder(alias, ConfUtil.getOpr(key));
                // A string value goes into the join condition of the field's origin table, and the
                // null key marks that join as inner. Otherwise the expression becomes a plain
                // query condition added to params, which the caller's map receives.
                if(cond != null && val instanceof CharSequence) {
                    cond.put(fieldKey, String.valueOf(val));
                    cond.put(null, "inner");
                }else {
                    params.put(fieldKey, val);
                }
            }
        }
        return tables;
    }

    /**
     * 连接条件
     * @param alias 字段别名
     * @param opKey 运算符
     * @param opVal 运算值
     * @return
     */
    public Map<String,Map<String,Object>> jointCond(String alias, Object opKey, Object opVal) {
        // Builds the {key, val} entry shape that jointTables reads, for a single alias.
        Map<String,Map<String, Object>> joint = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("key", opKey);
        map.put("val", opVal);
        joint.put(alias, map);
        return joint;
    }

    /**
     * 连接条件
     * @param joint
     * @param alias 字段别名
     * @param opKey 运算符
     * @param opVal 运算值
     * @return
     */
    public Map<String,Map<String,Object>> jointCond(Map<String,Map<String,Object>> joint,
                            String alias, Object opKey, Object opVal) {
        // Adds to an existing joint map; an entry already present for the same alias is replaced.
        Map<String, Object> map = new HashMap<>();
        map.put("key", opKey);
        map.put("val", opVal);
        joint.put(alias, map);
        return joint;
    }
}
