package org.brivobex.data.consumer.multi.fd;

/**
 * Integer 加法；valueOf 接受 Number 或数字文本，其他为 DataObjectFormatException。
 */
class IntegerObjectAdditionFormula extends DataObjectFormula<Integer> {

	static final IntegerObjectAdditionFormula defaultFormula = new IntegerObjectAdditionFormula();

	@Override
	protected Integer add(final Integer add0, final Integer add1) { return add0 + add1; }

	@Override
	protected Integer valueOf(final Object obj) {
		if (obj instanceof Number) { return ((Number) obj).intValue(); }
		try {
			return Integer.valueOf(String.valueOf(obj).trim());
		} catch (NumberFormatException cause) {
			throw new DataObjectFormatException(obj, Integer.class);
		}
	}
}
