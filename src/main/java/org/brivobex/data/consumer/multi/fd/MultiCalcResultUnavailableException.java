/*
 * Querying error signalling that a multiparty result is unavailable; it carries its status code
 * and no detail of its own.
 */
package org.brivobex.data.consumer.multi.fd;

import org.brivobex.data.consumer.exceptions.BizStatusCode;
import org.brivobex.data.consumer.exceptions.QueryingException;

public class MultiCalcResultUnavailableException extends QueryingException {

	private static final long serialVersionUID = 4069195412149811128L;

	public MultiCalcResultUnavailableException() {
		super(BizStatusCode.unavailableMultiCalcResult, "");
	}
}
