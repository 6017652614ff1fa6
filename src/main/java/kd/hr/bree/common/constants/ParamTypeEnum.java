/*
 * Pairs each parameter type with a string code and finds the type that a code names.
 */
package kd.hr.bree.common.constants;

/**
 * 参数类型
 */
public enum ParamTypeEnum {
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    DATE("date"),
    DYNAMICOBJECT("dynamicObject"),
    BASEDATA("basedata"),
    OTHER("other");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown or null value gives OTHER.
     */
    public static ParamTypeEnum getEnum(String value) {
        // Compares case-sensitively in declaration order, so "Number" gives OTHER; equals(null) is
        // false for every constant, so null also ends at OTHER.
        for (ParamTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum;
            }
        }
        return OTHER;
    }
}
