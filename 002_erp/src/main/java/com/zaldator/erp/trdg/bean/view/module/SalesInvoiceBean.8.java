package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {
	/**
	 * Static, so this row index is shared by every instance of the bean, not kept per view.
	 */
	private static int currentRowIndex = 0;
	private boolean editable = false;
	private String depoAmtLabel = "";
	/**
	 * Returns an empty string for any transaction type not listed here, including null.
	 */
	public String getSTranTypeMess(String sTranType){
		if("oldso".equals(sTranType))
			return CawGlobal.getMess("ce01_core.salesOrder");
		if("recReg".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.recReg");
		if("drIni".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.drIni");
		if("arTran".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.arTran");
		if("arIni".equals(sTranType))
			return CawGlobal.getMess("ce01_ac.arIni");
		if("siso".equals(sTranType))
			return CawGlobal.getMess("ce01_trdg.salesInvoice");
		return "";
	}
	public void assign_depofooter(EditTable eTable, SqlTable lookupResult){
		SqlTable sidepo = this.getDepo();
		int rowIndex = currentRowIndex;

		// Header department and customer are taken from the first lookup row only when the header
		// has none yet; a value the user already chose is never replaced.
		if(this.getMainData().getLong(1,"virDeptId") == 0  && lookupResult.isFieldExist("virDeptId")){
			this.getMainData().setValue(1,"virDeptId", lookupResult.getValue(1,"virDeptId"));
			MacBeanUtil.setLookupShow(false,"core_virDept",lookupResult,1,"virDept");
			WebUtil.update(new String[]{this.getMTName() + "_virDeptId"});
		}
		if(this.getMainData().getLong(1,"cusId") == 0 && lookupResult.isFieldExist("AIId")){
			this.getMainData().setValue(1,"cusId", lookupResult.getValue(1,"AIId"));
			MacBeanUtil.setLookupShow(false,"approvedSalesCus",lookupResult,1,"cus");
			// assign_cus runs before the screen refresh so the customer's dependent header fields
			// are set when cusId is redrawn.
			assign_cus(false);
			WebUtil.update(new String[]{this.getMTName() + "_cusId"});
		}
		// Lookup row 1 fills the row at currentRowIndex; each later row first fires an addRow
		// event, and if that event returns false the lookup row is skipped rather than written
		// over the previous one.
		for(int i = 1; i <= lookupResult.size(); i++){
			if(i != 1){
				boolean flag = this.getTableModel("sidepo").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if(!flag)
					continue;
				rowIndex = eTable.getNewIndex();
			}
			String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");
			String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");

			sidepo.setValue(rowIndex, "sTranType", lookupResult.getValue(i,"sTranType"));
			sidepo.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i,"sTranTypeMess"));
			sidepo.setValue(rowIndex, "sTranId", lookupResult.getValue(i,"sTranId"));
			this.setLookupShow(true, sTranLookup, lookupResult, i, "sTran");

			sidepo.setValue(rowIndex, "sorId", lookupResult.getValue(i,"sorId"));
			this.setLookupShow(true, sorLookup, lookupResult, i, "sor");
			sidepo.setValue(rowIndex, "refType", lookupResult.getString(i,"refType"));
			sidepo.setValue(rowIndex, "refTypeMess", lookupResult.getString(i,"refTypeMess"));

			sidepo.setValue(rowIndex, "lot", lookupResult.getValue(i,"lot"));
			sidepo.setValue(rowIndex, "invDate", lookupResult.getValue(i,"tDate"));
			sidepo.setValue(rowIndex, "curId", lookupResult.getValue(i,"curId"));
			// rate is the current rate of the deposit currency against the home currency on the
			// invoice date, while depositRate keeps the rate carried by the deposit itself.
			sidepo.setValue(rowIndex, "rate", this.getRate(lookupResult.getLong(i, "curId")));
			sidepo.setValue(rowIndex, "depositRate", lookupResult.getValue(i,"rate"));

			sidepo.setValue(rowIndex, "depoReceived", lookupResult.getValue(i,"amt"));
			sidepo.setValue(rowIndex, "depoUsed", lookupResult.getValue(i,"bal"));
			sidepo.setValue(rowIndex, "depoBal", lookupResult.getValue(i,"balAmt"));

			//copy AI code data
			for(int j = 1; j <= ErpStaticVar.AICode.numAICode.intValue(); j++)
				sidepo.setValue(rowIndex, "AI" + j, lookupResult.getValue(i,"AI" + j));

			// The deposit applied to this invoice starts at zero on every looked-up row; only the
			// received, used and balance figures are copied from the lookup.
			sidepo.setValue(rowIndex, "depoAmt", 0);
			sidepo.setValue(rowIndex, "domDepoAmt", 0);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);
		}
	}
	/**
	 * Returns 0 for no currency or when no rate is found for the invoice date, and 1.0 for the
	 * home currency, so a zero rate means the rate is unknown, not free.
	 */
	private double getRate(long curId){
		if(curId == 0)
			return 0;
		if(curId == getDomCurId().longValue())
			return 1.0;
		SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(),
				getMainData().getValueStr(1,"tDate"));
		if(rateInfo != null && rateInfo.size() > 0)
			return rateInfo.getDouble(1, "openRate");
		return 0;
	}
	public void reloadOsDepoBalance(){
		SqlTable sidepo = this.getDepo();
		EditTable eTable = (EditTable)WebUtil.findComponent("sidepo");
		if(sidepo != null && sidepo.size() > 0){
			String orderList = MacXMLUtil.buildXmlString(sidepo, 
							new String[]{"sTranType","sTranId","refType","sorId","lot"},
							new String[]{"sTranType","sTranId","refType","sorId","lot"}
			);

			// Deposit rows are matched back to the reloaded figures on the five fields sTranType,
			// sTranId, refType, sorId and lot; a row that finds no match keeps its old amounts.
			SqlTable orderInfo = load_depositReceipt(orderList);
			if(orderInfo != null && orderInfo.size() > 0){
				for(int i = 1; i <= sidepo.size(); i++){
					// Rows without a source transaction are left as they are.
					if(sidepo.getLong(i, "sTranId") != 0){
						int rec = MacSqlTableLib.seek(orderInfo, 
								new String[]{"sTranType","sTranId","refType","sorId","lot"}, 
								sidepo,i);
						if(rec != -1){
							String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId");
							String sorLookup = MacWebUtil.getLookupType(eTable, "sorId");

							this.setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
							this.setLookupShow(true, sorLookup, orderInfo, rec, "sor");
							sidepo.setValue(i, "depoReceived", orderInfo.getValue(rec,"amt"));
							sidepo.setValue(i, "depoUsed", orderInfo.getValue(rec,"bal"));
							sidepo.setValue(i, "depoBal", orderInfo.getValue(rec,"balAmt"));
							sidepo.setValue(i, "invDate", orderInfo.getValue(rec,"tDate"));
						}
					}
				}
			}
		}
	}

	public boolean getEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public String getDepoAmtLabel() {
		return depoAmtLabel;
	}
	public void setDepoAmtLabel(String depoAmtLabel) {
		this.depoAmtLabel = depoAmtLabel;
	}

	public SqlTable getSiPaym(){
		if(this.getEntity() == null) return null;
		return this.getEntity().getData("sipaym");
	}
	private void updateSlmDesc(){
		SqlTable sipaym = this.getSiPaym();

		// Settlement methods are fetched once for the distinct non-zero slmId values, then indexed
		// by id so each payment row is looked up without another query.
		SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(sipaym,"slmId");
		if(slmInfo != null && slmInfo.size() > 0){
			List<Long> idList = new ArrayList<Long>();

			for(int i = 1; i <= slmInfo.size(); i++){
				if(slmInfo.getLong(i, "slmId") != 0)
					idList.add(slmInfo.getLong(i, "slmId"));
			}
			if(idList.size() > 0){
				SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
				TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList){
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "id");
					}
				};
				slmStaticIndex.action();
				int slmIndex = 0;
				for(int i = 1; i <= sipaym.size(); i++){
					slmIndex = slmStaticIndex.seek(sipaym.getValueStr(i, "slmId"));
					// seek gives a row number above zero on a match; payment rows whose method is
					// not found keep their current slmDesc.
					if(slmIndex > 0){
						sipaym.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex,"desc"));
					}
				}
			}

		}
	}

	/**
	 * True as soon as any deposit row has a primary-key field that is a non-zero Long or Double or
	 * a non-empty String; fields of other types are not counted. Returns false when the table
	 * component is not on the page.
	 */
	public boolean hasDepoFooterData(){
		boolean flag = false;
		EditTable eTable = (EditTable)WebUtil.findComponent("sidepo");
		if(eTable == null) return false;
		SqlTable sidepo = this.getEntity().getData("sidepo");

		String primaryKey = eTable.getPrimarykey();
		// The component's primary key may list several fields separated by semicolons.
		String[] primaryKeyList = primaryKey.split(";");
		if(sidepo != null && sidepo.size() > 0){
			for(int rec = 1; rec <= sidepo.size(); rec++){
				Object myField = null;
				for(int i = 0; i < primaryKeyList.length; i++){
					myField = sidepo.getValue(rec, primaryKeyList[i]);
					if(myField instanceof Long){
						if(sidepo.getLong(rec, primaryKeyList[i]) != 0){
							flag = true;
							break;
						}
					}else if(myField instanceof Double){
						if(sidepo.getDouble(rec, primaryKeyList[i]) != 0){
							flag = true;
							break;
						}
					}else if(myField instanceof String){
						if(!"".equals(sidepo.getString(rec, primaryKeyList[i]))){
							flag = true;
							break;
						}
					}
				}
			}
		}

		return flag;
	}
	public void clearDepoFooter(){
		// Deposits belong to the ce01_ac app, so nothing is cleared when that app is absent.
		if (AppManager.getApp("ce01_ac") == null)
			return;
		EditTable eTable = (EditTable)WebUtil.findComponent("sidepo");
		((EditTableModel)eTable.getModel()).clear();
		((EditTableModel)eTable.getModel()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
		MacWebUtil.reloadEditTable("sidepo");
		this.calDepositAmt();
	}
	private String curDepoAmtLabel = "";

	public String getCurDepoAmtLabel() {
		return curDepoAmtLabel;
	}
	public void setCurDepoAmtLabel(String curDepoAmtLabel) {
		this.curDepoAmtLabel = curDepoAmtLabel;
	}
	@Override
	public String getAsnType(){
		return "aso";
	}
	@Override
	public void assign_header(String sourceType, SqlTable lookupList,
			String lookupType) {
		super.assign_header(sourceType, lookupList, lookupType);

		long cusId = this.getMainData().getLong(1,"cusId");
		// The customer is filled from asnRefId only when the header has none; the cusId field is
		// redrawn either way.
		if(cusId == 0 && lookupList.isFieldExist("asnRefId"))
			this.getMainData().setValue(1,"cusId",lookupList.getValue(1, "asnRefId"));
		WebUtil.update(new String[]{this.getMTName() + "_cusId"});
	}

	@Override
	public String getSourceAddSql(String chkTableName){
		String addSql = "";
		if(MacUtil.isIn(chkTableName, new String[]{"sot","asot"}))
			addSql = " and " + chkTableName + ".qcRequired = 0";
		return addSql;
	}
	@Override
	public void clearMainFooterInfo(int rowIndex){
		super.clearMainFooterInfo(rowIndex);
		getMainFooter().setValue(rowIndex, "reDelivery", false);
		getMainFooter().setValue(rowIndex, "reDeliveryType", "");
		getMainFooter().setValue(rowIndex, "reDeliveryId", 0);
		getMainFooter().setValue(rowIndex, "reDeliveryLot", "");

		getMainFooter().setValue(rowIndex, "soId", 0);
		getMainFooter().setValue(rowIndex, "soLot", "");
		getMainFooter().setValue(rowIndex, "asnId", 0);
		getMainFooter().setValue(rowIndex, "asnLot", "");
	}
}
