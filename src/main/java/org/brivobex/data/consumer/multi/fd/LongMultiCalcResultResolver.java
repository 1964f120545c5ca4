/*
 * Resolver for INT, INTEGER and LONG inputs, so plain integers are added with the long formula.
 * The static block fills the expression table before it creates the shared instance. ADD, SUM and
 * COUNT share the long addition formula. AVG uses the double average formula, so an average is not
 * held to the long formula's type.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.HashMap;
import java.util.Map;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.utils.StringUtils;

class LongMultiCalcResultResolver extends AbstractMultiCalcResolver {
	private static final Map<String, DataObjectFormula> formulas;

	static final LongMultiCalcResultResolver defaultResolver;

	static {
		formulas = new HashMap<>();
		LongMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAddition, LongObjectAdditionFormula.defaultFormula);
		LongMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaCount, LongObjectAdditionFormula.defaultFormula);
		LongMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaSummation, LongObjectAdditionFormula.defaultFormula);
		LongMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAverage, DoubleObjectAverageFormula.defaultFormula);

		defaultResolver = new LongMultiCalcResultResolver();
	}

	@Override
	protected DataObjectFormula resolveFormula(final MultiCalcFormula argument) {
		// Uppercasing makes matching case-insensitive; a null, empty or unlisted expression gives
		// null, which the caller turns into DataObjectFormulaUnsupportedException.
		String expr = AbstractMultiCalcResolver.ensureUpper(argument.getExpr());
		if (StringUtils.isNullOrEmpty(expr)) {
			return null;
		} else {
		    return LongMultiCalcResultResolver.formulas.get(expr);
        }
	}
}
