/*
 * Business exception for failed multiparty calculations; every instance reports the fixed business
 * type code returned by supportBizType, whichever constructor built it.
 */
package org.brivobex.data.consumer.multi;

import org.brivobex.core.BizException;

public class MultiCalcException extends BizException {

	private static final long serialVersionUID = 3268783726895771532L;
	
	public MultiCalcException() { super(); }
	public MultiCalcException(String message) { super(message); }
	public MultiCalcException(Throwable cause) { super(cause); }

	@Override
	protected final String supportBizType() {
		return "202";
	}
}
