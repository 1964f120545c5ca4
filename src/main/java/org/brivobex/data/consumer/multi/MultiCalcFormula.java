/*
 * Describes one calculation; resolvers choose the formula by its expression and input type.
 */
package org.brivobex.data.consumer.multi;

public interface MultiCalcFormula {
	
	String getOutputName();
	String getExpr();
	String getInputName();
	String getInputType();
}
