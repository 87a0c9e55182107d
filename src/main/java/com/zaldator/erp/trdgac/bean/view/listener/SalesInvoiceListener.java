/*
 * Drives the view of a sales invoice record. When a record is created, read or refreshed, it looks
 * up the record's voucher, reverse voucher, posting status and whether another record refers to
 * it, and stores these as controller variables for the page. The same hooks lock the header fields
 * of a referenced record. It clears recId on the save-as variants, rejects duplicate codes and
 * over-balance deposits, and filters lookups by analysis code and virtual department. The sidepo
 * deposit footer is the busiest part: a dialog callback turns chosen orders into deposit receipts,
 * assign_depofooter writes them into rows, and valueChange and calDepositAmt keep each row's three
 * amounts and the header's depoAmt and amt in step.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.bean.view.util.FinanceWebUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;

/**
 * View Listener of the Module siso
 */
public class SalesInvoiceListener extends MacModuleRecordViewListener {
	/**
	 * Runs for a new record: the void button state is reset first, then initErpModule and
	 * prepareData publish the view variables.
	 */
	public void afterCreated(ModuleAction action) {
		resetVoidButtonStatus();

		initErpModule();
		prepareData(action);
	}

	/**
	 * Runs the same steps as afterCreated, but only when the read action reports status true;
	 * after a failed read the variables keep their earlier values.
	 */
	public void afterRead(ModuleAction action) {
		/**
		 * if read method success, then status return true.
		 **/
		if (ConvertLib.toBoolean(
				action.getDataOrDefault(ModuleAction.ActionParam.status, false))) {
			resetVoidButtonStatus();
			initErpModule();
			prepareData(action);
		}
	}

	/**
	 * Unlike create and read, a refresh skips initErpModule, so viewStatus keeps the value set
	 * when the record was first shown.
	 */
	public void afterRefresh(ModuleAction action) {
		resetVoidButtonStatus();

		prepareData(action);
	}

	// prepare data for refresh or init
	private void prepareData(ModuleAction action) {
		// Computed once and used twice: as a view variable for the page and as the readonly flag
		// for the header fields.
		boolean isReferenced = isRecordReferenced();
		long voucherId = getVoucher();
		getController().setVariable("isReferenced", isReferenced);
		// a record settled by a receipt keeps its customer, currency, rate and date, as an AR transaction does
		WebUtil.setReadonly(isReferenced, new String[]{getMTName() + "_cusId", getMTName() + "_curId", getMTName() + "_rate", getMTName() + "_tDate"});
		getController().setVariable("reverseId", getReverseVoucher());
		getController().setVariable("voucherId", voucherId);
		getController().setVariable("isPosting", FinanceUtil.checkPostingModule(getBeId(), getController().getModule()));
		getController().setVariable("headerId", getMainData().getLong(1, "id"));
		// Stays 0 unless the module is a posting module and a maint row is found for this record.
		long accdfId = 0;
		// The batchNo field exists only in some layouts. It is shown only when batch numbers are
		// enabled for the entity and siso is an accounting module. The update call re-renders it.
		if(getMainData().isFieldExist("batchNo")) {
			WebUtil.setRendered(FinanceUtil.isEnabledBatchNo(getBeId()) && FinanceUtil.checkAccountingModule(getBeId(), "siso"), new String[]{getMTName()+"_batchNo"});
			WebUtil.update(new String[]{getMTName()+"_batchNo"});
		}

		// A non-empty genFailedMsg on the header is appended to a localized prefix and posted as
		// an error.
		if(!getMainData().getValueStr(1, "genFailedMsg").isEmpty()) {
			MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_stockaddin.failedToGenerateRR")+" " + getMainData().getValueStr(1, "genFailedMsg"), false, true);
		}

		// load the posting status of the voucher
		if(FinanceUtil.checkPostingModule(getBeId(),getModule())) {
			// Matches maint rows by the record id, the module and the entity, and keeps at most
			// one row through "limit 1".
			String condition = "sTranId = " + getMainData().getLong(1, "id") + " and a.ce01Module = '"
					+ getModule() + "' and beId = " + getBeId() + " limit 1";

			SqlTable resultPost = ErpQueryUtil.searchDataByCond("maint", condition);

			String postingStatus = "";
			Date postingcreateDate = DateLib.getEmptyTime();
			long postingcreateUid = 0;
			long voucherRuleId = 0;
			// With no maint row, or an unsaved record whose id is 0, the defaults are kept: an
			// empty status, DateLib's empty time, uid 0 and rule id 0.
			if (resultPost != null && resultPost.size() > 0&&getMainData().getLong(1, "id")!=0) {
				postingStatus = resultPost.getString(1, "postStatus");
				postingcreateDate = (Date) resultPost.getObject(1, "postDate");
				postingcreateUid = resultPost.getLong(1, "postUid");
				voucherRuleId = resultPost.getLong(1, "accdfId");
			}
			setVariable("voucherRuleId", voucherRuleId);
			setVariable("postingStatus", postingStatus);
			setVariable("postingcreateDate", postingcreateDate);
			setVariable("postingcreateUid", postingcreateUid);
			accdfId = voucherRuleId;
		}
		// hasT is true only for a positive voucher id, so a missing voucher (0) shows as none.
		setVariable("hasT", voucherId > 0);
		setVariable("tId", voucherId);
		setVariable("accdfId", accdfId);
	}

