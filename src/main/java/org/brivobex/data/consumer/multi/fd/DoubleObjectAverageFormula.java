/*
 * Averages Doubles, borrowing conversion and addition from the shared addition formula and doing
 * only the division itself.
 */
package org.brivobex.data.consumer.multi.fd;

/**
 * Double 平均值；取值与加法同 DoubleObjectAdditionFormula。
 */
class DoubleObjectAverageFormula extends DataObjectAverageFormula<Double> {

	static final DoubleObjectAverageFormula defaultFormula = new DoubleObjectAverageFormula();

	@Override
	protected Double add(final Double add0, final Double add1) {
		return DoubleObjectAdditionFormula.defaultFormula.add(add0, add1);
	}

	@Override
	protected Double valueOf(final Object obj) {
		return DoubleObjectAdditionFormula.defaultFormula.valueOf(obj);
	}

	/**
	 * Sum 7.0 over size 2 gives 3.5. A size of 0 gives NaN or infinity rather than throwing.
	 */
	@Override
	protected Double avg(final Double sum, final int size) { return sum / size; }
}
