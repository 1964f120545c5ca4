/*
 * Holds the EOS module's business status codes 1000 to 1006. Each one pairs a number with a
 * Chinese message for a missing contract or data-dictionary item.
 */
package org.brivobex.eos;

public final class BizStatus {

	public static StatusCode notFoundContractInfo = new StatusCode(1000, "合约内容不存在!");

	public static StatusCode notFoundDataStructureId = new StatusCode(1001, "数据字典 ID 不存在!");

	public static StatusCode notFoundDataStructureName = new StatusCode(1002, "数据字典名称不存在!");

	public static StatusCode notFoundDataStructureCnName = new StatusCode(1003, "数据字段中文名称不存在!");

	public static StatusCode notFoundDataStructureSchemaId = new StatusCode(1004, "数据字典 SCHEMA 不存在!");

	public static StatusCode notFoundDataStructureSchemaName = new StatusCode(1005, "数据字典 SCHEMA 名称不存在!");

	public static StatusCode notFoundDataStructureSchemaCnName = new StatusCode(1006, "数据字典 SCHEMA 中文名称不存在!");

	public final static class StatusCode extends org.brivobex.core.BizStatus {

		/**
		 * The constructor is package-private, so only classes in org.brivobex.eos can create new
		 * codes.
		 */
		StatusCode(int code, String msg) {
			super(code, msg);
		}
	}
}
