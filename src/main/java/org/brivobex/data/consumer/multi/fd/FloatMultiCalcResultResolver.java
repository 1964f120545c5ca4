/*
 * Resolver for FLOAT inputs, with its expression table filled in the static block before the
 * shared instance exists. ADD, SUM and COUNT share the float addition formula. AVG is served by
 * the double average formula, so float averages come from that formula's implementation rather
 * than a float-specific one.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.HashMap;
import java.util.Map;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.utils.StringUtils;

class FloatMultiCalcResultResolver extends AbstractMultiCalcResolver {
	private static final Map<String, DataObjectFormula> formulas;

	static final FloatMultiCalcResultResolver defaultResolver;

	static {
		formulas = new HashMap<>();
		FloatMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAddition, FloatObjectAdditionFormula.defaultFormula);
		FloatMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaCount, FloatObjectAdditionFormula.defaultFormula);
		FloatMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaSummation, FloatObjectAdditionFormula.defaultFormula);
		FloatMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAverage, DoubleObjectAverageFormula.defaultFormula);

		defaultResolver = new FloatMultiCalcResultResolver();
	}

	@Override
	protected DataObjectFormula resolveFormula(final MultiCalcFormula argument) {
		// Uppercasing makes matching case-insensitive; a null, empty or unlisted expression gives
		// null, which the caller turns into DataObjectFormulaUnsupportedException.
		String expr = AbstractMultiCalcResolver.ensureUpper(argument.getExpr());
		if (StringUtils.isNullOrEmpty(expr)) {
			return null;
		} else {
		    return FloatMultiCalcResultResolver.formulas.get(expr);
        }
	}
}
