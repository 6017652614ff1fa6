package kd.hr.bree.common.tool;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.bree.common.constants.ParamTypeEnum;

/**
 * 场景对象取值工具. A field is an input parameter number, or "number.property" for a property of
 * the DynamicObject that an input parameter holds.
 */
public class SceneObjValueTool {

    private SceneObjValueTool() {
    }

    /**
     * The id of the admin org that the orgParam input holds, as an org object or its id.
     */
    public static Long getAdminOrgId(String orgParam, Map<String, Object> inputParams) {
        Object value = getValueByField(orgParam, ParamTypeEnum.OTHER, inputParams, null);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * The value of the field, as the input holds it, or defaultValue when there is none.
     */
    public static Object getValueByField(String field, ParamTypeEnum paramType, Map<String, Object> inputParams,
                                         Object defaultValue) {
        Object value = inputParams.get(field);
        if (value == null && field.contains(".")) {
            Map<String, String> proMap = getPropertyByBdOrDy(field);
            Object inputVal = inputParams.get(proMap.get("paramNum"));
            if (inputVal instanceof DynamicObject) {
                value = ((DynamicObject) inputVal).get(proMap.get("property"));
            }
        }
        return value == null ? defaultValue : value;
    }

    /**
     * Splits "number.property" at its first dot into "paramNum" and "property".
     */
    public static Map<String, String> getPropertyByBdOrDy(String key) {
        int dot = key.indexOf('.');
        Map<String, String> proMap = new HashMap<>(4);
        proMap.put("paramNum", key.substring(0, dot));
        proMap.put("property", key.substring(dot + 1));
        return proMap;
    }
}
