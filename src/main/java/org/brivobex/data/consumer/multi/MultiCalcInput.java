/*
 * One party's contribution to a calculation: its data map and the producer that supplied it, whose
 * account is the default account.
 */
package org.brivobex.data.consumer.multi;

import java.util.Map;

import org.brivobex.core.contract.DataProducer;

public interface MultiCalcInput {

	DataProducer getProducer();
	default String getProducerAccount() { return this.getProducer().getAccount(); }
	Map<String, Object> getData();
}
