/*
 * Each formula maps one named, typed input through an expression to one named output.
 */
package org.brivobex.core.contract;

/**
 * 多方计算公式：输入字段与类型，计算方式与输出名称。
 */
public interface MultipartyFormula {

    String getOutputName();

    String getExpr();

    String getInputName();

    String getInputType();
}
