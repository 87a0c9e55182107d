package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;
import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Backing bean for the multi-payment view; table edits, the credit-details dialog and the
 * debit/credit swap are handled here, and deposit application events are passed on to the deposit
 * application helper.
 */
@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {
	public String sTranType = "";

	private SqlTable subFTDepoUsed = new SqlTable();
	public SqlTable subFTInvSetDepoRec = new SqlTable();
	
	/**
	 * Builds one combined grid of outstanding invoices followed by outstanding deposits, told
	 * apart by settleType ("invoice" or "deposit"). Row ids are the result row index, so invoices
	 * take 1..n and deposits continue from n+1. Either source may be null or empty, in which case
	 * that block is skipped and the result can be an empty table with all columns defined.
	 */
	private SqlTable load_OSInvoiceAndDeposit(boolean loadGroupCo) {
		int rowIndex;

		SqlTable result = new SqlTable();
		result.addField(new SqlTableField("id",Long.class));
		result.addField(new SqlTableField("settleType",String.class));
		result.addField(new SqlTableField("settleTypeMess",String.class));
		result.addField(new SqlTableField("code",String.class));
		result.addField(new SqlTableField("st_desc",String.class));
		result.addField(new SqlTableField("sTranId",Long.class));
		result.addField(new SqlTableField("sTranType",String.class));
		result.addField(new SqlTableField("sTranTypeMess",String.class));
		result.addField(new SqlTableField("sTranCode",String.class));
		result.addField(new SqlTableField("AIType",String.class));
		result.addField(new SqlTableField("AICode",String.class));
		result.addField(new SqlTableField("AIDesc",String.class));
		result.addField(new SqlTableField("tDate",Date.class));
		result.addField(new SqlTableField("cpDate",Date.class));
		result.addField(new SqlTableField("dDate",Date.class));
		result.addField(new SqlTableField("curCode",String.class));
		result.addField(new SqlTableField("amt",Double.class));
		result.addField(new SqlTableField("deposit",Double.class));
		result.addField(new SqlTableField("bal",Double.class));
		result.addField(new SqlTableField("balAmt",Double.class));
		result.addField(new SqlTableField("AIId",Long.class));
		result.addField(new SqlTableField("curId",Long.class));
		result.addField(new SqlTableField("rate",Double.class));
		result.addField(new SqlTableField("eDiscRate",Double.class));		
		result.addField(new SqlTableField("eDiscAmt",Double.class));
		result.addField(new SqlTableField("virDeptId",Long.class));
		result.addField(new SqlTableField("venInvNo",String.class));

		// One AI column per analysis code, from AI1 up to numAICode, kept in step with the per-row
		// copy loop below.
		for (int k=1; k<=ErpStaticVar.AICode.numAICode; k++)
			result.addField( new SqlTableField("AI" + k,Long.class));		

		rowIndex = 0;

		// Load outstanding invoices
		SqlTable OSInvoice = removeRecordWithoutAccessRight(load_outstandingInvoice("", loadGroupCo));
		
		// Rows the user has no access right to are already removed, so the ids number only the
		// visible rows.
		if (OSInvoice != null && OSInvoice.size() > 0) {
			for (int i=1; i<=OSInvoice.size(); i++) {
				rowIndex = result.addRow();
				
				result.setValue(rowIndex,"id",rowIndex);
				result.setValue(rowIndex,"settleType","invoice");
				result.setValue(rowIndex,"settleTypeMess",CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
				result.setValue(rowIndex,"code",OSInvoice.getValue(i, "code"));
				result.setValue(rowIndex,"st_desc",OSInvoice.getValue(i, "st_desc"));
				result.setValue(rowIndex,"sTranId",OSInvoice.getValue(i, "sTranId"));
				result.setValue(rowIndex,"sTranType",OSInvoice.getValue(i, "sTranType"));
				result.setValue(rowIndex,"sTranTypeMess",OSInvoice.getValue(i, "sTranTypeMess"));
				result.setValue(rowIndex,"sTranCode",OSInvoice.getValue(i, "sTranCode"));
				result.setValue(rowIndex,"AIType",OSInvoice.getValue(i, "AIType"));
				result.setValue(rowIndex,"AICode",OSInvoice.getValue(i, "AICode"));
				result.setValue(rowIndex,"AIDesc",OSInvoice.getValue(i, "AIDesc"));
				result.setValue(rowIndex,"tDate",OSInvoice.getValue(i, "tDate"));
				result.setValue(rowIndex,"cpDate",OSInvoice.getValue(i, "cpDate"));
				// Invoices take dDate from their cpDate, so both date columns hold the same value
				// for invoice rows.
				result.setValue(rowIndex,"dDate",OSInvoice.getValue(i, "cpDate"));
				result.setValue(rowIndex,"curCode",OSInvoice.getValue(i, "curCode"));
				result.setValue(rowIndex,"amt",OSInvoice.getValue(i, "amt"));
				// Invoice rows carry no deposit amount; only deposit rows fill this column.
				result.setValue(rowIndex,"deposit",0);
				result.setValue(rowIndex,"bal",OSInvoice.getValue(i, "bal"));
				result.setValue(rowIndex,"balAmt",OSInvoice.getValue(i, "balAmt"));
				result.setValue(rowIndex,"AIId",OSInvoice.getValue(i, "AIId"));
				result.setValue(rowIndex,"curId",OSInvoice.getValue(i, "curId"));
				result.setValue(rowIndex,"rate",OSInvoice.getValue(i, "rate"));
				result.setValue(rowIndex,"eDiscRate",OSInvoice.getValue(i, "eDiscRate"));
				result.setValue(rowIndex,"eDiscAmt",OSInvoice.getValue(i, "eDiscAmt"));
				result.setValue(rowIndex,"virDeptId",OSInvoice.getValue(i, "virDeptId"));
				result.setValue(rowIndex,"venInvNo",OSInvoice.getValue(i, "venInvNo"));

				for (int k=1; k<=ErpStaticVar.AICode.numAICode; k++)
					result.setValue(rowIndex,"AI" + k,OSInvoice.getValue(i, "AI" + k));
			}
		}

		// Load outstanding deposit
		SqlTable OSDeposit = removeRecordWithoutAccessRight(load_depositBalance());

		
		// Deposit rows fill the same columns from differently named source fields: sTranCode comes
		// from code and AIId from venId. AIType is always "ven", and the AI analysis columns are
		// left unset.
		if (OSDeposit != null && OSDeposit.size() > 0) {
			for (int i=1; i<=OSDeposit.size(); i++) {
				rowIndex = result.addRow();
				
				result.setValue(rowIndex,"id",rowIndex);
				result.setValue(rowIndex,"settleType","deposit");
				result.setValue(rowIndex,"settleTypeMess",CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
				result.setValue(rowIndex,"code",OSDeposit.getValue(i, "code"));
				result.setValue(rowIndex,"st_desc",OSDeposit.getValue(i, "st_desc"));
				result.setValue(rowIndex,"sTranId",OSDeposit.getValue(i, "sTranId"));
				result.setValue(rowIndex,"sTranType",OSDeposit.getValue(i, "sTranType"));
				result.setValue(rowIndex,"sTranTypeMess",OSDeposit.getValue(i, "sTranTypeMess"));
				result.setValue(rowIndex,"sTranCode",OSDeposit.getValue(i, "code"));
				result.setValue(rowIndex,"AIType","ven");
				result.setValue(rowIndex,"AICode",OSDeposit.getValue(i, "AICode"));
				result.setValue(rowIndex,"AIDesc",OSDeposit.getValue(i, "AIDesc"));
				result.setValue(rowIndex,"tDate",OSDeposit.getValue(i, "tDate"));
				result.setValue(rowIndex,"cpDate", OSDeposit.getValue(i, "dDate"));//cp date is d date only
				result.setValue(rowIndex,"dDate",OSDeposit.getValue(i, "dDate"));
				result.setValue(rowIndex,"curCode",OSDeposit.getValue(i, "curCode"));
				result.setValue(rowIndex,"amt",OSDeposit.getValue(i, "amt"));
				result.setValue(rowIndex,"deposit",OSDeposit.getValue(i, "deposit"));
				result.setValue(rowIndex,"bal",OSDeposit.getValue(i, "bal"));
				result.setValue(rowIndex,"balAmt",OSDeposit.getValue(i, "balAmt"));
				result.setValue(rowIndex,"AIId",OSDeposit.getValue(i, "venId"));
				result.setValue(rowIndex,"curId",OSDeposit.getValue(i, "curId"));
				result.setValue(rowIndex,"rate",OSDeposit.getValue(i, "rate"));
				// Deposits take no early discount, so both discount columns are zero.
				result.setValue(rowIndex,"eDiscRate",0);
				result.setValue(rowIndex,"eDiscAmt",0);
			}
		}

		return result;
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		if ("langChanged".equals(command)) {
			updateLabel();
			WebUtil.update("multipaydepo");
			
		} else if (vae.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String tableName = eTable.getTableName();
			if ("btn_creditDetails".equals(command)) {
				SqlTable multipaycreditor = getCreditorDetails();
				String AIType = multipaycreditor.getString(rowIndex, "AIType");
				// These are final so the anonymous row filter below can capture them.
				final long AIId = multipaycreditor.getLong(rowIndex, "AIId");
				long payId = multipaycreditor.getLong(rowIndex, "payId");
				String AIName = multipaycreditor.getString(rowIndex, "AIName");
				final long virDeptId = multipaycreditor.getLong(rowIndex, "virDeptId");
				// Debit details may only be edited while the payment record is not reconciled.
				boolean isDbtEditable = !checkReconciled("payReg", getBeId(), multipaycreditor.getLong(rowIndex, "payId"));
				double diffAmt = multipaycreditor.getDouble(rowIndex, "diffAmt");
				SqlTable dbtTable = getDbt().genEmptyTable();
				// dbt details
				ITableAppend dbtAppend = new TableAppendAuto(dbtTable, getDbt()) {
					public boolean condition() {
						return getDbt().getLong(incRow, "AIId") == AIId && getDbt().getString(incRow, "AIType").equals(AIType)
								&& getDbt().getLong(incRow, "virDeptId") == virDeptId;
					}
				};
				dbtAppend.action();
				CawDialog dialog = new CawDialog("/view/erp/ac/dialog/editDbt.faces", "dbtTable");
				dialog.addParam("beId", getBeId());
				dialog.addParam("AIType", AIType);
				dialog.addParam("AIId", AIId);
				dialog.addParam("AIName", AIName);
				dialog.addParam("virDeptId", virDeptId);
				dialog.addParam("recId", payId);
				dialog.addParam("rowIndex", rowIndex);
				dialog.addParam("tDate", getMainData().getValue(1, "tDate"));
				dialog.addParam("source", "payReg");
				dialog.addParam("isDbtEditable", isDbtEditable);
				dialog.addParam("imBal", diffAmt);

				long defaultSlmId = getMainData().getLong(1, "slmId");
				dialog.addParam("slmId", defaultSlmId);				
				// A slmId of 0 means no settlement method, so the description is sent empty. If
				// the lookup finds nothing, no slmDesc parameter is sent at all.
				if (defaultSlmId != 0) {
					SqlTable slmInfo = ErpQueryUtil.searchData("settlemth", defaultSlmId);
					if (slmInfo != null && slmInfo.size() > 0)
						dialog.addParam("slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
				} else {
					dialog.addParam("slmDesc", "");
				}
				
				dialog.addParam("enableVirDept", ConvertLib.toBoolean(getVariable("enableVirDept")));
				
				
				for (int i=1; i<=ErpStaticVar.AICode.numAICode; i++)
					dialog.addParam("AI" + i, getMainData().getLong(1, "AI" + i));	
				dialog.addParam("data", MacJSONUtil.objectToJson(dbtTable));
				WebUtil.showDialog(dialog);

			}else if ("FooterKeySpaceEvent".equals(command)) {
				
				// Swap the debit and credit amounts
				if( tableName.equals("multipaycreditor")) {
				
					String columnName = eTable.getCellColumnName();

					SqlTable multipaycreditor = getCreditorDetails();

					// Pressing space in either amount column swaps drAmt and crAmt. For example,
					// drAmt 100 and crAmt 0 become drAmt 0 and crAmt 100, and c_d flips from 1 to
					// -1. The debit details are then updated and the row is redrawn.
					if (columnName.equals("drAmt") || columnName.equals("crAmt")) {
						double tempAmt = multipaycreditor.getDouble(rowIndex, "drAmt");
						multipaycreditor.setValue(rowIndex, "drAmt", multipaycreditor.getDouble(rowIndex, "crAmt"));
						multipaycreditor.setValue(rowIndex, "crAmt", tempAmt);
						// Reverse the sign of c_d
						multipaycreditor.setValue(rowIndex, "c_d",
								multipaycreditor.getInteger(rowIndex, "c_d") * -1);
			
						updateDbt(rowIndex);
						eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
					}
				}
			}
		}
		getDepositApplicationHelper().actionPerformed(vae);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {

		UIComponent component = ve.getComponent();
		String id = component.getId();

		if (!getDepositApplicationHelper().validateValue(ve))
			return false;

		// Exchange rates must be strictly positive, here and for the grid rate columns below.
		if ((getMTName() + "_rate").equals(id))
			return ConvertLib.toDouble(ve.getNewValue()) > 0;

		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("subFTInvSetDepoRec".equals(tableName)) {
				if ("rate".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) > 0;
				} else if ("amt".equals(columnName)) {

					// Deposit rows: without a source transaction (sTranId 0) any non-negative
					// amount is allowed. With one, the amount must lie between 0 and bal, e.g. bal
					// 500 accepts 0 to 500.
					if("deposit".equals(subFTInvSetDepoRec.getString(rowIndex, "settleType"))) {
						if(subFTInvSetDepoRec.getLong(rowIndex, "sTranId") == 0) {
							//no transaction, check valid value only
							if (!(ConvertLib.toDouble(ve.getNewValue()) >= 0)) {
								MessageUtil.clearMessage();
								MessageUtil.postMessage(WebMessage.MessageType.ERROR,
										CawGlobal.getMess("ce01_core.invalid_input"), false, true);
								return false;
							}
							
							return true;

						}else {
							if (ConvertLib.toDouble(ve.getNewValue()) >= 0 &&
									ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))
								return true;

							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					}else {
						// Invoice rows follow the sign of invNetAmt. For a credit note (negative
						// net) the amount must lie between bal and 0, e.g. bal -200 accepts -200
						// to 0.
						if (subFTInvSetDepoRec.getDouble(rowIndex, "invNetAmt") >= 0) {

							if (ConvertLib.toDouble(ve.getNewValue()) >= 0
									&& ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))
								return true;

						} else {
							if (ConvertLib.toDouble(ve.getNewValue()) <= 0
									&& ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "bal"))
								return true;
						}
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.invalid_input"), false, true);
						return false;
					}

				} else if ("eDiscAmt".equals(columnName)) {

					// The early discount follows the same rule, with eDiscAmtAvail as the bound on
					// the side of its sign.
					if (subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail") >= 0) {

						if (ConvertLib.toDouble(ve.getNewValue()) >= 0
								&& ConvertLib.toDouble(ve.getNewValue()) <= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))
							return true;

					} else {
						if (ConvertLib.toDouble(ve.getNewValue()) <= 0
								&& ConvertLib.toDouble(ve.getNewValue()) >= subFTInvSetDepoRec.getDouble(rowIndex, "eDiscAmtAvail"))
							return true;
					}

					MessageUtil.clearMessage();
					MessageUtil.postMessage(WebMessage.MessageType.ERROR,
							CawGlobal.getMess("ce01_core.invalid_input"), false, true);

					return false;
				} else if ("domAmt".equals(columnName)) {

					String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
					
					// Only rows with a source transaction are checked. The domestic amount must
					// fit the remaining balance within the business entity's tolerance, using the
					// invoice rate (invRate).
					if (!StringLib.isEmpty(sTranType)
							&& !FinanceUtil.isValidWithTolerenceLevel(getBeId(),
									subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"),
									subFTInvSetDepoRec.getDouble(rowIndex, "invRate"),
									ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				}

				else if ("curDomAmt".equals(columnName)) {

					// Same tolerance check as domAmt, but using the row's current rate instead of
					// invRate.
					String sTranType = subFTInvSetDepoRec.getString(rowIndex, "sTranType");
					if (!StringLib.isEmpty(sTranType)
							&& !FinanceUtil.isValidWithTolerenceLevel(getBeId(),
									subFTInvSetDepoRec.getDouble(rowIndex, "bal"), subFTInvSetDepoRec.getDouble(rowIndex, "amt"),
									subFTInvSetDepoRec.getDouble(rowIndex, "rate"),
									ConvertLib.toDouble(ve.getNewValue()))) {

						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				}
			} else if ("multipaycreditor".equals(tableName)) {
				if ("petAmt".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) >= 0;
				} else if ("AIId".equals(columnName)) {
					// A creditor may appear only once per virDeptId. The message mentions the
					// virtual department only when virtual departments are enabled for the entity.
					String aiType = getCreditorDetails().getString(rowIndex, "AIType");
					long virDeptId = getCreditorDetails().getLong(rowIndex, "virDeptId");
					if (isAIExists(aiType, ConvertLib.toLong(ve.getNewValue()), virDeptId)) {
						MessageUtil.clearMessage();
						
						if(VirDeptUtil.enableVirDept(getBeId())) {
							MessageUtil.postMessage(WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_ac.sameCreditorVirDeptNotAllowed"), false, true);
						}else {
							MessageUtil.postMessage(WebMessage.MessageType.ERROR,
									CawGlobal.getMess("ce01_ac.sameCreditorNotAllowed"), false, true);
						}
						
						return false;
					}
					return true;
				} else if ("virDeptId".equals(columnName)){
					// Changing the virtual department re-runs the same duplicate check with the
					// row's existing creditor.
					String aiType = getCreditorDetails().getString(rowIndex, "AIType");
					long aiId = getCreditorDetails().getLong(rowIndex, "AIId");
					if (isAIExists(aiType, aiId, ConvertLib.toLong(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_ac.sameCreditorVirDeptNotAllowed"), false, true);
						return false;
					}
					return true;
				} else if ("rate".equals(columnName)) {
					return ConvertLib.toDouble(ve.getNewValue()) > 0;
				}
				
			} else if ("subFTDepoUsed".equals(tableName)) {
				
				if("domDepoAmt".equals(columnName)) {
					// The deposit amount used must fit the deposit balance within tolerance, using
					// depositRate for domDepoAmt and the current rate for curDomDepoAmt.
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(),
							subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"),
							subFTDepoUsed.getDouble(rowIndex, "depositRate"),
							ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				} else if("curDomDepoAmt".equals(columnName)) {
					
					if (!FinanceUtil.isValidWithTolerenceLevel(getBeId(),
							subFTDepoUsed.getDouble(rowIndex, "depoBal"), subFTDepoUsed.getDouble(rowIndex, "depoAmt"),
							subFTDepoUsed.getDouble(rowIndex, "rate"),
							ConvertLib.toDouble(ve.getNewValue()))) {
						MessageUtil.clearMessage();
						MessageUtil.postMessage(WebMessage.MessageType.ERROR,
								CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);

						return false;
					}
				}
			}
		}
		return super.validateValue(ve);
	}
}
