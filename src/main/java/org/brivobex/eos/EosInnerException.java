/*
 * Business exception for EOS-layer failures, tagged with business type "300"; its message is
 * prefixed with the status code.
 */
package org.brivobex.eos;

import org.brivobex.core.BizException;

public class EosInnerException extends BizException {

	public EosInnerException() {
		super();
	}

	public EosInnerException(String message) {
		super(message);
	}

	public EosInnerException(Throwable cause) {
		super(cause);
	}


	public EosInnerException(org.brivobex.core.BizStatus status, String message) {
		super(status, message);
	}

	public EosInnerException(org.brivobex.core.BizStatus status, Throwable cause) {
		super(status, cause);
	}

	@Override
	protected final String supportBizType() {
		return "300";
	}

	@Override
	public String getMessage() {
		// The result reads "code, message", joining getCode() and the base message with a comma.
		return getCode() + ", " + super.getMessage();
	}
}
