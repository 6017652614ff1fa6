/*
 * Checks that RuleCompileTool.preCompile answers true for runtime rules that compile and false,
 * rather than throwing, for rules that do not.
 */
package kd.hr.bree.business.tool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.bree.common.tool.RuleNamesTool;

import org.junit.jupiter.api.Test;

class RuleCompileToolTest {

    @Test
    void preCompileTellsWhetherTheRuntimeRulesCompile() {
        // Binds tenant1's account to the thread before compiling.
        RequestContextCreator.createForPreheat("tenant1", "1500000000000000001");
        String rule = "rule \"rule_1\" when $s : SceneObject(ruleType == \"rule\") then $s.setRuleType(\"done\"); end";

        assertTrue(RuleCompileTool.preCompile(Map.of("salary", rules(rule))));
        // The consequence now calls a method SceneObject lacks, so compilation fails.
        assertFalse(RuleCompileTool.preCompile(Map.of("salary", rules(rule.replace("setRuleType", "noSuchMethod")))));
    }

    /**
     * Builds a one-row rule collection under the salary key. The row's DRL gets the package header
     * and the SceneObject import the rule needs.
     */
    private static DynamicObjectCollection rules(String rule) {
        String packageName = RuleNamesTool.getPackageDefaultName("salary");
        DynamicObject row = new DynamicObject();
        row.set("kbasekey", "salary");
        row.set("packagename", packageName);
        row.set("rulecontent", "package " + packageName + ";\nimport kd.hr.bree.common.model.SceneObject;\n" + rule);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        return rows;
    }
}
