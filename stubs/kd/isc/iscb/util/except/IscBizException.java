package kd.isc.iscb.util.except;

/**
 * Stand-in for the host platform's integration business exception.
 */
public class IscBizException extends RuntimeException {

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}
}