	@Override
	public void beforeSave(ModuleAction action) {
		// The parent's beforeSave runs first, so the fields reset here are not overwritten by it.
		super.beforeSave(action);
		String actionName = action.getActionType().name();
		// A save-as creates a new record, so recId is reset to 0 and not carried over from the
		// source record, nor is the source's void (as an AR transaction's save as).
		if (actionName.equals("saveAs")) {
			SqlTable mainso = getEntity().getMainData();
			mainso.setValue(1,"recId", 0);
			mainso.setValue(1,"expired", 0);
		}
	}

	@Override
	public void beforeSaveDraft(ModuleAction action) {
		super.beforeSaveDraft(action);
		String actionName = action.getActionType().name();
		if (actionName.equals("saveAsDraft")) {
			SqlTable mainso = getEntity().getMainData();
			mainso.setValue(1,"recId", 0);
		}
	}

	@Override
	public void beforeSaveTemplate(ModuleAction action) {
		super.beforeSaveTemplate(action);
		String actionName = action.getActionType().name();
		if (actionName.equals("saveAsTemplate")) {
			SqlTable mainso = getEntity().getMainData();
			mainso.setValue(1,"recId", 0);
		}
	}

	/**
	 * Lets every action proceed without checks.
	 */
	public boolean beforeAction(ModuleAction action) {
		return true;
	}

	/**
	 * Returning false rejects the new value. There are three cases: the header code field, a
	 * sidepo document lookup, and a sidepo domestic amount column.
	 */
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();

