/*
 * Immutable holder for a calculation's output name, expression, input field name and input type,
 * filled from a MultipartyFormula or from explicit values. Its getters mirror those of
 * MultiCalcFormula, though the class does not declare that interface.
 */
package org.brivobex.data.consumer.multi.fd;

import org.brivobex.core.contract.MultipartyFormula;

public class MultiCalcArgument {

	private final String outputName;
	private final String expr;
	private final String inputName;
	private final String inputType;

	/**
	 * Reads the four values once, so later changes to the formula object do not show here.
	 */
	public MultiCalcArgument(MultipartyFormula formula) {
		this.outputName = formula.getOutputName();
		this.expr = formula.getExpr();
		this.inputName = formula.getInputName();
		this.inputType = formula.getInputType();
	}

	public MultiCalcArgument(String outputName, String expr, String inputName, String inputType) {
		this.outputName = outputName;
		this.expr = expr;
		this.inputName = inputName;
		this.inputType = inputType;
	}

	public String getOutputName() { return this.outputName; }
	public String getExpr() { return this.expr; }
	public String getInputName() { return this.inputName; }
	public String getInputType() { return this.inputType; }
}
