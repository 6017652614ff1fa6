package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's multi-language text value, holding the text of the current
 * locale.
 */
public class OrmLocaleValue {
    private final String localeValue;

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
