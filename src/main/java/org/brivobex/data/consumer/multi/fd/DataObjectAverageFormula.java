/*
 * Averages by summing with the inherited fold, then passing that sum and the count of all values
 * given, nulls included, to avg; with no values it returns the null sum.
 */
package org.brivobex.data.consumer.multi.fd;

@SuppressWarnings("unchecked")
abstract class DataObjectAverageFormula<T> extends DataObjectFormula<T> {

	@Override
	T compute(final Object... values) {
		T sum = super.compute(values);
		int size = values.length;
		if (0 == size) {
			return sum;
		} else { return this.avg(sum, size);  }
	}

	protected abstract T avg(final T sum, final int size);
}
