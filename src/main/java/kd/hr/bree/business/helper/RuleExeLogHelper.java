/*
 * Builds execution log records for the brm_exelog entity from rule engine responses and saves them
 * on a four-thread pool, so callers do not wait on the write. A single call maps one response,
 * adding the scene name, the application and a per-policy summary of the result kind produced. A
 * batch call counts response descriptions into a totals line, and a third entry point logs a
 * failed parameter check. Every record starts from a common template holding the init fields and
 * the request trace id. Building runs on the caller's thread, and exceptions there are logged as
 * warnings rather than thrown.
 */
package kd.hr.bree.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.constants.RuleConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * hr-bree-business
 * 实体服务类
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RuleExeLogHelper {

    private static final String ENTITY_RULE_EXE_LOG = "brm_exelog";
    // These entity-bound helpers are shared by all calls, including the pool threads that run
    // saveOne.
    private static final HRBaseServiceHelper EXE_LOG_HELPER = new HRBaseServiceHelper(ENTITY_RULE_EXE_LOG);
    private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("brm_scene");
    private static final HRBaseServiceHelper POLICY_HELPER = new HRBaseServiceHelper("brm_policy_edit");
    private static final Log LOGGER = LogFactory.getLog(RuleExeLogHelper.class);
    private static final String INIT_DATA_SOURCE = "initdatasource";
    private static final String INIT_STATUS = "initstatus";
    private static final String INIT_BATCH = "initbatch";

    private static final String THREAD_POOL_NAME = "RuleExeLogHelper";
    // A fixed pool of four threads; save tasks queue here and run after the public method returns.
    private static final ExecutorService poolExecutor = ThreadPools.newExecutorService(THREAD_POOL_NAME, 4);

    /**
     * 单次调用，通过RespMap转换为执行log实体，异步存入数据库
     * @param responseMap 规则引擎的响应Map
     */
    public static void saveExeLog(final Map<String, Object> responseMap) {
        try {
            // The record is built before submission, so the trace id and the response map are read
            // on the caller's thread; only saveOne runs on the pool.
            DynamicObject dyObj = generateDyObjByRespMap(responseMap);
            poolExecutor.execute(() -> EXE_LOG_HELPER.saveOne(dyObj));
        } catch (Exception ex) {
            // Failures while building or submitting are logged and swallowed; exceptions inside
            // saveOne occur on a pool thread and are not caught here.
            LOGGER.warn("save callRuleEngine execute log (brm_exelog) Exception! ", ex);
        }
    }

    /**
     * 通过RespMap，构造执行日志实体
     * @param responseMap 规则引擎的响应Map
     * @return 执行日志实体
     */
    private static DynamicObject generateDyObjByRespMap(Map<String, Object> responseMap) {
        DynamicObject ruleExeLog = generateEmptyDyObj();

        // isbatch "0" marks a single-call record; batch records use "1".
        ruleExeLog.set("isbatch", "0");
        String dateStr = (String)responseMap.get("executeStartTime");
        try {
            ruleExeLog.set("exestarttime", HRDateTimeUtils.parseDate(dateStr));
        } catch (Exception ex) {
            // A missing or unparsable start time is logged and the field left unset, so the rest
            // of the record is still built.
            LOGGER.error("parse execute start Exception:", ex);
        }
        ruleExeLog.set("execosttime", responseMap.get("executeCostTime"));
        ruleExeLog.set("responsecode", responseMap.get("responseCode"));
        ruleExeLog.set("responsedesc", responseMap.get("responseDesc"));
        String errMsg = (String)responseMap.get("errorMsg");
        // Error messages longer than ERR_MSG_LENGTH are shortened before storing; null, empty or
        // short ones are stored unchanged.
        if (StringUtils.isNotEmpty(errMsg) && errMsg.length() > RuleConstants.ERR_MSG_LENGTH) {
            ruleExeLog.set("errormsg", errMsg.substring(0, RuleConstants.ERR_MSG_LENGTH - 1));
        } else {
            ruleExeLog.set("errormsg", errMsg);
        }

        QFilter numberFilter = new QFilter("number", "=", responseMap.get("sceneNumber"));
        // The scene name and its application name are copied only when a scene matches the number;
        // otherwise both stay unset.
        DynamicObject sceneObj = SCENE_HELPER.queryOne("id,number,name,bizappid.id,bizappid.number,bizappid.name", new QFilter[]{ numberFilter });
        if (sceneObj != null) {
            ruleExeLog.set("scenename", sceneObj.getString("name"));
            ruleExeLog.set("bizapp", sceneObj.getString("bizappid.name"));
        }
        // Only a successful response gets a policy summary; failures keep just code, description
        // and error message.
        if (ResultEnum.SUCCESS.getCode().equals(responseMap.get("responseCode"))) {
            List<Map<String, Object>> policyResults = (List<Map<String, Object>>) responseMap.getOrDefault("policyResults", new ArrayList<>());
            // getOrDefault covers only a missing key; an explicit null value is caught by the null
            // check here.
            if (policyResults == null || policyResults.isEmpty()) {
                return ruleExeLog;
            }
            Map<Long, String> policyResultMap = new HashMap<>();
            // Each policy maps to one result kind. The checks run in rule, default, roster order
            // and later puts overwrite, so a policy with both rule and roster results is recorded
            // as rosterResults.
            policyResults.forEach(singlePolicy -> {
                List<Map<String, Object>> ruleResults = (List<Map<String, Object>>)singlePolicy.getOrDefault("ruleResults", new ArrayList<>());
                if (ruleResults != null && !ruleResults.isEmpty()) {
                    // policyId arrives as a numeric string and is parsed so it matches the Long id
                    // read back from the database.
                    policyResultMap.put(Long.parseLong((String)singlePolicy.get("policyId")),"ruleResults");
                }
                List<Map<String, Object>> defaultResults = (List<Map<String, Object>>)singlePolicy.getOrDefault("defaultResults", new ArrayList<>());
                if (defaultResults != null && !defaultResults.isEmpty()) {
                    policyResultMap.put(Long.parseLong((String)singlePolicy.get("policyId")), "defaultResults");
                }
                List<Map<String, Object>> rosterResults = (List<Map<String, Object>>)singlePolicy.getOrDefault("rosterResults", new ArrayList<>());
                if (rosterResults != null && !rosterResults.isEmpty()) {
                    policyResultMap.put(Long.parseLong((String)singlePolicy.get("policyId")), "rosterResults");
                }
            });
            QFilter idFilter = new QFilter("id", "in", policyResultMap.keySet().toArray());
            // Names are looked up only for policies that produced some result.
            DynamicObject[] policyListDB = POLICY_HELPER.query("id,number,name,policymode", new QFilter[]{ idFilter });
            StringBuilder policyResultDesc = new StringBuilder();
            // Produces text such as "PolicyA: <rule label>; PolicyB: <roster label>; ", with
            // labels loaded through ResManager and entries in query result order.
            for (DynamicObject policy: policyListDB) {
                policyResultDesc.append(policy.get("name")).append(": ");
                String resultType = policyResultMap.get(policy.getLong("id"));
                switch (resultType) {
                    case "ruleResults":
                        policyResultDesc.append(ResManager.loadKDString("规则结果", "RuleExeLogHelper_0", "hrmp-bree-business")).append("; ");
                        break;
                    case "defaultResults":
                        policyResultDesc.append(ResManager.loadKDString("默认结果", "RuleExeLogHelper_1", "hrmp-bree-business")).append("; ");
                        break;
                    case "rosterResults":
                        policyResultDesc.append(ResManager.loadKDString("名单结果", "RuleExeLogHelper_2", "hrmp-bree-business")).append("; ");
                        break;
                }
            }
            ruleExeLog.set("policyresults", policyResultDesc.toString());
        }
        return ruleExeLog;
    }

    /**
     * 批量执行，根据rule-engine返回的响应列表，构造出包装信息，生成日志，存入数据库
     * @param responseList 规则引擎的响应Map列表
     * @param startTime 调用开始时间
     * @param costTime 调用耗费时间
     */
    public static void saveExeListLog(final List<Map<String, Object>> responseList,
                                      final Date startTime, final long costTime) {
        try {
            DynamicObject dyObj = generateDyObjByRespList(responseList, startTime, costTime);
            poolExecutor.execute(() -> EXE_LOG_HELPER.saveOne(dyObj));
        } catch (Exception ex) {
            LOGGER.warn("save batchCallRuleEngine execute log (brm_exelog) Exception! ", ex);
        }
    }

    /**
     * 批量执行，根据rule-engine返回的响应列表，构造出包装信息，生成日志对象
     * @param responseList 规则引擎的响应Map列表
     * @param startTime 调用开始时间
     * @param costTime 调用耗费时间
     * @return 日志实体对象
     */
    private static DynamicObject generateDyObjByRespList(final List<Map<String, Object>> responseList,
                                                         final Date startTime, final long costTime) {
        // The scene comes from the first response, so the list must be non-empty and the whole
        // batch is logged under one scene; an empty list throws here and is logged by
        // saveExeListLog.
        final String sceneNum = (String) responseList.get(0).get("sceneNumber");

        final DynamicObject ruleExeLog = buildBasicDyObjForList(sceneNum, startTime, costTime);

        int successCount = 0;
        int sysEx = 0;
        int bizEx = 0;
        for (Map<String, Object> respMap: responseList) {
            String respDesc = (String) respMap.get("responseDesc");
            // Descriptions other than the three named ones count only toward the total; a null
            // description makes the string switch throw, and then no record is saved.
            switch (respDesc) {
                case "success":
                    successCount++;
                    break;
                case "SystemException":
                    sysEx++;
                    break;
                case "KDBizException":
                    bizEx++;
                    break;
            }
        }

        StringBuilder batchResult = new StringBuilder();
        // For example, 5 responses with 3 "success" and 2 "SystemException" give "total : 5 ;
        // success : 3 ; system error : 2 ; " in the loaded labels; zero counts are left out.
        batchResult.append(ResManager.loadKDString("总计", "RuleExeLogHelper_3", "hrmp-bree-business")).append(" : ").append(responseList.size()).append(" ; ");
        if (successCount > 0) {
            batchResult.append(ResManager.loadKDString("成功执行", "RuleExeLogHelper_4", "hrmp-bree-business")).append(" : ").append(successCount).append(" ; ");
        }
        if (sysEx > 0) {

            batchResult.append(ResManager.loadKDString("系统异常", "RuleExeLogHelper_5", "hrmp-bree-business")).append(" : ").append(sysEx).append(" ; ");
        }
        if (bizEx > 0) {
            batchResult.append(ResManager.loadKDString("业务异常", "RuleExeLogHelper_6", "hrmp-bree-business")).append(" : ").append(bizEx).append(" ; ");
        }
        ruleExeLog.set("batchresult", batchResult.toString());

        return ruleExeLog;
    }

    /**
     * 参数校验未通过，直接将检查异常结果直接到日志中
     * @param sceneNumber 场景编号
     * @param responseList 检验错误结果
     * @param startTime 时间
     * @param costTime 时间
     */
    public static void saveParamsEmptyListLog(final String sceneNumber, final List<Map<String, Object>> responseList,
                                              final Date startTime, final long costTime) {
        try {
            final DynamicObject ruleExeLog = buildBasicDyObjForList(sceneNumber, startTime, costTime);
            // The first response's errorMsg becomes the batch result; an empty list makes get(0)
            // throw, which the warning below logs.
            ruleExeLog.set("batchresult", responseList.get(0).get("errorMsg"));

            poolExecutor.execute(() -> EXE_LOG_HELPER.saveOne(ruleExeLog));
        } catch (Exception ex) {
            LOGGER.warn("save batchCallRuleEngine execute log (brm_exelog) Exception! ", ex);
        }
    }

    /**
     * 生成一个空的执行日志实体
     * @return 执行日志实体
     */
    private static DynamicObject generateEmptyDyObj() {
        DynamicObject ruleExeLog = EXE_LOG_HELPER.generateEmptyDynamicObject();
        // Every record, single or batch, starts with these init values: data source "0", status
        // "2", batch 0.
        ruleExeLog.set(INIT_DATA_SOURCE, "0");
        ruleExeLog.set(INIT_STATUS, "2");
        ruleExeLog.set(INIT_BATCH, 0);
        // The trace id ties the log record to the request that produced it.
        ruleExeLog.set("traceid", RequestContext.get().getTraceId());

        return ruleExeLog;
    }

    /**
     * 构建一个批量执行的日志实体，并从数据库中查询出场景名称和所属应用
     * @param sceneNumber 场景编号
     * @param startTime 时间
     * @param costTime 时间
     * @return 执行日志实体
     */
    private static DynamicObject buildBasicDyObjForList(String sceneNumber, Date startTime, long costTime) {
        DynamicObject ruleExeLog = generateEmptyDyObj();
        ruleExeLog.set("isbatch", "1");
        ruleExeLog.set("exestarttime", startTime);
        ruleExeLog.set("execosttime", costTime);

        // A null or empty scene number skips the lookup, leaving scene name and application unset.
        if (StringUtils.isNotEmpty(sceneNumber)) {
            QFilter numberFilter = new QFilter("number", "=", sceneNumber);
            DynamicObject sceneObj = SCENE_HELPER.queryOne("id,number,name,bizappid.id,bizappid.number,bizappid.name", new QFilter[]{ numberFilter });
            if (sceneObj != null) {
                ruleExeLog.set("scenename", sceneObj.getString("name"));
                ruleExeLog.set("bizapp", sceneObj.getString("bizappid.name"));
            }
        }

        return ruleExeLog;
    }

}
