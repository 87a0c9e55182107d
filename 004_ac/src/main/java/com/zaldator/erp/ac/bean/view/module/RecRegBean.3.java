package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ArQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.util.MessageUtil;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acRecReg")
@ViewScoped

public class RecRegBean extends MacAcCalcModuleBean {

	private Date startDate, endDate;

	private SqlTable load_outstandingInvoice() {
		return load_outstandingInvoice("");
	}

	private SqlTable load_outstandingInvoice(String invList) {
		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long recregId = getMainData().getLong(1, "id");
		long multiRecId = 0L;
		long AIId = getMainData().getLong(1, "AIId");
		String AIType = getMainData().getString(1, "AIType");
		String sDate = DateLib.dateToString(startDate);
		String eDate = DateLib.dateToString(endDate);
		String sDDate = DateLib.dateToString(sDueDate);
		String eDDate = DateLib.dateToString(eDueDate);
		String sStaff = sStaffCode;
		String eStaff = eStaffCode;
		String sTranTypeXML = getModulesTranTypeXMLString(sTranType);
		int loadCrNote = ConvertLib.toBoolean(getVariable("loadCrNote")) ? 1 : 0;
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		// An explicit invoice list forces group-company loading on, so listed invoices from group
		// companies are not filtered out.
		if (!invList.equals("")) {
			loadGpCo = true;
		}

		// With no header debtor, and when other AR/AP is enabled, the query is widened to every
		// debtor type.
		if (AIId == 0L) {
			if (FinanceUtil.isEnabledOtherARAP(getBeId())) {
				AIType = "all";
			}
		}
		List<SqlTable> myTables = ArQueryUtil.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId,
				recregId, multiRecId, sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, "",
				sTranTypeXML, getModule(), loadGpCo);

