/*
 * Rewrites sourceTableKeyFormula in accdfrule for each distinct module and source-table pair. The
 * key field is id when the table is the module's main table, and itemNo when the table's data
 * dictionary has that column; otherwise the pair is skipped. All updates are joined into one
 * batch, and the count read back through row_count() is returned.
 */
package com.zaldator.erp.ac.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

public class SourceTableKeyFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();
		sb.append(" select distinct module, sourceTableName");
		sb.append(" from accdfrule");
		SqlTable chkTable = CawDs.getResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			sb = new StringBuilder();
			for (int rec : chkTable) {
				String moduleName = chkTable.getValueStr(rec, "module");
				String sourceTableName = chkTable.getValueStr(rec, "sourceTableName");
				Module module = CawGlobal.getModule(moduleName);
				if (module != null) {
					String keyField = "";
					if (sourceTableName.equals(module.getMainTable())) {
						keyField = "id";
					} else {
						DdTable table = CawGlobal.getDDTable(sourceTableName);
						if (table != null && table.getColumn().containsKey("itemNo")) {
							keyField = "itemNo";
						}
					}
					if (!StringLib.isEmpty(keyField)) {
						// For example, in a module whose main table is maint, the key is id and
						// the formula is 'maint-' + @D_maint_id. The next step doubles its quotes
						// so that it fits inside the SQL string literal.
						String formula = "'" + sourceTableName + "-' + @D_" + sourceTableName + "_" + keyField;
						sb.append(" update accdfrule");
						sb.append(" set sourceTableKeyFormula ='" + formula.replace("'", "''") + "'");
						sb.append(" where module = '" + moduleName.replace("'", "''") + "'");
						sb.append(" and sourceTableName = '" + sourceTableName.replace("'", "''") + "'");
						sb.append(";");
					}
				}
			}
			if (!StringLib.isEmpty(sb.toString())) {
				// row_count() reports only the statement just before it, so the returned number is
				// the row count of the last update appended.
				sb.append(" select row_count() as ctn;");
				chkTable = CawDs.getSqlResult(sb.toString());
				if (chkTable != null && chkTable.size() > 0) {
					return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
				}
			}
		}
		return 0;
	}
}
