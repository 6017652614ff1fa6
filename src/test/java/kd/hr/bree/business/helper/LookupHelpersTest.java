/*
 * Checks the cached look-ups and one plain query against rows that Rows saves into the current
 * account's store: a scene's enabled policies with status C, a policy list's enabled targets split
 * by type, roster values by kind, a scene's dynamic-object inputs, and a business unit's long
 * number. The cached look-ups run twice within one test, so a wrong cache write shows up on the
 * second pass. Each test first sets the request context, since the rows and the cache belong to
 * that account.
 */
package kd.hr.bree.business.helper;

import static kd.hr.bree.business.helper.Rows.entries;
import static kd.hr.bree.business.helper.Rows.row;
import static kd.hr.bree.business.helper.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.bree.business.model.SceneDynamicInputProp;
import kd.hr.bree.common.model.PolicyCache;
import kd.hr.bree.common.model.TargetCache;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each look-up is called twice: the first answer comes from the rows, the second from the "bree"
 * cache, and both must be the same.
 */
class LookupHelpersTest {
    /**
     * Id of the one policy that passes the filters in policiesOfAScene, and the policy that the
     * target refs point to.
     */
    private static final long POLICY = 1500000000000001001L;

    @BeforeEach
    void account() {
        // Runs before each test, so every save and look-up goes to the same tenant and account.
        RequestContextCreator.createForPreheat("tenant1", "1500000000000000001");
    }

    @Test
    void policiesOfAScene() {
        // Scene and BU rows are nested as reference values and are not saved on their own; the
        // look-up finds the policy by the nested scene's number.
        DynamicObject scene = row("id", 1500000000000000501L, "number", "S01");
        DynamicObject bu = row("id", 1500000000000000601L, "number", "BU01");
        // Three policies share scene S01: P02 has enable "0" and P03 has status "A", so only P01
        // should come back. P01's second BU entry has no entitybu, and the expected buMap holds
        // only BU01, so entries without a BU are dropped.
        save("brm_policy_edit",
                row("id", POLICY, "number", "P01", "enable", "1", "status", "C", "scene", scene,
                        "retrundefault", true, "enablelist", false, "enableminfirst", true, "results", "{}",
                        "policymode", "FullMatch", "orgparam", "org", "rostercondition", "rc", "rosterresult", "rr",
                        "entrybulist", entries(row("entitybu", bu, "containssub", true), row("containssub", true))),
                row("id", POLICY + 1, "number", "P02", "enable", "0", "status", "C", "scene", scene),
                row("id", POLICY + 2, "number", "P03", "enable", "1", "status", "A", "scene", scene));

        for (int call = 0; call < 2; call++) {
            Set<PolicyCache> policies = RuleExecuteCacheHelper.getPolicyBySceneNumFromCache("S01");
            assertEquals(1, policies.size());
            PolicyCache policy = policies.iterator().next();
            // The row keys differ from the property names: enablelist feeds isEnableRoster,
            // retrundefault feeds isReturnDefault, policymode feeds getMode. All eleven values sit
            // in one list, so a failure shows every field at once.
            assertEquals(Arrays.asList(POLICY, "P01", true, false, true, "{}", "FullMatch", Map.of("BU01", true), "rc", "rr", "org"),
                    Arrays.asList(policy.getPolicyId(), policy.getPolicyNumber(), policy.isReturnDefault(), policy.isEnableRoster(),
                            policy.isMinFirst(), policy.getResults(), policy.getMode(), policy.getBuMap(),
                            policy.getRosterCondition(), policy.getRosterResult(), policy.getOrgParam()));
            // A scene with no policies yields an empty set, not null, on both passes.
            assertTrue(RuleExecuteCacheHelper.getPolicyBySceneNumFromCache("S02").isEmpty());
        }
    }

