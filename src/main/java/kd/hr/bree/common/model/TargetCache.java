/*
 * A bean of one target: its id, its type group and its content. It defines no equals or hashCode,
 * so a HashSet of it keeps two objects with the same id apart.
 */
package kd.hr.bree.common.model;

/**
 * 指标缓存对象: a condition target, or a function target with its expression as content.
 */
public class TargetCache {
    private Long targetId;
    private String targetType;
    private String targetContent;

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getTargetContent() {
        return targetContent;
    }

    public void setTargetContent(String targetContent) {
        this.targetContent = targetContent;
    }
}
