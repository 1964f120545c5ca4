package org.brivobex.data.consumer.multi;

import java.util.List;

/**
 * <p>Multiparty Computation Resolver Interface</p>
 * 多方计算解析器接口<p/>
 * <p>
 * multi-party computation resolver interface
 */

public interface MultiCalcResolver {

	/**
	 * The fd implementation returns null when no input carries the named field.
	 */
	Object resolve(final List<MultiCalcInput> inputs,
				   final MultiCalcFormula argument,
				   final MultiCalculationContext context);
}
