/*
 * Reads targets linked to policies: one query maps policy ids to their enabled target ids, another
 * loads enabled targets by id into TargetCache objects, and a third method splits cached targets
 * into condition and other targets.
 */
package kd.hr.bree.business.helper;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.common.model.TargetCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TargetServiceHelper {

  /**
   * 根据策略id查指标id
   *
   * @param policyIdList 策略id集合
   * @return 策略id-指标id集合 Map
   */
  public static Map<Long, Set<Long>> queryTargetRefByPolicyIds(List<Long> policyIdList) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_targetref");
    // Only references whose target is enabled ("1") are returned.
    DynamicObject[] targetRefCol = helper.query("policy, target",
        new QFilter[] {new QFilter("policy", "in", policyIdList), new QFilter("target.enable", "=", "1")});

    // Grouped by policy id, so a policy with no enabled targets is absent from the result rather
    // than mapped to an empty set.
    Map<Long, List<DynamicObject>> targetDyMap =
        Arrays.stream(targetRefCol).collect(Collectors.groupingBy(dy -> dy.getLong("policy.id")));

    // 转换
    Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(16);
    // Target ids are collected into a set, so duplicate references for one policy collapse to one
    // id.
    targetDyMap.forEach(
        (key, value) -> result.put(key, value.stream().map(dy -> dy.getLong("target.id")).collect(Collectors.toSet())));

    return result;
  }

  /**
   * 根据策略id从缓存获取指标，并按条件指标和函数指标分类
   *
   * @param policyIdList       策略id集合
   * @param conditionTargetCol 条件指标集合
   * @param functionTargetCol  其他指标集合
   */
  public static void queryTargetByPolicyIds(List<Long> policyIdList, Set<TargetCache> conditionTargetCol,
      Set<TargetCache> functionTargetCol) {
    // The caller owns both output sets; every target whose type is not "condition" goes into
    // functionTargetCol.
    Set<TargetCache> targetCacheCol = RuleExecuteCacheHelper.getTargetByPolicyIdsFromCache(policyIdList);
    targetCacheCol.forEach(target -> {
      if ("condition".equals(target.getTargetType())) {
        conditionTargetCol.add(target);
      } else {
        functionTargetCol.add(target);
      }
    });
  }

  /**
   * 查询指标实体
   *
   * @param targetIds 指标id
   * @return 指标对象
   */
  public static Set<TargetCache> queryTargetByIds(Collection<Long> targetIds) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_target");
    // Disabled targets are filtered out in the query, so the result can hold fewer entries than
    // the ids given.
    DynamicObject[] targetCol = helper.query("id, targettypegroup, conditions",
        new QFilter[] {new QFilter("id", "in", targetIds), new QFilter("enable", "=", "1")});
    // 转换
    return Arrays.stream(targetCol).map(targetDy -> {
      TargetCache targetCache = new TargetCache();
      targetCache.setTargetId(targetDy.getLong("id"));
      String targetType = targetDy.getString("targettypegroup");
      targetCache.setTargetType(targetType);
      // Only function targets carry content; for other types the conditions field is not copied.
      if ("function".equals(targetType)) {// 自定义函数
        targetCache.setTargetContent(targetDy.getString("conditions"));
      }
      return targetCache;
    }).collect(Collectors.toSet());
  }
}
