package org.brivobex.data.consumer.multi.fd;

/**
 * Double 加法；valueOf 接受 Number 或数字文本，其他为 DataObjectFormatException。
 */
class DoubleObjectAdditionFormula extends DataObjectFormula<Double> {

	static final DoubleObjectAdditionFormula defaultFormula = new DoubleObjectAdditionFormula();

	@Override
	protected Double add(final Double add0, final Double add1) { return add0 + add1; }

	@Override
	protected Double valueOf(final Object obj) {
		if (obj instanceof Number) { return ((Number) obj).doubleValue(); }
		try {
			return Double.valueOf(String.valueOf(obj).trim());
		} catch (NumberFormatException cause) {
			throw new DataObjectFormatException(obj, Double.class);
		}
	}
}
