/*
 * Serves a scene's policies, and the targets linked to a set of policies, from the "bree" app
 * cache. Only what the cache lacks is loaded from the database, then written back. Policies are
 * cached per scene under policy_<scene>, target ids per policy under targetId_<policy>, and target
 * objects per id under target_<id>. A target lookup therefore takes two cache steps: policy ids to
 * target ids, then target ids to TargetCache objects. Database reads go through
 * PolicyServiceHelper and TargetServiceHelper.
 */
package kd.hr.bree.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.TargetCache;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * hr-bree-business
 * 实体服务类
 *
 */
public class RuleExecuteCacheHelper {

    private static final IHRAppCache CACHE = HRAppCache.get("bree");

    /**
     * 根据场景编码，从缓存中获取对应的政策对象列表
     * @param sceneNum 场景编码
     * @return 政策对象集合
     */
    public static Set<PolicyCache> getPolicyBySceneNumFromCache(final String sceneNum) {
        // The cached value is read as a set of maps keyed by PolicyCache property names, and each
        // map is rebuilt into a PolicyCache below.
        Set<Map<String, Object>> policyCacheData = CACHE.get(getPolicyCacheKey(sceneNum), Set.class);
        if (policyCacheData == null) {
            // On a miss the scene is loaded and cached; a scene with no policies caches an empty
            // set, so later calls hit the cache.
            return setPolicySetToCache(sceneNum);
        } else {
            return policyCacheData.stream().map(RuleExecuteCacheHelper::transferToPolicyCache).collect(Collectors.toSet());
        }
    }

