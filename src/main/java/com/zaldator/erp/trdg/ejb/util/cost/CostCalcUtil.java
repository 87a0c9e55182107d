/*
 * Computes and records stock costs per stock method and product. calcProCost reads the
 * stock-method keys from the cache and splits the product, stock-in, stock-out and opening tables
 * by method. It runs one CostCalcThread per method behind a shared start latch, waits on a done
 * latch, then either copies back the first failing status or rebuilds the callers' stock-in,
 * stock-out and balance tables from the per-method results. The other static helpers write balance
 * snapshots, ask registered UpdateProCost implementations for FIFO or unit costs, and derive unit
 * cost from matching source transactions in memory or in the database. They also push a stock-in
 * cost onto outgoing rows and move stock-in dates earlier so that stock covers each outflow.
 * SqlTable rows are 1-based, and many methods change the tables passed to them.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.UpdateProCost;
import com.zaldator.erp.trdg.share.meta.costcalc.CalcUcStatus;
import com.zaldator.erp.trdg.share.meta.ucoption.UcOption;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CostCalcUtil {

	/**
	 * Stock-method identifiers. They are plain static fields rather than constants, so any code
	 * can reassign them.
	 */
	public static String stkMth_avg = "avg";
	public static String stkMth_mavg = "mavg";
	public static String stkMth_fifo = "fifo";
	public static String stkMth_exact = "exact";

	/**
	 * Same as the one-argument form with caching turned on.
	 */
	public static List<UpdateProCost> getUpdateProCostList() {
		return getUpdateProCostList(true);
	}

	/**
	 * Builds instances of the UpdateProCost implementations, found by interface name through
	 * MacUtil, and passes the cache flag on. The list order is the order in which getCalcUc and
	 * calcFIFOUcPerDate consult the implementations.
	 */
	public static List<UpdateProCost> getUpdateProCostList(boolean cache) {
		return MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.UpdateProCost",
				UpdateProCost.class, cache);
	}

	public static void calcProCost(SqlTable retTable, SqlTable varlist, SqlTable proList, SqlTable stkinList,
			SqlTable stkoutList, SqlTable Stock_open, SqlTable Stock_bal) throws InterruptedException {
		CawLog.info("calcProCost start:" + (new Date()));
		// Only the keys are used. Each key is a stock-method name matched against proList's stkMth
		// column, and the key count sizes both the done latch and the per-thread arrays below.
		Map<String, JSONObject> stkItemList = (Map<String, JSONObject>) CawCache.getObject("erp_stkMth", "stkItem");
		int stkItem = stkItemList.keySet().size();
		CountDownLatch startSignal = new CountDownLatch(1);
		// await below returns only after countDown has been called once for each stock method.
		CountDownLatch doneSignal = new CountDownLatch(stkItem);
		SqlTable[] retTableList = new SqlTable[stkItem];
		SqlTable[] tempStkInList = new SqlTable[stkItem];
		SqlTable[] tempStkOutList = new SqlTable[stkItem];
		SqlTable[] tempStkBalList = new SqlTable[stkItem];
		int count = 0;
		for (String stk_mth : stkItemList.keySet()) {
			SqlTable tempRetTable = retTable.genEmptyTable();
			SqlTable tempPro = proList.genEmptyTable();
			// The condition runs against proList rows, reached through incRow, and keeps a product
			// only when its stkMth equals this loop's method.
			ITableAppend append = new TableAppendAuto(tempPro, proList) {
				@Override
				public boolean condition() {
					return proList.getValueStr(incRow, "stkMth").equals(stk_mth);
				}
			};
			append.action();
			// The index is keyed by proId over this method's products. seek returns a positive row
			// number when the key is present.
			ITableStaticIndex proIndex = new TableStaticIndexAdapter(tempPro) {

				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "proId");
				}
			};
			proIndex.action();
			SqlTable tempStkIn = stkinList.genEmptyTable();
			append = new TableAppendAuto(tempStkIn, stkinList) {
				@Override
				public boolean condition() {
					// Stock rows go to a method only if their product belongs to it. A row whose
					// proId is missing from proList goes to no thread at all.
					return proIndex.seek(stkinList.getValueStr(incRow, "proId")) > 0;
				}
			};
			append.action();
			SqlTable tempStkOut = stkoutList.genEmptyTable();
			append = new TableAppendAuto(tempStkOut, stkoutList) {
				@Override
				public boolean condition() {
					return proIndex.seek(stkoutList.getValueStr(incRow, "proId")) > 0;
				}
			};
			append.action();

			// Opening stock is optional. When it is null, the thread receives null too.
			SqlTable tempStkOpen = null;
			if (Stock_open != null) {
				tempStkOpen = Stock_open.genEmptyTable();
				append = new TableAppendAuto(tempStkOpen, Stock_open) {
					@Override
					public boolean condition() {
						return proIndex.seek(Stock_open.getValueStr(incRow, "proId")) > 0;
					}
				};
				append.action();
			}
			SqlTable tempStkBal = null;
			// The balance table starts empty for the thread to fill. The slot stays null when
			// Stock_bal is null, and the merge loop never reads it in that case.
			if (Stock_bal != null) {
				tempStkBal = Stock_bal.genEmptyTable();
				tempStkBalList[count] = tempStkBal;
			}
			retTableList[count] = tempRetTable;
			tempStkInList[count] = tempStkIn;
			tempStkOutList[count] = tempStkOut;
			count++;
			// The thread starts at once but receives startSignal, so calculation is held back
			// until every method's tables have been built.
			new Thread(new CostCalcThread(stk_mth, varlist, tempRetTable, tempPro, tempStkIn, tempStkOut, tempStkOpen,
					tempStkBal, startSignal, doneSignal)).start();
		}
		startSignal.countDown(); // let all threads proceed
		doneSignal.await(); // wait for all to finish
		// check if any error
		for (int rec = 0; rec < stkItem; rec++) {
			// Row 1 of each thread's result table must carry a status. The first false status, in
			// key order, is copied to retTable and the method returns before stkinList, stkoutList
			// or Stock_bal are touched.
			if (!retTableList[rec].getBoolean(1, "status")) {
				SqlTableLib.append(retTable, retTableList[rec]);
				return;
			}
		}
		// The success row is appended after any rows already in retTable, and size() then gives
		// its row number.
		retTable.addRow();
		retTable.setValue(retTable.size(), "status", true);
		retTable.setValue(retTable.size(), "message", "");

		// The caller's tables are rebuilt from the per-method tables in key order. Rows whose
		// product had no matching stock method are therefore dropped from stkinList and
		// stkoutList.
		stkinList.clear();
		stkoutList.clear();
		for (count = 0; count < stkItem; count++) {
			if (Stock_bal != null) {
				SqlTableLib.append(Stock_bal, tempStkBalList[count]);
			}
			SqlTableLib.append(stkinList, tempStkInList[count]);
			SqlTableLib.append(stkoutList, tempStkOutList[count]);
		}

		CawLog.info("calcProCost done:" + (new Date()));
	}

	/**
	 * Writes balance snapshots for one product into stk_bal. When startDate is set, one snapshot
	 * is taken at startDate. Another is taken at each later stock-in date strictly between
	 * startDate and asAt, and each snapshot copies qualifying rows from both Stock_open and
	 * Stock_in. Example: startDate day 1, asAt day 5, rows on days 2, 2, 4 and 6 give snapshots at
	 * days 2 and 4, and the scan returns at the day-6 row.
	 */
	public static void appendStockInResult(SqlTable stk_bal, SqlTable varList, String stk_mth, long proId,
			Date startDate, Date asAt, SqlTable Stock_open, SqlTable Stock_in) {
		long beId = varList.getLong(1, "beId");
		boolean isLocLevel = varList.getBoolean(1, "isLocLevel");

		if (!DateLib.isEmptyDate(startDate)) {
			appendBalanceResult(beId, startDate, stk_bal, stk_mth, proId, Stock_open, false, isLocLevel);
			appendBalanceResult(beId, startDate, stk_bal, stk_mth, proId, Stock_in, false, isLocLevel);
		}
		Date chkDate = DateLib.getEmptyTime();
		// chkDate only moves forward, so a date is snapshotted once and a row dated earlier than
		// one already seen is skipped. Stock_in is expected in date order.
		for (int rec = 1; rec <= Stock_in.size(); rec++) {
			if (Stock_in.getLong(rec, "proId") == proId && Stock_in.getDouble(rec, "qty") != 0) {
				Date curDate = (Date) Stock_in.getValue(rec, "tranDate");
				if (curDate.after(chkDate) && curDate.after(startDate) && curDate.before(asAt)) {
					chkDate = curDate;
					appendBalanceResult(beId, chkDate, stk_bal, stk_mth, proId, Stock_open, false, isLocLevel);
					appendBalanceResult(beId, chkDate, stk_bal, stk_mth, proId, Stock_in, false, isLocLevel);
				}
				// The first row of this product on or after asAt ends the scan, because later rows
				// would fall outside the period.
				if (!curDate.before(asAt)) {
					return;
				}
			}
		}
	}

	/**
	 * Takes beId, the as-at date (meDate) and the location flag from row 1 of varList, and copies
	 * transaction details rather than lot numbers.
	 */
	public static void appendBalanceResult(SqlTable stk_bal, SqlTable varList, String stk_mth, long proId,
			SqlTable Stock_bal) {
		long beId = varList.getLong(1, "beId");
		Date dateAsAt = (Date) varList.getValue(1, "meDate");
		boolean isLocLevel = varList.getBoolean(1, "isLocLevel");
		appendBalanceResult(beId, dateAsAt, stk_bal, stk_mth, proId, Stock_bal, false, isLocLevel);
	}

	/**
	 * Copies the rows of one product with non-zero qty from Stock_bal into stk_bal, stamped with
	 * beId, method and as-at date. The first row of that product dated after dateAsAt ends the
	 * copy for the whole table, so rows must be in date order.
	 */
	public static void appendBalanceResult(long beId, Date dateAsAt, SqlTable stk_bal, String stk_mth, long proId,
			SqlTable Stock_bal, boolean saveLotno, boolean isLocLevel) {
		for (int rec = 1; rec <= Stock_bal.size(); rec++) {
			if (Stock_bal.getLong(rec, "proId") == proId && Stock_bal.getDouble(rec, "qty") != 0) {
				Date curDate = (Date) Stock_bal.getValue(rec, "tranDate");
				if (curDate.after(dateAsAt)) {
					return;
				}
				int index = stk_bal.addRow();
				stk_bal.setValue(index, "beId", beId);
				stk_bal.setValue(index, "stkMth", stk_mth);
				stk_bal.setValue(index, "dateAsAt", dateAsAt);
				stk_bal.setValue(index, "proId", Stock_bal.getValue(rec, "proId"));
				// With saveLotno the lot-number id is kept in place of the transaction identity
				// fields (type, id, date, item and lot).
				if (!saveLotno) {
					stk_bal.setValue(index, "tranType", Stock_bal.getValue(rec, "tranType"));
					stk_bal.setValue(index, "tranId", Stock_bal.getValue(rec, "tranId"));
					stk_bal.setValue(index, "tranDate", Stock_bal.getValue(rec, "tranDate"));
					stk_bal.setValue(index, "itemNo", Stock_bal.getValue(rec, "itemNo"));
					stk_bal.setValue(index, "lot", Stock_bal.getValue(rec, "lot"));
				} else {
					stk_bal.setValue(index, "lotNoId", Stock_bal.getValue(rec, "lotNoId"));
				}
				if (isLocLevel) {
					stk_bal.setValue(index, "locId", Stock_bal.getValue(rec, "locId"));
				}
				stk_bal.setValue(index, "qty", Stock_bal.getValue(rec, "qty"));
				stk_bal.setValue(index, "uc", Stock_bal.getValue(rec, "uc"));
				stk_bal.setValue(index, "curId", Stock_bal.getValue(rec, "curId"));
				stk_bal.setValue(index, "rate", Stock_bal.getValue(rec, "rate"));
				// calcOrder is copied only when the source table has that column.
				if (Stock_bal.isFieldExist("calcOrder")) {
					stk_bal.setValue(index, "calcOrder", Stock_bal.getValue(rec, "calcOrder"));
				}
			}
		}
	}

	/**
	 * Asks each implementation in list order and stops at the first that returns true. It returns
	 * false when none handles the row.
	 */
	public static boolean calcFIFOUcPerDate(List<UpdateProCost> updateProCostList, SqlTable inVarList, long proId,
			int rowIndex, Date tranDate, SqlTable Stock_in, SqlTable Stock_out, SqlTable Stock_open, SqlTable outAss,
			SqlTable retAss, SqlTable retUesd) {
		Long beId = inVarList.getLong(1, "beId");
		for (UpdateProCost instance : updateProCostList) {
			boolean status = instance.calcFIFOUc(beId, inVarList, proId, tranDate, rowIndex, Stock_in, Stock_out,
					Stock_open, outAss, retAss, retUesd);
			if (status) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a domestic unit cost for one row from the row's ucOption. "ucFormula" gives uc times
	 * rate straight from srcTable. An empty option gives 0. Any other name runs the first cached
	 * UcOption with that name through reflection. Results are memoised in excMap by business
	 * entity, product, unit, date and option name, so repeated rows avoid another reflective call.
	 */
	public static double getExceptionUc(String stk_mth, SqlTable inVarList, SqlTable srcTable, int rowIndex,
			Map<String, Double> excMap) {
		SqlTable tempTable = SqlTableLib.copyRow(rowIndex, srcTable);
		Long beId = inVarList.getLong(1, "beId");
		Long proId = tempTable.getLong(1, "proId");
		Long unitId = tempTable.getLong(1, "unitId");
		String tranDate = DateLib.dateToString((Date) tempTable.getValue(1, "tranDate"));
		// Example: beId 5, proId 10 and unitId 2 give "5^v^10^v^2^v^" followed by the formatted
		// date. The option name is added below to form the cache key.
		String myKey = beId + "^v^" + proId + "^v^" + unitId + "^v^" + tranDate;
		double retValue = 0.0;
		if (tempTable != null && tempTable.size() > 0) {
			String ucOptionStr = tempTable.getValueStr(1, "ucOption");
			if (ucOptionStr.equals("ucFormula")) {
				return srcTable.getValueNum(rowIndex, "uc") * srcTable.getValueNum(rowIndex, "rate");
			}
			if (StringLib.isEmpty(ucOptionStr)) {
				return retValue;
			} else {
				List<UcOption> ucOptionList = (List<UcOption>) CawCache.getObject("trdg_ucOption", "ucOption");
				for (UcOption ucOption : ucOptionList) {
					if (ucOption.getName().equals(ucOptionStr)) {
						String key = myKey + "^v^" + ucOption.getName();
						// A cached value is returned as is, even when it is 0.
						if (excMap.containsKey(key)) {
							retValue = excMap.get(key);
							return retValue;
						}
						try {
							String ejbStr = ucOption.getEjbClass();
							String methodStr = ucOption.getEjbMethod();
							// load class
							Class<?> classz = Class.forName(ejbStr);
							// newInstance needs an accessible no-argument constructor.
							// getDeclaredMethod finds only a method declared on that class itself,
							// with exactly the parameters (String, Long, SqlTable).
							Object ejbClass = classz.newInstance();
							if (ejbClass == null) {
								CawLog.error(ucOption.getName() + " ejcClass:" + ejbStr + " is miss!");
							}
							Method method = ((ejbClass.getClass())).getDeclaredMethod(methodStr, String.class, Long.class,
									SqlTable.class);
							if (method == null) {
								CawLog.error(ucOption.getName() + " ejcMethod:" + methodStr + " is miss!");
							}

							// The method is called with the option name, beId and the single-row
							// copy, and must return a Double.
							retValue = ((Double) method.invoke(ejbClass, ucOption.getName(), beId, tempTable))
									.doubleValue();

							// A zero result from any option other than "pro" falls back to the
							// "pro" option, whose own result is cached under its own key.
							if (retValue == 0 && !ucOptionStr.equals("pro")) {
								List<UcOption> ucOptionListCopy = ClassLib.copyObject(ucOptionList);
								for (UcOption proUcOption : ucOptionListCopy) {
									if (proUcOption.getName().equals("pro")) {
										String proKey = myKey + "^v^" + proUcOption.getName();
										if (excMap.containsKey(proKey)) {
											retValue = excMap.get(proKey);
											continue;
										}
										try {
											String proEjbStr = proUcOption.getEjbClass();
											String proMethodStr = proUcOption.getEjbMethod();
											// load class
											Class<?> proClassz = Class.forName(proEjbStr);
											Object proEjbClass = proClassz.newInstance();
											if (proEjbClass == null) {
												CawLog.error(proUcOption.getName() + " ejcClass:" + proEjbStr
														+ " is miss!");
											}
											Method proMethod = ((proEjbClass.getClass())).getDeclaredMethod(
													proMethodStr, String.class, Long.class, SqlTable.class);
											if (proMethod == null) {
												CawLog.error(proUcOption.getName() + " ejcMethod:" + proMethodStr
														+ " is miss!");
											}

											retValue = ((Double) proMethod.invoke(proEjbClass, proUcOption.getName(),
													beId, tempTable)).doubleValue();
											excMap.put(proKey, retValue);
										} catch (Exception e) {
											CawLog.error(proUcOption.getName() + " Exception:" + e.getMessage());
										}
									}
								}
							}
							// Zero results are stored too, so the same key is not recalculated in
							// this excMap. A failure jumps past this put, leaving nothing cached
							// and returning 0.
							excMap.put(key, retValue);
						} catch (Exception e) {
							CawLog.error(ucOption.getName() + " Exception:" + e.getMessage());
						}
						// only the first matching option is used
						break;
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * Treats rowIndex as a row of Stock_in.
	 */
	public static CalcUcStatus getCalcUc(List<UpdateProCost> updateProCostList, String stk_mth, int rowIndex,
			SqlTable inVarList, SqlTable Stock_in, SqlTable Stock_out) {
		return getCalcUc(updateProCostList, stk_mth, true, rowIndex, inVarList, Stock_in, Stock_out);
	}

	/**
	 * Filters Stock_in and Stock_out down to the target row's product and passes them to each
	 * implementation in list order. Null or non-matching statuses are ignored. A later match
	 * replaces an earlier one unless that earlier match set skipOther. When the final status asks
	 * for it, domUc and uc are written onto the original row. The method returns null when nothing
	 * matched.
	 */
	public static CalcUcStatus getCalcUc(List<UpdateProCost> updateProCostList, String stk_mth, boolean isStockIn,
			int rowIndex, SqlTable inVarList, SqlTable Stock_in, SqlTable Stock_out) {
		CalcUcStatus retStatus = null;
		long proId = 0;
		if (isStockIn) {
			proId = ConvertLib.toLong(Stock_in.getValue(rowIndex, "proId"));
		} else {
			proId = ConvertLib.toLong(Stock_out.getValue(rowIndex, "proId"));
		}

		final long chkProId = proId;
		SqlTable tempVarList = ClassLib.copyObject(inVarList);
		// rowIndex carries the target row's position inside the filtered table to the
		// implementations.
		tempVarList.addField(new SqlTableField("rowIndex", Integer.class));
		SqlTable tempStockIn = Stock_in.genEmptyTable();
		SqlTable tempStockOut = Stock_out.genEmptyTable();
		ITableAppend inAppend = new TableAppendAuto(tempStockIn, Stock_in) {
			@Override
			public boolean condition() {
				long proId = ConvertLib.toLong(Stock_in.getValueStr(incRow, "proId"));
				// The position is taken while the target row is being examined, before it is
				// appended. Example: Stock_in products A, B, A, A with rowIndex 3 hold one row at
				// that moment, so rowIndex becomes 2.
				if (isStockIn && rowIndex == incRow) {
					tempVarList.setValue(1, "rowIndex", tempStockIn.size() + 1);
				}
				return proId == chkProId;
			}
		};
		inAppend.action();
		ITableAppend outAppend = new TableAppendAuto(tempStockOut, Stock_out) {
			@Override
			public boolean condition() {
				long proId = ConvertLib.toLong(Stock_out.getValueStr(incRow, "proId"));
				if (!isStockIn && rowIndex == incRow) {
					tempVarList.setValue(1, "rowIndex", tempStockOut.size() + 1);
				}
				return proId == chkProId;
			}
		};
		outAppend.action();
		for (UpdateProCost instance : updateProCostList) {

			CalcUcStatus status = instance.getCalcUc(stk_mth, isStockIn, tempVarList.getInteger(1, "rowIndex"),
					tempVarList, tempStockIn, tempStockOut);

			// A status only counts when it is non-null and reports a matching check.
			if (status == null || !status.isMatchCheck()) {
				continue;
			}
			retStatus = status;

			if (retStatus.isSkipOther()) {
				break;
			}
		}
		if (retStatus != null && retStatus.isSetUc()) {
			if (isStockIn) {
				Stock_in.setValue(rowIndex, "domUc", retStatus.getDomUc());
				Stock_in.setValue(rowIndex, "uc", retStatus.getUc());
			} else {
				Stock_out.setValue(rowIndex, "domUc", retStatus.getDomUc());
				Stock_out.setValue(rowIndex, "uc", retStatus.getUc());
			}
		}
		return retStatus;
	}

	/**
	 * Sets the target row's cost to the quantity-weighted average of source rows that share its
	 * tranType, lot, proId and tranId and have setUcFlag true. chkTable1 is searched first,
	 * skipping the target row itself, then chkTable2. The database is queried only when neither
	 * table has a match. Example: qty 10 at domUc 2 and qty 30 at domUc 4 give 140 over 40, so
	 * domUc is 3.5, and a rate of 0.5 gives uc 7.
	 */
	public static boolean getAvageUc(String sourceType, Long sourceTranId, String sourceLot, Long proId, int rowIndex,
			SqlTable chkTable1, SqlTable chkTable2, SqlTable varList) {
		Long beId = varList.getLong(1, "beId");
		boolean setUc = false;
		double calc_amt = 0;
		double calc_qty = 0;
		// first check in current Stock_in
		for (int rec = 1; rec <= chkTable1.size(); rec++) {
			if (rec != rowIndex && ConvertLib.toBoolean(chkTable1.getValueStr(rec, "setUcFlag"))
					&& chkTable1.getValueStr(rec, "tranType").equals(sourceType)
					&& chkTable1.getValueStr(rec, "lot").equals(sourceLot)
					&& chkTable1.getLong(rec, "proId") == proId.longValue()
					&& chkTable1.getLong(rec, "tranId") == sourceTranId.longValue()) {

				calc_qty = calc_qty + chkTable1.getValueNum(rec, "qty");
				// Each line amount is rounded to 8 decimals before it is summed.
				calc_amt = calc_amt + MathLib.round(chkTable1.getValueNum(rec, "qty") * chkTable1.getValueNum(rec, "domUc"), 8);
				setUc = true;

			}
		}
		// check by the Stock_in
		for (int rec = 1; rec <= chkTable2.size(); rec++) {
			if (ConvertLib.toBoolean(chkTable2.getValueStr(rec, "setUcFlag"))
					&& chkTable2.getValueStr(rec, "tranType").equals(sourceType)
					&& chkTable2.getValueStr(rec, "lot").equals(sourceLot)
					&& chkTable2.getLong(rec, "proId") == proId.longValue()
					&& chkTable2.getLong(rec, "tranId") == sourceTranId.longValue()) {

				calc_qty = calc_qty + chkTable2.getValueNum(rec, "qty");
				calc_amt = calc_amt + MathLib.round(chkTable2.getValueNum(rec, "qty") * chkTable2.getValueNum(rec, "domUc"), 8);
				setUc = true;

			}
		}

		// check into database

		if (!setUc) {
			// The query sums stock lines joined to their movement, dated before msDate. Text
			// values pass through escapeSql, and the ids are Long values.
			StringBuilder sb = new StringBuilder();
			sb.append("select a.qty, a.domUc ");
			sb.append(" from allstock a, promovement b");
			sb.append(" where b.tranType = '" + escapeSql(sourceType) + "' ");
			sb.append(" and b.tranId = " + sourceTranId);
			sb.append(" and b.proId = " + proId);
			sb.append(" and b.lot = '" + escapeSql(sourceLot) + "'");
			sb.append(" and a.beId = b.beId");
			sb.append(" and a.tranType = b.tranType");
			sb.append(" and a.tranId = b.tranId");
			sb.append(" and a.itemNo = b.itemNo");
			sb.append(" and a.stockConfId = b.stockConfId");
			sb.append(" and a.tDate < '" + escapeSql(varList.getValueStr(1, "msDate")) + "'");

			SqlTable sourceTable = CawDs.getSqlResult(sb.toString());
			if (sourceTable != null && sourceTable.size() > 0) {
				// Iterating the SqlTable yields row numbers, which is why rec is used as a row
				// index.
				for (int rec : sourceTable) {
					calc_qty = calc_qty + sourceTable.getValueNum(rec, "qty");
					calc_amt = calc_amt + MathLib.round(sourceTable.getValueNum(rec, "qty") * sourceTable.getValueNum(rec, "domUc"), 8);
					setUc = true;
				}

			}

		}
		// A zero total quantity writes nothing, yet setUc can still be true. The absolute value is
		// stored, and uc is domUc divided by the target row's rate.
		if (setUc && calc_qty != 0) {
			double domUc = MathLib.round(calc_amt / calc_qty, TradeUtil.getCalcUcDecimal(beId));
			chkTable1.setValue(rowIndex, "domUc", MathLib.abs(domUc));
			chkTable1.setValue(rowIndex, "uc",
					MathLib.round(MathLib.abs(domUc) / chkTable1.getValueNum(rowIndex, "rate"),
							TradeUtil.getCalcUcDecimal(beId)));
		}
		return setUc;
	}

	/**
	 * Copies one source row's domUc onto the target row. It first looks in chkTable1 (excluding
	 * the target row, with no flag check), then in chkTable2, then in the database. In-memory
	 * matches need domUc greater than 0. The database value is used from the first result row
	 * whatever its sign.
	 */
	public static boolean getCalcUc(String sourceType, Long sourceTranId, String sourceLot, Long proId, int rowIndex,
			SqlTable chkTable1, SqlTable chkTable2, SqlTable varList, boolean setUcFlag) {
		Long beId = varList.getLong(1, "beId");
		boolean setUc = false;
		// first check in current Stock_in
		for (int rec = 1; rec <= chkTable1.size(); rec++) {
			if (rec != rowIndex && chkTable1.getValueStr(rec, "tranType").equals(sourceType)
					&& chkTable1.getValueStr(rec, "lot").equals(sourceLot)
					&& chkTable1.getLong(rec, "proId") == proId.longValue()
					&& chkTable1.getLong(rec, "tranId") == sourceTranId.longValue()) {

				double domUc = chkTable1.getValueNum(rec, "domUc");
				if (domUc > 0) {
					chkTable1.setValue(rowIndex, "domUc", domUc);
					chkTable1.setValue(rowIndex, "uc",
							MathLib.round(domUc / chkTable1.getValueNum(rowIndex, "rate"),
									TradeUtil.getCalcUcDecimal(beId)));
					setUc = true;
					break;
				}
			}
		}
		// check by the Stock_in
		if (!setUc && chkTable2 != null) {
			for (int rec = 1; rec <= chkTable2.size(); rec++) {

				// A chkTable2 row is skipped when its flag is unset (only when setUcFlag is asked
				// for), when any source field differs, or when it is dated after the target row.
				if ((setUcFlag && !ConvertLib.toBoolean(chkTable2.getValueStr(rec, "setUcFlag")))
						|| !chkTable2.getValueStr(rec, "tranType").equals(sourceType)
						|| !chkTable2.getValueStr(rec, "lot").equals(sourceLot)
						|| chkTable2.getLong(rec, "proId") != proId.longValue()
						|| chkTable2.getLong(rec, "tranId") != sourceTranId.longValue()
						|| ((Date) chkTable2.getValue(rec, "tranDate")).after((Date) chkTable1.getValue(rowIndex, "tranDate")))
				continue;
				double domUc = chkTable2.getValueNum(rec, "domUc");
				if (domUc > 0) {
					chkTable1.setValue(rowIndex, "domUc", domUc);
					chkTable1.setValue(rowIndex, "uc",
							MathLib.round(domUc / chkTable1.getValueNum(rowIndex, "rate"),
									TradeUtil.getCalcUcDecimal(beId)));
					setUc = true;
					break;
				}
			}
		}
		// check into database

		if (!setUc) {
			StringBuilder sb = new StringBuilder();
			sb.append("select a.showCurId, a.showRate, a.showUc, a.domUc ");
			sb.append(" from allstock a, promovement b");
			sb.append(" where b.tranType = '" + escapeSql(sourceType) + "' ");
			sb.append(" and b.tranId = " + sourceTranId);
			sb.append(" and b.proId = " + proId);
			sb.append(" and b.lot = '" + escapeSql(sourceLot) + "'");
			sb.append(" and a.beId = b.beId");
			sb.append(" and a.tranType = b.tranType");
			sb.append(" and a.tranId = b.tranId");
			sb.append(" and a.itemNo = b.itemNo");
			sb.append(" and a.stockConfId = b.stockConfId");
			sb.append(" and a.tDate < '" + escapeSql(varList.getValueStr(1, "msDate")) + "'");

			SqlTable sourceTable = CawDs.getSqlResult(sb.toString());
			if (sourceTable != null && sourceTable.size() > 0) {
				// Without an ORDER BY, which matching stock line comes first depends on the
				// database.
				chkTable1.setValue(rowIndex, "domUc", sourceTable.getValueNum(1, "domUc"));
				chkTable1.setValue(rowIndex, "uc",
						MathLib.round(
								sourceTable.getValueNum(1, "domUc") / chkTable1.getValueNum(rowIndex, "rate"),
								TradeUtil.getCalcUcDecimal(beId)));
				setUc = true;
			}

		}
		return setUc;
	}

	/**
	 * Copies the stock-in row's domUc to every outgoing row of the same product whose sourceType,
	 * sourceLot and sourceId point at that stock-in transaction. It converts the cost by each
	 * row's own rate and sets setUcFlag. With outIndex -1 it also nets quantities and writes the
	 * stock-in row's remaining qty back.
	 */
	public static void assignedUcBySource(Long beId, SqlTable Stock_in, int inIndex, SqlTable Stock_out, int outIndex) {
		boolean updateQty = outIndex == -1;
		int calcDeci = TradeUtil.getCalcQtyDecimal(beId);
		String sourceType = Stock_in.getValueStr(inIndex, "tranType");
		Long sourceTranId = Stock_in.getLong(inIndex, "tranId");
		String sourceLot = Stock_in.getValueStr(inIndex, "lot");
		Long proId = Stock_in.getLong(inIndex, "proId");
		double qty = Stock_in.getDouble(inIndex, "qty");
		// Any outIndex of 0 or below searches for the first outgoing row with the same proId. Only
		// -1 also turns on quantity netting. A seek result of -1 means the product has no outgoing
		// rows.
		if (outIndex <= 0) {
			outIndex = MacSqlTableLib.seek(Stock_out, new String[] { "proId" }, Stock_in, new String[] { "proId" },
					inIndex);
		}

		if (outIndex == -1)
			return;
		for (int rec = outIndex; rec <= Stock_out.size(); rec++) {
			// The scan stops at the first different product, so Stock_out must be grouped by
			// proId.
			if (Stock_out.getLong(rec, "proId") != proId.longValue())
				break;
			if (!Stock_out.getValueStr(rec, "sourceType").equals(sourceType)
					|| !Stock_out.getValueStr(rec, "sourceLot").equals(sourceLot)
					|| Stock_out.getLong(rec, "proId") != proId.longValue()
					|| Stock_out.getLong(rec, "sourceId") != sourceTranId.longValue())
				continue;

			double outQty = Stock_out.getDouble(rec, "qty");
			// update domUc,uc
			Stock_out.setValue(rec, "domUc", Stock_in.getDouble(inIndex, "domUc"));
			Stock_out.setValue(rec, "uc", MathLib.round(
					(Stock_in.getDouble(inIndex, "domUc")) / (Stock_out.getDouble(rec, "rate")),
					TradeUtil.getCalcUcDecimal(beId)));
			Stock_out.setValue(rec, "setUcFlag", true);
			if (updateQty) {
				// The quantities are added, which expects the in and out rows to have opposite
				// signs. Example: in 5 with out -8 leaves out at -3 and in at 0, then stops. In 10
				// with out -4 leaves in at 6 and out at 0, then continues.
				if (MathLib.abs(qty) < MathLib.abs(outQty)) {
					outQty = MathLib.round(qty + outQty, calcDeci);
					Stock_out.setValue(rec, "qty", outQty);
					qty = 0;
				} else {
					qty = MathLib.round(qty + outQty, calcDeci);
					Stock_out.setValue(rec, "qty", 0);
				}

			}
			// Without netting, qty is unchanged, so the loop stops early only when the stock-in
			// qty was already 0.
			if (qty == 0) {
				break;
			}
		}
		Stock_in.setValue(inIndex, "qty", qty);
	}

	/**
	 * At location level this returns the distinct locIds found across opening, in and out stock.
	 * Otherwise it returns a single row with locId 0, the same value the date helpers use as locId
	 * when location level is off.
	 */
	public static SqlTable genLocTable(SqlTable varlist, SqlTable Stock_open, SqlTable Stock_in, SqlTable Stock_out) {
		if (varlist.getBoolean(1, "isLocLevel")) {
			SqlTable loc_open = MacSqlTableLib.selectDistinctTable(Stock_open, "locId");
			SqlTable loc_in = MacSqlTableLib.selectDistinctTable(Stock_in, "locId");
			SqlTable loc_out = MacSqlTableLib.selectDistinctTable(Stock_out, "locId");
			SqlTable loc = MacSqlTableLib.joinDbf(new SqlTable[] { loc_open, loc_in, loc_out });
			return MacSqlTableLib.selectDistinctTable(loc, "locId");
		} else {
			SqlTable loc = new SqlTable();
			loc.addField(new SqlTableField("locId", Long.class));
			loc.addRow();
			loc.setValue(1, "locId", 0L);
			return loc;
		}
	}

	/**
	 * For each product and location key, walks the outflow totals date by date. Positive totals
	 * add to the available quantity. Negative totals consume opening stock first, then stock-in
	 * transactions in the order they first appear. Any transaction drawn on for a date earlier
	 * than its current date is moved to that date, and the change is then written to every inTable
	 * row of that transaction.
	 */
	public static void resetMovingDate(SqlTable inTable, SqlTable outTable, SqlTable openTable, boolean locLevel) {
		ITableStaticIndex openIndex = new TableStaticIndexAdapter(openTable) {

			@Override
			public String getIndexKey() {
				// The opening index uses the same "proId^v^locId" layout as the keys of the out
				// and in maps.
				return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "locId");
			}
		};
		openIndex.action();
		Map<String, Date> chgMap = new HashMap<>();
		Map<String, Map<Date, Double>> outMap = new HashMap<>();
		genOutDateMap(locLevel, outTable, outMap);
		Map<String, Map<String, Double>> inMap = new HashMap<>();
		Map<String, Date> tranDateMap = new HashMap<>();
		genInDateMap(locLevel, inTable, inMap, tranDateMap);
		for (String key : outMap.keySet()) {
			if (!inMap.containsKey(key))
				continue;
			Map<Date, Double> dateMap = outMap.get(key);
			Map<String, Double> tranMap = inMap.get(key);
			double openQty = 0;
			int index = openIndex.seek(key);
			if (index > 0) {
				openQty = openTable.getDouble(index, "qty");
			}
			// Dates are visited in the order they first appear in outTable, not in sorted order.
			for (Date curDate : dateMap.keySet()) {
				double curQty = dateMap.get(curDate);
				double tempQty = 0;
				if (curQty > 0) {
					openQty = openQty + curQty;
					continue;
				}
				if (openQty > 0) {
					// Takes the whole shortfall when opening stock covers it, otherwise all of the
					// opening stock. Example: open 5 and curQty -8 give 5, leaving open 0 and
					// curQty -3.
					tempQty = openQty + curQty > 0 ? MathLib.abs(curQty) : openQty;
					openQty = openQty - tempQty;
					curQty = curQty + tempQty;
				}
				if (curQty == 0)
					continue;
				for (String tranKey : tranMap.keySet()) {
					Double tranQty = tranMap.get(tranKey);
					if (tranQty == 0)
						continue;
					String tranDateKey = tranKey + "^v^" + key;
					Date tranDate = tranDateMap.get(tranDateKey);
					if (chgMap.containsKey(tranDateKey)) {
						tranDate = chgMap.get(tranDateKey);
					}
					// A date is only ever moved earlier. chgMap keeps the earliest date found so
					// far for each transaction.
					if (tranDate.after(curDate)) {
						chgMap.put(tranDateKey, curDate);
					}
					// The same rule applies to each transaction's remaining qty, and the reduced
					// amount is stored back so that later dates draw on what is left.
					tempQty = tranQty + curQty > 0 ? MathLib.abs(curQty) : tranQty;
					tranQty = tranQty - tempQty;
					curQty = curQty + tempQty;
					tranMap.put(tranKey, tranQty);
					if (curQty == 0)
						break;
				}
			}
		}
		if (chgMap.keySet().size() > 0) {
			for (int rec = 1; rec <= inTable.size(); rec++) {
				long tranId = inTable.getLong(rec, "tranId");
				String tranType = inTable.getValueStr(rec, "tranType");
				long proId = inTable.getLong(rec, "proId");
				long locId = 0;
				if (locLevel) {
					locId = inTable.getLong(rec, "locId");
				}
				// The key matches genInDateMap's layout: tranId, tranType, proId, then locId,
				// which is 0 when location level is off.
				String tranDateKey = tranId + "^v^" + tranType + "^v^" + proId + "^v^" + locId;
				if (chgMap.containsKey(tranDateKey)) {
					Date tranDate = chgMap.get(tranDateKey);
					inTable.setValue(rec, "tranDate", tranDate);
				}
			}
		}
	}

	/**
	 * Sums outgoing qty per product/location key and per tranDate. The inner LinkedHashMap keeps
	 * dates in first-seen order.
	 */
	private static void genOutDateMap(boolean locLevel, SqlTable myTable, Map<String, Map<Date, Double>> myMap) {
		for (int rec = 1; rec <= myTable.size(); rec++) {
			long proId = myTable.getLong(rec, "proId");
			long locId = 0;
			if (locLevel) {
				locId = myTable.getLong(rec, "locId");
			}
			Date tranDate = (Date) myTable.getValue(rec, "tranDate");
			String key = proId + "^v^" + locId;
			Map<Date, Double> tranMap = new LinkedHashMap<>();
			if (myMap.containsKey(key)) {
				tranMap = myMap.get(key);
			}
			double qty = myTable.getDouble(rec, "qty");
			double ttlQty = 0;
			if (tranMap.containsKey(tranDate)) {
				ttlQty = tranMap.get(tranDate);
			}
			ttlQty = ttlQty + qty;
			tranMap.put(tranDate, ttlQty);
			myMap.put(key, tranMap);
		}
	}

	/**
	 * Sums incoming qty per transaction (tranId^v^tranType) under each product/location key, and
	 * records the tranDate of the first row seen for each transaction and key.
	 */
	private static void genInDateMap(boolean locLevel, SqlTable myTable, Map<String, Map<String, Double>> myMap,
			Map<String, Date> tranDateMap) {
		for (int rec = 1; rec <= myTable.size(); rec++) {
			long proId = myTable.getLong(rec, "proId");
			long locId = 0;
			if (locLevel) {
				locId = myTable.getLong(rec, "locId");
			}
			long tranId = myTable.getLong(rec, "tranId");
			String tranType = myTable.getValueStr(rec, "tranType");
			Date tranDate = (Date) myTable.getValue(rec, "tranDate");
			String key = proId + "^v^" + locId;
			String tranKey = tranId + "^v^" + tranType;
			if (!tranDateMap.containsKey(tranKey + "^v^" + key)) {
				tranDateMap.put(tranKey + "^v^" + key, tranDate);
			}
			Map<String, Double> tranMap = new LinkedHashMap<>();
			if (myMap.containsKey(key)) {
				tranMap = myMap.get(key);
			}
			double qty = myTable.getDouble(rec, "qty");
			double ttlQty = 0;
			if (tranMap.containsKey(tranKey)) {
				ttlQty = tranMap.get(tranKey);
			}
			ttlQty = ttlQty + qty;
			tranMap.put(tranKey, ttlQty);
			myMap.put(key, tranMap);
		}
	}

	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Example: a'b becomes a''b. A null value is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
