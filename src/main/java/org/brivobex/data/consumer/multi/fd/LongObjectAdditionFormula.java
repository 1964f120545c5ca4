/*
 * Adds Long values. Numbers convert by longValue, which drops fractions, text by Long.valueOf, and
 * sums wrap silently on overflow.
 */
package org.brivobex.data.consumer.multi.fd;

/**
 * Long 加法。
 */
class LongObjectAdditionFormula extends NumberObjectFormula<Long> {

	static final LongObjectAdditionFormula defaultFormula = new LongObjectAdditionFormula();

	private LongObjectAdditionFormula() { super(Long.class, Number::longValue, Long::valueOf); }

	@Override
	protected Long add(final Long add0, final Long add1) { return add0 + add1; }
}
