/*
 * Evaluates formula targets by replacing each $name$ placeholder in an expression with a value,
 * then handing the filled text to HRFunctionHelper. The scene path looks values up through
 * SceneObjValueTool, quotes text values, and gathers results keyed by target; the pre-execute path
 * takes raw values straight from the map. Placeholder names are found by getExprVariables, and a
 * missing value turns the whole expression into "", which the scene path skips.
 */
package kd.hr.bree.business.rule;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.common.constants.ParamTypeEnum;
import kd.hr.bree.common.model.TargetCache;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.bree.common.tool.SceneObjValueTool;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class FunctionTargetExecutor {
    private static final Log LOGGER = LogFactory.getLog(FunctionTargetExecutor.class);

    private FunctionTargetExecutor() {
    }

    /**
     * 根据场景对象的数据，批量执行规则和子规则的公式指标
     *
     * @param inputParams        数据
     * @param functionTargetCol    所有公式指标
     * @return 返回
     */
    public static Map<String, Object> executeForScene(Map<String, Object> inputParams, Set<TargetCache> functionTargetCol) {
        // Targets whose expression cannot be filled or whose run fails get no entry here, so
        // callers must allow for absent keys.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        for (TargetCache target : functionTargetCol) {
            String expression = target.getTargetContent();
            expression = fillVariable(expression, inputParams);
            if (HRStringUtils.isEmpty(expression)) {
                continue;
            }

            // Each target's failure is logged and swallowed so one bad formula does not stop the
            // rest of the batch.
            try {
                Object result = execute(expression);
                resultMap.put(RuleNamesTool.getTargetMapKey(target.getTargetId().toString()), result);
            } catch (Exception ex) {
                String msg = String.format(Locale.ROOT, "function_target_execute_error: targetId: '%s', expression: '%s' execute error.",
                        target.getTargetId(), expression);
                LOGGER.error(msg, ex);
            }
        }
        return resultMap;
    }

    /**
     * 规则下的指标引擎预执行，返回结果值
     *
     * @param expression  表达式
     * @param inputParams 数据
     * @return 结果值
     */
    public static Object executeForOne(String expression, Map<String, Object> inputParams) throws Exception {
        // Unlike the scene path, values go in through String.valueOf with no quoting, and any
        // exception from the run reaches the caller.
        expression = fillVariableForPreExecute(expression, inputParams);
        return execute(expression);
    }

    /**
     * 执行函数表达式
     *
     * @param expression 表达式
     * @return 结果
     */
    private static Object execute(String expression) throws Exception {
        // Passes null as the second argument; only the filled expression text drives the
        // evaluation.
        return HRFunctionHelper.executeFunction(expression, null);
    }

    /**
     * Returns the expression with every placeholder filled, or "" as soon as any variable resolves
     * to null.
     */
    private static String fillVariable(String expression, Map<String, Object> inputParams) {
        Set<String> variables = getExprVariables(expression);
        String strValue;
        for (String var : variables) {
            Object value = SceneObjValueTool.getValueByField(var, ParamTypeEnum.OTHER, inputParams, null);
            // Strings, dates and locale values are wrapped in double quotes so they appear as
            // quoted literals in the expression, with their backslashes and double quotes escaped.
            // Other values go in as their String.valueOf text.
            if (value instanceof String) {
                strValue = "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            } else if (value instanceof Date) {
                // Dates are formatted and quoted but not escaped.
                strValue = HRDateTimeUtils.formatDate((Date) value);
                strValue = "\"" + strValue + "\"";
            } else if (value instanceof OrmLocaleValue) {
                OrmLocaleValue ormValue = (OrmLocaleValue) value;
                strValue = "\"" + String.valueOf(ormValue.getLocaleValue()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            } else {
                strValue = String.valueOf(value);
            }

            if (value != null) {
                // String.replace swaps every occurrence, so a name used several times is filled in
                // one step.
                expression = expression.replace("$" + var + "$", strValue);
            } else {
                LOGGER.error("parse_function_target_error: expression: '{}' lacks parameter value '{}' error.", expression, var);
                return "";
            }
        }
        return expression;
    }

    private static String fillVariableForPreExecute(String expression, Map<String, Object> inputParams) {
        Set<String> variables = getExprVariables(expression);
        for (String var : variables) {
            Object value = inputParams.get(var);
            if (value != null) {
                expression = expression.replace("$" + var + "$", String.valueOf(value));
            } else {
                LOGGER.error("parse_function_target_error: expression: '{}' lacks parameter value '{}' error.", expression, var);
                return "";
            }
        }
        return expression;
    }

    /**
     * Walks the text once and toggles on each '$': characters between an opening and a closing '$'
     * form a name. For "$a$+$b$" the first '$' opens, 'a' is collected, the next '$' closes and
     * adds "a", '+' is ignored, then "b" is added the same way, giving {a, b}. "$$" adds nothing,
     * and a trailing unclosed "$c" is never added.
     */
    private static Set<String> getExprVariables(String expression) {
        Set<String> varSet = new HashSet<>();
        StringBuilder varSb = new StringBuilder();
        boolean flag = false;
        for (int i = 0; i < expression.length(); i++) {
            char ex = expression.charAt(i);
            if (ex != '$' && flag) {
                varSb.append(ex);
            }

            if (ex == '$') {
                flag = !flag;
            }

            if (!flag && varSb.length() > 0) {
                varSet.add(varSb.toString());
                varSb = new StringBuilder();
            }
        }
        return varSet;
    }

}
