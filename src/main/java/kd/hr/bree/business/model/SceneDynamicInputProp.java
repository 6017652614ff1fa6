/*
 * Serializable description of one scene input parameter: its number, parameter type, tree level
 * and a JSON string of dynamic properties. The set of top-level property keys is derived lazily
 * from that JSON the first time it is asked for and is then kept.
 */
package kd.hr.bree.business.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class SceneDynamicInputProp implements Serializable {

	private static final long serialVersionUID = 4259350041234512345L;

	/**
	 * 对于orm中number
	 * 对于f7是key
	 * 对于分录是itemId
	 */
	private String number;
	private String paramsType;


	private String dynProp;
	private int treeLv;

	/**
	 * Starts empty so the getter knows the keys have not been derived yet; a set passed to the
	 * setter replaces it and is returned as is.
	 */
	private Set<String> dynPropKeySet = new HashSet<>(16);

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getParamsType() {
		return paramsType;
	}

	public void setParamsType(String paramsType) {
		this.paramsType = paramsType;
	}

	public String getDynProp() {
		return dynProp;
	}

	public void setDynProp(String dynProp) {
		this.dynProp = dynProp;
	}

	public int getTreeLv() {
		return treeLv;
	}

	public void setTreeLv(int treeLv) {
		this.treeLv = treeLv;
	}

	public void setDynPropKeySet(Set<String> dynPropKeySet) {
		this.dynPropKeySet = dynPropKeySet;
	}

	/**
	 * Derives and caches the keys only while the set is empty and dynProp has text. Once the set
	 * is filled, later changes to dynProp do not refresh it. If the JSON yields no entries, the
	 * set stays empty and is parsed again on the next call.
	 */
	public Set<String> getDynPropKeySet() {

		if (dynPropKeySet.isEmpty() && StringUtils.isNotEmpty(dynProp)) {
			List<Map<String, String>> fieldPropList = SerializationUtils.fromJsonStringToList(dynProp, Map.class);

			dynPropKeySet = fieldPropList.stream().map(fieldProp -> {
				String paramDyObjProp;
				String fieldName = fieldProp.get("Name");
				// Keeps only the part before the first dot, so "person.name" and "person.age" both
				// give "person"; duplicates collapse in the set.
				if(fieldName.contains(".")){
					paramDyObjProp = fieldName.split("\\.")[0];
				}else{
					paramDyObjProp = fieldName;
				}
				return paramDyObjProp;
			}).collect(Collectors.toSet());
		}
		return dynPropKeySet;
	}
}
