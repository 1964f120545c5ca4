package org.brivobex.data.consumer.multi.fd;

/**
 * Long 加法；valueOf 接受 Number 或数字文本，其他为 DataObjectFormatException。
 */
class LongObjectAdditionFormula extends DataObjectFormula<Long> {

	static final LongObjectAdditionFormula defaultFormula = new LongObjectAdditionFormula();

	@Override
	protected Long add(final Long add0, final Long add1) { return add0 + add1; }

	@Override
	protected Long valueOf(final Object obj) {
		if (obj instanceof Number) { return ((Number) obj).longValue(); }
		try {
			return Long.valueOf(String.valueOf(obj).trim());
		} catch (NumberFormatException cause) {
			throw new DataObjectFormatException(obj, Long.class);
		}
	}
}
