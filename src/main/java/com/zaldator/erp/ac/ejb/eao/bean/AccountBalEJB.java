/*
 * Closes, reverses and queries account balances per company through stored procedures, with REST
 * methods that wrap the local ones and return their result sets as JSON. A close run is guarded by
 * the closeAccBal flag in befileinfo: updateAccBal refreshes it each minute from a helper thread
 * while upAccountBal runs, and isRunningCloseAccBal treats a flag not refreshed for over a minute
 * as stale. After a successful close, reversal or automatic close, updateAccCloseDate moves the
 * company's accClosed date in befile and mirrors it into the cached global setting. Auto-close
 * scheduling is stored in financefile and handed to AccountBalJobUtil.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.AccountBalLocal;
import com.zaldator.erp.ac.share.interfaces.restful.AccountBalRestful;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/AccountBalEJB")
@Local(value = { AccountBalLocal.class, AccountBalRestful.class })
public class AccountBalEJB implements AccountBalLocal, AccountBalRestful {
	/**
	 * 生成帳戶餘額
	 * 
	 * @param beId
	 *            long 公司ID
	 * @param accPeriodId
	 *            long 期間ID
	 * @param accPeriod
	 *            int 期間ID
	 * @param finYear
	 *            int 年度
	 * @param period
	 *            int 期間
	 * @param startDate
	 *            String 起始日期
	 * @param endDate
	 *            String 結束日期
	 */
	@Override
	public Response wsUpdateAccBal(long beId, long accPeriodId, int accPeriod, int finYear, int period, String startDate, String endDate) {
		// A null or empty result gives a null Response rather than an empty JSON array; the other
		// ws methods wrapping list results behave the same way.
		List<SqlTable> results = updateAccBal(beId, accPeriodId, accPeriod, finYear, period, startDate, endDate);
		if (results == null || results.size() == 0)
			return null;
		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	@Override
	public List<SqlTable> updateAccBal(long beId, long accPeriodId, int accPeriod, int finYear, int period, String startDate, String endDate) {
		boolean running = false;
		// A stale flag is already cleared by isRunningCloseAccBal, so only a close refreshed
		// within the last minute blocks this call.
		SqlTable result = isRunningCloseAccBal(beId);
		if (result != null && result.size() > 0) {
			running = result.getBoolean(1, "closeAccBal");
		}
		if (!running) {
			// keeps the running flag and check time fresh until interrupted
			final Thread waitThread = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							// Each pass stamps the flag and the current time. A database error, or
							// the interrupt raised inside sleep, leaves the loop through the catch
							// below.
							CawDs.runUpdate("update befileinfo set closeAccBal = 1, closeAccChkTime = '" + DateLib.dateTimeToString(DateLib.getCurTime()) + "' where beId = " + beId + ";");
							Thread.sleep(60000);
						}
					} catch (Exception e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			});
			waitThread.start();
			List<SqlTable> myTables;
			try {
				String groupFields = getGptGroupFieldsStr(beId);
				// upAccountBal is called with 1 here and with 0 in reverseAccBal. groupFields,
				// such as ", proj, dept", is passed as one quoted string.
				String sql = "CALL upAccountBal (" + beId + ", " + accPeriodId + ", " + accPeriod + ", " + finYear + ", " + period + ", '" + sqlStr(startDate) + "', '" + sqlStr(endDate) + "', 1, 0, '" + groupFields
						+ "')";
				myTables = CawDs.getSqlResults(sql);
				if (myTables != null && myTables.size() > 0) {
					SqlTable myResult = myTables.get(0);
					// Success is read only from the status column of the first row of the first
					// result set. The close date then moves to endDate, and a failure in that step
					// is logged without changing the returned tables.
					if (myResult != null && myResult.size() > 0 && "success".equals(myResult.getString(1, "status"))) {
						try {
							Date accCloseAsAt = DateLib.parseDate(endDate);
							updateAccCloseDate(beId, accCloseAsAt);
						} catch (Exception e) {
							CawLog.error(e.getMessage());
						}
					}
				}
			} finally {
				// The heartbeat is stopped and joined before the flag is reset, so it cannot write
				// closeAccBal = 1 after the reset. The reset runs even if the procedure threw, and
				// its own errors are ignored.
				waitThread.interrupt();
				try {
					waitThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				try {
					CawDs.runUpdate("update befileinfo set closeAccBal = 0, closeAccChkTime = '19000101' where beId = " + beId + ";");
				} catch (Exception e) {
				}
			}
			return myTables;
		} else {
			// When another close is running, the procedure is skipped. A single fail row carrying
			// the message key ce01_ac.accCloseRunning is returned in the same list shape as a
			// procedure result.
			SqlTable errorTable = new SqlTable();
			errorTable.addField(new SqlTableField("status", String.class));
			errorTable.addField(new SqlTableField("message", String.class));
			int i = errorTable.addRow();
			errorTable.setValue(i, "status", "fail");
			errorTable.setValue(i, "message", "ce01_ac.accCloseRunning");
			List<SqlTable> myTables = ListLib.newList();
			myTables.add(errorTable);
			return myTables;
		}
	}

	// Builds the extra grouping columns passed to the close procedures: the company's mapping
	// fields that exist as columns of the gpt table, each prefixed by a comma. For mapping fields
	// proj, dept and foo, where gpt has only proj and dept, the result is ", proj, dept". With no
	// mapping fields the result is empty.
	public String getGptGroupFieldsStr(long beId) {
		List<String> mappingFields = MappingHandlerLib.getMappingField(Long.valueOf(beId));
		StringBuffer fieldsStr = new StringBuffer();
		if (mappingFields != null && mappingFields.size() > 0) {
			DdTable gpt = CawGlobal.getDDTable("gpt");
			Map<String, DdColumn> cols = gpt.getColumn();
			for (String field : mappingFields) {
				if (cols.containsKey(field)) {
					fieldsStr.append(", " + field);
				}
			}
		}
		return fieldsStr.toString();
	}

	/**
	 * 撤銷帳戶餘額
	 * 
	 * @param beId
	 *            long 公司ID
	 * @param accPeriodId
	 *            long 期間ID
	 * @param accPeriod
	 *            int 期間ID
	 * @param finYear
	 *            int 年度
	 * @param period
	 *            int 期間
	 * @param startDate
	 *            String 起始日期
	 * @param endDate
	 *            String 結束日期
	 */
	@Override
	public Response wsReverseAccBal(long beId, long accPeriodId, int accPeriod, int finYear, int period, String startDate, String endDate) {
		List<SqlTable> results = reverseAccBal(beId, accPeriodId, accPeriod, finYear, period, startDate, endDate);
		if (results == null || results.size() == 0)
			return null;
		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	@Override
	public List<SqlTable> reverseAccBal(long beId, long accPeriodId, int accPeriod, int finYear, int period, String startDate, String endDate) {
		// Reversal passes 0 and an empty group-field string to the same procedure. On success the
		// close date is set to the date AccPeriodUtil.getLastPeriodDate returns for startDate, and
		// errors there are only logged.
		String sql = "CALL upAccountBal (" + beId + ", " + accPeriodId + ", " + accPeriod + ", " + finYear + ", " + period + ", '" + sqlStr(startDate) + "', '" + sqlStr(endDate) + "', 0, 0, '')";
		List<SqlTable> myTables = CawDs.getSqlResults(sql);
		if (myTables != null && myTables.size() > 0) {
			SqlTable myResult = myTables.get(0);
			if (myResult != null && myResult.size() > 0 && "success".equals(myResult.getString(1, "status"))) {
				try {
					Date tDate = AccPeriodUtil.getLastPeriodDate(beId, DateLib.parseDate(startDate));
					updateAccCloseDate(beId, tDate);
				} catch (Exception e) {
					CawLog.error(e.getMessage());
				}
			}
		}

		return myTables;
	}

	/**
	 * 查詢帳戶餘額
	 * 
	 * @param beId
	 *            long 公司ID
	 * @param accId
	 *            long 帳戶ID
	 */
	@Override
	@Deprecated
	public Response wsLoadAccBal(long beId, long accId, long sTranId, String moduleName, String tDate) {
		List<SqlTable> results = loadAccBal(beId, accId, sTranId, moduleName, tDate);
		if (results == null || results.size() == 0)
			return null;
		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	/**
	 * 查詢帳戶餘額
	 * 
	 * @param beId
	 *            long 公司ID
	 * @param accId
	 *            long 帳戶ID
	 */
	@Deprecated
	@Override
	public List<SqlTable> loadAccBal(long beId, long accId, long sTranId, String moduleName, String tDate) {
		// Keeps the older signature by delegating with needChkCurExpired set to false.
		return loadAccBal(beId, accId, sTranId, moduleName, tDate, false);
	}

	@Override
	public List<SqlTable> loadAccBal(long beId, long accId, long sTranId, String moduleName, String tDate, boolean needChkCurExpired) {
		// needChkCurExpired is passed to l_AccountBal2 as 1 or 0.
		String sql = "CALL l_AccountBal2 (" + beId + ", " + accId + ", " + sTranId + ", '" + sqlStr(moduleName) + "','" + sqlStr(tDate) + "', " + (needChkCurExpired ? 1 : 0) + ")";
		return CawDs.getSqlResults(sql);
	}

	private static String sqlStr(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	// Writes the new close date to befile, bumping rev and recording today's date and the current
	// user's uid. It then updates the cached erp_beGlobalSetting entry for the company and raises
	// the COREGLOBALSETTING cluster event with its beId. Exceptions propagate, and each caller
	// logs them.
	private void updateAccCloseDate(Long beId, Date meDate) throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("update befile set rev = rev + 1 ");
		// When meDate equals the company's sysDate column, accClosed takes sysDate; otherwise it
		// takes meDate.
		buf.append(", accClosed = case when cast('" + DateLib.dateToString(meDate) + "' as Date) = sysDate then sysDate else cast('" + DateLib.dateToString(meDate) + "' as Date) end");
		buf.append(", accClosedModifyDate = cast('" + DateLib.dateToString(DateLib.getCurDate()) + "' as Date)");
		buf.append(", accClosedModifyUid = " + CawContext.getUser().getUid());
		buf.append(" where beId = " + beId);

		CawDs.runUpdate(buf.toString());
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		// The cache is refreshed only when the company's setting row can be loaded.
		if (beFile != null && beFile.size() > 0) {
			// The cached copy applies the same test against its own sysDate value, but when they
			// match it stores the empty time instead of a date.
			if(meDate.compareTo(DateLib.parseDate(beFile.getValueStr(1, "sysDate"))) == 0) {
				beFile.setValue(1, "accClosed", DateLib.getEmptyTime());
			} else {
				beFile.setValue(1, "accClosed", meDate);
			}
			beFile.setValue(1, "accClosedModifyDate", DateLib.getCurDate());
			beFile.setValue(1, "accClosedModifyUid", CawContext.getUser().getUid());
			CawCache.putObject("erp_beGlobalSetting", beId, beFile);
			CawClusterLib.callClusterEvent(ErpClusterEvent.COREGLOBALSETTING, beFile.getValueStr(1, "beId"));
		}

	}

	/**
	 * 查詢期間狀態是否允許做業務
	 * 
	 * @param beId
	 *            公司ID
	 * @param dateList
	 *            期間(MMdd;MMdd;MMdd)
	 */
	@Override
	public Response wsLoadPrdStatus(long beId, String dateList) {
		List<SqlTable> results = loadPrdStatus(beId, dateList);
		if (results == null || results.size() == 0)
			return null;
		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	/**
	 * 查詢期間狀態是否允許做業務
	 * 
	 * @param beId
	 *            公司ID
	 * @param dateList
	 *            期間(MMdd;MMdd;MMdd)
	 */
	@Override
	public List<SqlTable> loadPrdStatus(long beId, String dateList) {
		// Both an empty list and the literal text "null" are sent to l_prdStatus as an empty
		// string.
		if (StringLib.isEmpty(dateList) || dateList.equals("null"))
			dateList = "";
		String sql = "CALL l_prdStatus (" + beId + ", '" + sqlStr(dateList) + "')";
		return CawDs.getSqlResults(sql);
	}

	@Override
	public Response wsIsRunningCloseAccBal(long beId) {
		SqlTable result = isRunningCloseAccBal(beId);
		// Unlike the other ws methods, the result is wrapped in an OK response without a null or
		// empty check.
		return Response.ok(MacJSONUtil.objectToJson(result)).build();
	}

	@Override
	public SqlTable isRunningCloseAccBal(long beId) {
		beId = ConvertLib.toLong(beId);
		String sql = "select closeAccBal, closeAccChkTime from befileinfo where beId =" + beId + ";";
		SqlTable myTable = CawDs.getSqlResult(sql);
		if (myTable != null && myTable.size() > 0) {
			boolean closeAccBal = myTable.getBoolean(1, "closeAccBal");
			// closeAccChkTime is cast directly, so the column must come back as a Date; it is
			// compared only when the flag is set.
			Date closeAccChkTime = (Date) myTable.getValue(1, "closeAccChkTime");
			if (closeAccBal) {
				// A check time 90 seconds old gives diffMsec 90000, above the 60000 limit, so the
				// flag is cleared in both the returned row and befileinfo. Errors from that update
				// are ignored, and the returned row still reads false.
				long diffMsec = System.currentTimeMillis() - closeAccChkTime.getTime();
				// a flag not refreshed for over a minute is treated as stale
				if (diffMsec > 60000) {
					myTable.setValue(1, "closeAccBal", false);
					try {
						CawDs.runUpdate("update befileinfo set closeAccBal = 0, closeAccChkTime = '19000101' where beId = " + beId + ";");
					} catch (Exception e) {
					}
				}
			}
		}
		return myTable;
	}

	@Override
	public Response wsSetAutoCloseAccBal(long beId, int action, int autoCloseDays, String autoCloseTime, String alertUserList) {
		// The auto-close days, time and alert users are saved with an irev bump; action itself is
		// not stored and is only used below.
		String sql = "update financefile as a set a.irev = a.irev + 1, a.autoCloseDays = " + autoCloseDays + ", a.autoCloseTime = '" + sqlStr(autoCloseTime) + "', a.alertUserList ='" + sqlStr(alertUserList)
				+ "' where a.beId = " + beId + ";";
		try {
			CawDs.runUpdate(sql);
		} catch (Exception e) {
			// A failed update returns an OK response whose JSON holds status fail, and no job is
			// scheduled or removed.
			CawLog.error(e.getMessage());
			SqlTable errorTable = new SqlTable();
			errorTable.addField(new SqlTableField("status", String.class));
			errorTable.addRow();
			errorTable.setValue(1, "status", "fail");
			return Response.ok(MacJSONUtil.objectToJson(errorTable)).build();
		}
		// Action 1 schedules the job from today's date with the saved days and time; any other
		// value removes the company's job.
		if (action == 1) {
			AccountBalJobUtil.setAccountBalJob(beId, DateLib.getCurDate(), autoCloseDays, autoCloseTime);
		} else {
			AccountBalJobUtil.delAccountBalJob(beId);
		}
		SqlTable result = new SqlTable();
		result.addField(new SqlTableField("status", String.class));
		result.addRow();
		result.setValue(1, "status", "success");
		return Response.ok(MacJSONUtil.objectToJson(result)).build();
	}

	@Override
	public List<SqlTable> updateAutoAccBal(long beId, Date date) {
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		if (beFile != null && beFile.size() > 0) {
			Date lockDateAc = (Date) beFile.getValue(1, "lockDateAc");
			Date postPlDate = (Date) beFile.getValue(1, "postPlDate");
			// The requested date must not be later than the cached lockDateAc or postPlDate.
			// Otherwise a fail row with message key ce01_ac.accBalJobInfo2 and the date is
			// returned without calling the procedure. Without a cached setting row the check is
			// skipped.
			if (date.after(lockDateAc) || date.after(postPlDate)) {
				SqlTable result = new SqlTable();
				result.addField(new SqlTableField("status", String.class));
				result.addField(new SqlTableField("message", String.class));
				result.addField(new SqlTableField("endDate", Date.class));
				result.addRow();
				result.setValue(1, "status", "fail");
				result.setValue(1, "message", "ce01_ac.accBalJobInfo2");
				result.setValue(1, "endDate", date);
				List<SqlTable> results = ListLib.newList();
				results.add(result);
				return results;
			}
		}
		String groupFields = getGptGroupFieldsStr(beId);
		String sql = "CALL upAutoAccBal (" + beId + ", '" + DateLib.dateToString(date) + "', '" + groupFields + "')";
		List<SqlTable> myTables = CawDs.getSqlResults(sql);
		if (myTables != null && myTables.size() > 0) {
			SqlTable myResult = myTables.get(0);
			// Here success is matched as a prefix of the status text. The close date moves to the
			// endDate column the procedure returns rather than to the requested date.
			if (myResult != null && myResult.size() > 0 && myResult.getString(1, "status").startsWith("success")) {
				try {
					Date frozenDate = DateLib.parseDate(myResult.getValueStr(1, "endDate"));
					updateAccCloseDate(beId, frozenDate);
				} catch (Exception e) {
					CawLog.error(e.getMessage());
				}
			}
		}
		return myTables;
	}
}
