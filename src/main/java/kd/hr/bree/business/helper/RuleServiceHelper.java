/*
 * Builds per-policy result maps from a scene's matched rules, and builds Drools DRL resources from
 * stored rule text. getSceneResultJson first groups each matched rule's converted result under its
 * policy id. It then lets roster results replace whole entries, lets default results fill only
 * policies still without an entry, and finally narrows rule lists for minimum-organization-first
 * policies, so the order of these steps decides which source wins. The three resource builders
 * join rule contents into one DRL source: the first item is kept whole and each later item is cut
 * to start at "rule ".
 */
package kd.hr.bree.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.business.tool.RuleResultTransferTool;
import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.SceneObjValueTool;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.internal.io.ResourceFactory;

public class RuleServiceHelper {
  private static final Log logger = LogFactory.getLog(RuleServiceHelper.class);
  /**
   * A rule with empty when and then sections, no-loop set, in its own agenda group and activation
   * group; it is appended to generated DRL and is the whole content of getEmptyRuleResource.
   */
  private static final String EMPTY_RULE = "rule \"defaultEmpty\"\n" +
      "    agenda-group \"EmptyAgendaGroup\"\n" +
      "    activation-group \"EmptyActivationGroup\"\n" +
      "    no-loop true\n" +
      "when\n" +
      "then\n" +
      "end";

  /**
   * Each matched rule with a non-blank result needs an extJSONStr holding pExt with a policyId,
   * and that id must belong to a policy in policyList, because its mode is read below without a
   * null check.
   */
  public static List<Map<String, Object>> getSceneResultJson(SceneObject sceneObject, Set<PolicyCache> policyList) {
    Map<String, String> matchedResults = sceneObject.getMatchedResults();
    List<Map<String, Object>> matchedRuleList = sceneObject.getMatchedRuleList();
    //策略结果Map Key 策略id
    Map<String, Map<String, Object>> policyResultMap = Maps.newHashMapWithExpectedSize(16);
    Map<String, String> ruleOrgNumMap = Maps.newHashMapWithExpectedSize(16);
    // Keyed by the policy id as a string so it matches the pExt policyId; on duplicate ids the
    // first policy is kept.
    Map<String, PolicyCache> policyCacheMap = policyList.stream().collect(
        Collectors.toMap(policy -> policy.getPolicyId().toString(), policy -> policy, (k1, k2) -> k1));
    //遍历命中规则，输出rule结果
    for (Map<String, Object> matchRule : matchedRuleList) {
      // Results are looked up by the rule's DRL name, and a matched rule whose result is blank
      // contributes nothing, not even its organization numbers.
      String ruleResult = matchedResults.get(matchRule.get("ruleDrlName"));
      if (StringUtils.isNotBlank(ruleResult)) {
        String extJSONStr = (String) matchRule.get("extJSONStr");
        JSONObject extObj = JSON.parseObject(extJSONStr);
        JSONObject policyExt = extObj.getJSONObject("pExt");
        JSONObject ruleExt = extObj.getJSONObject("rExt");
        //获取rule结果json
        Map<String, Object> ruleResultJson = getRuleResultJson(sceneObject, matchRule, ruleExt, ruleResult);
        //所有结果人员组织
        ruleOrgNumMap.put((String) matchRule.get("ruleDesignId"), extObj.getString("resultOrgNums"));
        //rule添加到policy
        String policyId = (String) policyExt.get("policyId");
        // The first rule seen for a policy creates the entry; later rules for the same policy are
        // appended to that entry's ruleResults list.
        Map<String, Object> policyResult = policyResultMap.get(policyId);
        if (policyResult != null) {
          List<Map<String, Object>> ruleResults = (List<Map<String, Object>>) policyResult.get("ruleResults");
          ruleResults.add(ruleResultJson);
        } else {
          policyResult = Maps.newHashMapWithExpectedSize(16);
          policyResult.put("policyNumber", matchRule.get("policyNumber"));
          // pExt is copied after policyNumber, so a policyNumber key inside pExt overrides the one
          // from the matched rule.
          policyResult.putAll(policyExt);
          policyResult.put("ruleResults", Lists.newArrayList(ruleResultJson));
          policyResult.put("policyMode", policyCacheMap.get(policyId).getMode());
          policyResultMap.put(policyId, policyResult);
        }
      }
    }
    //收集花名册结果信息
    handleRosterResult(sceneObject, policyResultMap);
    //收集默认结果信息
    handleDefaultResult(sceneObject, policyList, policyResultMap);
    //处理最小组织优先
    handleOrgMinFirst(sceneObject, policyCacheMap, policyResultMap, ruleOrgNumMap);
    // Order follows the HashMap, not the order of matched rules.
    return Lists.newArrayList(policyResultMap.values());
  }

