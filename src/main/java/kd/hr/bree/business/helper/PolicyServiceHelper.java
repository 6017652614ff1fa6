/*
 * Reads rule-engine configuration through HRBaseServiceHelper and holds no state, building a fresh
 * helper on each call. queryPolicyBySceneNum loads a scene's policies with every field the
 * execution cache copies into PolicyCache, including the scope entry rows.
 * queryBuLongNumberByBuNumber maps an organization number to its long number in the organization
 * structure.
 */
package kd.hr.bree.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * hr-bree-business
 * 实体服务类
 *
 */
public class PolicyServiceHelper {

    private static final String ENTITY_POLICY = "brm_policy_edit";
    private static final String SCENE_NUMBER = "scene.number";
    private static final String SCENE_ENABLE = "scene.enable";

    /**
     * 查询场景下政策DBS: 按场景编码、政策的启用、政策的状态为C进行查询
     * @param sceneNumber 场景的编码
     * @return 当前场景下所有有效的政策实体
     */
    public DynamicObject[] queryPolicyBySceneNum(String sceneNumber) {
        final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper(ENTITY_POLICY);
        // The three filters must all match, so a policy is returned only when it is enabled,
        // belongs to the given scene and has status C; an unknown scene number yields an empty
        // array.
        final QFilter[] qFilters = new QFilter[] {
                new QFilter("enable", "=", "1"),
                new QFilter(SCENE_NUMBER, "=", sceneNumber),
                new QFilter("status", "=", "C")
        };
        // The dotted entrybulist fields bring back each scope entry row with its organization, org
        // number and containssub flag.
        return policyHelper.query("id, number, retrundefault, enablelist, enableminfirst, results, rostercondition, rosterresult, policymode, orgparam, entrybulist, entrybulist.entitybu, entrybulist.containssub, entrybulist.entitybu.number", qFilters);
    }

    /**
     * 输入的政策适用范围编码，转换为组织的长编码
     * @param buNumber 适用范围的组织编码
     * @return buNumber对应的组织的长编码对象
     */
    public DynamicObject queryBuLongNumberByBuNumber(String buNumber) {
        final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org_structure");
        // Only the longnumber field is read, from the single row for this org number within view
        // 11.
        return orgHelper.queryOriginalOne("longnumber", new QFilter[] {
                new QFilter("view", "=", 11),
                new QFilter("org.number", "=", buNumber)
        });
    }


}
