/*
 * Base of the numeric formulas. Each subclass supplies its target class and two converters, and
 * valueOf chooses between them by the input's type.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.function.Function;

/**
 * 数值公式的取值：Number 或数字文本，其他为 DataObjectFormatException。
 */
abstract class NumberObjectFormula<T> extends DataObjectFormula<T> {

	/**
	 * Used only to name the expected type in the format error.
	 */
	private final Class<T> target;
	private final Function<Number, T> fromNumber;
	private final Function<String, T> fromText;

	NumberObjectFormula(final Class<T> target, final Function<Number, T> fromNumber, final Function<String, T> fromText) {
		this.target = target;
		this.fromNumber = fromNumber;
		this.fromText = fromText;
	}

	@Override
	protected T valueOf(final Object obj) {
		if (obj instanceof Number) { return this.fromNumber.apply((Number) obj); }
		try {
			// Any non-Number goes through its text: " 42 " trims to 42, and null becomes the text
			// "null", which fails. The NumberFormatException becomes a DataObjectFormatException
			// carrying the value and the target class.
			return this.fromText.apply(String.valueOf(obj).trim());
		} catch (NumberFormatException cause) {
			throw new DataObjectFormatException(obj, this.target);
		}
	}
}
