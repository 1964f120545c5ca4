/*
 * Implements the multi-calculation resolver contract by throwing UnsupportedOperationException on
 * every resolve call, so the inputs, formula and context are never read.
 */
package org.brivobex.data.consumer.multi.zd;

import java.util.List;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.data.consumer.multi.MultiCalcInput;
import org.brivobex.data.consumer.multi.MultiCalcResolver;
import org.brivobex.data.consumer.multi.MultiCalculationContext;

public class ZDataMultiCalcResolver implements MultiCalcResolver {

	@Override
	public Object resolve(List<MultiCalcInput> inputs, MultiCalcFormula formula, MultiCalculationContext context) {
		throw new UnsupportedOperationException();
	}
}
