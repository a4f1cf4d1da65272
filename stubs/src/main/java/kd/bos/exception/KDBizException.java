package kd.bos.exception;

/**
 * 平台替身：业务异常（信息给用户看）。
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
