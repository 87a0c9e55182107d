/*
 * Gathers a project-module transaction's cost and price lines into two summary tables and saves
 * them with delete-then-insert SQL. genAllPjTableData reads each configured table of the module
 * from the entity or, when a connection is given, from the database. It fills in currency, rate
 * and project from the main record and passes each table to setAllCostPriceTableData. That method
 * copies rows into the empty templates from getEmptyAllPjTable, applies sign rules and can repeat
 * a row for each ancestor tree node. genAllPjDataSql then turns the tables into SQL run as one
 * list, and checkAccountLevel separately checks that each tree node's account descends from its
 * parent's.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.TreeUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

public class PjmCheckerUtil {

	/**
	 * Without a connection, the rows come from the data already held in the entity.
	 */
	public static Map<TreeType, SqlTable> genAllPjTableData(String moduleName, SqlEntity entity) {
		return genAllPjTableData(moduleName, entity, null);
	}

	/**
	 * Builds the cost and price tables of a module; with a connection, the
	 * source rows are read from the database instead of the entity.
	 */
	public static Map<TreeType, SqlTable> genAllPjTableData(String moduleName, SqlEntity entity, Connection conn) {
		// An unknown module gives an empty map, not null, so callers can iterate it without a null
		// check.
		Map<TreeType, SqlTable> result = new HashMap<TreeType, SqlTable>();
		PjmModuleDto dto = PjmUtil.getPjModuleDto(moduleName);
		if (dto != null) {
			PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
			List<PjmTableDto> targetTables = dto.getTableNames();
			// Each call gets its own clone of the cached template, so rows added here never reach
			// the cache.
			SqlTable allpjcosttable = getEmptyAllPjTable(TreeType.Cost);
			SqlTable allpjpricetable = getEmptyAllPjTable(TreeType.Price);
			for (PjmTableDto pjmTableDto : targetTables) {
				TreeType type = pjmTableDto.getType();
				SqlTable myData = entity.getData(pjmTableDto.getTableName());
				if (conn == null) {
					if (pjmTableDto.getTableName().equals(entity.getMainTableName())) {
						myData = entity.getMainData();
					}
					// Every row gets hId set to the main record's id, for example 57 on each line
					// when the main id is 57; an empty table gets no hId column at all.
					for (int rec : myData) {
						if (!myData.isFieldExist("hId"))
							myData.addField(new SqlTableField("hId", Long.class));
						myData.setLong(rec, "hId", entity.getMainData().getLong(1, "id"));
					}
				} else {
					boolean status = true;
					try {

						String sql = "";
						String tableName = pjmTableDto.getTableName();
						// Row numbers in SqlTable start at 1, so row 1 of the main data is the
						// header record.
						long tranId = entity.getMainData().getLong(1, "id");
						if (tableName.equals(entity.getMainTableName())) {
							// The main table is matched on its own id and the other tables on hId.
							// Only the first result set is used, and when the query returns
							// nothing the entity's data stays in myData.
							sql = "select * from " + tableName + " where id != 0 and id = " + tranId;
						} else {
							sql = "select * from " + tableName + " where id != 0 and hId = " + tranId;
						}

						List<SqlTable> results = MacCheckerUtil.getSqlResults(conn, sql);

						if (SHOUtil.hasData(results)) {
							myData = results.get(0);
						}
					} catch (Exception e) {
						status = false;
						CawLog.error("pjm-- get data from DB before generate allpjcost error" + e.getMessage());
					}

					// A failed read stops the build, so a save never replaces lines with a partial set.
					if (!status)
						throw new IllegalStateException("pjm-- get data from DB before generate allpjcost error");
				}

				// tables without their own currency take it from the main record
				if (!myData.isFieldExist("curId")) {
					// Only the absence of curId triggers this, and rate is added together with it,
					// both copied from the main record for every row.
					SqlTableUtil.createLongFields(myData, "curId");
					SqlTableUtil.createDoubleFields(myData, "rate");

					for (int rec : myData) {
						myData.setValue(rec, "curId", entity.getMainData().getValue(1, "curId"));
						myData.setValue(rec, "rate", entity.getMainData().getValue(1, "rate"));
					}
				}
				// lines without their own project (budget change, variation order) take the main record's
				if (!myData.isFieldExist("pjId") && entity.getMainData().isFieldExist("pjId")) {
					SqlTableUtil.createLongFields(myData, "pjId");
					for (int rec : myData) {
						myData.setValue(rec, "pjId", entity.getMainData().getValue(1, "pjId"));
					}
				}
				// Tables of any other tree type are read but not added to either summary.
				if (type == TreeType.Cost) {
					setAllCostPriceTableData(myData, allpjcosttable, ejb, pjmTableDto, type);
				} else if (type == TreeType.Price) {
					setAllCostPriceTableData(myData, allpjpricetable, ejb, pjmTableDto, type);
				}
			}
			// Both keys are present whenever the module is known, even when no rows were added.
			result.put(TreeType.Cost, allpjcosttable);
			result.put(TreeType.Price, allpjpricetable);
		}
		return result;

	}

	// discount and charge lines change the sign of the amount, opposite for cost and price
	private static void reAssignFieldsValue(SqlTable allpjtable, int add_row, SqlTable footer, int rec,
			TreeType type) {
		if (footer.isFieldExist("c_d")) {
			String cdVal = footer.getValueStr(rec, "c_d").trim();
			// For a discount line of amount 100, a cost row keeps 100 and a price row becomes
			// -100; a charge line gives -100 for cost and 100 for price. Any other c_d value
			// leaves the amount unchanged.
			if (cdVal.equals("-1") || cdVal.equals("discount")) {
				allpjtable.setDouble(add_row, "amt",
						(TreeType.Cost == type ? 1 : -1) * allpjtable.getDouble(add_row, "amt"));
			} else if (cdVal.equals("1") || cdVal.equals("charge")) {
				allpjtable.setDouble(add_row, "amt",
						(TreeType.Cost == type ? -1 : 1) * allpjtable.getDouble(add_row, "amt"));
			}

		}

	}

	/**
	 * Adds one summary row for each footer row that has a project and a node id, plus extra rows
	 * for ancestor nodes when the table is marked for expansion.
	 */
	private static void setAllCostPriceTableData(SqlTable footer, SqlTable allpjtable, PjmBaseLocal ejb,
			PjmTableDto pjmTableDto, TreeType type) {

		// Tables not flagged for saving add nothing to the summary.
		if (!pjmTableDto.getNeedSaveTable())
			return;
		if (allpjtable == null) {
			CawLog.error("allpjtable have NOT yet init, please refer to PjmCheckerUtil.getEmptyAllPjTable");
			return;
		}

		String tableName = pjmTableDto.getTableName();
		String amtField = StringLib.isEmpty(pjmTableDto.getAmtField()) ? "amt" : pjmTableDto.getAmtField();
		// The listed tables pass without a field check; any other table must carry pjId, voId, the
		// type's id field and the amount field, or it is only logged.
		if (SHOUtil.hasData(footer) && (StrUtil.isIn(tableName,
				new String[] { "costpj", "costvo", "pricepj", "pricevo", "costpjchg", "pricepjchg", "costvochg",
						"pricevochg" })
				|| SqlTableUtil.ifAllFieldExisted(footer, "pjId", "voId", type.getIdField(), amtField))) {
			long[] ids = footer.getLongArray(type.getIdField());
			// When the footer is the tree table itself, the node id is the row's own id and the
			// project comes from hId.
			if (tableName.equals(type.getTable())) {
				ids = footer.getLongArray("id");
			}
			// Node details for all ids are fetched in one call and used to fill each row's level.
			Map<Long, ItemDto> codeItems = ejb.getNodesInfo(ids, type);
			// Rows up to startSize came from earlier footer tables; only the rows after it get
			// this table's negative flag at the end.
			int startSize = allpjtable.size();
			for (int rec : footer) {

				String pjIdField = tableName.equals(type.getTable()) ? "hId" : "pjId";
				String cost_price_pj_id_name = tableName.equals(type.getTable()) ? "id"
						: type.getIdField();
				// Rows with a zero or negative project or node id are skipped.
				if (footer.getLong(rec, pjIdField) > 0 && footer.getLong(rec, cost_price_pj_id_name) > 0) {

					SqlTableUtil.createDoubleFields(allpjtable, amtField);
					long cost_price_pj_id = footer.getLong(rec, cost_price_pj_id_name);
					long pjId = footer.getLong(rec, pjIdField);
					List<String> srcFields = new ArrayList<String>();
					List<String> tarFields = new ArrayList<String>();

					// srcFields and tarFields are parallel lists: position n in one maps to
					// position n in the other, so entries must always be added in pairs.
					srcFields.add(pjIdField);
					tarFields.add("pjId");
					if (footer.isFieldExist("voId")) {
						srcFields.add("voId");
						tarFields.add("voId");
					} else {
						// A variation-order table without its own voId uses its header id as the
						// voId.
						if (tableName.equals(type.getVoTableName())) {
							srcFields.add("hId");
							tarFields.add("voId");
						}
					}
					srcFields.add(cost_price_pj_id_name);
					tarFields.add(type.getIdField());

					srcFields.add(amtField);
					tarFields.add("amt");
					srcFields.add("curId");
					srcFields.add("rate");
					tarFields.add("curId");
					tarFields.add("rate");
					int add_row = allpjtable.addRow();
					SqlTableUtil.copyRowByFields(rec, add_row, srcFields.toArray(new String[srcFields.size()]),
							tarFields.toArray(new String[tarFields.size()]), footer, allpjtable);

					reAssignFieldsValue(allpjtable, add_row, footer, rec, type);
					// The domestic amount is computed after the sign change, for example amt -100
					// at rate 7.8 gives domAmt -780.00, rounded to 2 decimals.
					allpjtable.setDouble(add_row, "domAmt",
							MathLib.round(
									allpjtable.getDouble(add_row, "amt") * allpjtable.getDouble(add_row, "rate"),
									2));
					if (codeItems.containsKey(cost_price_pj_id)) {
						allpjtable.setInteger(add_row, "level", codeItems.get(cost_price_pj_id).getLevel());
					}
					// Stores the source table and footer row id, so each summary row can be traced
					// back to its line.
					setFtValueFromTran(allpjtable, tableName, type, footer, rec, add_row);

					boolean expand = pjmTableDto.getIsExpand();
					Map<Long, SqlTable> treeMap = new HashMap<Long, SqlTable>();
					if (expand) {
						if (treeMap.size() > 1000) {
							treeMap.clear();
						}
						SqlTable tree;
						if (treeMap.containsKey(pjId)) {
							tree = treeMap.get(pjId);
						} else {
							// The project's tree is loaded without amount calculation, because
							// only ids, parentIds and treeIds are read from it.
							tree = ejb.getTreeWithOutAmtCalc(pjId, type);
							treeMap.put(pjId, tree);
						}

						// The row already added for the node stays; only the ancestor rows are
						// skipped for this footer row.
						if (!SHOUtil.hasData(tree)) {
							continue;
						}
						int row_tree;
						// A result above 0 means the node was found in the tree, since rows start
						// at 1.
						row_tree = SqlTableUtil.seekSingleRow(tree, "id", cost_price_pj_id);
						if (row_tree > 0) {
							// repeat the line for every ancestor node up to the root
							long parentId;
							// For node C under B under root A, whose parentId is 0, this adds rows
							// for B and A with C's amount, giving three rows in total; the loop
							// stops at the first parentId of 0 or less.
							for (parentId = tree.getLong(row_tree, "parentId"); parentId > 0; parentId = tree
									.getLong(row_tree, "parentId")) {
								add_row = allpjtable.addRow();
								srcFields.remove(cost_price_pj_id_name);
								tarFields.remove(type.getIdField());
								row_tree = SqlTableUtil.seekSingleRow(tree, "treeId", parentId);
								SqlTableUtil.copyRowByFields(rec, add_row,
										srcFields.toArray(new String[srcFields.size()]),
										tarFields.toArray(new String[tarFields.size()]), footer, allpjtable);
								allpjtable.setLong(add_row, type.getIdField(), tree.getLong(row_tree, "id"));
								reAssignFieldsValue(allpjtable, add_row, footer, rec, type);
								allpjtable.setDouble(add_row, "domAmt", MathLib.round(
										allpjtable.getDouble(add_row, "amt") * allpjtable.getDouble(add_row, "rate"),
										2));
								// Ancestor nodes missing from the first batch lookup are fetched
								// one at a time and kept in codeItems for later rows.
								if (!codeItems.containsKey(tree.getLong(row_tree, "id"))) {
									ItemDto dto = ejb.getNodeInfo(tree.getLong(row_tree, "id"), type);
									codeItems.put(tree.getLong(row_tree, "id"), dto);
								}
								allpjtable.setInteger(add_row, "level",
										codeItems.get(tree.getLong(row_tree, "id")).getLevel());
								setFtValueFromTran(allpjtable, tableName, type, footer, rec, add_row);
							}
						}
					}

				}
			}
			// The module's negative flag is applied only to the rows added from this footer table.
			for (int rec : allpjtable) {
				// With startSize 3, rows 4 and above are the ones added from this footer and get
				// the flag.
				if (rec <= startSize)
					continue;
				boolean isNeg = pjmTableDto.getIsNegatvie();
				allpjtable.setDouble(rec, "amt", (isNeg ? -1 : 1) * allpjtable.getDouble(rec, "amt"));
				allpjtable.setDouble(rec, "domAmt", (isNeg ? -1 : 1) * allpjtable.getDouble(rec, "domAmt"));
			}
		} else {
			CawLog.error("pjm app the necessary fields are not existed");
		}

	}

	/**
	 * Writes the link from a summary row back to its source footer table and line id.
	 */
	private static void setFtValueFromTran(SqlTable allpjtable, String tableName, TreeType type, SqlTable footer,
			int rec, int add_row) {
		allpjtable.setValue(add_row, "tranFtTable", tableName);
		allpjtable.setValue(add_row, "tranFtId", footer.getLong(rec, "id"));
	}

	/**
	 * Saves in non-master mode, so each row keeps its footer table and line reference.
	 */
	public static boolean genAllPjDataSql(Connection conn, SqlTable mainData, Map<TreeType, SqlTable> allpjtables,
			String moduleName) {
		return genAllPjDataSql(conn, mainData, allpjtables, moduleName, false);
	}

	public static boolean genAllPjDataSql(Connection conn, SqlTable mainData, Map<TreeType, SqlTable> allpjtables,
			String moduleName, boolean isMaster) {

		// A null or empty map runs no SQL and reports success.
		if (allpjtables != null && allpjtables.size() > 0) {
			List<String> genStockSql = new ArrayList<String>();
			// The header values serve as defaults; curId and rate are replaced per row whenever
			// the summary table has those columns.
			Long beId = mainData.getLong(1, "beId");
			Long tranId = mainData.getLong(1, "id");
			Long curId = mainData.getLong(1, "curId");
			double rate = mainData.getDouble(1, "rate");
			Date tDate = DateLib.getEmptyTime();
			tDate = (Date) mainData.getValue(1, "tDate");
			for (TreeType type : allpjtables.keySet()) {
				String allTableName = "";
				allTableName = type.getSaveTable();

				// The delete is queued for each type even when there is nothing to insert, so
				// saving again replaces all earlier lines of this transaction and module.
				genStockSql.add(StrUtil.genSqlStrObjects(
						"delete from " + allTableName + " where tranId = ? " + "and tranType = ?;",
						new Object[] { tranId, moduleName }));
				SqlTable allpjcostt = allpjtables.get(type);
				if (allpjcostt != null && allpjcostt.size() > 0 && !StringLib.isEmpty(allTableName)) {
					String stockSql = "";
					for (int rec : allpjcostt) {
						StringBuilder rowValue = new StringBuilder();
						long pjId = allpjcostt.getLong(rec, "pjId");
						long voId = allpjcostt.getLong(rec, "voId");
						long cost_price_pj_Id = allpjcostt.getLong(rec, type.getIdField());
						double amt = allpjcostt.getDouble(rec, "amt");
						double domAmt = allpjcostt.getDouble(rec, "domAmt");
						// Rows with a zero amount are not written.
						if (amt == 0d)
							continue;
						String ftTableName = "";
						long ftId = 0;
						// Master mode writes an empty footer table, a footer id of 0 and a master
						// flag of 1.
						ftTableName = isMaster ? "" : allpjcostt.getString(rec, "tranFtTable");
						ftId = isMaster ? 0 : allpjcostt.getLong(rec, "tranFtId");
						if (allpjcostt.isFieldExist("curId"))
							curId = allpjcostt.getLong(rec, "curId");
						if (allpjcostt.isFieldExist("rate"))
							rate = allpjcostt.getDouble(rec, "rate");

						// The order of values in the tuple must match the column list that
						// PjmUtil.getInsertAllPjSql puts in front of them.
						rowValue.append("(");
						rowValue.append("'" + moduleName + "',");
						rowValue.append(tranId + ",");
						rowValue.append("'" + DateLib.dateToString(tDate) + "',");
						rowValue.append(beId + ",");
						rowValue.append(curId + ",");
						rowValue.append(rate + ",");
						rowValue.append(pjId + ",");
						rowValue.append(voId + ",");
						rowValue.append(cost_price_pj_Id + ",");
						rowValue.append(amt + ",");
						rowValue.append(domAmt + ",");
						rowValue.append("'" + ftTableName + "',");
						rowValue.append(ftId + ",");
						rowValue.append(isMaster ? 1 : 0);

						rowValue.append(")");
						// Tuples are joined by commas into one multi-row insert for each save
						// table.
						stockSql += (stockSql.isEmpty() ? "" : ",") + rowValue.toString();
					}
					if (!StringLib.isEmpty(stockSql)) {
						genStockSql.add(PjmUtil.getInsertAllPjSql(type) + stockSql + ";");
					}

				}
			}
			boolean status = true;
			try {

				// All deletes and inserts run in one call; an exception is logged and reported as
				// false, like a false return from the call.
				status = MacCheckerUtil.runSqlList(conn, genStockSql);
			} catch (Exception e) {
				status = false;
				CawLog.error("pjm-- generate allpjcost error" + e.getMessage());
			}
			return status;
		}

		return true;
	}

	/**
	 * Returns null when every checked node's account lies under its parent's account, and an error
	 * message otherwise.
	 */
	public static CheckMsg checkAccountLevel(String tableName, String accIdField, SqlTable tree, long accId) {

		CheckMsg msg = null;
		List<Integer> errorRows = new ArrayList<Integer>();
		List<Long> treeIds = new ArrayList<Long>();
		// A tree with no levels has no maximum, so nothing is checked.
		OptionalInt levelOpt = Arrays.stream(tree.getIntegerArray("level")).max();
		if (levelOpt.isPresent()) {
			PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
			// walk from the deepest level up, checking each node's account against its parent's
			for (int level = levelOpt.getAsInt(); level > 1; level--) {

				SqlTable nodes = TreeUtil.getNodesByLevel(tree, level);
				for (int rec : nodes) {
					long treeId = nodes.getLong(rec, "treeId");
					long parentId = nodes.getLong(rec, "parentId");

					long currentAccId = nodes.getLong(rec, accIdField);
					int parent_row = SqlTableUtil.seekSingleRow(tree, "treeId", parentId);

					long parentAccId = tree.getLong(parent_row, accIdField);
					// With accId 0 every node is checked. Otherwise only nodes holding that
					// account are checked, plus parents of nodes that already passed. The node
					// with treeId 1 is never checked.
					if ((accId == 0 || accId == currentAccId || treeIds.contains(treeId)) && treeId != 1) {

						// A result above 0 is taken to mean the parent's account is an ancestor of
						// the node's account.
						int generator = ejb.isAncesAccount(parentAccId, currentAccId, 10);
						if (!(generator > 0)) {
							if (accId == 0) {
								// itemNo must parse as an integer, because it becomes the error
								// row number for the locator.
								errorRows.add(Integer.valueOf( nodes.getString(rec, "itemNo").trim()));

							} else {
								// When a single account is checked, the first failure returns at
								// once.
								msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
								msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.accountLevelError"));
								return msg;
							}
						} else {
							// Adding the parent here makes the next level up check it too, so one
							// account's chain is followed up to the top.
							treeIds.add(parentId);
						}
					}
				}
				// The message is rebuilt after each level from all rows collected so far, so the
				// last one built holds every error row.
				if (errorRows.size() > 0) {
					msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
					SHOUtil.setRowsForlocators(msg, tableName, accIdField, errorRows);
					msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.accountLevelError"));
				}

			}
		}

		return msg;
	}

	/**
	 * Keeps one empty template per type in the cache and returns a clone, so callers can add rows
	 * without changing the cached copy.
	 */
	public static SqlTable getEmptyAllPjTable(TreeConfig.TreeType mtype) {
		SqlTable allcost = null;
		if (mtype == TreeConfig.TreeType.Cost) {
			if (CawCache.isCacheExist("allpjcost")) {
				allcost = (SqlTable) CawCache.getObject("allpjcost", TreeType.Cost.getSaveTable());
			} else {
				PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
				allcost = ejb.getEmptyAllPjStockTable(mtype);
				CawCache.putObject("allpjcost", TreeType.Cost.getSaveTable(), allcost);
			}

		} else if (mtype == TreeConfig.TreeType.Price) {

			if (CawCache.isCacheExist("allpjprice")) {
				allcost = (SqlTable) CawCache.getObject("allpjprice", TreeType.Price.getSaveTable());
			} else {
				PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
				allcost = ejb.getEmptyAllPjStockTable(mtype);
				CawCache.putObject("allpjprice", TreeType.Price.getSaveTable(), allcost);
			}
		}
		return SqlTableUtil.cloneFromTable(allcost);
	}

}
