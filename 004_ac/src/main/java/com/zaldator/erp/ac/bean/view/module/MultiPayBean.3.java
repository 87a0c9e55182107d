package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.query.ApQueryUtil;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.web.LookupDecorateEvent;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiPay")
@ViewScoped
public class MultiPayBean extends MacAcCalcModuleBean {

	public long creditorId = 0L;
	public String creditorType = "all";
	public String sTranType = "";
	
	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
		String lookupType = event.getLookupAction().getLookupType();
		// Only these lookups are enriched from the cached outstanding table; a type ending in
		// "VenInvNo" shares the handling of its base type once the suffix is stripped.
		if ("invApTran".equals(lookupType) || "invApIni".equals(lookupType) || "invPi".equals(lookupType) || lookupType.endsWith("VenInvNo")) {
			String tranType = "";
			String dataTableName = "";
			
			if (lookupType.endsWith("VenInvNo")) {
				// Strips the suffix so the switch below sees the base type, e.g. "invPiVenInvNo"
				// becomes "invPi" and maps to tranType "pi".
				lookupType = lookupType.substring(0, lookupType.length() - "VenInvNo".length());
			}
			
			switch (lookupType) {
			case "invApTran":
				tranType = "apTran";
				dataTableName = "lastOsTable";
				break;
			case "invApIni":
				tranType = "apIni";
				dataTableName = "lastOsTable";
				break;
			case "invPi":
				tranType = "pi";
				dataTableName = "lastOsTable";
				break;
			default:
				break;
			}

			// Every handled type sets dataTableName to "lastOsTable"; if no outstanding table has
			// been cached yet, the event source is left undecorated.
			if(getVariable(dataTableName) == null) {
				return;
			}
			SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
			// Index key is sTranType + "~^~" + sTranId, e.g. "apTran~^~1024"; the seek below must
			// build its key in exactly this form or no row will match.
			TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable){
				public String getIndexKey(){
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			// The index has to be built before any seek is made.
			footerIndex.action();
			
			// An empty or null source gets no extra fields and is not sorted.
			SqlTable myTable = (SqlTable) event.getSource();
			if (myTable != null && myTable.size() > 0) {
				// Columns are added before the loop because setValue fills them per row; rows with
				// no cached match keep these columns unset.
				myTable.addField(new SqlTableField("AIId", Long.class));
				myTable.addField(new SqlTableField("AIType", String.class));
				
				myTable.addField(new SqlTableField("sTranId", Long.class));
				myTable.addField(new SqlTableField("sTranType", String.class));
				myTable.addField(new SqlTableField("sTranTypeMess", String.class));
				myTable.addField(new SqlTableField("virDeptId", Long.class));
				myTable.addField(new SqlTableField("sTranCode", String.class));
				
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("AIDesc", String.class));
				
				myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				
				myTable.addField(new SqlTableField("bal", Double.class));
				myTable.addField(new SqlTableField("balAmt", Double.class));
				
				myTable.addField(new SqlTableField("eDiscAmt", Double.class));
				myTable.addField(new SqlTableField("eDiscRate", Double.class));
				myTable.addField(new SqlTableField("venInvNo", String.class));
				
				// One AI column per configured code, AI1 through AI{numAICode}, copied one-to-one
				// from the cached row below.
				for(int k = 1; k<=ErpStaticVar.AICode.numAICode; k++){
					myTable.addField(new SqlTableField("AI" + k, Long.class));
				}
				
				// SqlTable rows are 1-based, so the loop runs from 1 to size() inclusive.
				for(int i = 1; i <= myTable.size(); i++) {
					long curId = myTable.getLong(i, "id");
					// The lookup row id is the transaction id, combined with the tranType chosen
					// above to form the index key.
					int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
					// A seek result of 0 or less means no cached row holds this transaction.
					if (rowIndex > 0) {
						myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
						myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
						
						myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
						myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
						myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));
						myTable.setValue(i, "virDeptId", lastOsTable.getLong(rowIndex, "virDeptId"));
						myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
						
						// The lookup module comes from the cached row's AIType, so a code is
						// resolved in the right master table for each row.
						myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(), lastOsTable.getLong(rowIndex, "AIId")).getCode());
						myTable.setValue(i, "AIDesc", getCreditorName(lastOsTable.getString(rowIndex, "AIType"), lastOsTable.getLong(rowIndex, "AIId")));
						
						myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
						myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
						myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
						
						myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
						myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
						
						myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
						myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));
						myTable.setValue(i, "venInvNo", lastOsTable.getValue(rowIndex, "venInvNo"));
						
						for(int k = 1; k<=ErpStaticVar.AICode.numAICode; k++){
							myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
						}
						
					}
				}
				
				// Sorting runs only after every row has been filled, because the sort may read the
				// copied columns.
				FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
				MacBeanUtil.sortlookupData(event, myTable);
			}			
		} else if ("loadApInvoice".equals(lookupType)) {
			// Lists are rebuilt from the queries rather than taken from the incoming source, then
			// cut to records the user may access.
			event.setSource(removeRecordWithoutAccessRight(load_outstandingInvoice()));
			
		} else if("loadPO".equals(lookupType)){
			event.setSource(removeRecordWithoutAccessRight(load_depositBalance()));
		} else if ("loadApDepo".equals(lookupType)) {
			// Unused deposits are ordered first, then the lookup's own sort is applied on top.
			SqlTable myTable = MacBeanUtil.defSortUnusedDepo(getBeId(), load_depositReceipt());
			MacBeanUtil.sortlookupData(event, myTable);
			event.setSource(myTable);
		} else if ("loadApInvoiceDeposit".equals(lookupType)) {
			SqlTable myTable = FinanceUtil.defSortOutInvoDepo(getBeId(), load_OSInvoiceAndDeposit());
			MacBeanUtil.sortlookupData(event, myTable);
			event.setSource(myTable);
		} else if ("depoPo".equals(lookupType)) {
			// Deposit lookups always index PO rows, and the creditor type is fixed to "ven".
			String tranType = "po";
			// This branch does not check that the cached table exists before indexing it, unlike
			// the outstanding branch.
			SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable"); 
			TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable){
				public String getIndexKey(){
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			footerIndex.action();
			
			SqlTable myTable = (SqlTable) event.getSource();
			if (myTable != null && myTable.size() > 0) {
				myTable.addField(new SqlTableField("sTranId", Long.class));
				myTable.addField(new SqlTableField("sTranType", String.class));
				myTable.addField(new SqlTableField("sTranTypeMess", String.class));
				myTable.addField(new SqlTableField("sTranCode", String.class));
				myTable.addField(new SqlTableField("virDeptId", Long.class));
				myTable.addField(new SqlTableField("AIId", Long.class));
				myTable.addField(new SqlTableField("AIType", String.class));
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				myTable.addField(new SqlTableField("bal", Double.class));
				myTable.addField(new SqlTableField("balAmt", Double.class));
				
				for(int i = 1; i <= myTable.size(); i++) {
					long curId = myTable.getLong(i, "id");
					int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
					if (rowIndex > 0) {
						myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
						myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
						myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));
						myTable.setValue(i, "virDeptId", lastDepoBalTable.getLong(rowIndex, "virDeptId"));
						myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));

						myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
						myTable.setValue(i, "AIType", "ven");
						myTable.setValue(i, "AICode", getLookupDto("ven", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
						
						myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
						myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
						myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
						
						myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
						myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
					}
				}
			}
			// Runs even when the source is empty or null.
			MacBeanUtil.sortlookupData(event, myTable);
		} else if ("apSettlement".equals(lookupType)) {
			// Settlement rows can point into either cached table, so both have to be present.
			if(getVariable("lastOsTable") == null || getVariable("lastDepoBalTable") == null) {
				return;
			}
			SqlTable lastOsTable = (SqlTable) getVariable("lastOsTable");
			SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable");
			
			TableStaticIndexAdapter osFooterIndex = new TableStaticIndexAdapter(lastOsTable){
				public String getIndexKey(){
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			osFooterIndex.action();
			
			TableStaticIndexAdapter depoBalFooterIndex = new TableStaticIndexAdapter(lastDepoBalTable){
				public String getIndexKey(){
					return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
				}
			};
			depoBalFooterIndex.action();
			
			SqlTable myTable = (SqlTable) event.getSource();
			if (myTable != null && myTable.size() > 0) {
				myTable.addField(new SqlTableField("settleTypeMess", String.class));
				myTable.addField(new SqlTableField("sTranTypeMess", String.class));
				myTable.addField(new SqlTableField("sorCode", String.class));
				myTable.addField(new SqlTableField("AIId", Long.class));
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				myTable.addField(new SqlTableField("curId", Long.class));

				for(int i = 1; i <= myTable.size(); i++) {
					String settleType = myTable.getString(i, "settleType");
					// Settlement types other than invoice or deposit get no label.
					switch (settleType) {
					case "invoice": 
						myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeInvoice"));
						break;
					case "deposit":
						myTable.setValue(i, "settleTypeMess", CawGlobal.getMess("ce01_ac.settleTypeDeposit"));
						break;
					default:
						break;
					}
					
					String sTranType = myTable.getString(i, "sTranType");
					long sTranId = myTable.getLong(i, "sTranId");
					// PO rows are deposits and are matched in the deposit-balance table; every
					// other transaction type is matched in the outstanding table.
					if (sTranType.equals("po")) {
						int rowIndex = depoBalFooterIndex.seek(sTranType + "~^~" + sTranId);
						if (rowIndex > 0) {
							myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastDepoBalTable.getString(rowIndex, "sTranType")));

							myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
							myTable.setValue(i, "AIType", "ven");
							myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType("ven").getModule(), lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
							myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
							
							myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
							myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
							myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
							myTable.setValue(i, "curId", lastDepoBalTable.getValue(rowIndex, "curId"));
						}
					} else {
						int rowIndex = osFooterIndex.seek(sTranType + "~^~" + sTranId);
						if (rowIndex > 0) {
							myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(lastOsTable.getString(rowIndex, "sTranType")));

							myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
							myTable.setValue(i, "AICode", getLookupDto(AITypeUtil.getAIType(lastOsTable.getString(rowIndex, "AIType")).getModule(), lastOsTable.getLong(rowIndex, "AIId")).getCode());
							myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));

							myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
							myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
							myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
							myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
						}
					}
				}
				
				// The deposit sort is applied to both settlement kinds before the lookup sort.
				MacBeanUtil.defSortUnusedDepo(getBeId(), myTable);
				MacBeanUtil.sortlookupData(event, myTable);
			}
		}	
	}

	private SqlTable load_outstandingInvoice() {
		// Loads all outstanding invoices: no invoice filter, group companies excluded.
		return load_outstandingInvoice("", false);
	}//load_outstandingInvoice

	// load out standing invoices
	private SqlTable load_outstandingInvoice(String invList, Boolean loadGroupCo) {
		long beId=getBeId();
		long uId=0;
		long payregId=0;
		long multiPayId=getMainData().getLong(1, "id");
		boolean isValidCond=true;
		Long AIId=creditorId;
		String AIType=creditorType;
		// The start date falls back to the empty time, so everything before the document date is
		// included unless a start date is passed in.
		String sDate=DateLib.dateToString(DateLib.getEmptyTime());
		if(getVariable("extend_param_sDate")!=null)
			sDate= ConvertLib.toString(getVariable("extend_param_sDate"));
		String eDate=DateLib.dateToString((Date)getMainData().getValue(1, "tDate"));
		String sDDate=DateLib.dateToString(DateLib.getEmptyTime());
		// The due-date range is left fully open.
		String eDDate=DateLib.dateToString(DateLib.getMaxDate());
		String sStaff="";
		String eStaff="";
		String sTranTypeXML=getModulesTranTypeXMLString(sTranType);
		// Unboxing throws if the "loadDbNote" variable has never been set.
		int loadDbNote=(Boolean)getVariable("loadDbNote")?1:0;

		// getOsInvoice returns a list of tables, and only the first one is used here.
		List<SqlTable> myTables = ApQueryUtil.getOsInvoice(beId, uId, AITypeUtil.getAITypeXMLString(AIType), AIId, payregId, multiPayId, sDate, eDate, sDDate, eDDate, sStaff, eStaff, loadDbNote, invList, "", sTranTypeXML, getModule(), loadGroupCo);
		if (myTables == null) {
			return null;
		}

		SqlTable myResult=myTables.get(0);
		if(myResult != null && myResult.size()>0){
			myResult.addField(new SqlTableField("AICode", String.class));
			myResult.addField(new SqlTableField("AIDesc", String.class));
			myResult.addField(new SqlTableField("AIType", String.class));

			for(int i=1;i<=myResult.size();i++){
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
				String curAIType = myResult.getString(i, "AIType");
				// Rows with no AIType are kept, but their creditor columns stay empty.
				if(!StringLib.isEmpty(curAIType)){
					AIType aiTypeObject = AITypeUtil.getAIType(curAIType);
					StLookupDto dto = getLookupDto(aiTypeObject.getFooterLookupType(), myResult.getLong(i,"AIId"));
					myResult.setString(i,"AICode", dto.getCode());
					myResult.setString(i,"AIDesc", getCreditorName(curAIType, myResult.getLong(i,"AIId")));
					myResult.setString(i,"AIType", curAIType);
				}
			}
			FinanceUtil.defSortOutInvoDepo(getBeId(), myResult);
		}

		// isValidCond is never changed in this method, so the result is always returned as it is.
		if(!isValidCond){
			return myResult.genEmptyTable();
		}
		return myResult;
	}//load_outstandingInvoice
	
	private SqlTable load_depositBalance(){
		// Loads deposit balances for every order.
		return load_depositBalance("");
	}
	
	/**
	 * Returns the PO deposit balances for the creditor as at the document date, with a type label
	 * on each row and unused deposits sorted first.
	 */
	private SqlTable load_depositBalance(String orderList) {
		long beId=getBeId();
		long uId=0;
		long payregId=0;
		long multiPayId=getMainData().getLong(1, "id");
		Long AIId=creditorId;
		String tDate=DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));
		
		List<SqlTable> myTables = ApQueryUtil.getDepositBalance(beId, uId, AIId, payregId, multiPayId, tDate, orderList);
		if (myTables == null) {
			return null;
		}

		SqlTable myResult=myTables.get(0);
		// A null first table would fail here, as this method does not check for one.
		for(int i=1;i<=myResult.size();i++){
			myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
		}
		
		MacBeanUtil.defSortUnusedDepo(getBeId(), myResult);
		return myResult;
	}

	private SqlTable load_depositReceipt(){
		// Loads every deposit receipt, group companies excluded.
		return load_depositReceipt("", false);
	}
	
	/**
	 * Like load_outstandingInvoice, except that the document id is passed as payregId and the
	 * query is tagged "multiPay".
	 */
	private SqlTable load_depositReceipt(String orderList, boolean loadGroupCo) {
		long beId=getBeId();
		long uId=0;
		long payregId=getMainData().getLong(1, "id");
		long AIId=creditorId;
		String AIType = creditorType;
		String tDate=DateLib.dateToString((Date)getMainData().getObject(1, "tDate"));
		boolean isValidCond=true;

		List<SqlTable> myTables = ErpQueryUtil.getDepositReceipt(beId, uId,AITypeUtil.getAITypeXMLString(AIType),
				AIId, payregId, tDate, orderList, "multiPay", loadGroupCo);
		if (myTables == null) {
			return null;
		}

		SqlTable myResult = myTables.get(0);
		if(myResult != null && myResult.size()>0){
			myResult.addField(new SqlTableField("AICode", String.class));
			myResult.addField(new SqlTableField("AIDesc", String.class));

			for(int i=1;i<=myResult.size();i++){
				myResult.setString(i, "sTranTypeMess", getSTranTypeMess(myResult.getString(i, "sTranType")));
				String curAIType = myResult.getString(i, "AIType");
				long curAiId = myResult.getLong(i, "AIId");
				if(!StringLib.isEmpty(curAIType)){
					AIType aitype = AITypeUtil.getAIType(curAIType);
					StLookupDto dto = getLookupDto(aitype.getFooterLookupType(), curAiId);
					myResult.setString(i,"AICode", dto.getCode());
					myResult.setString(i,"AIDesc", getCreditorName(curAIType, curAiId));
				}
			}
		}

		// isValidCond stays true, so this branch is never taken.
		if(!isValidCond && myResult != null){
			return myResult.genEmptyTable();
		}
		return myResult;
	}
	
	private SqlTable load_OSInvoiceAndDeposit() {
		// Group companies are excluded.
		return load_OSInvoiceAndDeposit(false);
	}
	
}
