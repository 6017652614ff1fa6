/*
 * Lists the four initialization states of a rule base.
 */
package kd.hr.bree.common.constants;

/**
 * 规则库初始化状态
 */
public enum InitStateEnum {
    NON,
    RUNNING,
    COMPLETE,
    FAILURE
}
