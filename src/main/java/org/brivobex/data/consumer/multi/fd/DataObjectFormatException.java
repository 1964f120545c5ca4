/*
 * Querying error for a value that cannot be converted to a target type; the message pairs the
 * value's class with the target class, or the cause is wrapped.
 */
package org.brivobex.data.consumer.multi.fd;

import org.brivobex.data.consumer.exceptions.BizStatusCode;
import org.brivobex.data.consumer.exceptions.QueryingException;

public class DataObjectFormatException extends QueryingException {

	private static final long serialVersionUID = -6521299805616920229L;

	public DataObjectFormatException(final Object value, final Class target) {
		super(BizStatusCode.errorDataObjectFormat, value.getClass().toString() + " --> " + target.toString());
	}
	public DataObjectFormatException(final Throwable cause) {
		super(BizStatusCode.errorDataObjectFormat, cause);
	}
}
