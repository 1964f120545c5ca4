/*
 * Adds Float values. Numbers convert by floatValue, so a double such as 0.1 loses precision, and
 * text converts by Float.valueOf.
 */
package org.brivobex.data.consumer.multi.fd;

/**
 * Float 加法。
 */
class FloatObjectAdditionFormula extends NumberObjectFormula<Float> {

	static final FloatObjectAdditionFormula defaultFormula = new FloatObjectAdditionFormula();

	private FloatObjectAdditionFormula() { super(Float.class, Number::floatValue, Float::valueOf); }

	@Override
	protected Float add(final Float add0, final Float add1) { return add0 + add1; }
}
