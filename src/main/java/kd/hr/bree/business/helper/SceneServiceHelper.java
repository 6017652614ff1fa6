/*
 * Loads a scene's dynamic-object input parameter definitions, keyed by input number, through an
 * application cache in front of a brm_scene query. On a miss the map is read from the database and
 * stored under "SceneDyObj_" plus the scene number. On a hit the cached value comes back as plain
 * maps and lists, so each entry is rebuilt field by field into a SceneDynamicInputProp.
 */
package kd.hr.bree.business.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.bree.business.model.SceneDynamicInputProp;
import kd.hr.bree.common.constants.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class SceneServiceHelper {
  /**
   * Application cache shared under the "bree" key; entries are plain serialized maps, not typed
   * objects.
   */
  private static final IHRAppCache CACHE = HRAppCache.get("bree");
  private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("brm_scene");

  /**
   * 从缓存中获取场景动态对象输入参数相关DB信息
   */
  public static Map<String, SceneDynamicInputProp> getSceneDyObjInputParamsFromCache(String sceneNum) {
    //从缓存取
    Map<String, Object> dbSceneInputMapFromCache = CACHE.get(
        getSceneDyObjCacheKey(sceneNum), Map.class);
    Map<String, SceneDynamicInputProp> dbSceneInputMap;
    // An empty map from the database is cached too, so an unknown scene is not queried again while
    // the entry lasts.
    if (dbSceneInputMapFromCache == null) {//无缓存
      //从DB取
      dbSceneInputMap = getSceneDyObjInputParamsFromDb(sceneNum);
      CACHE.put(getSceneDyObjCacheKey(sceneNum), dbSceneInputMap);//存入缓存

    } else {
      // Each cached value is a map whose keys match the property names written when it was cached;
      // treeLv must come back as an Integer for the cast to succeed.
      dbSceneInputMap = Maps.newHashMapWithExpectedSize(dbSceneInputMapFromCache.size());
      dbSceneInputMapFromCache.forEach((key,value) ->{
        SceneDynamicInputProp inputProp = new SceneDynamicInputProp();
        Map<String,Object> entryMap = (Map<String, Object>)value;
        inputProp.setNumber((String)entryMap.get("number"));
        inputProp.setParamsType((String)entryMap.get("paramsType"));
        inputProp.setDynProp((String)entryMap.get("dynProp"));
        inputProp.setTreeLv((Integer)entryMap.get("treeLv"));
        //缓存中的集合以List形式取回，需转为Set
        List<String> propList = (List<String>)entryMap.get("dynPropKeySet");
        Set<String> dynPropKeySet = Sets.newHashSetWithExpectedSize(propList.size());
        dynPropKeySet.addAll(propList);
        inputProp.setDynPropKeySet(dynPropKeySet);
        dbSceneInputMap.put(key,inputProp);
      });
    }
     return dbSceneInputMap;
  }

  /**
   * Reads one scene by number together with its input-parameter entry rows.
   */
  private static Map<String, SceneDynamicInputProp> getSceneDyObjInputParamsFromDb(String sceneNumber) {
    Map<String, SceneDynamicInputProp>  dbSceneInputMap = Maps.newHashMapWithExpectedSize(16);

    DynamicObject sceneDBObj = SCENE_HELPER.queryOne(
        "id," + "sceneinputparams.inputnumber," + "sceneinputparams.inputparamstype,"
            + "sceneinputparams.inputdynprop," + "sceneinputparams.inputtreelv",
        new QFilter("number", "=", sceneNumber));
    // An unknown scene yields an empty map, which the caller then caches.
    if (sceneDBObj == null) {//无结果
      return dbSceneInputMap;
    }
    DynamicObjectCollection dbInputCollection = sceneDBObj.getDynamicObjectCollection("sceneinputparams");
    if (dbInputCollection == null || dbInputCollection.isEmpty()) {//无结果
      return dbSceneInputMap;
    }

    dbInputCollection.forEach(input->{
      //只有动态对象类型做预生成
      if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(input.getString("inputparamstype"))){
        SceneDynamicInputProp inputProp = new SceneDynamicInputProp();
        inputProp.setNumber(input.getString("inputnumber"));
        inputProp.setParamsType(input.getString("inputparamstype"));
        inputProp.setDynProp(input.getString("inputdynprop"));
        inputProp.setTreeLv(input.getInt("inputtreelv"));
        // Keyed by input number; if two rows share a number, the later row wins.
        dbSceneInputMap.put(input.getString("inputnumber"),inputProp);

      }

    });

    return dbSceneInputMap;
  }

  private static String getSceneDyObjCacheKey(String sceneNum) {
    // Locale.ROOT keeps the key the same whatever the default locale.
    return String.format(Locale.ROOT, "SceneDyObj_%s", sceneNum);
  }

}