		// Only the first table of the result is used. A null result is passed back as null.
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			for (int i = 1; i <= myResult.size(); i++) {
				// Each row gets a display message for its source transaction type before the
				// default sort is applied.
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
			}
			FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
			return myResult;
		} else {
			return null;
		}
	}

	private Date sDueDate, eDueDate;
	private String sStaffCode, eStaffCode;
	private String sTranType = "";

	private SqlTable load_depositBalance() {
		return load_depositBalance("");
	}

	private SqlTable load_depositBalance(String orderList) {
		return load_depositBalance(orderList, false);
	}

	private SqlTable load_depositBalance(String orderList, boolean loadAll) {
		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long recregId = getMainData().getLong(1, "id");
		Long AIId = getMainData().getLong(1, "AIId");
		String AIType = getMainData().getString(1, "AIType");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		// Deposit balances exist only for customers; any other AIType yields null.
		if (!"cus".equals(AIType)) {
			return null;
		}
		// A non-empty order list forces group-company loading, the same as for invoices.
		if (!orderList.equals("")) {
			loadGpCo = true;
		}
		List<SqlTable> myTables = ArQueryUtil.getDepositBalance(beId, uId, AIId, getModule(), recregId, tDate, orderList,
				loadGpCo, loadAll);

		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			for (int i = 1; i <= myResult.size(); i++) {
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
			}
			MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);
			return myResult;
		} else {
			return null;
		}
	}

	private SqlTable load_depositReceipt() {
		return load_depositReceipt("");
	}

	private SqlTable load_depositReceipt(String orderList) {
		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		long recregId = getMainData().getLong(1, "id");
		long AIId = getMainData().getLong(1, "AIId");
		String AIType1 = getMainData().getString(1, "AIType");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));
		if (!orderList.equals("")) {
			loadGpCo = true;
		}
		if (AIId == 0L) {
			if (FinanceUtil.isEnabledOtherARAP(getBeId())) {
				AIType1 = "all";
			}
		}
		List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId, AITypeUtil.getAITypeXMLString(AIType1),
				AIId, recregId, tDate, orderList, "recReg", loadGpCo);
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			// AICode and AIDesc are added only when rows exist, so an empty result comes back
			// without those columns.
			if (myResult != null && myResult.size() > 0) {
				myResult.addField(new SqlTableField("AICode", String.class));
				myResult.addField(new SqlTableField("AIDesc", String.class));
				for (int i = 1; i <= myResult.size(); i++) {
					myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
					String curAIType = myResult.getString(i, "AIType");
					long curAiId = myResult.getLong(i, "AIId");
					// Rows with an empty AIType keep AICode and AIDesc unset. Otherwise the code
					// comes from the footer lookup of that type, and the description from the
					// debtor name.
					if (!StringLib.isEmpty(curAIType)) {
						AIType aitype = AITypeUtil.getAIType(curAIType);
						StLookupDto dto = this.getLookupDto(aitype.getFooterLookupType(), curAiId);
						myResult.setString(i, "AICode", dto.getCode());
						myResult.setString(i, "AIDesc", getDebtorName(curAIType, curAiId));
					}

				}
			}
			return myResult;
		} else {
			return null;
		}
	}
	
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			// The command has the form add_<x>_<y>. The second and third tokens go to addRemark,
			// so a command with fewer than three parts throws.
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remrecreg"), "remrecreg", splits[2], getBeId());
		} else if ("langChanged".equals(command)) {
			updateLabel();
			WebUtil.update(new String[] { "recregdbt", "recregdepo" });
		}  else if (vae.getActionCommand().equals("FooterKeySpaceEvent")   && vae.getComponent().getId().equals("recregdbt") ) {
			EditTable eTable = (EditTable)vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String columnName = eTable.getCellColumnName();
			SqlTable recregdbt = getDbt();
			if (columnName.equals("drAmt") || columnName.equals("crAmt")  ) {
				 
				// swap debit and credit amounts and flip the sign flag
				double tempAmt = recregdbt.getDouble(rowIndex, "drAmt");
				recregdbt.setValue(rowIndex, "drAmt", recregdbt.getDouble(rowIndex, "crAmt") );
				recregdbt.setValue(rowIndex, "crAmt", tempAmt);
				// c_d is multiplied by -1, so it is expected to hold +1 or -1 to match the side
				// the amount now sits on.
				recregdbt.setValue(rowIndex, "c_d", recregdbt.getInteger(rowIndex, "c_d") * -1 );
				
				// The table row is refreshed before the totals are recomputed, and the debit
				// amount is recomputed before the suspense amount.
				eTable.fireTableRowUpdate( ((EditTableModel)eTable.getModel()).getRowId(rowIndex) );
				
				calDebitAmt();
				calSuspenseAmt();
			}
		 
		}
		// Runs for every command, after this class's own handling.
		getDepositApplicationHelper().actionPerformed(vae);
	}
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		String id = component.getId();
		
		// The deposit-application helper gets the first veto. If it rejects, none of the checks
		// here run, and neither does super.
		if( !getDepositApplicationHelper().validateValue(ve) ) {
			return false;
		}
	
		// A rate field rejects zero and negative values. The same rule appears below for the
		// "rate" columns of recregt and recregdbt.
		if((this.getMTName() + "_rate").equals(id)) {	 
			return ConvertLib.toDouble(ve.getNewValue()) > 0;
		}else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
	 
			
		if ("recregt".equals(tableName)) {
				SqlTable recregt = this.getMainFooter();
			if ("rate".equals(columnName)) {
				return ConvertLib.toDouble(ve.getNewValue()) > 0;
			} else  if ("amt".equals(columnName)) {
					// Deposit rows skip the balance range check entirely; they only need a
					// non-negative amount.
					if("deposit".equals(recregt.getString(rowIndex, "settleType"))){
						
						if (ConvertLib.toDouble(ve.getNewValue()) >= 0) {
							return true;
						}else {
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					} 
					//invNetAmt >= 0: allowed input amt is from 0 ~ bal
					if (recregt.getDouble(rowIndex, "invNetAmt" ) >=0)
					{
						// The allowed range follows the sign of invNetAmt, so the entered amount
						// must lie between 0 and bal inclusive. With bal = 500 the bounds are 0
						// and 500, so 600 or -1 is rejected.
						if ( (ConvertLib.toDouble(ve.getNewValue()) >= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) <= recregt.getDouble(rowIndex, "bal")))
						{
							return true;
						}else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					} else
					{ //invNetAmt < 0: allowed input amt is from bal ~ 0
						// When invNetAmt is negative, bal is expected to be negative too, and the
						// range is mirrored. With bal = -300 the bounds are -300 and 0, so -350 or
						// 10 is rejected.
						if ( (ConvertLib.toDouble(ve.getNewValue()) <= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) >= recregt.getDouble(rowIndex, "bal")))
						{
							return true;
						} else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}	
					}
				} else if ("eDiscAmt".equals(columnName)) {
					//eDiscAmtAvail >= 0: allowed input amt is from 0 ~ eDiscAmtAvail
					if (recregt.getDouble(rowIndex, "eDiscAmtAvail" ) >=0)
					{
						if ( (ConvertLib.toDouble(ve.getNewValue()) >= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) <= recregt.getDouble(rowIndex, "eDiscAmtAvail")))
						{
							return true;	
						} else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}
					} else 
					{ //eDiscAmtAvail < 0: allowed input amt is from eDiscAmtAvail ~ 0
						// Mirrored range for a negative available discount. With eDiscAmtAvail =
						// -20, values from -20 to 0 are accepted.
						if ( (ConvertLib.toDouble(ve.getNewValue()) <= 0 ) && (ConvertLib.toDouble(ve.getNewValue()) >= recregt.getDouble(rowIndex, "eDiscAmtAvail")))
						{
							return true;	
						} else
						{
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
							return false;
						}						
					}
				} else if ("sTranId".equals(columnName) ) {
						SqlTable resultSet = eTable.getLookupResult();
						if (resultSet != null && resultSet.size() > 0) {
							SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
							// A lookup may return several rows. A header with no AIId (0) must not
							// pick up documents from different debtors in one selection.
							if ( getMainData().getLong(1, "AIId") == 0 && (aiDistinctTable == null || aiDistinctTable.size() > 1)) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorCodeWarning" });
								return false;
							}

							SqlTable aiTypeDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
							// Even with a header debtor, all picked documents must share one
							// AIType.
							if (aiTypeDistinctTable == null || aiTypeDistinctTable.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorTypeWarning" });
								return false;
							}
							
							SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
							// virDeptId is always computed, but it only blocks the selection when
							// the business entity uses virtual-department sourcing.
							if (FinanceUtil.useVirDeptSourceId(getBeId())) {
								if( virDeptList == null || virDeptList.size() > 1) {
									MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.differentVirDept" });
									return false;
								}
							}
					 
						}
					} else if ("settle".equals(columnName)) {
						// A row cannot be marked settled while it is an invoice row with no source
						// transaction (sTranId 0). Unticking is always allowed.
						if (ConvertLib.toBoolean(ve.getNewValue()) && "invoice".equals(recregt.getString(rowIndex, "settleType"))
								&& recregt.getLong(rowIndex, "sTranId") == 0) {
							return false;
						}
					} else if ("domAmt".equals(columnName)) {	
						double newDomAmt = ConvertLib.toDouble(ve.getNewValue());
						String sTranType = recregt.getString(rowIndex, "sTranType");					
						if(!StringLib.isEmpty(sTranType)){
							// Sign check only. A value of 0 passes, and so does any value when bal
							// is 0, so the tolerance check below is what limits the amount.
							if( (recregt.getDouble(rowIndex,"bal") > 0 && newDomAmt  < 0) || (recregt.getDouble(rowIndex,"bal") < 0 && newDomAmt  > 0)) { //input by user doesn't have the same sign as bal
								MessageUtil.clearMessage();
								MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
								return false;
							}else{
								if( !FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregt.getDouble(rowIndex,"bal"), recregt.getDouble(rowIndex,"amt"), recregt.getDouble(rowIndex,"invRate"),newDomAmt ) ) {
									MessageUtil.clearMessage();
									MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
									return false;
								}
							}
						}
					}  
					 else if ("curDomAmt".equals(columnName)) {	
						double newCurDomAmt = ConvertLib.toDouble(ve.getNewValue());
						String sTranType = recregt.getString(rowIndex, "sTranType");
						if(!StringLib.isEmpty(sTranType)){
							if((recregt.getDouble(rowIndex,"bal") > 0 && newCurDomAmt  < 0) || (recregt.getDouble(rowIndex,"bal") < 0 && newCurDomAmt  > 0)) { //input by user doesn't have the same sign as bal
								MessageUtil.clearMessage();
								MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.invalid_input"), false, true);
								return false;
							}else{
								// Same tolerance check as domAmt, except it uses the row's current
								// "rate" instead of "invRate", because curDomAmt is valued at the
								// receipt rate.
								if( !FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregt.getDouble(rowIndex,"bal"), recregt.getDouble(rowIndex,"amt"), recregt.getDouble(rowIndex,"rate"),newCurDomAmt )) {
									MessageUtil.clearMessage();
									MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
									return false;
								}
							}
						}
					} 
				} else if ("recregdbt".equals(tableName)) {
					if ("rate".equals(columnName)) {
						return ConvertLib.toDouble(ve.getNewValue()) > 0;
					}
					
				} else if ("recregdepo".equals(tableName)) {
					SqlTable recregdepo = this.getEntity().getData("recregdepo");
					if ("sTranId".equals(columnName) || "sorId".equals(columnName)) {
						SqlTable resultSet = eTable.getLookupResult();
						if (resultSet != null && resultSet.size() > 0) {
							SqlTable aiDistinctTable = MacSqlTableLib.selectDistinctTable(resultSet, "AIId");
							if (getMainData().getLong(1, "AIId") == 0 && (aiDistinctTable == null || aiDistinctTable.size() > 1)) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorCodeWarning" });
								return false;
							}

							SqlTable curList = MacSqlTableLib.selectDistinctTable(resultSet, "AIType");
							if (curList == null || curList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_ac.multipleDebtorTypeWarning" });
								return false;
							}
							
							SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(resultSet, "virDeptId");
							if (FinanceUtil.useVirDeptDepo(getBeId())) {
								if( virDeptList == null || virDeptList.size() > 1) {
									MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_core.differentVirDept" });
									return false;
								}
							}
						}
					 } else if ("domDepoAmt".equals(columnName)) {	
						// Checks the entered domestic amount against the deposit balance at
						// depositRate, within the entity's tolerance.
						if(!FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregdepo.getDouble(rowIndex,"depoBal"), recregdepo.getDouble(rowIndex,"depoAmt"), recregdepo.getDouble(rowIndex,"depositRate"),ConvertLib.toDouble(ve.getNewValue()) )) {
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
							return false;
						}	
					} else if ("curDomDepoAmt".equals(columnName)) {	
						// Same as domDepoAmt, but uses the row's current rate.
						if(!FinanceUtil.isValidWithTolerenceLevel(getBeId(), recregdepo.getDouble(rowIndex,"depoBal"), recregdepo.getDouble(rowIndex,"depoAmt"), recregdepo.getDouble(rowIndex,"rate"),ConvertLib.toDouble(ve.getNewValue()) )) {
							MessageUtil.clearMessage();
							MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.depositExceedBalance"), false, true);
							return false;
						}	
					}
				
				}
	 
		}
		// Reached for every component whose checks above did not return early, so base-class
		// validation still applies.
		return super.validateValue(ve);
	}
}
