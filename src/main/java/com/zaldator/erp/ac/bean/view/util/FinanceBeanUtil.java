/*
 * Builds UI data for finance modules from the business-flow account configuration: combo options
 * for invoice and deposit source types, filter fields for voucher searches, and the header deposit
 * source combo on a module controller. Source-type keys come as comma-separated strings from
 * BsFlowAccUtil and are kept only when the module's BsFlowAcc defines them, taking their labels
 * from that config. getDefaultAIType maps multiRec and multiPay onto recReg and payReg before
 * lookup, and getValidInvoiceCombo uses it to drop options whose configured AIType differs from
 * the current one. The other helpers delegate to FinanceUtil or query web services through
 * ErpQueryUtil for reference and reconciliation checks.
 */
package com.zaldator.erp.ac.bean.view.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDeposit;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccInvoice;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FinanceBeanUtil {

	public FinanceBeanUtil() {
	}
	
	/**
	 * Options follow the order of the comma-separated key string, skipping keys the module's
	 * invoice config does not define; for example "A,B,X" with config keys A and B yields two
	 * options. A module with no BsFlowAcc yields an empty list.
	 */
	public static ArrayList<MessComboOption> createInvoiceList(Long beId, String srcModule) {
		ArrayList<MessComboOption> invoiceList = new ArrayList<>();
		MessComboOption option = new MessComboOption();	
		
		BsFlowAcc acc = BsFlowAccUtil.getBsFlowAcc(srcModule);
		if (acc != null) {
			String invoiceStr = BsFlowAccUtil.getInvoiceList(beId, srcModule);
			// Keys are split on commas without trimming, so they must match the config keys
			// exactly.
			String[] invoices = invoiceStr.split(",");
			if (invoices != null) {
				for (String key : invoices) {
					// A null invoice map means no option is added for any key.
					if (acc.getInvoiceList() != null && acc.getInvoiceList().containsKey(key)) {
						option = new MessComboOption();
						option.setLabel(acc.getInvoiceList().get(key).getMess());
						option.setValue(key);
						option.setType("option");
						invoiceList.add(option);
					}
				}
			}
		}
		
		return invoiceList;
	}

	/**
	 * Returns the raw comma-separated invoice key string, which getModulesTranTypeXMLString turns
	 * into XML.
	 */
	public static String getInvoiceListValue(Long beId, String srcModule) {
		return BsFlowAccUtil.getInvoiceList(beId, srcModule);
	}
	
	/**
	 * Works like createInvoiceList but reads the deposit key string and the deposit map of the
	 * module's config.
	 */
	public static ArrayList<MessComboOption> createDepositList(Long beId, String srcModule) {
		ArrayList<MessComboOption> depositList = new ArrayList<>();
		MessComboOption option = new MessComboOption();	
		
		BsFlowAcc acc = BsFlowAccUtil.getBsFlowAcc(srcModule);
		if (acc != null) {
			String depositStr = BsFlowAccUtil.getDepositList(beId, srcModule);
			String[] deposits = depositStr.split(",");
			if (deposits != null) {
				for (String key : deposits) {
					if (acc.getDepositList() != null && acc.getDepositList().containsKey(key)) {
						option = new MessComboOption();
						option.setLabel(acc.getDepositList().get(key).getMess());
						// "--" stands for an empty source type
						option.setValue(key.equals("--") ? "" : key);
						option.setType("option");
						depositList.add(option);
					}
				}
			}
		}
		
		return depositList;
	}
	
	/**
	 * Returns "" when sTranType is empty or the module has no flow config; settleType "invoice"
	 * selects the invoice map, and any other value selects the deposit map.
	 */
	public static String  getDefaultAIType(Long beId,String srcModule,String settleType,String sTranType){
		String AIType = "";
		
		if("".equals(sTranType)){
			return AIType;
		}
		
		// The multi-entry modules read the config of recReg and payReg.
		if("multiRec".equals(srcModule)){
			srcModule = "recReg";
		}else if("multiPay".equals(srcModule)){
			srcModule = "payReg";
		}
		
		BsFlowAcc flow = BsFlowAccUtil.getBsFlowAcc(srcModule);
		if(flow!=null){
			if("invoice".equals(settleType)){
				// sTranType must be a key of the chosen map, because the returned entry is
				// dereferenced directly.
				BsFlowAccInvoice invoice = flow.getInvoiceList().get(sTranType);
				
				return invoice.getAIType();
			}else{
				BsFlowAccDeposit deposit = flow.getDepositList().get(sTranType);
				return deposit.getAIType();
			}
		}
		
		return AIType;
	}
	
	
	/**
	 * Keeps an option, in its original order, when its source type has no default AIType or the
	 * default equals AIType; with AIType "X", options whose defaults are "", "X" and "Y" keep only
	 * the first two.
	 */
	public static List<OptionItem>getValidInvoiceCombo(Long beId,String srcModule,String settleType,String AIType,List<OptionItem> originalComboList){
		List<OptionItem> newComboList =new ArrayList<>();
		for(OptionItem option:originalComboList){
			String defaultAIType =  getDefaultAIType(beId, srcModule, settleType, option.getValue().toString());
			if("".equals(defaultAIType) || defaultAIType.equals(AIType)){
				newComboList.add(option);
			}
		}
		return newComboList;
	}
	
	/**
	 * Generates a deposit lot using the current module entity.
	 * 
	 * @param rowIndex
	 * @param footer
	 * @param emptyField
	 * @param lotField
	 * @param chkField
	 * @return
	 */
	public static String generateDepoLot(int rowIndex, SqlTable footer, String[] emptyField, String lotField,
			String chkField) {
		// Wraps the single check field so both overloads share one implementation.
		String[] chkFields = { chkField };
		return generateDepoLot(rowIndex, footer, emptyField, lotField, chkFields);
	}
	
	/**
	 * Generates a deposit lot using the module type and beId of the current module entity.
	 * 
	 * @param rowIndex
	 * @param footer
	 * @param emptyField
	 * @param lotField
	 * @param chkFields
	 * @return
	 */
	public static String generateDepoLot(int rowIndex, SqlTable footer, String[] emptyField, String lotField,
			String[] chkFields) {
		// Without a module entity, module "" and beId 0 are passed on to FinanceUtil.
		String module = "";
		Long beId = 0L;
		SqlEntity entity = CawBeanUtil.getModuleEntity();
		if (entity != null) {
			module = entity.getModuleType();
			// beId is read from the first row of the entity's main data.
			beId = entity.getMainData().getLong(1, "beId");
		}
		return FinanceUtil.generateDepoLot(module, beId, rowIndex, footer, emptyField, lotField, chkFields);
	}

	/**
	 * check where _tranId is referenced in module given by _tranType
	 * 
	 * @param _tranType
	 * @param _tranId
	 * @param _beId
	 * @return
	 */
	public static boolean checkReferenced(String _tranType, long _tranId, long _beId) {
		boolean isReferenced = false;

		// A zero id counts as no record and returns false without any query.
		if (_tranId != 0) {
			StringBuffer path = new StringBuffer();
			// For beId 5, tranId 42 and tranType "arInv" the path is
			// "erp/ac/common/chkload/5/42/arInv".
			path.append("erp/ac/common").append("/chkload/").append(_beId).append("/").append(_tranId).append("/")
					.append(_tranType);

			SqlTable result = ErpQueryUtil.getWsData(path.toString());
			// Only the first row's cnt is checked; any value above zero means referenced.
			if (result != null && result.size() > 0 && result.getDouble(1, "cnt") > 0) {
				isReferenced = true;
			}
		}
		return isReferenced;
	}
	

	/**
	 * check whether the voucher of record id in module moduleName is reconciled
	 * 
	 * @param moduleName
	 * @param beId
	 * @param id
	 * @return
	 */
	public static boolean checkReconciled(String moduleName, long beId, long id) {
		// Works in two queries: first the viewJl row for this business entity, module and source
		// id, then any reconciled allt row under that journal.
		boolean isReconciled = false;
		
		if(id != 0) {
			List<FormatCond> conds = new ArrayList<>();
			conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
			conds.add(ErpQueryUtil.simpleCond("ce01Module", "=", moduleName));
			conds.add(ErpQueryUtil.simpleCond("sTranId", "=", id + ""));
			
			List<String> extraFields = ListLib.newList();
			extraFields.add("sumJLId");
			
			SqlTable maintInfo = ErpQueryUtil.searchWsData("viewJl", extraFields, conds);
			
			// With no journal row the record counts as not reconciled.
			if(maintInfo != null && maintInfo.size() > 0) {
				conds = new ArrayList<>();
				conds.add(ErpQueryUtil.simpleCond("beId", "=", beId + ""));
				
				// A nonzero sumJLId makes the lines be searched under that header id instead of
				// the journal's own id.
				if (maintInfo.getLong(1, "sumJLId") == 0) {
					conds.add(ErpQueryUtil.simpleCond("hId", "=", maintInfo.getLong(1, "id") + ""));
				} else {
					conds.add(ErpQueryUtil.simpleCond("hId", "=", maintInfo.getLong(1, "sumJLId") + ""));
				}
				
				conds.add(ErpQueryUtil.simpleCond("reconciled", "=", "1"));
				
				// A single matching reconciled row is enough to return true.
				SqlTable tInfo = ErpQueryUtil.searchWsData("allt", null, conds);
				
				if(tInfo != null && tInfo.size() > 0) {
					isReconciled = true;
				}
			}
		}
		
		return isReconciled;
	}

	/**
	 * Builds the source type XML string; an empty sTranType falls back to the module's invoice list.
	 * 
	 * @param sTranType
	 * @param moduleName
	 * @param beId
	 * @return
	 */
	public static String getModulesTranTypeXMLString(String sTranType, String moduleName, long beId) {
		String XMLString = "";
		// With no source type, the module's invoice list is used, and multiRec and multiPay take
		// the lists of recReg and payReg as in getDefaultAIType.
		if ("".equals(sTranType)) {
			if ("multiRec".equals(moduleName)) {
				XMLString = FinanceUtil.getsTranTypeXMLString(FinanceBeanUtil.getInvoiceListValue(beId, "recReg"));
			} else if ("multiPay".equals(moduleName)) {
				XMLString = FinanceUtil.getsTranTypeXMLString(FinanceBeanUtil.getInvoiceListValue(beId, "payReg"));
			} else {
				XMLString = FinanceUtil.getsTranTypeXMLString(FinanceBeanUtil.getInvoiceListValue(beId, moduleName));
			}
		} else {
			// A non-empty sTranType is converted as given, whatever the module.
			XMLString = FinanceUtil.getsTranTypeXMLString(sTranType);
		}
		return XMLString;
	}
	
	/**
	 * Uses the "maint" data dictionary table.
	 */
	public static FilterFieldData getMaintFilterField(long beId){
		return getMaintFilterField(beId,"maint");
	}
	
	
	/**
	 * Returns an empty FilterFieldData when the table is not in the data dictionary; otherwise
	 * fields are added in the list's order.
	 */
	public static FilterFieldData getMaintFilterField(long beId,String mainName){
		FilterFieldData fields = new FilterFieldData();
		DdTable table = CawGlobal.getDDTable(mainName);
		if(table!=null){
			List<String> voucherFields = new ArrayList<>();
			voucherFields.add("code");
			voucherFields.add("tDate");
			voucherFields.add("monthlyPeriodId");
			voucherFields.add("weeklyPeriodId");
			voucherFields.add("doctypeId");
			voucherFields.add("cnDeptId");
			voucherFields.add("staffId");
			voucherFields.add("ce01Module");
			
			
			// accdfId is offered only for the maint and extmaint tables.
			if(MacUtil.isIn(mainName, new String[]{"maint","extmaint"})){
				voucherFields.add("accdfId");
			}
			
			// batchNo is offered only when batch numbers are enabled for the business entity.
			if(FinanceUtil.isEnabledBatchNo(beId)){
				voucherFields.add("batchNo");
			}
			FilterField myField = null;
			
			
			for(String fieldName:voucherFields){
				// Each listed field must exist as a column of the table, since its message and
				// pattern are read directly.
				DdColumn field = table.getColumn().get(fieldName);
				myField = FilterField.createField(fieldName, mainName, field.getMess(), field.getDefPattern());
				if(fieldName.equals("ce01Module")){
					JSONArray array = new JSONArray();
					Map<String, String> accModuleList = FinanceUtil.getAccountModule(beId);
				
					// The module filter becomes a fixed option list of the entity's account
					// modules, with the map key as value and the map value as label.
					for (String key : accModuleList.keySet()) {
						JSONObject obj = new JSONObject();
						obj.put("value", key);
						obj.put("label", accModuleList.get(key));
						array.add(obj);
					}
					
					myField.setOption("type", "options");
					myField.setOption("options", array);
					myField.setMessCode("apv.modules");

				}else if(fieldName.equals("code")){
					// The code field is rebuilt with a message-key label and the "tranno" pattern,
					// replacing the field made above.
					myField = FilterField.createField(fieldName, mainName, CawGlobal.getMess("ce01_core.tranCode"), "tranno");
				}else if(fieldName.equals("batchNo")){
					// batchNo is rebuilt with its own "batchNo" pattern in place of the column's
					// default.
					myField = FilterField.createField(fieldName, mainName, field.getMess(), "batchNo");
				}
				fields.addField(myField);
			}
		}
		return fields;
	}
	
	/**
	 * Filters the controller's depositList variable by the header AIType, stores the result as
	 * headerSourceList, and then adjusts sTranType and the sTranId lookup to match.
	 */
	public static void createHeaderDepositSourceCombo(boolean needDef, ModuleController controller) {
		List<OptionItem> comboList = (List<OptionItem>) controller.getVariable("depositList");
		String AIType = controller.getEntity().getMainData().getValueStr(1, "AIType");
		
		// Deposit options are filtered with the same AIType rule as invoice options.
		List<OptionItem> optionList = FinanceBeanUtil.getValidInvoiceCombo(controller.getBeId(), controller.getModule(), BsFlowAccUtil.DEPOSIT, AIType, comboList); 
		ArrayList<ComboOption> comboOptionList = new ArrayList<>();
		for (OptionItem option : optionList) {
			ComboOption op = new ComboOption();
			String value = (String) option.getValue();
			
			op.setValue(value);

			op.setValueExpression("label", new MessAttributeDecorator(option.getLabel()));
			op.setType("option");
			
			comboOptionList.add(op);
		}
		
		controller.setVariable("headerSourceList", comboOptionList);
		
		// With needDef, sTranType is reset to the first remaining option, or "" when none is left.
		if (needDef) {
			if (comboOptionList.size() > 0) {
				String sTranType = (String) comboOptionList.get(0).getValue();
			
				controller.getEntity().getMainData().setValue(1, "sTranType", sTranType);
			} else {
				controller.getEntity().getMainData().setValue(1, "sTranType", "");
			}
		}
		
		// The sTranType component is refreshed whether or not its value changed.
		WebUtil.update(new String[] { controller.getEntity().getMainTableName() + "_sTranType" });
		
		// Read back after the optional reset, so the lookup follows the value now held in the
		// entity.
		String sTranType = controller.getEntity().getMainData().getValueStr(1, "sTranType");
		
		if (!sTranType.isEmpty()) {
			// The sTranId lookup switches to the deposit lookup type of this source type; it stays
			// as it is when sTranType is empty.
			String lookupType = BsFlowAccUtil.getDepositLookupType(controller.getModule(), sTranType);
			LookupField sTranIdField = (LookupField) (Object) WebUtil.findComponent(controller.getEntity().getMainTableName() + "_sTranId");
			
			// When no sTranId component is found, the lookup type is left unchanged.
			if (sTranIdField != null) {
				sTranIdField.setLookupType(lookupType);
				WebUtil.update(new String[] { controller.getEntity().getMainTableName() + "_sTranId" });
			}
		}
	}
	
}
