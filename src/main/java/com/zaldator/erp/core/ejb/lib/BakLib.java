/*
 * Builds SQL text that copies rows from live tables into backup tables named with a "_b" suffix,
 * and that deletes a module's rows. Table names come from getTableName, which prefixes either a
 * given database name or the pool's schema. getInsertBakSql copies the main-table row by primary
 * key, then the rows of each other module table by its Hpk column, and adds a discriminator filter
 * where one applies. The statements are joined with ";" into one returned string, while
 * getInsertTableSql yields one statement for one table.
 */
package com.zaldator.erp.core.ejb.lib;

import com.zaldator.core.ejb.lib.TableInfoLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import java.util.Map;

public class BakLib {

	/**
	 * CawGlobal.getDDTable can return null, and a null table makes the three-argument overload
	 * throw NullPointerException at table.getName().
	 */
	public static String getTableName(String name, String poolName, boolean isBak) {
		return getTableName(CawGlobal.getDDTable(name), poolName, isBak);
	}


	public static String getTableName(DdTable table, String poolName, boolean isBak) {
		return getTableName("", table, poolName, isBak);
	}


	/**
	 * A null or empty dbName falls back to the pool's schema. For example, dbName "erp", table
	 * "invoice" and isBak true give "erp.invoice_b".
	 */
	public static String getTableName(String dbName, DdTable table, String poolName, boolean isBak) {

		String tableName = null;

		if (StringLib.isEmpty(dbName)) {
			tableName = TableInfoLib.getSchema(poolName) + "." + table.getName();
		} else {
			tableName = dbName + "." + table.getName();
		}

		// backup tables carry the "_b" suffix
		if (isBak) {
			tableName += "_b";
		}

		return tableName;
	}


	public static String getInsertBakSql(Module module, long id) {
		return getInsertBakSql(module, id, null);

	}

	/**
	 * Returns "" when module is null, id is 0, no table resolves, or the table is only in main. A
	 * passed table replaces the module's main table for the first statement only.
	 */
	public static String getInsertBakSql(Module module, long id, DdTable table) {

		if (module == null) return "";
		if (id == 0) return "";


		if (table == null) table = CawGlobal.getDDTable(module.getMainTable());
		if (table == null) return "";


		if (table.isOnlyInMain()) {
			return "";
		}


		StringBuffer sbmir = new StringBuffer();

		String mirMainTableName = BakLib.getTableName(table, null, true);
		String mainTableName = BakLib.getTableName(table, null, false);

		sbmir.append(" insert into ").append(mirMainTableName).append("(");

		boolean first = true;
		StringBuffer valSb = new StringBuffer();
		// The insert column list and the select list are filled in the same pass, so each selected
		// value lines up with its target column.
		for (DdColumn col : table.getColumn().values()) {
			if (first) {
				first = false;
			} else {
				sbmir.append(", ");
				valSb.append(", ");
			}

			sbmir.append("`").append(col.getName()).append("`");

			valSb.append("A.").append(col.getName());
		}
		sbmir.append(") ");
		sbmir.append(" select ");
		sbmir.append(valSb.toString());
		sbmir.append(" from ").append(mainTableName).append(" as A ");


		// The id is a long, so the condition holds a bare number.
		sbmir.append(" where A.").append(table.getPk()).append("=").append(id);
		sbmir.append(";");
		sbmir.append(" ");


		// Each module table other than the main one gets its own insert, keyed on its Hpk column
		// holding the same id.
		for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {

			if (module.getMainTable().equals(entry.getKey())) continue;

			// This reuses the table variable, so the table argument is no longer available past
			// this point.
			table = CawGlobal.getDDTable(entry.getKey());

			String tableName = BakLib.getTableName(entry.getKey(), null, false);
			String mirTableName = BakLib.getTableName(entry.getKey(), null, true);

			if (mirMainTableName == null || mirTableName.isEmpty() ||
					mirTableName.equals(tableName)) continue;


			sbmir.append(" insert into ").append(mirTableName).append("(");

			first = true;
			valSb = new StringBuffer();
			for (DdColumn col : table.getColumn().values()) {
				if (first) {
					first = false;
				} else {
					sbmir.append(", ");
					valSb.append(", ");
				}

				sbmir.append("`").append(col.getName()).append("`");

				valSb.append("A.").append(col.getName());
			}


			sbmir.append(") ");
			sbmir.append(" select ");
			sbmir.append(valSb.toString());
			sbmir.append(" from ").append(tableName).append(" as A ");

			sbmir.append(" where A.").append(entry.getValue().getHpk()).append("=").append(id);

			// The filter is added only when the discriminator column is named and present in this
			// table. For a module named "sale" it appends " and A.<column> = 'sale'".
			String dcmtCol = entry.getValue().getDiscriminatorColumn();
			if (StringLib.isEmpty(dcmtCol) == false &&
					table.getColumn().containsKey(dcmtCol) == true) {
				sbmir.append(" and ").append("A.").append(dcmtCol).append(" = '").append(module.getName()).append("'");
			}

			sbmir.append(";");
			sbmir.append(" ");

		}

		return sbmir.toString();
	}


