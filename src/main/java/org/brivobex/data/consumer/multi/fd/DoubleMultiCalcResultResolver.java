/*
 * Resolver for DOUBLE inputs, holding a fixed table from uppercased expression to formula. The
 * static block fills the table before it creates the shared instance, so that instance never sees
 * a partial table. ADD, SUM and COUNT share the double addition formula, so 2.0 and 3.0 give 5.0
 * for each of them. AVG uses the double average formula.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.HashMap;
import java.util.Map;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.utils.StringUtils;

class DoubleMultiCalcResultResolver extends AbstractMultiCalcResolver {
	private static final Map<String, DataObjectFormula> formulas;

	static final DoubleMultiCalcResultResolver defaultResolver;

	static {
		formulas = new HashMap<>();
		DoubleMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAddition, DoubleObjectAdditionFormula.defaultFormula);
		DoubleMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaCount, DoubleObjectAdditionFormula.defaultFormula);
		DoubleMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaSummation, DoubleObjectAdditionFormula.defaultFormula);
		DoubleMultiCalcResultResolver.formulas.put(
				AbstractMultiCalcResolver.formulaAverage, DoubleObjectAverageFormula.defaultFormula);

		defaultResolver = new DoubleMultiCalcResultResolver();
	}

	@Override
	protected DataObjectFormula resolveFormula(final MultiCalcFormula argument) {
		// Uppercasing makes matching case-insensitive, so "avg" finds AVG; a null, empty or
		// unlisted expression gives null.
		String expr = AbstractMultiCalcResolver.ensureUpper(argument.getExpr());
		if (StringUtils.isNullOrEmpty(expr)) {
			return null;
		} else {
		    return DoubleMultiCalcResultResolver.formulas.get(expr);
        }
	}
}