    /**
     * 根据政策ID列表，从缓存中获得每个政策关联的目标对象
     * @param policyIdList 政策ID列表
     * @return 政策关联的目标缓存对象集合
     */
    public static Set<TargetCache> getTargetByPolicyIdsFromCache(final List<Long> policyIdList) {
        Set<Long> targetIds = Sets.newHashSetWithExpectedSize(16);
        List<Long> notExistPolicyId = Lists.newArrayListWithCapacity(16);
        for (Long policyId: policyIdList) {
            Set<Long> targetCacheData = CACHE.get(getTargetIdCacheKey(policyId), Set.class);
            // Policies whose target id set is cached contribute directly; the rest are gathered
            // for one database query.
            if (targetCacheData == null) {
                notExistPolicyId.add(policyId);
            } else {
                targetIds.addAll(targetCacheData);
            }
        }
        if (!notExistPolicyId.isEmpty()) {
            // Policies absent from the returned map get no cache entry and are queried again on
            // the next call.
            Map<Long, Set<Long>> targetRefs = setTargetRefToCache(notExistPolicyId);
            targetIds.addAll(targetRefs.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        }
        // Target ids shared by several policies collapse in the set, so each target is resolved
        // once.
        return getTargetCacheSetByIds(targetIds);
    }


    /**
     * 从数据库中查询政策，并装载到缓存中
     * @param sceneNum 场景编码
     * @return 政策集合
     */
    private static Set<PolicyCache> setPolicySetToCache(final String sceneNum) {
        // Starting with an empty set means a scene without policies still stores a value.
        Set<PolicyCache> policyCaches = Sets.newHashSetWithExpectedSize(16);
        PolicyServiceHelper helper = new PolicyServiceHelper();
        DynamicObject[] policyCol = helper.queryPolicyBySceneNum(sceneNum);
        if (policyCol.length > 0) {
            policyCaches = Arrays.stream(policyCol).map(RuleExecuteCacheHelper::transferPolicyDyToPolicyCache)
                    .collect(Collectors.toSet());
        }
        String policyCacheKey = getPolicyCacheKey(sceneNum);
        // PolicyCache objects are stored here, while reads convert the cached value from maps in
        // transferToPolicyCache.
        CACHE.put(policyCacheKey, policyCaches);
        return policyCaches;
    }

    private static Map<Long, Set<Long>> setTargetRefToCache(final List<Long> policyIdList) {
        Map<Long, Set<Long>> targetRefs = TargetServiceHelper.queryTargetRefByPolicyIds(policyIdList);
        targetRefs.forEach((key, value) -> {
            String targetCacheKey = getTargetIdCacheKey(key);
            CACHE.put(targetCacheKey, value);
        });
        return targetRefs;
    }

    private static Set<TargetCache> getTargetCacheSetByIds(final Collection<Long> targetIdList) {
        Set<Long> notExistTargetIds = Sets.newHashSetWithExpectedSize(16);
        Set<TargetCache> targetCacheSet = Sets.newHashSetWithExpectedSize(targetIdList.size());
        targetIdList.forEach(id -> {
            // Each id is checked in the cache first, and only misses are collected.
            TargetCache targetCache = CACHE.get(getTargetCacheKey(id), TargetCache.class);
            if (targetCache == null) {
                notExistTargetIds.add(id);
            } else {
                targetCacheSet.add(targetCache);
            }
        });
        if (!notExistTargetIds.isEmpty()) {
            // Only ids missing from the cache reach the database; each returned target is cached
            // under its own id, and ids with no result are simply not added.
            Set<TargetCache> notExistTargets = TargetServiceHelper.queryTargetByIds(notExistTargetIds);
            targetCacheSet.addAll(notExistTargets);
            notExistTargets.forEach(target -> CACHE.put(getTargetCacheKey(target.getTargetId()), target));
        }
        return targetCacheSet;
    }

    private static PolicyCache transferPolicyDyToPolicyCache(final DynamicObject policyDy) {
        PolicyCache policyCache = new PolicyCache();
        policyCache.setPolicyId(policyDy.getLong("id"));
        policyCache.setPolicyNumber(policyDy.getString("number"));
        policyCache.setReturnDefault(policyDy.getBoolean("retrundefault"));
        policyCache.setEnableRoster(policyDy.getBoolean("enablelist"));
        policyCache.setMinFirst(policyDy.getBoolean("enableminfirst"));
        policyCache.setResults(policyDy.getString("results"));
        policyCache.setMode(policyDy.getString("policymode"));

        // The scope map goes from org number to the containssub flag, and entries without an org
        // number are skipped. For example, an entry for org A01 with containssub true gives
        // {"A01": true}.
        Map<String, Boolean> buMap = Maps.newHashMapWithExpectedSize(16);
        policyDy.getDynamicObjectCollection("entrybulist").forEach(buDy -> {
            String buNumber = buDy.getString("entitybu.number");
            if (buNumber != null) {
                buMap.put(buNumber, buDy.getBoolean("containssub"));
            }
        });
        policyCache.setBuMap(buMap);
        policyCache.setRosterCondition(policyDy.getString("rostercondition"));
        policyCache.setRosterResult(policyDy.getString("rosterresult"));
        policyCache.setOrgParam(policyDy.getString("orgparam"));
        return policyCache;
    }

    @SuppressWarnings("unchecked")
    private static PolicyCache transferToPolicyCache(final Map<String, Object> map) {
        // Key names must match the property names found in the cached map; a missing key passes
        // null to the setter.
        PolicyCache policyCache = new PolicyCache();
        policyCache.setPolicyId((Long) map.get("policyId"));
        policyCache.setBuMap((Map<String, Boolean>) map.get("buMap"));
        policyCache.setPolicyNumber((String) map.get("policyNumber"));
        policyCache.setResults((String) map.get("results"));
        policyCache.setReturnDefault((Boolean) map.get("returnDefault"));
        policyCache.setEnableRoster((Boolean) map.get("enableRoster"));
        policyCache.setMinFirst((Boolean) map.get("minFirst"));
        policyCache.setMode((String) map.get("mode"));
        policyCache.setRosterCondition((String) map.get("rosterCondition"));
        policyCache.setRosterResult((String) map.get("rosterResult"));
        policyCache.setOrgParam((String) map.get("orgParam"));
        return policyCache;
    }

    private static String getPolicyCacheKey(final String sceneNum) {
        // For example, scene S01 gives the key policy_S01.
        return String.format(Locale.ROOT, "policy_%s", sceneNum);
    }

    private static String getTargetIdCacheKey(final Long policyId) {
        // The targetId_ prefix holds a policy's target id set, kept apart from target_ entries
        // that hold the target objects themselves.
        return String.format(Locale.ROOT, "targetId_%s", policyId);
    }

    private static String getTargetCacheKey(final Long targetId) {
        return String.format(Locale.ROOT, "target_%s", targetId);
    }
}
