/*
 * Public singleton registered by the factory as the default resolver. resolve passes the inputs,
 * formula and context unchanged to AbstractMultiCalcResolver.resolveResult, which chooses the
 * type-specific resolver. The private constructor keeps the instance returned by getDefault the
 * only one.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.List;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.data.consumer.multi.MultiCalcInput;
import org.brivobex.data.consumer.multi.MultiCalcResolver;
import org.brivobex.data.consumer.multi.MultiCalculationContext;

public class FDataMultiCalcResolver implements MultiCalcResolver {

	private static final FDataMultiCalcResolver instance = new FDataMultiCalcResolver();

    public static FDataMultiCalcResolver getDefault() { return FDataMultiCalcResolver.instance; }

    private FDataMultiCalcResolver() { }

    @Override
	public Object resolve(final List<MultiCalcInput> inputs,
									   final MultiCalcFormula argument,
									   final MultiCalculationContext context) {
		return AbstractMultiCalcResolver.resolveResult(inputs, argument, context);
	}
}