  /**
   * 处理最小组织优先场景
   *
   * @param sceneObject    场景对象
   * @param policyCacheMap 策略列表
   * @param policyResultMap 结果map
   * @param ruleOrgNumMap    规则对应组织编号映射
   */
  private static void handleOrgMinFirst(SceneObject sceneObject, Map<String, PolicyCache> policyCacheMap,
      Map<String, Map<String, Object>> policyResultMap, Map<String, String> ruleOrgNumMap) {
    Map<String, Object> inputParamMap = sceneObject.getInputParams();
    // Only entries in policyResultMap are visited, so roster-only and default-only entries pass
    // through but have no ruleResults to narrow.
    for (Map.Entry<String, Map<String, Object>> resultMapEntry : policyResultMap.entrySet()) {
      PolicyCache policyCache = policyCacheMap.get(resultMapEntry.getKey());
      // A null isMinFirst flag is treated as false.
      if (policyCache == null || policyCache.isMinFirst() == null || !policyCache.isMinFirst()) {
        continue;
      }
      //最小组织优先
      Long adminOrgId = SceneObjValueTool.getAdminOrgId(policyCache.getOrgParam(), inputParamMap);
      // The admin org id comes from the input parameter named by the policy's org parameter; its
      // long number lists the organization path with levels separated by "!".
      String structLongNumber = sceneObject.getAdminOrgLongNumbers().get(adminOrgId);
      logger.info("handleOrgMinFirst_structLongNumber: {}", structLongNumber);
      // 策略下规则结果集合
      List<Map<String, Object>> ruleResults =
          (List<Map<String, Object>>) resultMapEntry.getValue().get("ruleResults");
      logger.info("handleOrgMinFirst_ruleResults: {}", ruleResults);
      if (!HRStringUtils.isEmpty(structLongNumber) && ruleResults != null && !ruleResults.isEmpty()) {
        //找到组织层级最小的规则
        List<Map<String, Object>> smallestRules = Lists.newArrayListWithCapacity(16);
        // 层级长编码根据“!”拆分
        String[] nums = structLongNumber.split("!");
        // Walks from the last segment toward the first and stops at the first level matched by any
        // rule; for "A!B!C" it tries C, then B, then A.
        for (int i = nums.length - 1; i >= 0; i--) {
          // 找到最小组织对应的规则
          smallestRules = findSmallestRule(nums[i], ruleResults, ruleOrgNumMap);
          if (!smallestRules.isEmpty()) {
            break;
          }
        }
        logger.info("handleOrgMinFirst_smallestRules: {}", smallestRules);

        String policyMode = policyCache.getMode();
        logger.info("handleOrgMinFirst_policyMode: {}", policyMode);
        //rule结果覆盖policy
        Map<String, Object> value = resultMapEntry.getValue();
        List<Map<String, Object>> ruleResultList = (List<Map<String, Object>>) value.get("ruleResults");
        // This is the same list object fetched as ruleResults, so clearing it rewrites the policy
        // entry in place; if no level matched, FullMatch leaves it empty.
        ruleResultList.clear();
        // FullMatch keeps every rule matched at the chosen level; any other mode keeps one rule,
        // the one with the lowest ruleOrder.
        if (HRStringUtils.equals(policyMode, "FullMatch")) {
          ruleResultList.addAll(smallestRules);
        } else {
          Map<String, Object> smallestRule = findOrderMinRule(smallestRules);
          logger.info("handleOrgMinFirst_MIN_smallestRule: {}", smallestRule);
          ruleResultList.clear();
          ruleResultList.add(smallestRule);
        }
      }
    }
  }

