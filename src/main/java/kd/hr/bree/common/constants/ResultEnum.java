/*
 * Result codes with fixed English messages: "0" for success, the 100x codes for initialization
 * states that ask the caller to retry, and the 200x codes for execution failures.
 */
package kd.hr.bree.common.constants;

/**
 * 规则引擎执行结果码
 */
public enum ResultEnum {
    SUCCESS("0", "success"),
    INIT_NON_FAILURE("1001", "The rule engine is not initialized; initialization has started, retry later."),
    INIT_ING("1002", "The rule base of this scene is being initialized, retry later."),
    INIT_IN_QUEUE("1003", "The rule base of this scene is waiting in the initialization queue, retry later."),
    INIT_JUMP_QUEUE("1004", "The rule base of this scene has been put in the initialization queue, retry later."),
    INIT_FULL_QUEUE("1005", "The initialization queue is full, retry later."),
    EXE_ACCOUNT_FAIL("2001", "The rule base of this account failed to load; loading it again, retry later."),
    EXE_SESSION_NULL("2002", "No rule session exists for this scene.");

    /**
     * Kept as a string; callers put it into response maps as it is, as RuleExeLogHelperTest does
     * with SUCCESS.
     */
    private final String code;
    private final String errMsg;

    ResultEnum(String code, String errMsg) {
        this.code = code;
        this.errMsg = errMsg;
    }

    public String getCode() {
        return code;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
