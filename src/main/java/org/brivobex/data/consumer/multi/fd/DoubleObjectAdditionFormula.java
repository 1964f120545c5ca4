/*
 * Adds Double values through one shared instance. Numbers convert by doubleValue and text by
 * Double.valueOf after trimming, so " 1.5 " becomes 1.5.
 */
package org.brivobex.data.consumer.multi.fd;

/**
 * Double 加法。
 */
class DoubleObjectAdditionFormula extends NumberObjectFormula<Double> {

	static final DoubleObjectAdditionFormula defaultFormula = new DoubleObjectAdditionFormula();

	private DoubleObjectAdditionFormula() { super(Double.class, Number::doubleValue, Double::valueOf); }

	@Override
	protected Double add(final Double add0, final Double add1) { return add0 + add1; }
}
