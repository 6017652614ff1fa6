/*
 * Checks FunctionTargetExecutor: executeForScene replaces each target's $name$ placeholders with
 * the matching input and evaluates the expression. It keys each result as "target_" plus the
 * target id. executeForOne evaluates a single filled expression.
 */
package kd.hr.bree.business.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import kd.hr.bree.common.model.TargetCache;

import org.junit.jupiter.api.Test;

class FunctionTargetExecutorTest {

    @Test
    void executeForSceneFillsTheVariablesAndLeavesOutATargetWithoutAValue() {
        Map<String, Object> inputs = Map.of("grade", 7, "name", "Ann");

        Map<String, Object> results = FunctionTargetExecutor.executeForScene(inputs,
                Set.of(target(1500000000000000701L, "$grade$ * 2"), target(1500000000000000702L, "$name$ + '!'"),
                        target(1500000000000000703L, "$grade$ + $missing$")));

        // With grade 7 and name Ann, 7 * 2 gives 14 and Ann + '!' gives Ann!. Target 703 refers to
        // $missing$, which has no input, so the expected map has no key for it.
        assertEquals(Map.of("target_1500000000000000701", 14, "target_1500000000000000702", "Ann!"), results);
    }

    @Test
    void executeForOneEvaluatesTheFilledExpression() throws Exception {
        assertEquals(3, FunctionTargetExecutor.executeForOne("$a$ + $b$", Map.of("a", 1, "b", 2)));
    }

    /**
     * Builds a TargetCache with only the id and the expression set.
     */
    private static TargetCache target(long id, String expression) {
        TargetCache target = new TargetCache();
        target.setTargetId(id);
        target.setTargetContent(expression);
        return target;
    }
}
