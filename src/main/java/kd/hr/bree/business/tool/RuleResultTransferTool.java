/*
 * Turns a rule's result definitions, stored as JSON, into lists of field maps with the keys field,
 * fieldType and value, plus entityType where it is known. Each value is resolved against a
 * SceneObject. Both list builders read each entry's valueType and hand it to getResultString,
 * which calls getResultValue. Dates are then rendered with a pattern, yyyy-MM-dd when none is
 * given, and other values with toString. getResultValue chooses by valueType: 1 reads an input
 * parameter of the scene, 2 parses the literal value by its type, and 3 looks up a target result.
 */
package kd.hr.bree.business.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.bree.common.constants.ParamTypeEnum;
import kd.hr.bree.common.model.SceneObject;
import kd.hr.bree.common.tool.RuleNamesTool;
import kd.hr.bree.common.tool.SceneObjValueTool;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
* @Description: 规则执行结果转换工具类
 */
public class RuleResultTransferTool {

    private static final Log logger = LogFactory.getLog(RuleResultTransferTool.class);

    private RuleResultTransferTool(){

    }

    /**
     * Reads the array stored under resultList in a JSON object. Null or empty input returns an
     * empty list.
     */
    public static List<Map<String, Object>> transferFieldJson4Param(SceneObject sceneObject,String fieldJsonStr) {
        if(StringUtils.isEmpty(fieldJsonStr)){
            return new ArrayList<>();
        }
        List<Map<String, Object>> fieldJsonList = Lists.newArrayListWithExpectedSize(32);
        JSONObject result = JSON.parseObject(fieldJsonStr);
        JSONArray jsonArray = result.getJSONArray("resultList");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Map<String, Object> fieldJson = Maps.newHashMapWithExpectedSize(4);

            String fieldName = jsonObject.getString("param");
            String valueType = jsonObject.getString("valueType");
            String fieldType = jsonObject.getString("paramType");
            String value = jsonObject.getString("value");
            String dateFormat = jsonObject.getString("dateFormat");

            // A dotted param needs at least three segments. It keeps the first and third segments
            // as the field name and stores the middle one as entityType. For example, a.b.c
            // becomes field a.c with entityType b, and a.b.c.d becomes a.c.d with entityType b,
            // because split stops at three parts.
            if(fieldName.contains(".")){
                String[] fieldNameArr = jsonObject.getString("param").split("\\.",3);
                fieldName = fieldNameArr[0] + "." +fieldNameArr[2];
                fieldJson.put("entityType", fieldNameArr[1]);
            }

            fieldJson.put("field", fieldName);
            fieldJson.put("fieldType", fieldType);
            String resultVal = getResultString(sceneObject,valueType,fieldType,value,dateFormat);
            fieldJson.put("value", resultVal);
            fieldJsonList.add(fieldJson);
        }
        return fieldJsonList;
    }


    public static String getResultString(SceneObject sceneObject, String valueType, String fieldType, String value, String dateFormat){
        Object result = getResultValue(sceneObject,valueType,fieldType,value,dateFormat);
        // The Date check comes first so that dates are formatted; a null result then returns null
        // instead of calling toString.
        if(result instanceof Date){
            if(HRStringUtils.isEmpty(dateFormat)){
                dateFormat = "yyyy-MM-dd";
            }
            return HRDateTimeUtils.format((Date)result,dateFormat);
        }
        if(result == null){
            return null;
        }
        return result.toString();
    }

    public static Object getResultValue(SceneObject sceneObject, String valueType, String fieldType, String value,
        String dateFormat) {
        Object result = null;
        // A missing valueType is treated as 2, so the literal value is parsed. Any code other than
        // 1, 2 or 3 leaves the result null.
        if (valueType == null) {
            valueType = "2";
        }
        switch (valueType) {
            case "1":
                result = parseInputParamResult(sceneObject, value);
                break;
            case "2":
                result = parseResultValue(fieldType, value, dateFormat);
                break;
            case "3":
                // The target result is first looked up with value as the key. If that finds
                // nothing, the text after the last underscore is turned into a key by
                // RuleNamesTool.getTargetMapKey. For example, a value ending in _42 retries with
                // the key built from 42. When there is no underscore, the whole value is used.
                result = sceneObject.getTargetResult().get(value);
                if (result == null) {
                    String idxId = value.substring(value.lastIndexOf("_") + 1);
                    String targetKey = RuleNamesTool.getTargetMapKey(idxId);
                    result = sceneObject.getTargetResult().get(targetKey);
                }
                break;
            default:
                break;
        }
        return result;
    }

    private static Object parseResultValue(String fieldType, String value, String dateFormat) {
        ParamTypeEnum typeEnum = ParamTypeEnum.getEnum(fieldType);
        Object result = null;
        switch (typeEnum) {
            case STRING:
                result = value;
                break;
            case NUMBER:
                // NUMBER values always become Double; text that is not a number throws
                // NumberFormatException.
                result = Double.parseDouble(value);
                break;
            case BOOLEAN:
                result = Boolean.valueOf(value);
                break;
            case DATE:
                Date dateResult = null;
                if (HRStringUtils.isEmpty(dateFormat)) {
                    dateFormat = "yyyy-MM-dd";
                }
                try {
                    // A date that fails to parse is logged and leaves the result null instead of
                    // throwing.
                    dateResult = HRDateTimeUtils.parseDate(value, dateFormat);
                } catch (ParseException ex) {
                    logger.error("date parse error!", ex);
                }
                result = dateResult;
                break;
            case DYNAMICOBJECT:
            case BASEDATA:
                result = value;
                break;
            default:
                break;
        }
        return result;
    }

    private static Object parseInputParamResult(SceneObject sceneObject, String inputParamKey) {
        // A dotted key names a property of a DynamicObject input. SceneObjValueTool splits the key
        // into paramNum, which selects the input, and property. A missing input returns null.
        if (inputParamKey.contains(".")) {
            Map<String, String> proMap = SceneObjValueTool.getPropertyByBdOrDy(inputParamKey);
            Object inputVal = sceneObject.getInputParams().get(proMap.get("paramNum"));
            if (inputVal == null) {
                return null;
            }
            String property = proMap.get("property");
            // For a property ending in .id, the part before the first dot is read. A single object
            // yields its id, and a collection yields its ids joined with commas, such as 1,2,3.
            // Any other value falls through to reading the whole property.
            if (property.endsWith(".id")) {
                Object obj = ((DynamicObject) inputVal).get(property.substring(0, property.indexOf(".")));
                if (obj instanceof DynamicObject) {
                    return ((DynamicObject) obj).get("id");
                } else if (obj instanceof DynamicObjectCollection) {
                    return Joiner.on(",").join(((DynamicObjectCollection) obj).stream()
                        .map(dy -> dy.get("id")).collect(Collectors.toList()));
                }
            }
            return ((DynamicObject) inputVal).get(proMap.get("property"));
        }
        // A key without a dot is read directly from the input parameters.
        return sceneObject.getInputParams().get(inputParamKey);
    }


    /**
     * @description  将输出结果的json字符串转换为字段列表
     */
    public static List<Map<String, Object>> transferFieldJson(SceneObject sceneObject,String fieldJsonStr) {
        List<Map<String, Object>> fieldJsonList = Lists.newArrayListWithExpectedSize(32);
        // Expects a top-level JSON array, not the resultList wrapper used by
        // transferFieldJson4Param, and takes entityType from each entry as it stands.
        JSONArray jsonArray = JSON.parseArray(fieldJsonStr);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(4);
            String valueType = jsonObject.getString("valueType");
            String fieldType = jsonObject.getString("fieldType");
            String value = jsonObject.getString("value");
            String dateFormat = jsonObject.getString("dateFormat");
            String fieldName = jsonObject.getString("fieldName");
            // A dynamicObject field gets .id appended, so dept becomes dept.id, while dept.id
            // stays as it is.
            if("dynamicObject".equals(fieldType) && !fieldName.endsWith(".id")){
                fieldName = fieldName + ".id";
            }
            fieldMap.put("entityType",jsonObject.getString("entityType"));
            fieldMap.put("field", fieldName);
            fieldMap.put("fieldType", fieldType);
            String resultVal = getResultString(sceneObject,valueType,fieldType,value,dateFormat);
            fieldMap.put("value", resultVal);
            fieldJsonList.add(fieldMap);
        }
        return fieldJsonList;
    }
}