  /**
   * 获取排序最小的规则
   *
   * @param ruleResultList 规则结果集
   * @return 规则结果
   */
  private static Map<String, Object> findOrderMinRule(List<Map<String, Object>> ruleResultList) {
    // With an empty input the result is a new empty map, which the caller still adds as the single
    // rule result.
    Map<String, Object> smallestRule = Maps.newHashMapWithExpectedSize(16);
    if (!ruleResultList.isEmpty()) {
      smallestRule = ruleResultList.get(0);
      // ruleOrder is held as a string and parsed; a non-numeric value throws
      // NumberFormatException. Because the comparison is strict, ties keep the earlier rule:
      // orders "3", "1", "1" select the second entry.
      int minOrder = Integer.parseInt((String) smallestRule.get("ruleOrder"));
      for (int i = 1; i < ruleResultList.size(); i++) {
        int ruleOrder = Integer.parseInt((String) ruleResultList.get(i).get("ruleOrder"));
        if (ruleOrder < minOrder) {
          minOrder = ruleOrder;
          smallestRule = ruleResultList.get(i);
        }
      }
    }
    return smallestRule;
  }

  /**
   * 查找组织层级编码对应的规则
   *
   * @param smallestOrgNum 组织层级编码
   * @param ruleResults    规则结果集
   * @param ruleOrgNumMap  规则对应组织编号映射
   * @return 规则
   */
  private static List<Map<String, Object>> findSmallestRule(String smallestOrgNum, List<Map<String, Object>> ruleResults,
      Map<String, String> ruleOrgNumMap) {
    // Collects every rule whose recorded organization numbers contain the given level number;
    // rules with no recorded numbers are skipped.
    List<Map<String, Object>> smallestRuleResults = Lists.newArrayListWithCapacity(10);
    for (Map<String, Object> ruleResult : ruleResults) {
      // 规则编号 ruleDesignId
      String ruleDesignId = (String) ruleResult.get("ruleDesignId");
      // 规则对应组织编号
      String orgNumStr = ruleOrgNumMap.get(ruleDesignId);
      if (HRStringUtils.isEmpty(orgNumStr)) {
        continue;
      }
      // 规则对应组织编号集合
      Set orgNums = SerializationUtils.fromJsonString(orgNumStr, Set.class);
      if (orgNums.contains(smallestOrgNum)) {
        smallestRuleResults.add(ruleResult);
      }
    }
    return smallestRuleResults;

  }

  /**
   * 获取规则对应结果json
   *
   * @param sceneObject  场景对象
   * @param matchRule    命中规则
   * @param ruleExt      规则扩展信息
   * @param fieldJsonStr 规则结果json
   * @return 规则结果
   */
  private static Map<String, Object> getRuleResultJson(SceneObject sceneObject, Map<String, Object> matchRule,
      JSONObject ruleExt, String fieldJsonStr) {
    //获取rule结果
    Map<String, Object> processedMatchRule = Maps.newHashMapWithExpectedSize(3);
    // ruleDesignId is put first, so a ruleDesignId key inside rExt overrides it.
    processedMatchRule.put("ruleDesignId", matchRule.get("ruleDesignId"));
    processedMatchRule.putAll(ruleExt);
    // The raw result string is converted by RuleResultTransferTool into a list of field result
    // maps for this scene.
    List<Map<String, Object>> matchResults = RuleResultTransferTool.transferFieldJson(sceneObject, fieldJsonStr);
    processedMatchRule.put("matchResults", matchResults);
    return processedMatchRule;
  }

  /**
   * 构建默认结果信息
   *
   * @param sceneObject     场景对象
   * @param policyList      策略集合
   * @param policyResultMap 返回结果map
   */
  private static void  handleDefaultResult(SceneObject sceneObject, Set<PolicyCache> policyList,
      Map<String, Map<String, Object>> policyResultMap) {
    policyList.forEach(policy -> {
      // A policy is skipped when it already has an entry, from matched rules or roster, or is not
      // flagged to return a default.
      if (policyResultMap.get(String.valueOf(policy.getPolicyId())) != null || !policy.isReturnDefault()) {
        return;
      }
      //信息收集
      List<Map<String, Object>> defaultResult = RuleResultTransferTool.transferFieldJson4Param(sceneObject,
          policy.getResults());
      // A default that converts to null or an empty list adds no entry.
      if (defaultResult == null || defaultResult.isEmpty()) {
        return;
      }
      Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
      policyResult.put("policyId", String.valueOf(policy.getPolicyId()));
      policyResult.put("policyNumber", policy.getPolicyNumber());
      policyResult.put("policyMode", policy.getMode());
      policyResult.put("defaultResults", defaultResult);
      // The key was checked absent above, so putIfAbsent behaves as put here.
      policyResultMap.putIfAbsent(String.valueOf(policy.getPolicyId()), policyResult);
    });
  }

