/*
 * Folds values from left to right into one result. Nulls are skipped, the first converted value
 * seeds the result, and each later value is merged through add. Input of only nulls, or no input,
 * gives null.
 */
package org.brivobex.data.consumer.multi.fd;

import java.util.Objects;

@SuppressWarnings("unchecked")
abstract class DataObjectFormula<T> {

	T compute(final Object... values) {
		T result = null;
		for (Object value : values) {
			if (Objects.isNull(value)) { continue; }

			T converted = this.valueOf(value);
			if (Objects.isNull(result)) {
				result = converted;
			} else { result = this.add(result, converted); }
		}
		return result;
	}

	protected abstract T add(final T add0, final T add1);
	protected abstract T valueOf(final Object obj);
}
