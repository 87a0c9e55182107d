/*
 * Deletes result rows that portal users may not see, reloading the user flag and the accessible
 * customer and product id sets on each pass. Unlike the lookup-based handler, columns are chosen
 * only by table name, and no data-dictionary lookup is made. pass always returns true, and
 * filtering works by deleting rows from rowData in place.
 */
package com.zaldator.erp.cusrnp.share.handler;

import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.query.QueryOutputInfo;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Removes rows referencing inaccessible customers or products, matching the id column of table cus
 * and any output column from table pro by alias and column name.
 */
public class CusrnpEbiQueryRowHandler extends QueryRowHandler {

	private boolean isCU = false;
	private Set<Long> accessibleCusIds = new HashSet<>();
	private Set<Long> accessibleProIds = new HashSet<>();

	@Override
	protected void init() {

	}

	@Override
	protected boolean pass(SqlTable rowData) {
		isCU = CusrnPortalUtil.isCustomerPortalUser();
		accessibleCusIds = CusrnPortalUtil.getAccessibleCustomers();
		accessibleProIds = CusrnPortalUtil.getAccessibleProducts();

		if (isCU) {
			applyCustomerDataGuard(rowData);
			applyAccessibleProDataGuard(rowData);
		}
		return true;
	}

	private void applyCustomerDataGuard(SqlTable rowData) {
		boolean hasCus = false;
		List<String> cusColNameList = ListLib.newList();
		Collection<QueryOutputInfo> outputColumns = this.getOutputColumns();
		for (QueryOutputInfo out : outputColumns) {
			String tableName = out.getTableName();
			String alias = out.getTableAlias();
			String colName = out.getColName();

			// Only the cus id column counts, so its value is read as a customer id.
			if (tableName.equals("cus") && colName.equals("id")) {
				// Values are read from a field named by table alias plus column name; for example,
				// alias c and column id give field c_id.
				cusColNameList.add(alias + "_" + colName);
				hasCus = true;
			}
		}

		if (hasCus) {
			ITableDelete delete = new TableDeleteAdapter(rowData) {

				@Override
				public boolean condition() {
					if (cusColNameList.size() > 0) {
						for (String field : cusColNameList) {
							// Ids of zero or less never delete a row; a positive id outside
							// accessibleCusIds deletes it at once.
							long cusId = rowData.getLong(srcRow, field);
							if (cusId > 0 && !accessibleCusIds.contains(cusId)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			delete.action();
		}
	}

	private void applyAccessibleProDataGuard(SqlTable rowData) {
		boolean hasPro = false;
		List<String> proColNameList = ListLib.newList();
		Collection<QueryOutputInfo> outputColumns = this.getOutputColumns();
		for (QueryOutputInfo out : outputColumns) {
			String tableName = out.getTableName();
			String alias = out.getTableAlias();
			String colName = out.getColName();

			// Every column of table pro counts, not just id; for example, output columns id and
			// code under alias p become fields p_id and p_code, and each is read as a product id.
			if (tableName.equals("pro")) {
				proColNameList.add(alias + "_" + colName);
				hasPro = true;
			}
		}

		if (hasPro) {
			ITableDelete delete = new TableDeleteAdapter(rowData) {

				@Override
				public boolean condition() {
					if (proColNameList.size() > 0) {
						for (String field : proColNameList) {
							long proId = rowData.getLong(srcRow, field);
							// One inaccessible product value deletes the row, even when other
							// product columns in it are accessible.
							if (proId > 0 && !accessibleProIds.contains(proId)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			delete.action();
		}
	}
}
