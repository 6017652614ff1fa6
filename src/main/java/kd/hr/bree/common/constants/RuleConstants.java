package kd.hr.bree.common.constants;

/**
 * 规则常量
 */
public class RuleConstants {

    /**
     * Length of brm_exelog's errormsg.
     */
    public static final int ERR_MSG_LENGTH = 2000;

    private RuleConstants() {
    }
}
