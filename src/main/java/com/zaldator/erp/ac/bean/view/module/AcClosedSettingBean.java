/*
 * Backs a grid for closing and reverting transactions: invokeMethod maps string actions onto the
 * methods below, and they all share one SqlTable held in showTable. prepareData must run first,
 * because it creates the table that loadData appends rows to and that the footer callbacks read.
 * loadData pulls footer rows from the web service, keeps those the user may open and marks which
 * ones they may edit. updateData sends the ticked rows back to be closed or reverted, records the
 * new state on the matching rows, clears their ticks and stores the passed table in the field.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcClosedSettingBean {

	/**
	 * Grid state shared by every action; it is null until prepareData runs, and the footer
	 * callbacks read it by the rowIndex their caller passes.
	 */
	SqlTable showTable;

	/**
	 * An unmatched action falls through to null, as does updateData when the showTable entry is
	 * not a SqlTable; footerCellVisible and getFooterLookupType always answer null.
	 */
	public Object invokeMethod(Map<String, Object> maps) {
		final String action = ConvertLib.toString(maps.get("action"));

		if (action.equals("prepareData")) {
			return prepareData();
		} else if (action.equals("footerCellEditable")) {
			final String tableName = ConvertLib.toString(maps.get("tableName"));
			final Integer rowIndex = ConvertLib.toInteger(maps.get("rowIndex"));
			final String columnName = ConvertLib.toString(maps.get("columnName"));
			return footerCellEditable(tableName, rowIndex, columnName);
		} else if (action.equals("footerCellVisible") || action.equals("getFooterLookupType")) {
			return null;
		} else if (action.equals("getFooterNumberDecimal")) {
			final String tableName = ConvertLib.toString(maps.get("tableName"));
			final Integer rowIndex = ConvertLib.toInteger(maps.get("rowIndex"));
			final String columnName = ConvertLib.toString(maps.get("columnName"));
			return getFooterNumberDecimal(tableName, rowIndex, columnName);
		} else if (action.equals("loadData")) {
			final Long uId = ConvertLib.toLong(maps.get("uId"));
			final Long beId = ConvertLib.toLong(maps.get("beId"));
			final String module = ConvertLib.toString(maps.get("module"));
			final String footerIds = ConvertLib.toString(maps.get("footerIds"));
			return loadData(uId, beId, module, footerIds);
		} else if (action.equals("updateData")) {
			if (maps.get("showTable") != null && maps.get("showTable") instanceof SqlTable) {
				final boolean isclosing = ConvertLib.toBoolean(maps.get("isclosing"));
				final SqlTable showTable = (SqlTable) maps.get("showTable");
				return updateData(isclosing, showTable);
			}
		}
		return null;
	}

	public SqlTable prepareData() {
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("closed", Boolean.class));
		showTable.addField(new SqlTableField("reverted", Boolean.class));
		showTable.addField(new SqlTableField("beId", Long.TYPE));
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("moduleMess", String.class));
		showTable.addField(new SqlTableField("tranId", Long.TYPE));
		showTable.addField(new SqlTableField("tranCode", String.class));
		showTable.addField(new SqlTableField("tranDate", Date.class));
		showTable.addField(new SqlTableField("staffId", Long.TYPE));
		showTable.addField(new SqlTableField("amt", Double.TYPE));
		showTable.addField(new SqlTableField("outAmt", Double.TYPE));
		showTable.addField(new SqlTableField("closedFooter", Boolean.class));
		showTable.addField(new SqlTableField("closedHeader", Boolean.class));
		showTable.addField(new SqlTableField("amtDeci", Integer.TYPE));
		showTable.addField(new SqlTableField("hasRight", Boolean.class));
		showTable.addField(new SqlTableField("expired", Boolean.class));
		showTable.addField(new SqlTableField("settleDate", Date.class));
		return showTable;

	}

	/**
	 * A "closed" tick is editable only on a row not yet closed that the user may edit, and only if
	 * nothing is outstanding or the row is expired. For example, outAmt 50 with expired false
	 * stays locked. A "reverted" tick needs an already closed row plus the right. Every other
	 * table or column is read-only.
	 */
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if ("showTable".equals(tableName)) {
			if (columnName.equals("closed")) {
				return (!showTable.getBoolean(rowIndex, "closedFooter"))
						&& showTable.getBoolean(rowIndex, "hasRight")
						&& ((showTable.getDouble(rowIndex, "outAmt") == 0) || (showTable.getBoolean(rowIndex, "expired")));
			} else if (columnName.equals("reverted")) {
				return showTable.getBoolean(rowIndex, "closedFooter")
						&& showTable.getBoolean(rowIndex, "hasRight");
			}
		}
		return false;
	}

	/**
	 * Only the amt and outAmt columns take their decimal places from the row's amtDeci; everything
	 * else gets -1.
	 */
	public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
		if ("showTable".equals(tableName)) {
			if (MacUtil.isIn(columnName, "amt", "outAmt")) {
				return showTable.getInteger(rowIndex, "amtDeci");
			}
		}
		return -1;
	}

	/**
	 * Calls the web service with user, entity and module in the path and footerIds as a query
	 * parameter, and expects the footer rows first and a config table second. Rows are appended,
	 * so repeated calls add to what showTable already holds. Fewer than two result tables leaves
	 * it unchanged with no message.
	 */
	public SqlTable loadData(long uId, long beId, String module, String footerIds) {
		UserRightInfo urInfo = UserLib.getRight(uId);
		// The user's right for this module's menu code within the entity. open_other decides which
		// rows are shown, and save_other decides which are editable.
		FrameRight frameRight = urInfo.getFrameRight(MacUtil.getMenuCode(module), beId);
		String path = "erp/closedSetting/loadData/" + uId + "/" + beId + "/" + module;
		Map<String, String> queryParam = new HashMap<>();
		queryParam.put("footerIds", footerIds.toString());
		List<SqlTable> results = ErpQueryUtil.getWsDataListWithQueryParam(path, queryParam);
		SqlTable myTable, myTable2;
		if (null != results && results.size() > 1) {
			myTable = results.get(0); // footertable
			myTable2 = results.get(1); // configtable
			if (null != myTable && myTable.size() > 0) {
				// Rows are 1-based; the values are set on the row appended to showTable.
				for (int i = 1; i <= myTable.size(); i++) {
					// A row is shown only if the user may open others' rows or created it.
					if (frameRight.isOpen_other()
							|| (myTable.getLong(i, "createUid") == uId)) {
						int row = SqlTableLib.copyRow(i, myTable, showTable);

						// hasRight is false only for someone else's row when the user lacks
						// save_other, and footerCellEditable relies on it.
						if ((!frameRight.isSave_other())
								&& (myTable.getLong(i, "createUid") != uId)) {
							showTable.setValue(row, "hasRight", false);
						} else {
							showTable.setValue(row, "hasRight", true);
						}
						// Falls back to the raw module code when no module is registered under it.
						if (CawGlobal.getModule(module) != null) {
							showTable.setValue(row, "moduleMess", CawGlobal.getModule(module).getMess());
						} else {
							showTable.setValue(row, "moduleMess", module);
						}

						MacBeanUtil.setLookupShow(true, "id", myTable, i, "tran");
						MacBeanUtil.setLookupShow(true, "staff", myTable, i, "staff");

						// Every row takes its decimal places from the first row of the config
						// table.
						showTable.setValue(row, "amtDeci", myTable2.getInteger(1, "amtDeci"));
					}
				}
			}

			// The message appears only when the table is still empty after the loop, including any
			// rows from earlier calls.
			if (showTable.size() == 0) {
				WebUtil.showMessage(CawGlobal.getMess("ce01_core.noMathes"));
			}
		}
		return showTable;

	}

	/**
	 * Reads beId and module from row 1, so the passed table needs at least one row. The parameter
	 * shadows the field until the final assignment.
	 */
	public SqlTable updateData(boolean isclosing, SqlTable showTable) {

		SqlTable selectTable = showTable.genEmptyTable();

		ITableAppend footerAppend = new TableAppendAuto(selectTable, showTable) {
			@Override
			public boolean condition() {
				// With isclosing true, only rows ticked "closed" are copied into selectTable; with
				// false, only rows ticked "reverted".
				return ((isclosing && showTable.getBoolean(incRow, "closed"))
						|| (!isclosing
								&& showTable.getBoolean(incRow, "reverted")));
			}
		};
		footerAppend.action();

		// Only tranId and settleDate of the selected rows go to the server.
		String tranInfo = MacXMLUtil.buildXmlString(selectTable,
				new String[]{"tranId", "settleDate"});
		String path = "erp/closedSetting/updateData/" + CawContext.getUser().getUid() + "/"
				+ showTable.getLong(1, "beId") + "/" + showTable.getString(1, "module");

		Map<String, String> queryParam = new HashMap<>();
		queryParam.put("isclosing", isclosing ? "1" : "0");
		queryParam.put("tranInfo", tranInfo);
		List<SqlTable> results = ErpQueryUtil.getWsDataListWithQueryParam(path, queryParam);
		SqlTable myTable;

		// If no result table comes back, the rows are left untouched and no message is shown, but
		// the field is still replaced.
		if (null != results && results.size() > 0) {
			myTable = results.get(0);
			if (null != myTable && myTable.size() > 0) {
				StringBuffer mess = new StringBuffer();

				if (null != myTable && myTable.size() > 0) {
					// Each returned tranId is compared with every grid row. A matched row takes
					// isclosing as its closed state and loses both ticks, so it is not sent again.
					// A returned noChange of 1 adds its tranCode to the warning list.
					for (int i = 1; i <= myTable.size(); i++) {
						long tranId = myTable.getLong(i, "tranId");

						for (int rec = 1; rec <= showTable.size(); rec++) {
							if (tranId == showTable.getLong(rec, "tranId")) {
								showTable.setBoolean(rec, "closedHeader", isclosing);
								showTable.setBoolean(rec, "closedFooter", isclosing);
								if (myTable.getInteger(i, "noChange") == 1) {
									mess.append("<br/>").append(showTable.getString(rec, "tranCode"));
								}
								showTable.setBoolean(rec, "closed", false);
								showTable.setBoolean(rec, "reverted", false);
							}
						}
					}
				}
				// The warning key ends in 2 when closing and 3 when reverting. With two unchanged
				// codes the text reads completion message, ". ", warning, "<br/>code1<br/>code2".
				if (mess.length() > 0) {
					mess.insert(0, ". " + CawGlobal.getMess(
							"ce01_core.closeWarning" + (isclosing ? "2" : "3")));
				}
				mess.insert(0, CawGlobal.getMess("ce01_core.updateComplete"));
				MessageUtil.postHtmlMessage(mess.toString());
			} else {
				// An empty first result table is reported as a failed update.
				WebUtil.showMessage(CawGlobal.getMess("ce01_core.updateFail"));
			}
		}

		// Kept so that later footerCellEditable calls see the updated flags.
		this.showTable = showTable;
		return showTable;

	}
}
