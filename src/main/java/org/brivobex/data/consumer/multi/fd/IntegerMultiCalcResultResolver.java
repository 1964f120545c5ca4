/*
 * Resolver for BYTE and SHORT inputs, with its table filled in the static block before the shared
 * instance is created. ADD, SUM and COUNT share the integer addition formula, so values 2 and 3
 * give 5 for each of them. AVG is served by the double average formula, so the average is not
 * computed with the integer formula.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.HashMap;
import java.util.Map;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.utils.StringUtils;

class IntegerMultiCalcResultResolver extends AbstractMultiCalcResolver {
	private static final Map<String, DataObjectFormula> formulas;

	static final IntegerMultiCalcResultResolver defaultResolver;

	static {
		formulas = new HashMap<>();
		IntegerMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAddition, IntegerObjectAdditionFormula.defaultFormula);
		IntegerMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaCount, IntegerObjectAdditionFormula.defaultFormula);
		IntegerMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaSummation, IntegerObjectAdditionFormula.defaultFormula);
		IntegerMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAverage, DoubleObjectAverageFormula.defaultFormula);

		defaultResolver = new IntegerMultiCalcResultResolver();
	}

	@Override
	protected DataObjectFormula resolveFormula(final MultiCalcFormula argument) {
		// Uppercasing makes matching case-insensitive; a null, empty or unlisted expression gives
		// null, which the caller turns into DataObjectFormulaUnsupportedException.
		String expr = AbstractMultiCalcResolver.ensureUpper(argument.getExpr());
		if (StringUtils.isNullOrEmpty(expr)) {
			return null;
		} else {
		    return IntegerMultiCalcResultResolver.formulas.get(expr);
        }
	}
}
