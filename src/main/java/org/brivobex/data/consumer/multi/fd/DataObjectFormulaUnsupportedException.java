/*
 * Querying error thrown when the chosen numeric resolver has no formula for the expression; its
 * detail message is the formula's input type.
 */
package org.brivobex.data.consumer.multi.fd;

import org.brivobex.data.consumer.exceptions.BizStatusCode;
import org.brivobex.data.consumer.exceptions.QueryingException;
import org.brivobex.data.consumer.multi.MultiCalcFormula;

public class DataObjectFormulaUnsupportedException extends QueryingException {

	private static final long serialVersionUID = 6137041966164396662L;

	public DataObjectFormulaUnsupportedException(final MultiCalcFormula argument) {
		super(BizStatusCode.unsupportedDataObjectFormula, argument.getInputType());
	}
}
