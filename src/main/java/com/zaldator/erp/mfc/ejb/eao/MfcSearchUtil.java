/*
 * Builds lookup result tables for a search key. The keys "a1" and "a2" are filled in memory as
 * code/desc tables, from an options pattern or from the business entity's account modules. Every
 * other key goes to the search bean with code, desc and any comma-separated extra fields, an
 * ascending sort on code, and conditions chosen by the key. Account keys are renamed to
 * "mfcaccount" before the query. Period rows get a desc built from their dates. The list comes
 * back empty if the bean is missing or the query returns null.
 */
package com.zaldator.erp.mfc.ejb.eao;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MfcSearchUtil {

	public static List<SqlTable> getInfoSearch(long beId, long uId,
			String stSearch, String strCond, String extraFields) {

		final List<SqlTable> results = ListLib.newList();

		final MacSearchLocal ejb = MacEJBLib.getMacSearchEJB();

		// Without a search bean an empty list is returned, even for "a1" and "a2", which never
		// call the bean.
		if (ejb == null) {
			return results;
		}

		if (MacUtil.isIn(stSearch, "a1", "a2")) {// Accounting Lookup

			final SqlTable myTable = new SqlTable();
			myTable.addField(new SqlTableField("code", String.class));
			myTable.addField(new SqlTableField("desc", String.class));

			if ("a1".equals(stSearch)) {

				final OptionsPattern op = CawGlobal
						.getPattern("ac_interVoucherType");

				if (op != null) {

					for (OptionItem item : op.getItems()) {

						final int i = myTable.addRow();

						myTable.setValue(i, "code", item.getValue());
						myTable.setValue(i, "desc",
								CawGlobal.getMess(item.getLabel()));
					}
				}

			} else if ("a2".equals(stSearch)) {

				final Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);

				for (final String key : accModuleList.keySet()) {

					final int i = myTable.addRow();

					myTable.setValue(i, "code", key);
					myTable.setValue(i, "desc",
							CawGlobal.getMess(accModuleList.get(key)));
				}
			}

			// The table is added even with no rows, for example when the pattern is not found.
			results.add(myTable);
			return results;

		} else {// Normal Search

			boolean loadAll = false;

			final List<String> extraFieldList = ListLib.newList(); // extra fields
			extraFieldList.add("code");
			extraFieldList.add("desc");

			if (!StringLib.isEmpty(extraFields)) { // custom

				// Pieces are added untrimmed, so "a, b" adds "a" and " b" with a leading space.
				for (final String field : extraFields.split(",")) {

					extraFieldList.add(field);
				}
			}

			final List<FormatSort> sorts = ListLib.newList(); // sort by
			{
				final FormatSort sort = new FormatSort();
				sort.setColName("code");
				sort.setAscending(true);
				sorts.add(sort);
			}

			// where cond
			final List<FormatCond> appendConds = ListLib.newList();
			if (MacUtil.isIn(stSearch, "ACCNO", "ALLACCNO", "UPLVLACC")) {

				appendConds.add(MacUtil.simpleCond("coaSetId", "=", ""
						+ MacUtil.getCoaSetId(beId)));

				// Only these two account keys pass loadAll as true to the search bean; plain
				// "ACCNO" keeps it false.
				if (MacUtil.isIn(stSearch, "ALLACCNO", "UPLVLACC")) {
					loadAll = true;
				}

				if (stSearch.equals("UPLVLACC")) {
					appendConds.add(MacUtil.simpleCond("groupAcc", "=", "1"));
				}

				// After this rename, later checks see "mfcaccount" and not the caller's key, so
				// the "mfc" prefix test drops the id column for all three account keys.
				stSearch = "mfcaccount"; // change to use mfcaccount
			} else if (MacUtil.isIn(stSearch, "nGroupAcc")) {

				appendConds.add(MacUtil.simpleCond("coaSetId", "=", ""
						+ MacUtil.getCoaSetId(beId)));
			} else if (MacUtil.isIn(stSearch, "npAccNature")) {

				appendConds.add(MacUtil.simpleCond("hId", "=", ""
						+ MacUtil.getCoaSetId(beId)));
			} else if (stSearch.equals("v_beperiodt")) {

				appendConds.add(MacUtil.simpleCond("beId", "=", beId + ""));

				extraFieldList.add("startDate");
				extraFieldList.add("endDate");
			}

			if (!StringLib.isEmpty(strCond)) {

				// The caller's condition is prefixed for the period view, so "beId = 5" becomes
				// "#v_beperiodt#.beId = 5".
				if (stSearch.equals("v_beperiodt")) {
					strCond = "#v_beperiodt#." + strCond;
				}

				// Doubled single quotes are collapsed before the text becomes one condition, so
				// "name = ''x''" becomes "name = 'x'".
				appendConds.add(MacUtil.simpleCond(strCond.replaceAll("''", "'")));
			}

			SqlTable myTable = ejb.searchData(beId, stSearch, extraFieldList,
					appendConds, null, sorts, true, loadAll);
			if (myTable != null) {
				
				if (stSearch.startsWith("mfc")) {
					// Any key starting with "mfc", including the renamed account keys, loses its
					// id column here.
					myTable.deleteField("id");
				}

				if (stSearch.equals("v_beperiodt")) {

					if (myTable.isFieldExist("startDate")
							&& myTable.isFieldExist("endDate")) {

						myTable.addField(new SqlTableField("desc", String.class));

						// Row indexes start at 1, so the loop runs from 1 to size inclusive.
						for (int i = 1; i <= myTable.size(); i++) {

							final String startDate = DateLib
									.dateToString((Date) myTable.getValue(i,
											"startDate"));
							final String endDate = DateLib
									.dateToString((Date) myTable.getValue(i,
											"endDate"));

							// desc is the start and end dates as strings, joined by six spaces.
							myTable.setValue(
									i,
									"desc",
									startDate
											+ "      "
											+ endDate);
						}
					}
				}

				results.add(myTable);
			}
		}

		return results;
	}
}