		String id = component.getId();
		// A code that is already in use posts its warning with a close delay of 10000 ms and is
		// refused. The check relies on a non-null value, since it calls toString on it.
		if ((getMTName()+"_code").equals(id)) {
			CheckMsg warnMess = checkAccountDuplicateCodeMsg(value.toString());

			if (warnMess != null) {
				ActionMessage message = MessageUtil.createMessage(warnMess);
				message.setAutoClose(true);
				message.setClosable(true);
				message.setDelayClose(10000);
				MessageUtil.postMessage(message);
				return false;
			}
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

			if ("sidepo".equals(tableName)) {
				SqlTable sidepo = getEntity().getData("sidepo");

				// When a deposit lookup returns rows that span more than one virDeptId while
				// virtual-department deposits are on, the lookup is refused. For example, rows
				// with virDeptId 5 and 7 give a distinct table of size 2.
				if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
					SqlTable resultSet = eTable.getLookupResult();
					if (resultSet != null && resultSet.size() > 0) {
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet,"virDeptId");
						if (FinanceUtil.useVirDeptDepo(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.differentVirDept"});
							return false;
						}
					}
				} else if ("domDepoAmt".equals(columnName)) {
					// The proposed domestic amount is checked against the row's depoBal, depoAmt
					// and depositRate. Earlier messages are cleared so that only this error shows.
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), sidepo.getDouble(rowIndex, "depoBal"), sidepo.getDouble(rowIndex, "depoAmt"), sidepo.getDouble(rowIndex, "depositRate"), ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
						return false;
					}
				} else if ("curDomDepoAmt".equals(columnName)) {
					// The same tolerance check as for domDepoAmt, but it uses the row's rate in
					// place of depositRate.
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(), sidepo.getDouble(rowIndex, "depoBal"), sidepo.getDouble(rowIndex, "depoAmt"), sidepo.getDouble(rowIndex, "rate"), ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
						return false;
					}
				}
			}
		}
		return true;
	}

	public void valueChange(ValueChangeEvent vce) {
		UIComponent component = vce.getComponent();

		if ((getMTName()+"_virDeptId").equals(component.getId()) ) {
			// The cast unboxes the old value, which is expected to be a Long. The old department
			// is stored so that the changeVirDept question can refer back to it, and the question
			// is asked only when showVirDeptDialog says rows would be affected.
			getController().setVariable("oldVirDeptId", (long)vce.getOldValue());
			if(showVirDeptDialog()) {
				WebUtil.askif("changeVirDept", null,
						CawGlobal.getMess("ce01_core.clearTableData") + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
			}
		} else if ((getMTName()+"_tDate").equals(component.getId()) ) {
			// no action on tDate change

		} else if (AiCodeSettingUtil.isAiCodeName(component.getId(), getMTName()+"_AI")) {
			// The header prefix is stripped to give the bare field name. For example, if
			// getMTName() returned "X", the id "X_AI2" would become "AI2". Each dependent code
			// that was cleared is then re-rendered by its component id.
			List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(getMainData(), 1, component.getId().replace(getMTName()+"_", ""));

			if (updateAiCodes != null && updateAiCodes.size() > 0) {
				for (int aiCode : updateAiCodes) {
					WebUtil.update(new String[]{getMTName()+"_AI"+aiCode});
				}
			}
		} else if (component instanceof EditTable) {// update footer when value changes
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);

			// Edit-table events carry a row id, so the model turns it into the SqlTable row index
			// that the code below uses.
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

			// When an analysis code changes in a footer table and clearing it empties dependent
			// codes, the whole table is reloaded to show the cleared cells.
			if (AiCodeSettingUtil.isAiCodeName(columnName)) {
				SqlTable table = getAiCodeTable(component.getId());

				if (table != null) {
					List<Integer> updateAiCodes = AiCodeSettingUtil.clearAiCodeDependCol(table, rowIndex, columnName);

					if (updateAiCodes != null && updateAiCodes.size() > 0) {
						MacWebUtil.reloadEditTable(component.getId());
					}
				}
			}

			// Each sidepo row holds depoAmt in the deposit's currency, domDepoAmt = depoAmt ×
			// depositRate, and curDomDepoAmt = depoAmt × rate, each rounded to getAmtDecimal()
			// places. For example, depoAmt 100 with depositRate 7.8 and rate 1 gives 780 and 100.
			if ("sidepo".equals(component.getId())) {
				SqlTable sidepo = getEntity().getData("sidepo");
				if ("depoAmt".equals(columnName)) {
					// A derived amount is recomputed when editing domestic amounts is off, or when
					// it is on but the row's stored amount is outside tolerance. A user-entered
					// amount within tolerance is kept.
					if (!MacUtil.isAllowEditDomAmt(getBeId())
						|| MacUtil.isAllowEditDomAmt(getBeId())
								&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt")
					) {
						sidepo.setValue(rowIndex, "domDepoAmt", MathLib.round(sidepo.getDouble(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}

					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| FinanceUtil.isAllowEditDomAmt(getBeId())
							&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")
					) {
						sidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(sidepo.getDouble(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
				} else if ("domDepoAmt".equals(columnName)) {
					if (!MacUtil.isAllowEditDomAmt(getBeId())
							|| MacUtil.isAllowEditDomAmt(getBeId())
									&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt")
						) {
						// Here the deposit amount is derived backwards from the domestic one.
						// curDomDepoAmt is then recomputed from that new depoAmt, so the order of
						// these two steps matters. A depositRate of 0 makes the double division
						// give Infinity or NaN rather than throw.
						sidepo.setValue(rowIndex, "depoAmt", MathLib.round(sidepo.getDouble(rowIndex, "domDepoAmt") / sidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}

					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| FinanceUtil.isAllowEditDomAmt(getBeId())
							&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")
					) {
						sidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(sidepo.getDouble(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
				} else if ("curDomDepoAmt".equals(columnName)) {
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| FinanceUtil.isAllowEditDomAmt(getBeId())
							&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")
					) {
						// The same as the domDepoAmt case, but going through rate. domDepoAmt is
						// then refreshed from the recomputed depoAmt.
						sidepo.setValue(rowIndex, "depoAmt", MathLib.round(sidepo.getDouble(rowIndex, "curDomDepoAmt") / sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}

					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| FinanceUtil.isAllowEditDomAmt(getBeId())
							&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt")
					) {
						sidepo.setValue(rowIndex, "domDepoAmt", MathLib.round(sidepo.getDouble(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
				} else if ("rate".equals(columnName)) {
					// A rate change only affects curDomDepoAmt; domDepoAmt keeps using depositRate
					// and is left as it is.
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| FinanceUtil.isAllowEditDomAmt(getBeId())
							&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), sidepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")
					) {
						sidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(sidepo.getDouble(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
				}
				// Any change in a sidepo cell, not only the amounts, recomputes the header deposit
				// total and net amount.
				calDepositAmt();
			}
		}
	}

	public void actionPerformed(ViewActionEvent vae) {
		String command = vae.getActionCommand();

		// Only the "void" command is handled; other commands are ignored.
		if ("void".equals(command)) {
			FinanceWebUtil.voidButtonBehavior(getBeId(), getMenuCode(), getModule(), getEntity());
		}
	}

	public void resetVoidButtonStatus() {
		// The module view data is read from a controller variable. Inventory modules then hide the
		// void status, whatever the two calls before set.
		MacWebUtil.resetVoidButtonStatus((ModuleData) controller.getVariable("com.zaldator.web.viewData"), getMainData());
		FinanceWebUtil.financeVoidButtonStatus(getMainData(), getModule());
		if (TradeUtil.checkInventoryModule(getBeId(), getModule())) {
			getController().setVariable("voidStatusVisible", false);
		}
	}

	private void initErpModule() {
		if (getController() != null) {
			String moduleName = getController().getModule();

			if (!StringLib.isEmpty(moduleName)) {
				Module module = CawGlobal.getModule(moduleName);

				// Applies only to modules that use business entities and post vouchers. Since
				// isViewStatus as written here returns true, viewStatus is set to false.
				if (module != null && module.isUseBe()) {
					Long beId = getController().getBeId();

					if (FinanceUtil.checkPostingModule(beId, moduleName)) {
						getController().setVariable("viewStatus", !isViewStatus(beId, moduleName));
					}
				}
			}
		}
	}

	/**
	 * Check view status module is ok to use financial voucher or not.
	 * @param beId business entity id.
	 * @param moduleName module name.
	 * @return always true
	 */
	public boolean isViewStatus(Long beId, String moduleName) {
		return true;
	}

	/**
	 * Check whether record is referenced by other record or not.
	 * @return true if this is used else return false.
	 */
	public boolean isRecordReferenced() {
		// Uses the header row's id, which is 0 for an unsaved record, together with the module and
		// entity.
		SqlTable mainData = getEntity().getMainData();
		String module = getController().getModule();
		long beId = getController().getBeId();
		long sTranId = mainData.getLong(1,"id");

		return FinanceBeanUtil.checkReferenced(module, sTranId, beId);
	}

	/**
	 * Get reverse voucher id if it exists.
	 * @return reverse voucher id if it exists else return 0
	 */
	public long getReverseVoucher() {
		// Stays 0 when there is no header row or no reversing maint row.
		long reverseId = 0;
		SqlTable mainData = getMainData();

		if (mainData != null && mainData.size() > 0) {
			long sTranId = mainData.getLong(1, "id");
			long beId = getController().getBeId();
			String ce01Module = getController().getModule();

			// Looks for a maint row of this record, entity and module flagged reverse = 1, and
			// takes the id of its first row.
			SqlTable result = ErpQueryUtil.searchDataByCond("maint",
					"sTranId = " + sTranId + " and beId = "+beId
							+ " and " + "ce01Module = '" + ce01Module + "' and reverse = 1 " );
			if(result != null && result.size()>0)
				reverseId= result.getLong(1,"id");
		}
		return reverseId;
	}

	public long getVoucher() {
		return FinanceWebUtil.getVoucher(getBeId(), getModule(), getMainData());
	}


	@Deprecated
	public String checkAccountDuplicateCode(String code) {
		long beId = getBeId();
		long uId = 0l;
		long sTranId = getMainData().getLong(1, "id");
		String module = getController().getModule();

		List<SqlTable> myTables = ArQueryUtil.getDuplicateCode(beId, uId, sTranId, module, code);
		if (myTables != null) {
			SqlTable duplicateCode = myTables.get(0);
			if (duplicateCode != null && duplicateCode.size() > 0) {
				String retMessage = CawGlobal.getMess("ce01_ac.duplicatedAccCode");
				String duplicateModule = duplicateCode.getString(1, "moduleMess");
				retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(duplicateModule));
				return retMessage;
			}
		}
		return "";
	}

	/**
	 * Used by validateValue, where a null result means the code is free. The uId passed is always
	 * 0.
	 */
	public CheckMsg checkAccountDuplicateCodeMsg(String code) {
		long beId = getBeId();
		long uId = 0l;
		long sTranId = getMainData().getLong(1, "id");
		String module = getController().getModule();

		return FinanceUtil.checkAccountDuplicateCode(beId, uId, sTranId, module, code);
	}

	/**
	 * Acts only on an OK close of the FTName_proId_sofooter dialog. It gathers the sales order ids
	 * behind the chosen rows, resolves their receipts, loads the matching deposit receipts and
	 * writes them into sidepo. Duplicate order ids are merged by the Set.
	 */
	public void dialogCallback(ViewActionEvent vae) {
		CawDialog dialog = (CawDialog) vae.getSource();
		if(dialog.getDialogName().equals(getFTName() + "_proId_sofooter")
				&& dialog.getCloseStatus() == DialogObject.DialogStatus.OK){
			Map<String,Object> retMap = (Map<String,Object>)dialog.getReturn().getResult();
			SqlTable lookupResult = (SqlTable)retMap.get("data");
			if(lookupResult!=null && lookupResult.size()>0){
				EditTable eTable = (EditTable) WebUtil.findComponent("sidepo");
				if (eTable == null) return;
				Set<Long> orderIds = new HashSet<>();
				for(int i=1; i<=lookupResult.size(); i++){
					// The footer row read through the stored FTName_rowIndex variable decides the
					// branch. For source type "dn", the orders are found through the dnfooter rows
					// of sourceType oldso that belong to the chosen row.
					int rowIndex = ConvertLib.toInteger(getVariable(getFTName()+"_rowIndex"));
					if (getMainFooter().getValueStr(rowIndex, "sourceType").equals("dn")) {
						List<FormatCond> conds = ListLib.newList();
						List<String> extraFields = ListLib.newList();
						extraFields.add("dnfooter.sourceId");
						conds.add(ErpQueryUtil.simpleCond("sourceType", "=","oldso"));
						conds.add(ErpQueryUtil.simpleCond("hId", "=",lookupResult.getLong(i,"id")+""));
						SqlTable sornoInfo = ErpQueryUtil.searchWsData("dnfooter",extraFields,conds);
						if (sornoInfo!=null && sornoInfo.size()>0) {
							for(int j = 1; j<=sornoInfo.size(); j++) {
								orderIds.add(sornoInfo.getLong(j ,"sourceId"));
							}
						}
					} else {
						orderIds.add(lookupResult.getLong(i,"orderId"));
					}
				}
				if (orderIds.size()>0) {
					// Builds the id list for the "in" condition. For example, order ids 12 and 15
					// give "-1,12,15".
					StringBuffer buf = new StringBuffer("-1");
					for (Long id : orderIds) {
						buf.append("," + id);
					}
					List<FormatCond> conds = ListLib.newList();
					List<String> extraFields = ListLib.newList();
					extraFields.add("mainso.recId");
					conds.add(ErpQueryUtil.simpleCond("id","in",buf.toString()));
					// Fetches the chosen orders together with each order's recId, which becomes
					// the sTranId of the deposit entry.
					SqlTable recInfo = ErpQueryUtil.searchWsData("oldso",extraFields,conds);
					if (recInfo!=null && recInfo.size() >0) {
						// Three constant columns are added so that buildXmlString can map every
						// order as sTranType recReg, sTranId recId, refType oldso, sorId order id
						// and lot A.
						recInfo.addField(new SqlTableField("refType", String.class));
						recInfo.addField(new SqlTableField("lot",String.class));
						recInfo.addField(new SqlTableField("recRegName",String.class));
						for (int k = 1; k<=recInfo.size(); k++) {
							recInfo.setValue(k, "recRegName","recReg");
							recInfo.setValue(k,"refType","oldso");
							recInfo.setValue(k,"lot","A");
						}
						String orderList = MacXMLUtil.buildXmlString(recInfo,
								new String[]{"recRegName", "recId","refType","id","lot"},
								new String[]{"sTranType", "sTranId","refType","sorId","lot"});
						// Rows are assigned to the footer only when the deposit query returns at
						// least one row.
						SqlTable orderInfo = load_depositReceipt(orderList);
						if (orderInfo!=null && orderInfo.size()>0) {
							assign_depofooter(orderInfo, eTable);
						}
					}

				}
			}
		}
	}

	public void lookupParameter(LookupDecorateEvent event) {
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();

		String compId = event.getComponentId();
		String lookupType = event.getLookupAction().getLookupType();

		// For analysis code lookups, header fields use row 1 and footer tables use the lookup's
		// row. Any other component keeps row 0 and gets no dependency condition.
		if (AiCodeSettingUtil.isAiCodeName(lookupType,"aiCode")) {
			SqlTable table = getAiCodeTable(compId);
			int rowIndex = 0;
			if (AiCodeSettingUtil.isAiCodeName(compId, getMTName()+"_AI")) {
				rowIndex = 1;
			} else if (table != null) {
				rowIndex = event.getLookupAction().getRowIndex();
			}
			if (table != null && rowIndex > 0) {
				String cond = AiCodeSettingUtil.getAiCodeDependCond(table, rowIndex, event.getLookupAction().getLookupType());
				if (!StringLib.isEmptyStr(cond)) {
					param.getAppendConds().add(ErpQueryUtil.simpleCond(cond));
				}
			}
		}

		// The virtual-department filter applies only to document lookups when the setting is on
		// and the header has a non-zero virDeptId. The sTranType restriction applies to every
		// sidepo lookup.
		if ("sidepo".equals(compId)) {
			String columnName = event.getLookupAction().getFrom();
			if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (FinanceUtil.useVirDeptDepo(getBeId()) && virDeptId != 0) {
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " +virDeptId));
				}
			}
			appendConds.add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil.getDepUtilisedSQLList(getBeId(), getModule())));
		}
	}

	/**
	 * For the sTranId column of a sidepo row, the lookup type follows the row's sTranType. For
	 * sorId it is the row's refType, or "multiso" when that is empty. All other tables and columns
	 * use the parent's choice.
	 */
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("sidepo")) {
			SqlTable sidepo = getEntity().getData("sidepo");
			if ("sTranId".equals(columnName)) {
				String sourceType = sidepo.getString(rowIndex, "sTranType");
				return BsFlowAccUtil.getDepUtilisedLookupType(getModule(), sourceType);
			} else if ("sorId".equals(columnName)) {
				String refType = sidepo.getString(rowIndex, "refType");
				if ("".equals(refType)) {
					return "multiso";
				} else {
					return refType;
				}
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	/**
	 * The checks are ordered. If source-id virtual departments are on and any footer row has a
	 * proId, no dialog is shown, whatever sidepo holds. Otherwise the dialog is shown only when
	 * deposit virtual departments are on and a sidepo row has an sTranType or an sTranId.
	 */
	public boolean showVirDeptDialog() {
		if (TradeUtil.useVirDeptSourceId(getBeId())) {
			SqlTable art = getMainFooter();
			for (int i = 1; i <= art.size(); i++) {
				if (art.getLong(i, "proId")!= 0 ) {
					return false;
				}
			}
		}

		if (FinanceUtil.useVirDeptDepo(getBeId())) {
			SqlTable sidepo = getEntity().getData("sidepo");
			for (int i = 1; i <= sidepo.size(); i++) {
				if (!sidepo.getString(i, "sTranType").isEmpty() || sidepo.getLong(i, "sTranId") != 0) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Queries deposit receipts for the header customer, record id and transaction date, limited by
	 * the XML order list. Returns null when the query gives no tables.
	 */
	private SqlTable load_depositReceipt(String orderList) {
		long beId = getBeId();
		long uId = 0;
		long siId = getMainData().getLong(1, "id");
		Long AIId = getMainData().getLong(1, "cusId");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, "(aiType) values (''cus'')", AIId, siId, tDate, orderList,"siso");
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			if (myResult != null && myResult.size() > 0) {
				for (int i = 1; i<= myResult.size(); i++) {
					// Fills in a localized label for each row's sTranType, which assign_depofooter
					// copies into sTranTypeMess.
					myResult.setString(i,"sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
				}
			}
			// Without a customer (cusId 0), the result's genEmptyTable() is returned in place of
			// its rows.
			if (AIId == 0 && myResult != null) {
				return myResult.genEmptyTable();
			}
			return myResult;
		}
		return null;
	}

	/**
	 * Maps the six known transaction types to localized labels; any other type gives an empty
	 * string.
	 */
	public String getSTranTypeMess(String sTranType) {
		if ("oldso".equals(sTranType)) {
			return CawGlobal.getMess("ce01_core.salesOrder");
		}
		if ("recReg".equals(sTranType)) {
			return CawGlobal.getMess("ce01_ac.recReg");
		}
		if ("drIni".equals(sTranType)) {
			return CawGlobal.getMess("ce01_ac.drIni");
		}
		if ("arTran".equals(sTranType)) {
			return CawGlobal.getMess("ce01_ac.arTran");
		}
		if ("arIni".equals(sTranType)) {
			return CawGlobal.getMess("ce01_ac.arIni");
		}
		if ("siso".equals(sTranType)) {
			return CawGlobal.getMess("ce01_trdg.salesInvoice");
		}
		return "";
	}

	/**
	 * The first lookup row fills the current last sidepo row. Each later one first adds a row
	 * through the table model, and a lookup row is skipped when the add is refused. For example,
	 * one blank row and three results give the blank row filled and two rows added.
	 */
	public void assign_depofooter(SqlTable lookupResult, EditTable eTable) {
		SqlTable sidepo = getEntity().getData("sidepo");
		int rowIndex = sidepo.size();

		for (int i = 1; i <= lookupResult.size(); i++) {
			if (i !=1) {
				boolean flag = getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) continue;
				rowIndex = eTable.getNewIndex();
			}

			sidepo.setValue(rowIndex, "apply", true);
			sidepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));

			String sTranLookup = "recRegInfo";
			String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");

			sidepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));

			sidepo.setValue(rowIndex, "refType", lookupResult.getString(i, "refType"));

			sidepo.setValue(rowIndex, "refTypeMess", MacBeanUtil.getModuleMess(lookupResult.getString(i, "refType")));

			sidepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));

			// preload the lookup entries
			MacUtil.containsDtoKey(sTranLookup, lookupResult.getLong(i, "sTranId"));
			StLookupLib.getDto(sTranLookup, lookupResult.getLong(i, "sTranId"));

			sidepo.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
			MacUtil.containsDtoKey(sorLookup, lookupResult.getLong(i, "sorId"));
			StLookupLib.getDto(sorLookup, lookupResult.getLong(i, "sorId"));

			sidepo.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
			sidepo.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
			sidepo.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
			// rate is today's rate of the row currency to the domestic currency, while depositRate
			// keeps the rate stored on the receipt.
			sidepo.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
			sidepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
			sidepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
			sidepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
			sidepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
			for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
				sidepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
			}
			// The applied amount is capped at the smaller of the header amt and the deposit
			// balance, and is 0 when amt is not positive. For example, amt 500 with depoBal 300
			// gives 300, amt 200 gives 200, and amt -10 gives 0.
			if(getMainData().getDouble(1, "amt")>sidepo.getDouble(rowIndex, "depoBal")) {
				sidepo.setValue(rowIndex, "depoAmt", sidepo.getDouble(rowIndex, "depoBal"));
			}else if(getMainData().getDouble(1, "amt")>0){
				sidepo.setValue(rowIndex, "depoAmt", getMainData().getDouble(1, "amt"));
			}else {
				sidepo.setValue(rowIndex, "depoAmt", 0);
			}
			sidepo.setValue(rowIndex, "domDepoAmt", MathLib.round((Double) sidepo.getValue(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
			sidepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round((Double) sidepo.getValue(rowIndex, "depoAmt") * sidepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
			// The table model copies any further lookup fields, and the row update event then
			// re-renders the row.
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
			eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
		}
		// One more row is appended after the loop, the table is reloaded, and the header totals
		// are recomputed from the new rows.
		getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
		MacWebUtil.reloadEditTable("sidepo");
		calDepositAmt();
	}

	/**
	 * No currency gives 0, the domestic currency gives 1, and any other currency gives the
	 * openRate on the header tDate, or 0 when no rate is found.
	 */
	private double getRate(long curId) {
		if (curId == 0) {
			return 0;
		} else if (curId == getDomCurId()) {
			return 1;
		} else {
			SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(), getMainData().getValueStr(1,"tDate"));
			if (rateInfo != null && rateInfo.size() > 0) {
				return rateInfo.getDouble(1, "openRate");
			} else {
				return 0;
			}
		}
	}

	/**
	 * Sums the applied deposits into the header currency. Rows with no sTranId or no curId are
	 * skipped. Rows in the header currency add depoAmt. Other rows add domDepoAmt divided by the
	 * header rate, so with rate 7.8 a domDepoAmt of 780 adds 100. A header rate of 0 leaves the
	 * total at 0.
	 */
	public void calDepositAmt() {
		SqlTable sidepo = getEntity().getData("sidepo");
		double rate = getMainData().getDouble(1,"rate");
		long curId = getMainData().getLong(1,"curId");
		double ttlDepoAppliedAmt = 0;
		if (sidepo != null && sidepo.size() > 0 && rate != 0) {
			for (int i = 1; i <= sidepo.size(); i++) {
				if (sidepo.getLong(i,"sTranId") == 0 || sidepo.getLong(i, "curId") == 0) {
					continue;
				} else if (sidepo.getLong(i, "curId") == curId) {
					ttlDepoAppliedAmt = ttlDepoAppliedAmt + sidepo.getDouble(i, "depoAmt");
				} else {
					ttlDepoAppliedAmt = ttlDepoAppliedAmt + MathLib.round(sidepo.getDouble(i, "domDepoAmt") / rate, getAmtDecimal());
				}
			}
		}

		getMainData().setValue(1,"depoAmt",ttlDepoAppliedAmt);
		// The net amount is ttlAmt + ttlCharge − ttlDisc − depoAmt, rounded. For example, 1000 +
		// 50 − 20 − 100 gives 930.
		getMainData().setValue(1,"amt", MathLib.round(getMainData().getDouble(1,"ttlAmt") + getMainData().getDouble(1,"ttlCharge") - getMainData().getDouble(1,"ttlDisc") - getMainData().getDouble(1,"depoAmt"),getAmtDecimal()));
		WebUtil.update(new String[]{"maintar_amt","maintar_depoAmt"});
	}

	/**
	 * Maps a component id to the table whose analysis codes it edits. Any other id gives null,
	 * which callers treat as nothing to do.
	 */
	public SqlTable getAiCodeTable(String compId) {
		if (AiCodeSettingUtil.isAiCodeName(compId, getMTName()+"_AI")) {
			return getMainData();
		} else if (compId.equals("mainFooter")) {
			return getMainFooter();
		} else if (compId.equals("sidepo")) {
			return getEntity().getData("sidepo");
		} else if (compId.equals("discFooter")) {
			return getEntity().getData("sidisc");
		}
		return null;
	}

}
