/*
 * Turns a ResultEnum into a platform ErrorCode built from its code and message, and wraps that
 * ErrorCode in a KDBizException that is returned for the caller to throw.
 */
package kd.hr.bree.business.tool;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.bree.common.constants.ResultEnum;

/**
* @Description:错误时统一处理类
*/
public class ResultErrorTool {

    public static ErrorCode buildErrorCode(ResultEnum resultEnum){
        return new ErrorCode(resultEnum.getCode(),resultEnum.getErrMsg());
    }

    public static KDBizException buildKDBizException(ResultEnum resultEnum){
        return new KDBizException(buildErrorCode(resultEnum));
    }
}
