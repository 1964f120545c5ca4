/*
 * Adds Integer values. Numbers convert by intValue, which truncates 2.9 to 2, while
 * Integer.valueOf rejects the text "2.9".
 */
package org.brivobex.data.consumer.multi.fd;

/**
 * Integer 加法。
 */
class IntegerObjectAdditionFormula extends NumberObjectFormula<Integer> {

	static final IntegerObjectAdditionFormula defaultFormula = new IntegerObjectAdditionFormula();

	private IntegerObjectAdditionFormula() { super(Integer.class, Number::intValue, Integer::valueOf); }

	/**
	 * Sums wrap on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
	 */
	@Override
	protected Integer add(final Integer add0, final Integer add1) { return add0 + add1; }
}
