package kd.hr.bree.common.constants;

/**
 * 名单类型: the type a roster's listtype (STRING) or listcategory (ADMINORG) holds, the
 * brm_special_list entry that holds its values and the field read in that entry.
 */
public enum RosterEnum {
    STRING("string", "stringentry", "stringvalue"),
    PERSON("person", "personentry", "person"),
    ADMINORG("adminorg", "adminorgentry", "adminorg");

    private final String type;
    private final String entityNumber;
    private final String selectField;

    RosterEnum(String type, String entityNumber, String selectField) {
        this.type = type;
        this.entityNumber = entityNumber;
        this.selectField = selectField;
    }

    public String getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSelectField() {
        return selectField;
    }
}
