package kd.hr.hbp.business.function.helper;

import java.util.HashMap;
import java.util.Map;

import org.mvel2.MVEL;

/**
 * Stand-in for the host platform's function engine: evaluates the expression with MVEL, with the
 * given variables, if any.
 */
public class HRFunctionHelper {

    private HRFunctionHelper() {
    }

    public static Object executeFunction(String expression, Map<String, Object> variables) {
        return MVEL.eval(expression, variables == null ? new HashMap<>() : variables);
    }
}
