/*
 * Querying error thrown by resolveResult when the uppercased input type has no registered
 * resolver; its detail is the input type exactly as given.
 */
package org.brivobex.data.consumer.multi.fd;

import org.brivobex.data.consumer.exceptions.BizStatusCode;
import org.brivobex.data.consumer.exceptions.QueryingException;
import org.brivobex.data.consumer.multi.MultiCalcFormula;

public class MultiCalcResultResolverUnsupportedException extends QueryingException {

	private static final long serialVersionUID = -2909161836073664057L;

	public MultiCalcResultResolverUnsupportedException(final MultiCalcFormula argument) {
		super(BizStatusCode.unsupportedMultiCalcResultResolver, argument.getInputType());
	}
}
