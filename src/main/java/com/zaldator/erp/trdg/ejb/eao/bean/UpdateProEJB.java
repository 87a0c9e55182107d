/*
 * Runs batch updates over a filtered set of products for one business entity. Each public method
 * searches products through getProTable and calls a stored procedure per product. It records a
 * success or not-updated message key against each product id in a two-column result table.
 * Progress goes through ProgressUtil: a group process is started, 10% is posted before the search
 * and 20–90% during the loop, and the process is ended only when no interruption was seen. Ids of
 * processed products are then pushed to the lookup cache.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProcessStatus;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.UpdateProLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.UpdateProRestful;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/UpdateProEJB")
@Local({ UpdateProLocal.class, UpdateProRestful.class })
public class UpdateProEJB implements UpdateProLocal, UpdateProRestful {

	@EJB
	SearchLocal searchEJB;

	public SqlTable updateProUc(long beId, String funcValue, Date asAt, FilterGroupDto filterData,
			FilterGroupDto footerData) {

		ProcessStatus status = null;
		SqlTable retTable = genRetTableStru();
		ProgressUtil.startGroupProcess("updateProUc", CawGlobal.getMess("ce01_core.batchUpdateProUc")); //$NON-NLS-1$ //$NON-NLS-2$

		// If searchEJB is not injected, nothing runs, status stays null, the process is ended and
		// an empty table is returned.
		if (searchEJB != null) {

			status = ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_core.loadProData")); //$NON-NLS-1$
			// An interrupt here returns at once, skipping endProcess below.
			if (status == ProcessStatus.INTERRUPTED) {
				return retTable;
			}

			SqlTable proTable = getProTable(beId, filterData, footerData);

			if (proTable != null && proTable.size() > 0) {
				String procName = "update_price_uc";

				// The pre-tax variant is used only when the entity has VAT on and funcValue is one
				// of the four listed sources; any other value keeps update_price_uc.
				if (isVatEnabled(beId) && MacUtil.isIn(funcValue, "latestGrn", "latestPo", "vqu1", "vqu2")) {
					procName = "update_price_uc_pretaxup";
				}

				// escape the caller-supplied value before it is embedded in the SQL literal
				String safeFuncValue = funcValue == null ? null
						: funcValue.replace("\\", "\\\\").replace("'", "''");

				// Holds each product handled so the lookup cache is refreshed for them after the
				// loop, including after an interrupt break.
				List<Long> proList = new ArrayList<>();
				for (int rec : proTable) {
					long proId = proTable.getLong(rec, "id");
					String proCode = proTable.getValueStr(rec, "code");

					// Products are spread over 20–90%; with 10 products, rec 5 gives 20 + 350 / 10
					// = 55, since the multiply happens before the integer division.
					status = ProgressUtil.updateProcessStatus(20 + rec * 70 / proTable.size(), CawGlobal
							.getMess("ce01_core.batchUpdateProUc") + " : " + proCode); //$NON-NLS-1$ //$NON-NLS-2$

					if (status == ProcessStatus.INTERRUPTED) {
						break;
					}

					int i = retTable.addRow();
					retTable.setValue(i, "proId", proId);

					// Falls back to user id 0 when no user is bound to the current context.
					long uId = 0L;
					UserDto user = CawContext.getUser();
					if (user != null) {
						uId = user.getUid();
					}
					SqlTable updateTable = CawDs.getResult("call " + procName + "(" + uId + ", " + beId + ", " + proId + ","
							+ "'" + DateLib.dateToString(asAt) + "', '" + safeFuncValue + "')");

					// Success is read from the updCount column of row 1 of the procedure result; a
					// null or empty result counts as not updated.
					if (updateTable != null && updateTable.size() > 0 && updateTable.getValueNum(1, "updCount") > 0) {
						retTable.setValue(i, "infoMess", "ce01_core.updateSuccess");
					} else {
						retTable.setValue(i, "infoMess", "ce01_core.notUpdated");
					}
					proList.add(proId);
				}
				StLookupLib.fillCacheDto("pro", proList);
			}
		}

		// Skipped after an interrupted loop, so endProcess runs only for a completed or
		// never-started batch.
		if (status != ProcessStatus.INTERRUPTED) {
			ProgressUtil.endProcess();
		}

		return retTable;
	}

	public SqlTable updateProRolAndAvail(long beId, Date asAt, boolean updateAvail, int availDay, double availPercent,
			boolean updateRol, int rolDay, double rolPercent, FilterGroupDto filterData, FilterGroupDto footerData) {

		ProcessStatus status = null;
		SqlTable retTable = genRetTableStru();
		ProgressUtil.startGroupProcess("updateProRolandAvail", CawGlobal.getMess("ce01_core.batchUpdateProRol")); //$NON-NLS-1$ //$NON-NLS-2$

		if (searchEJB != null) {

			status = ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_core.loadProData")); //$NON-NLS-1$
			if (status == ProcessStatus.INTERRUPTED) {
				return retTable;
			}

			SqlTable proTable = getProTable(beId, filterData, footerData);

			if (proTable != null && proTable.size() > 0) {
				List<Long> proList = new ArrayList<>();
				for (int rec : proTable) {
					long proId = proTable.getLong(rec, "id");
					String proCode = proTable.getValueStr(rec, "code");

					status = ProgressUtil.updateProcessStatus(20 + rec * 70 / proTable.size(), CawGlobal
							.getMess("ce01_core.batchUpdateProRol") + " : " + proCode); //$NON-NLS-1$ //$NON-NLS-2$

					if (status == ProcessStatus.INTERRUPTED) {
						break;
					}

					int i = retTable.addRow();
					retTable.setValue(i, "proId", proId);
					SqlTable updateTable = null;
					// The two flags after the date select availability and reorder level; equal
					// day and percent settings let one call update both.
					if (updateAvail && updateRol) {
						if (availDay == rolDay && availPercent == rolPercent) {
							updateTable = CawDs.getResult("call update_pro_avail_rol(" + beId + ", " + proId + ","
									+ "'" + DateLib.dateToString(asAt) + "', 1, 1," + availDay + "," + availPercent + ")");
						} else {
							// With differing settings two calls run, and the availability result
							// is kept when its updCount is above 0, otherwise the reorder result;
							// either call updating a row therefore marks the product a success.
							SqlTable updateTable1 = CawDs.getResult("call update_pro_avail_rol(" + beId + ", " + proId
									+ "," + "'" + DateLib.dateToString(asAt) + "', 1, 0," + availDay + ","
									+ availPercent + ")");
							SqlTable updateTable2 = CawDs.getResult("call update_pro_avail_rol(" + beId + ", " + proId
									+ "," + "'" + DateLib.dateToString(asAt) + "', 0, 1," + rolDay + "," + rolPercent
									+ ")");
							if (updateTable1 != null && updateTable1.size() > 0
									&& updateTable1.getValueNum(1, "updCount") > 0)
								updateTable = updateTable1;
							else
								updateTable = updateTable2;
						}
					} else if (updateAvail) {
						updateTable = CawDs.getResult("call update_pro_avail_rol(" + beId + ", " + proId + "," + "'"
								+ DateLib.dateToString(asAt) + "', 1, 0," + availDay + "," + availPercent + ")");
					} else if (updateRol) {
						updateTable = CawDs.getResult("call update_pro_avail_rol(" + beId + ", " + proId + "," + "'"
								+ DateLib.dateToString(asAt) + "', 0, 1," + rolDay + "," + rolPercent + ")");
					}

					// When neither updateAvail nor updateRol is set, no call is made, updateTable
					// stays null and every product is marked not updated.
					if (updateTable != null && updateTable.size() > 0 && updateTable.getValueNum(1, "updCount") > 0) {
						retTable.setValue(i, "infoMess", "ce01_core.updateSuccess");
					} else {
						retTable.setValue(i, "infoMess", "ce01_core.notUpdated");
					}

					proList.add(proId);
				}
				StLookupLib.fillCacheDto("pro", proList);
			}
		}

		if (status != ProcessStatus.INTERRUPTED) {
			ProgressUtil.endProcess();
		}

		return retTable;
	}

	/**
	 * Builds the empty result table with the proId and infoMess columns.
	 * 
	 * @return the result table structure
	 */
	public static SqlTable genRetTableStru() {
		SqlTable myTable = new SqlTable();
		myTable.addField(new SqlTableField("proId", Long.class));
		myTable.addField(new SqlTableField("infoMess", String.class));
		return myTable;
	}

	private SqlTable getProTable(long beId, FilterGroupDto filterData, FilterGroupDto footerFilterData) {
		// Searches products with access, expiry, lock and approval checks and no total count; the
		// loops read the id and code columns of the rows it returns.
		StParameter stParam = new StParameter();
		stParam.setStSearch("pro");
		stParam.setCheckAccess(true);
		stParam.setBeId(beId);
		stParam.setModuleSearch(true);
		stParam.setCheckExpired(true);
		stParam.setCheckLocked(true);
		stParam.setCheckApv(true);
		stParam.setNeedCount(false);

		List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
		// A filter group that converts to null leaves the search without those conditions rather
		// than failing.
		if (conds != null) {
			stParam.setUserConds(conds);
		}

		List<FormatCond> footerConds = StLookupLib.filter2Cond(footerFilterData);
		if (footerConds != null) {
			stParam.setFooterConds(footerConds);
		}

		SearchResult sr = searchEJB.searchData(stParam);
		return sr.getResultTable();
	}

	private boolean isVatEnabled(long beId) {
		// VAT counts as on when the entity's useVat plugin setting is enabled.
		return MacUtil.isBePluginSettingEnabled(beId, "useVat");
	}

}
