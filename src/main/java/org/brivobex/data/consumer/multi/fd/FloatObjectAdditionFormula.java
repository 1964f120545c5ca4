package org.brivobex.data.consumer.multi.fd;

/**
 * Float 加法；valueOf 接受 Number 或数字文本，其他为 DataObjectFormatException。
 */
class FloatObjectAdditionFormula extends DataObjectFormula<Float> {

	static final FloatObjectAdditionFormula defaultFormula = new FloatObjectAdditionFormula();

	@Override
	protected Float add(final Float add0, final Float add1) { return add0 + add1; }

	@Override
	protected Float valueOf(final Object obj) {
		if (obj instanceof Number) { return ((Number) obj).floatValue(); }
		try {
			return Float.valueOf(String.valueOf(obj).trim());
		} catch (NumberFormatException cause) {
			throw new DataObjectFormatException(obj, Float.class);
		}
	}
}