  /**
   * 构建花名册结果
   *
   * @param sceneObject     场景对象
   * @param policyResultMap 返回结果map
   */
  private static void handleRosterResult(SceneObject sceneObject, Map<String, Map<String, Object>> policyResultMap) {
    // Roster entries carry only rosterResults; put replaces any entry already built from matched
    // rules for the same policy.
    sceneObject.getMatchRoster().forEach(policy -> {
      Map<String, Object> policyResult = Maps.newHashMapWithExpectedSize(16);
      //信息收集
      List<Map<String, Object>> rosterResult = RuleResultTransferTool.transferFieldJson4Param(sceneObject,
          policy.getRosterResult());
      // An empty roster result leaves any existing entry for that policy untouched.
      if (rosterResult.isEmpty()) {
        return;
      }
      policyResult.put("policyId", String.valueOf(policy.getPolicyId()));
      policyResult.put("policyNumber", policy.getPolicyNumber());
      policyResult.put("policyMode", policy.getMode());
      policyResult.put("rosterResults", rosterResult);
      policyResultMap.put(String.valueOf(policy.getPolicyId()), policyResult);
    });
  }

  /**
   * The list must be non-empty; its first item supplies the package, kbase key and the header part
   * of the DRL.
   */
  public static Resource getRuleResourceByMap(List<Map<String, String>> rules) {
    StringBuilder sb = new StringBuilder();
    //表头
    sb.append(rules.get(0).get("rulecontent")).append("\r\n\r\n");
    //追加后续规则
    for (int i = 1; i < rules.size(); i++) {
      String content = rules.get(i).get("rulecontent");
      // Later items drop everything before their first "rule " so headers are not repeated;
      // content without "rule " makes indexOf return -1 and substring throw.
      sb.append(content.substring(content.indexOf("rule "))).append("\r\n\r\n");
    }
    //空规则
    sb.append(EMPTY_RULE);
    // Package "a.b" with kbase key "k" gives the source path "a/b/k.drl".
    String resourcesPath = rules.get(0).get("packagename").replace('.', '/') + "/" + rules.get(0).get("kbasekey")
        + ".drl";
    // Encoded as UTF-8 and typed as DRL so the rule engine compiles it under that path.
    return ResourceFactory.newByteArrayResource(sb.toString().getBytes(StandardCharsets.UTF_8)).setSourcePath(
        resourcesPath).setResourceType(ResourceType.DRL);
  }

  public static Resource getEmptyRuleResource(String packageName, String kbaseKey) {
    // Same path scheme as the other builders, but the content is EMPTY_RULE alone, with no package
    // header.
    String resourcesPath = packageName.replace('.', '/') + "/" + kbaseKey + ".drl";
    return ResourceFactory.newByteArrayResource(EMPTY_RULE.getBytes(StandardCharsets.UTF_8)).setSourcePath(
        resourcesPath).setResourceType(ResourceType.DRL);
  }

  /**
   * 拼接规则drl
   *
   * @param rules        规则集合
   * @param containRules 是否追加空规则
   * @return 规则资源
   */
  public static Resource getRuleResourceByCollection(DynamicObjectCollection rules, boolean containRules) {
    StringBuilder updateRuleSB = new StringBuilder();
    // Same assembly as getRuleResourceByMap, but items are separated by one CRLF instead of two
    // and the empty rule is optional.
    updateRuleSB.append(rules.get(0).getString("rulecontent")).append("\r\n");
    for (int i = 1; i < rules.size(); i++) {
      String content = rules.get(i).getString("rulecontent");
      updateRuleSB.append(content.substring(content.indexOf("rule "))).append("\r\n");
    }
    // When false, the output contains only the supplied rules.
    if (containRules) {
      //空规则
      updateRuleSB.append(EMPTY_RULE);
    }
    String updateRulePath = rules.get(0).getString("packagename").replace('.', '/')
        + "/" + rules.get(0).getString("kbasekey") + ".drl";
    return ResourceFactory.newByteArrayResource(
        updateRuleSB.toString().getBytes(StandardCharsets.UTF_8)).setSourcePath(updateRulePath).setResourceType(
        ResourceType.DRL);
  }

}
