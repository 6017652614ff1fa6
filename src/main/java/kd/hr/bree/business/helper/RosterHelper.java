/*
 * Resolves roster ids to the string values each roster holds, serving hits from the shared "bree"
 * app cache and querying only the misses. Missed ids are split by roster type into three groups.
 * Each group is loaded from the child entity and field that RosterEnum names for that type, and
 * every loaded list is written back to the cache under roster_<id>. The overload that takes a map
 * is the per-group loader and fills the caller's map in place.
 */
package kd.hr.bree.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.common.constants.RosterEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * hr-bree-business
 * 实体服务类
 *
 */
public class RosterHelper extends HRBaseServiceHelper {

    private static final String ENTITY_NUMBER = "brm_special_list";
    /**
     * RuleExecuteCacheHelper opens the same app name "bree". Its key prefixes (policy_, targetId_,
     * target_) differ from roster_.
     */
    private static final IHRAppCache CACHE = HRAppCache.get("bree");

    public RosterHelper() {
        super(ENTITY_NUMBER);
    }

    private String getCacheKey(final Long rosterId) {
        // Locale.ROOT keeps the key format fixed; for example, id 42 gives roster_42.
        return String.format(Locale.ROOT, "roster_%s", rosterId);
    }

    /**
     * 传入名单主键列表，返回对应的名单对象的字符串列表
     * @param rosterIds 名单主键列表
     * @return 名单ID和对象字符串Map
     */
    public Map<Long, List<String>> getRosterList(final List<Long> rosterIds) {
        Map<Long, List<String>> rosterIdMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> queryRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        for (Long rosterId: rosterIds) {
            // A cached list goes straight into the result; otherwise the id is queued for the
            // database.
            List<String> rosterList = CACHE.get(getCacheKey(rosterId), List.class);
            if (rosterList != null) {
                rosterIdMap.put(rosterId, rosterList);
            } else {
                queryRosterId.add(rosterId);
            }
        }
        // When every id was cached, no query runs.
        if (queryRosterId.isEmpty()) {
            return rosterIdMap;
        }
        // 判断名单的类型，确定使用哪个实体名及字段名查询
        List<Long> stringRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        List<Long> userRosterId = Lists.newArrayListWithCapacity(rosterIds.size());
        List<Long> orgRosterId = Lists.newArrayListWithCapacity(rosterIds.size());

        final QFilter[] filters = new QFilter[] {
            new QFilter("id", "in", queryRosterId)
        };
        // Only the missed ids are read here, and only the type fields needed to pick a group.
        DynamicObject[] rosterDys = query("id,listtype,listcategory", filters);
        for (DynamicObject roster: rosterDys) {
            // Order matters. A STRING listtype wins whatever the category; otherwise the ADMINORG
            // category selects the org group, and anything else falls into the person group.
            if (RosterEnum.STRING.getType().equals(roster.get("listtype"))) {
                stringRosterId.add(roster.getLong("id"));
            } else if (RosterEnum.ADMINORG.getType().equals(roster.get("listcategory"))) {
                orgRosterId.add(roster.getLong("id"));
            } else {
                userRosterId.add(roster.getLong("id"));
            }
        }
        // 分别使用不同的实体及字段查询
        getRosterList(rosterIdMap, stringRosterId, RosterEnum.STRING.getEntityNumber(), RosterEnum.STRING.getSelectField());
        // Ids not found in brm_special_list land in no group and so are absent from the returned
        // map.
        getRosterList(rosterIdMap, userRosterId,  RosterEnum.PERSON.getEntityNumber(), RosterEnum.PERSON.getSelectField());
        getRosterList(rosterIdMap, orgRosterId,  RosterEnum.ADMINORG.getEntityNumber(), RosterEnum.ADMINORG.getSelectField());

        return rosterIdMap;
    }

    /**
     * 传入名单ID列表，按照实体名及字段名查询，将结果放入名单Map并写入缓存
     * @param rosterIdMap 名单ID和名单值列表的Map
     * @param rosterIds 名单ID列表
     * @param entityNumber 查询的实体名
     * @param selectField 查询的字段名
     */
    public void getRosterList(final Map<Long, List<String>> rosterIdMap, final List<Long> rosterIds, final String entityNumber, final String selectField) {
        final QFilter[] filters = new QFilter[] {
                new QFilter("id", "in", rosterIds)
        };
        // This queries the helper's own entity, brm_special_list, but selects the child collection
        // entityNumber.selectField, so each row carries its entry rows.
        final DynamicObject[] rosterDys = this.query(entityNumber + "." + selectField, filters);
        for (DynamicObject rosterDy : rosterDys) {
            List<String> rosterList = rosterDy.getDynamicObjectCollection(entityNumber).stream().map(dynamicObject -> {
                Object obj = dynamicObject.get(selectField);
                // Reference fields yield the referenced object's primary key as text; plain fields
                // use toString.
                if (obj instanceof DynamicObject) {
                    return ((DynamicObject) obj).getPkValue().toString();
                } else {
                    return obj.toString();
                }
            }).collect(Collectors.toList());
            final Long id = rosterDy.getLong("id");
            rosterIdMap.put(id, rosterList);
            // The list placed in the map is also cached, so later calls for this id skip the
            // database.
            CACHE.put(getCacheKey(id), rosterList);
        }
    }

}
