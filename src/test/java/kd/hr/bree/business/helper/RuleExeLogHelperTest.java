/*
 * Checks the brm_exelog rows that RuleExeLogHelper writes for a single response, for a batch of
 * responses and for a batch whose parameters were empty. The row is saved off the calling thread,
 * so each test polls by the current trace id instead of reading right after the call. The setup
 * lays a scene with its business app and two named policies, so the log can carry their names.
 */
package kd.hr.bree.business.helper;

import static kd.hr.bree.business.helper.Rows.row;
import static kd.hr.bree.business.helper.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.common.constants.ResultEnum;
import kd.hr.bree.common.constants.RuleConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RuleExeLogHelperTest {
    private static final long POLICY = 1500000000000001001L;

    @BeforeEach
    void account() {
        // Sets the account whose store receives the scene, the policies and the logs.
        RequestContextCreator.createForPreheat("tenant1", "1500000000000000001");
        save("brm_scene", row("id", 1500000000000000501L, "number", "S01", "name", "Salary",
                "bizappid", row("id", 1500000000000000502L, "name", "HR")));
        save("brm_policy_edit", row("id", POLICY, "name", "A"), row("id", POLICY + 1, "name", "B"));
    }

    @Test
    void saveExeLogSavesTheSceneTheTraceAndEachPolicysResultType() throws InterruptedException {
        Map<String, Object> response = new HashMap<>();
        response.put("sceneNumber", "S01");
        response.put("executeStartTime", "2026-12-17 10:00:00");
        response.put("responseCode", ResultEnum.SUCCESS.getCode());
        // One character over the limit; the saved errormsg is expected to hold ERR_MSG_LENGTH - 1,
        // that is 1999, characters.
        response.put("errorMsg", "e".repeat(RuleConstants.ERR_MSG_LENGTH + 1));
        // Policy A has both rule and default results and policy B only rule results; the expected
        // summary names A's default results and B's rule results, so default results are named
        // when both are present.
        response.put("policyResults", List.of(
                Map.of("policyId", String.valueOf(POLICY), "ruleResults", List.of(Map.of()), "defaultResults", List.of(Map.of())),
                Map.of("policyId", String.valueOf(POLICY + 1), "ruleResults", List.of(Map.of()))));

        RuleExeLogHelper.saveExeLog(response);

        DynamicObject log = awaitLog();
        // isbatch is "0" for a single response; the scene and app names come from the brm_scene
        // row found by sceneNumber.
        assertEquals(List.of("0", "Salary", "HR", RuleConstants.ERR_MSG_LENGTH - 1, "A: 默认结果; B: 规则结果; "),
                List.of(log.getString("isbatch"), log.getString("scenename"), log.getString("bizapp"),
                        log.getString("errormsg").length(), log.getString("policyresults")));
    }

    @Test
    void saveExeListLogCountsTheResponsesOfABatch() throws InterruptedException {
        // Only the first response carries sceneNumber, yet the log gets the scene name. Two
        // responses say success and one says SystemException, and "other" counts only in the total
        // of 4.
        List<Map<String, Object>> responses = List.of(Map.of("sceneNumber", "S01", "responseDesc", "success"),
                Map.of("responseDesc", "success"), Map.of("responseDesc", "SystemException"), Map.of("responseDesc", "other"));

        RuleExeLogHelper.saveExeListLog(responses, new Date(), 5L);

        DynamicObject log = awaitLog();
        assertEquals(List.of("1", "Salary", "总计 : 4 ; 成功执行 : 2 ; 系统异常 : 1 ; "),
                List.of(log.getString("isbatch"), log.getString("scenename"), log.getString("batchresult")));
    }

    @Test
    void saveParamsEmptyListLogKeepsTheFirstErrorMessage() throws InterruptedException {
        // Of the two error messages only the first, "no input", becomes the batch result.
        RuleExeLogHelper.saveParamsEmptyListLog("S01", List.of(Map.of("errorMsg", "no input"), Map.of("errorMsg", "other")),
                new Date(), 5L);

        assertEquals("no input", awaitLog().getString("batchresult"));
    }

    /** The log of this trace, which a pool thread saves. */
    private static DynamicObject awaitLog() throws InterruptedException {
        HRBaseServiceHelper logs = new HRBaseServiceHelper("brm_exelog");
        QFilter trace = new QFilter("traceid", "=", RequestContext.get().getTraceId());
        String fields = "isbatch,scenename,bizapp,errormsg,policyresults,batchresult";
        // Polls up to 200 times, 25 ms apart, about five seconds, then returns null if no row
        // appears, so the test fails on a null log instead of hanging.
        for (int i = 0; i < 200 && logs.queryOne(fields, trace) == null; i++) {
            Thread.sleep(25);
        }
        return logs.queryOne(fields, trace);
    }
}
