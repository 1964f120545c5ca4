/*
 * Turns the inputs from several parties into one aggregated value. resolveResult uppercases the
 * formula's input type and picks a type-specific resolver from a registry that is built lazily on
 * the first call. BYTE and SHORT go to the integer resolver; INT, INTEGER and LONG go to the long
 * resolver; FLOAT and DOUBLE each have their own. The chosen resolver collects the named field
 * from each input's data, asks its subclass for the formula matching the expression, and computes
 * over the collected values. An unknown type or expression raises the matching unsupported
 * exception, and when no input yields a value the result is null.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.brivobex.data.consumer.multi.MultiCalcFormula;
import org.brivobex.data.consumer.multi.MultiCalcInput;
import org.brivobex.data.consumer.multi.MultiCalculationContext;
import org.brivobex.utils.StringUtils;

abstract class AbstractMultiCalcResolver {
	/**
	 * Expression names, matched after uppercasing; each subclass maps every one of them to a
	 * formula.
	 */
	static final String formulaAddition = "ADD";
	static final String formulaSummation = "SUM";
	static final String formulaCount = "COUNT";
	static final String formulaAverage = "AVG";

	private static final String typeByte = "BYTE";
	private static final String typeShort = "SHORT";
	private static final String typeInteger = "INTEGER";
	private static final String typeInt = "INT";
	private static final String typeLong = "LONG";
	private static final String typeFloat = "FLOAT";
	private static final String typeDouble = "DOUBLE";

	/**
	 * Key under which a map may nest its payload; getValue descends into this entry instead of
	 * reading the field from the outer map.
	 */
	private static final String fieldData = "data";

	private static final Object syncLock = new Object();
	private static volatile Map<String, AbstractMultiCalcResolver> resolvers;
	/**
	 * Uses a private lock and a volatile field, so concurrent first calls build the registry once
	 * and never see it half filled.
	 */
	private static void initResolvers() {
		if (Objects.isNull(AbstractMultiCalcResolver.resolvers)) {
			synchronized (AbstractMultiCalcResolver.syncLock) {
				if (Objects.isNull(AbstractMultiCalcResolver.resolvers)) {
					// fill completely before publishing
					Map<String, AbstractMultiCalcResolver> filled = new HashMap<>();
					filled.put(AbstractMultiCalcResolver.typeByte, IntegerMultiCalcResultResolver.defaultResolver);
					filled.put(AbstractMultiCalcResolver.typeShort, IntegerMultiCalcResultResolver.defaultResolver);
					filled.put(AbstractMultiCalcResolver.typeInt, LongMultiCalcResultResolver.defaultResolver);
					filled.put(AbstractMultiCalcResolver.typeInteger, LongMultiCalcResultResolver.defaultResolver);
					filled.put(AbstractMultiCalcResolver.typeLong, LongMultiCalcResultResolver.defaultResolver);
					filled.put(AbstractMultiCalcResolver.typeFloat, FloatMultiCalcResultResolver.defaultResolver);
					filled.put(AbstractMultiCalcResolver.typeDouble, DoubleMultiCalcResultResolver.defaultResolver);
					AbstractMultiCalcResolver.resolvers = filled;
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty value. When that value is an input type, the registry
	 * lookup misses and resolveResult throws the unsupported-resolver exception.
	 */
	static String ensureUpper(final String value) {
		if (StringUtils.isNullOrEmpty(value)) {
			return null;
		} else { return value.toUpperCase(); }
	}

	static Object resolveResult(final List<MultiCalcInput> inputs,
								final MultiCalcFormula argument,
								final MultiCalculationContext context) {
		AbstractMultiCalcResolver.initResolvers();

		String inputType = AbstractMultiCalcResolver.ensureUpper(argument.getInputType());
		AbstractMultiCalcResolver resolver = AbstractMultiCalcResolver.resolvers.get(inputType);
		if (Objects.isNull(resolver)) {
			throw new MultiCalcResultResolverUnsupportedException(argument);
		} else { return resolver.resolve(inputs, argument, context); }
	}

	private Object resolve(final List<MultiCalcInput> inputs,
						   final MultiCalcFormula argument,
						   final MultiCalculationContext context) {
		final String fieldName = argument.getInputName();
		// Inputs without a data map, and maps in which the field is not found, are skipped. For
		// example, three inputs with one lacking the field give a two-element array.
		Object[] values = inputs
				.stream()
				.map(MultiCalcInput::getData)
				.filter(Objects::nonNull)
				.map(map -> this.getValue(map, fieldName))
				.filter(Objects::nonNull)
				.toArray();
		// Returns null before the formula lookup, so with no values found even an unknown
		// expression raises no exception.
		if (0 == values.length) {
			return null;
		} else {
			DataObjectFormula formula = this.resolveFormula(argument);
			if (Objects.isNull(formula)) {
				throw new DataObjectFormulaUnsupportedException(argument);
			} else { return formula.compute(values); }
		}
	}

	@SuppressWarnings("unchecked")
	private Object getValue(Object object, final String field) {
		if (object instanceof Map) {
			Map<String, Object> map = (Map<String, Object>)object;
			Object data = map.get(AbstractMultiCalcResolver.fieldData);
			if (Objects.isNull(data)) {
				return map.get(field);
			} else { return this.getValue(data, field); }
		} else if (object instanceof Collection) {
			return ((Collection<?>)object)
					.stream()
					.map(item -> this.getValue(item, field))
					.filter(Objects::nonNull)
					.findFirst()
					.orElse(null);
		} else { return null; }
	}

	/**
	 * Returns null when the expression is empty or unknown; resolve turns that null into
	 * DataObjectFormulaUnsupportedException.
	 */
	protected abstract DataObjectFormula resolveFormula(MultiCalcFormula argument);
}