	/**
	 * Deletes the main-table rows whose primary key is in ids, then the matching rows of every
	 * other module table by Hpk, with the same discriminator filter as the backup insert.
	 */
	public static String getRemoveSql(Module module, String ids) {

		StringBuffer sbmir = new StringBuffer();

		// Normalising first means each id reaches the SQL as a parsed long. A non-numeric entry
		// throws NumberFormatException before any SQL is built.
		ids = toIdList(ids);

		//main
		DdTable table = CawGlobal.getDDTable(module.getMainTable());
		String mainTableName = BakLib.getTableName(table, null, false);


		sbmir.append(" delete from " + mainTableName + " where " + table.getPk() + " in (" + ids + ")");

		sbmir.append(";");

		for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {

			if (module.getMainTable().equals(entry.getKey())) continue;

			table = CawGlobal.getDDTable(entry.getKey());

			String tableName = BakLib.getTableName(entry.getKey(), null, false);


			sbmir.append(" delete from " + tableName + " where " + entry.getValue().getHpk() + " in (" + ids + ")");

			String dcmtCol = entry.getValue().getDiscriminatorColumn();
			if (StringLib.isEmpty(dcmtCol) == false &&
					table.getColumn().containsKey(dcmtCol) == true) {
				sbmir.append(" and " + dcmtCol + " = '" + module.getName() + "'");
			}

			sbmir.append(";");

		}

		return sbmir.toString();
	}

	/**
	 * Trims and reparses each comma-separated part, so " 3, 7" becomes "3,7". An empty string or
	 * an empty part such as "3,,7" throws NumberFormatException.
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(Long.parseLong(part.trim()));
		}
		return sb.toString();
	}


	public static String getInsertTableSql(long id, DdTable table) {
		return getInsertTableSql(id, table, "id");
	}

	/**
	 * Copies one table only, keyed on keyField rather than the table's primary key, and the result
	 * has no trailing ";".
	 */
	public static String getInsertTableSql(long id, DdTable table, String keyField) {

		if (id == 0) return "";

		if (table == null) return "";


		if (table.isOnlyInMain()) {
			return "";
		}


		StringBuffer sbmir = new StringBuffer();

		String mirMainTableName = BakLib.getTableName(table, null, true);
		String mainTableName = BakLib.getTableName(table, null, false);

		sbmir.append(" insert into ").append(mirMainTableName).append("(");

		boolean first = true;
		StringBuffer valSb = new StringBuffer();
		for (DdColumn col : table.getColumn().values()) {
			if (first) {
				first = false;
			} else {
				sbmir.append(", ");
				valSb.append(", ");
			}

			sbmir.append("`").append(col.getName()).append("`");

			valSb.append("A.").append(col.getName());
		}
		sbmir.append(") ");
		sbmir.append(" select ");
		sbmir.append(valSb.toString());
		sbmir.append(" from ").append(mainTableName).append(" as A ");


		// keyField is appended as given, so it must name a column of the source table aliased A.
		sbmir.append(" where A.").append(keyField + "=").append(id);


		return sbmir.toString();
	}
}