    @Test
    void enabledTargetsOfPoliciesSplitIntoConditionAndFunctionTargets() {
        // The condition target's conditions "c" is expected back as null content, while the
        // function target keeps its expression as content.
        DynamicObject condition = row("id", 1500000000000000701L, "targettypegroup", "condition", "enable", "1", "conditions", "c");
        DynamicObject function = row("id", 1500000000000000702L, "targettypegroup", "function", "enable", "1", "conditions", "$grade$ * 2");
        DynamicObject disabled = row("id", 1500000000000000703L, "targettypegroup", "function", "enable", "0");
        save("brm_target", condition, function, disabled);
        DynamicObject policy = row("id", POLICY);
        // Three refs link the policy to all three targets; the disabled one, with enable "0", must
        // appear in neither output set.
        save("brm_targetref", row("id", 1L, "policy", policy, "target", condition),
                row("id", 2L, "policy", policy, "target", function), row("id", 3L, "policy", policy, "target", disabled));

        for (int call = 0; call < 2; call++) {
            Set<TargetCache> conditions = new HashSet<>();
            Set<TargetCache> functions = new HashSet<>();
            // Fills the two sets that the caller owns instead of returning them, so fresh sets are
            // made on each pass.
            TargetServiceHelper.queryTargetByPolicyIds(List.of(POLICY), conditions, functions);
            assertEquals(List.of("1500000000000000701 condition null"), describe(conditions));
            assertEquals(List.of("1500000000000000702 function $grade$ * 2"), describe(functions));
        }
    }

    @Test
    void rosterValuesByTheirKind() {
        // Roster 801 takes its values from stringentry because its listtype is "string"; 802 and
        // 803 have listtype "other" and use listcategory to pick personentry or adminorgentry,
        // whose values are the referenced rows' ids as strings.
        save("brm_special_list",
                row("id", 1500000000000000801L, "listtype", "string",
                        "stringentry", entries(row("stringvalue", "A"), row("stringvalue", "B"))),
                row("id", 1500000000000000802L, "listtype", "other", "listcategory", "person",
                        "personentry", entries(row("person", row("id", 1500000000000000042L)))),
                row("id", 1500000000000000803L, "listtype", "other", "listcategory", "adminorg",
                        "adminorgentry", entries(row("adminorg", row("id", 1500000000000000007L)))));
        // Id 804 has no row, and the expected map has no key for it, so a missing roster is
        // skipped instead of being mapped to an empty list.
        List<Long> rosterIds = List.of(1500000000000000801L, 1500000000000000802L, 1500000000000000803L, 1500000000000000804L);

        for (int call = 0; call < 2; call++) {
            // A new RosterHelper on each pass keeps the instance itself out of the comparison.
            assertEquals(Map.of(1500000000000000801L, List.of("A", "B"), 1500000000000000802L, List.of("1500000000000000042"),
                    1500000000000000803L, List.of("1500000000000000007")), new RosterHelper().getRosterList(rosterIds));
        }
    }

    @Test
    void dynamicObjectInputsOfAScene() {
        // Only inputs of type dynamicObject are kept: age is a number and must not appear among
        // the keys.
        save("brm_scene", row("id", 1500000000000000502L, "number", "S03", "sceneinputparams", entries(
                row("inputnumber", "employee", "inputparamstype", "dynamicObject", "inputtreelv", 2,
                        "inputdynprop", "[{\"Name\":\"dept.name\"},{\"Name\":\"grade\"}]"),
                row("inputnumber", "age", "inputparamstype", "number"))));

        for (int call = 0; call < 2; call++) {
            Map<String, SceneDynamicInputProp> inputs = SceneServiceHelper.getSceneDyObjInputParamsFromCache("S03");
            assertEquals(Set.of("employee"), inputs.keySet());
            // The tree level comes from the inputtreelv column.
            assertEquals(2, inputs.get("employee").getTreeLv());
            // The dynprop names "dept.name" and "grade" give the keys dept and grade, the part
            // before the first dot or the whole name.
            assertEquals(Set.of("dept", "grade"), inputs.get("employee").getDynPropKeySet());
        }
    }

    @Test
    void longNumberOfABusinessUnit() {
        // Two structure rows for one org under views 12 and 11; the query must return the view-11
        // long number "01!BU01", although the view-12 row is saved first.
        DynamicObject org = row("id", 1500000000000000601L, "number", "BU01");
        save("bos_org_structure", row("id", 1L, "view", 12, "org", org, "longnumber", "99!BU01"),
                row("id", 2L, "view", 11, "org", org, "longnumber", "01!BU01"));

        // Called once only: caching is not checked for this query.
        assertEquals("01!BU01", new PolicyServiceHelper().queryBuLongNumberByBuNumber("BU01").getString("longnumber"));
    }

    /**
     * Renders each target as "id type content"; with one element in each set, the set's iteration
     * order cannot change the list.
     */
    private static List<String> describe(Set<TargetCache> targets) {
        return targets.stream().map(t -> t.getTargetId() + " " + t.getTargetType() + " " + t.getTargetContent())
                .collect(Collectors.toList());
    }
}
