/*
 * Backs a view-scoped page that sums the entity's "extgpt" footer rows into a separate grid,
 * showTable, filtered by approval, posting and void status. After a read that reports success, a
 * create, a save or a refresh, prepareData resets four controller variables and reloadShowTable
 * calls groupData, which filters and groups the footer and refills showTable, before "mainView" is
 * redrawn. Changing one of the four filter components regroups on the spot, and footerCellVisible
 * hides the cost-center columns whenever showCostCenter is false. isViewStatus also blocks the
 * view when the business entity has no finance setting.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acExtAccountBal")
@ViewScoped
public class ExtAccountBalBean extends MacModuleBean {
	
	private static final long serialVersionUID = 1L;

	private static int currentRowIndex = 0;
	
	private SqlTable dataTable;
	
	/**
	 * Kept apart from the entity's footer and rebuilt by reloadShowTable on every regroup; its
	 * columns must match those groupData produces.
	 */
	private SqlTable showTable;
	
	@Override
	public void initialized() {
		super.initialized();
		// showTable is created only here, and reloadShowTable calls clear on it, so a regroup
		// before this runs would meet a null field.
		initTable();
	}
	
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// getDataOrDefault falls back to false, so a read that reports no status leaves showTable
		// and the filters as they were.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
			reloadShowTable();
			WebUtil.update("mainView");
		}
	}
	
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
		reloadShowTable();
		WebUtil.update("mainView");
	}
	
	@Override
	public void afterSaved(ModuleAction action) {
		super.afterSaved(action);
		// The filters are reset after a save, and showTable is regrouped as after read, create or
		// refresh.
		prepareData(action);
		reloadShowTable();
		WebUtil.update("mainView");
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
		reloadShowTable();
		WebUtil.update("mainView");
	}
	
	
	private void prepareData(ModuleAction action) {
		prepareUIData(action);
		
		// These are set before reloadShowTable because groupData reads and casts them at once;
		// "ALL" makes each status test in condition pass, so the first view shows every footer row
		// with cost-center detail split out.
		controller.setVariable("showCostCenter",true);
		controller.setVariable("apvStatus", "ALL");
		controller.setVariable("voidStatus", "ALL");
		controller.setVariable("postStatus", "ALL");		

	}
	
	private void prepareUIData(ModuleAction action) {
		if (getEntity() == null) {
			return;
		}
				
	}
	
	/**
	 * Declares the same columns, in the same order, as adjustResultStru in groupData, so
	 * reloadShowTable can copy each grouped row column by column; the loop adds AI1 through AI30.
	 */
	private void initTable() {
	
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("tDate",Date.class));
		showTable.addField(new SqlTableField("accId",Long.class));
		showTable.addField(new SqlTableField("curId",Long.class));
		showTable.addField(new SqlTableField("rate",Double.class));
		showTable.addField(new SqlTableField("c_d",Integer.class));
		showTable.addField(new SqlTableField("amt",Double.class));
		showTable.addField(new SqlTableField("domAmt",Double.class));
		showTable.addField(new SqlTableField("jlTypeId",Long.class));
		showTable.addField(new SqlTableField("cusId",Long.class));
		showTable.addField(new SqlTableField("venId",Long.class));
		showTable.addField(new SqlTableField("proId",Long.class));
		showTable.addField(new SqlTableField("staffId",Long.class));
		showTable.addField(new SqlTableField("cnDeptId",Long.class));
		showTable.addField(new SqlTableField("virDeptId",Long.class));
		showTable.addField(new SqlTableField("expired",Integer.class));
		showTable.addField(new SqlTableField("status",String.class));
		showTable.addField(new SqlTableField("postStatus",String.class));
		for(int i = 1; i <= 30 ; i++) {
			showTable.addField(new SqlTableField("AI"+i,Long.class));
		}
	}
	
	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		boolean result = super.beforeSaveAction(action);
		
		return result;
	}
	
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String action = vae.getActionCommand();
		
		//远行按钮类事件
		if (vae.getSource() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getSource();
			String tableName = eTable.getTableName();
			EditTableModel tableModel = getTableModel(tableName);
			int rowIdx = tableModel.getRowIndex(eTable.getCellRowid());
		}
		
		
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
        Object newValue = ve.getNewValue();
        String compId = component.getId();
        //验证组件事件
        if (component instanceof EditTable) {
        	EditTable eTable = (EditTable) ve.getComponent();
        	String tableName = eTable.getTableName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
		}
        // Every value is accepted; nothing is rejected here.
        return true;
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String compId = component.getId();
		
		// 组件自定义事件
		
		
		if("showCostCenter".equals(compId) || "apvStatus".equals(compId) ||"postStatus".equals(compId)||"voidStatus".equals(compId)) {
			reloadShowTable();
		} else if (component instanceof EditTable) {
        	EditTable eTable = (EditTable) vce.getComponent();
        	String tableName = eTable.getTableName();
			String newValue = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			
        	
        }
		
	}
	
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		

  }
	

//------------------------------------------------------------------------------	
	
	@Override
	public void footerDefault(String tableName, int rowIdx) {
		super.footerDefault(tableName, rowIdx);
	}
	
	@Override
	public boolean beforeFooterAddRow(String tableName, int row) {
		return super.beforeFooterAddRow(tableName, row);
	}
	
	@Override
	public boolean beforeFooterDelete(String tableName, int row) {
		return super.beforeFooterDelete(tableName, row);
	}
	
	@Override
	public void afterFooterDelete(String tableName) {
		
		super.afterFooterDelete(tableName);
	}
	
	@Override
	public boolean footerCellEditable(String bandName, int updateFilelt, String columnName) {
		
		return super.footerCellEditable(bandName, updateFilelt, columnName);
	}
	
	@Override
	public  boolean footerCellVisible(String updateFile, String columnName) {
		// For showTable the seven dimension columns and every AI column follow showCostCenter,
		// matching groupData, which fills those columns only when the flag is true; all other
		// columns and tables use the inherited rule.
		if(updateFile.equals("showTable")) {
			if(isIn(columnName,new String[] {"jlTypeId","cnDeptId","virDeptId","cusId","venId","proId","staffId"}) 
					|| columnName.startsWith("AI")) {
				return (Boolean) controller.getVariable("showCostCenter");
			}
		}
		
		return super.footerCellVisible(updateFile, columnName);
	}
	
	
	
//------------------------------------------------------------------------------	

	@Override
	public SqlTable getMainFooter() {
		if (getEntity() == null) {
			return null;
		}
		// The footer that groupData reads; null when no entity is loaded.
		return getEntity().getData("extgpt");
	}

	public SqlTable getShowTable() {
		return showTable;
	}

	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}
	
	// Filters the footer rows by the status selections and sums amounts per account/currency/rate/side,
	// optionally split further by cost-center dimensions
	public SqlTable groupData() {
		// The filter values are read once, before the adapter is built, so the anonymous class
		// uses fixed values for the whole pass.
		boolean isShowCostCenter = (boolean)controller.getVariable("showCostCenter");
		// the page's Unapproved option, the empty status, reaches the bean as null
		String apvStatus = ConvertLib.toString(controller.getVariable("apvStatus"));
		String postStatus = (String)controller.getVariable("postStatus");
		String voidStatus = (String)controller.getVariable("voidStatus");
		SqlTable extgpt = getMainFooter();
		// Decimal places for amounts of this business entity, used to round each running sum in
		// groupReuslt.
		int amtDecimal = MacUtil.getAmtDecimal(getBeId());
		TableGroupSelectAdapter select = new TableGroupSelectAdapter(extgpt) {
			public void adjustResultStru(SqlTable result) {
				result.addField(new SqlTableField("tDate",Date.class));
				result.addField(new SqlTableField("accId",Long.class));
				result.addField(new SqlTableField("curId",Long.class));
				result.addField(new SqlTableField("rate",Double.class));
				result.addField(new SqlTableField("c_d",Integer.class));
				result.addField(new SqlTableField("amt",Double.class));
				result.addField(new SqlTableField("domAmt",Double.class));
				result.addField(new SqlTableField("jlTypeId",Long.class));
				result.addField(new SqlTableField("cusId",Long.class));
				result.addField(new SqlTableField("venId",Long.class));
				result.addField(new SqlTableField("proId",Long.class));
				result.addField(new SqlTableField("staffId",Long.class));
				result.addField(new SqlTableField("cnDeptId",Long.class));
				result.addField(new SqlTableField("virDeptId",Long.class));
				result.addField(new SqlTableField("expired",Integer.class));
				result.addField(new SqlTableField("status",String.class));
				result.addField(new SqlTableField("postStatus",String.class));
				for(int i = 1; i <= 30 ; i++) {
					result.addField(new SqlTableField("AI"+i,Long.class));
				}
			}
			
			// A row passes only when it meets all three filters; for the void filter "V" keeps
			// rows whose expired is 1 and "U" rows whose expired is 0, so voidStatus "U" with
			// expired 1 drops the row.
			public boolean condition() {
				// A row with a null status counts as unapproved ("").
				return (apvStatus.equals("ALL") || src.getString(srcRow, "status").equals(apvStatus))
					&& (postStatus.equals("ALL") || src.getString(srcRow, "postStatus").equals(postStatus))
					&& (voidStatus.equals("ALL") || "V".equals(voidStatus) && src.getInteger(srcRow, "expired") == 1 
													|| "U".equals(voidStatus) && src.getInteger(srcRow, "expired") == 0);
			}
			// Amounts accumulate by adding the source row to the group's current sum, while every
			// other column is simply overwritten, so when several rows share a key those columns
			// keep the values of the row merged last; with showCostCenter off that includes tDate,
			// status, postStatus and expired, which are not part of the key.
			public void groupReuslt(SqlTable result, int rowIx) {
				result.setLong(rowIx, "tDate", src.getLong(srcRow, "tDate"));
				result.setLong(rowIx, "accId", src.getLong(srcRow, "accId"));
				result.setLong(rowIx, "curId", src.getLong(srcRow, "curId"));
				result.setDouble(rowIx, "rate", src.getDouble(srcRow, "rate"));
				result.setInteger(rowIx, "c_d", src.getInteger(srcRow, "c_d"));
				result.setInteger(rowIx, "expired", src.getInteger(srcRow,"expired"));
				result.setString(rowIx, "status", src.getString(srcRow, "status"));
				result.setString(rowIx, "postStatus", src.getString(srcRow, "postStatus"));
				// Without cost-center detail these columns are left unset in the result, which is
				// why footerCellVisible hides them.
				if(isShowCostCenter) {
					result.setLong(rowIx, "jlTypeId", src.getLong(srcRow, "jlTypeId"));
					result.setLong(rowIx, "cnDeptId", src.getLong(srcRow, "cnDeptId"));
					result.setLong(rowIx, "virDeptId", src.getLong(srcRow, "virDeptId"));
					result.setLong(rowIx, "cusId", src.getLong(srcRow, "cusId"));
					result.setLong(rowIx, "venId", src.getLong(srcRow, "venId"));
					result.setLong(rowIx, "proId", src.getLong(srcRow, "proId"));
					result.setLong(rowIx, "staffId", src.getLong(srcRow, "staffId"));
					for(int i = 1; i <= 30 ; i++) {
						result.setLong(rowIx, "AI"+i, src.getLong(srcRow,"AI"+i));				
					}
				}
				
				
				// Rounding after each addition keeps floating-point drift from building up, e.g.
				// 0.1 + 0.2 gives 0.30000000000000004, stored as 0.3 when amtDecimal is 2.
				result.setDouble(rowIx, "amt", MathLib.round(result.getDouble(rowIx, "amt") + src.getDouble(srcRow, "amt"), amtDecimal));
				result.setDouble(rowIx, "domAmt", MathLib.round(result.getDouble(rowIx, "domAmt") + src.getDouble(srcRow, "domAmt"), amtDecimal));
			}
			
			public boolean useUserGroup() {
				return true;
			}
			
			// Rows with equal keys are merged into one result row, so the key decides how fine the
			// grouping is.
			public String getGroupbyStr() {
				
				if(isShowCostCenter) {
					// With cost-center detail the key also carries tDate, the seven dimensions and
					// all thirty AI values, so rows that differ in any of them stay separate.
					String key = src.getValue(srcRow, "tDate") +"_"+
							 src.getLong(srcRow, "accId") +"_"+
							 src.getLong(srcRow, "curId") +"_"+
							 src.getDouble(srcRow, "rate") +"_"+
							 src.getInteger(srcRow, "c_d") + "_"+
							 src.getLong(srcRow, "jlTypeId") +"_"+
							 src.getLong(srcRow, "cusId") +"_"+
							 src.getLong(srcRow, "venId") +"_"+
							 src.getLong(srcRow, "proId") +"_"+
							 src.getLong(srcRow, "staffId") +"_"+
							 src.getLong(srcRow, "cnDeptId") +"_"+
							 src.getLong(srcRow, "virDeptId");
					for(int i = 1; i <= 30; i++ ) {
						key = key +"_"+src.getLong(srcRow, "AI" + i);

					}
					
					return key;
					
				}
				
				// Without cost-center detail the key leaves out tDate, so rows of different dates
				// merge, e.g. accId 5, curId 2, rate 1.0 and c_d 1 all give the key "5_2_1.0_1".
				return src.getLong(srcRow, "accId") +"_"+
					   src.getLong(srcRow, "curId") +"_"+
					   src.getDouble(srcRow, "rate") +"_"+
					   src.getInteger(srcRow, "c_d");
			}
		};
		SqlTable groupData = select.action();
		// Orders the grouped rows by accId, then curId, then c_d before they are copied into
		// showTable.
		MacSqlTableLib.changeOrder(groupData, new String[] {"accId","curId","c_d"}, true);
		return groupData;
		
	}
	
	public void reloadShowTable() {
		// Cleared first so no row from an earlier filter remains; when groupData returns nothing,
		// showTable stays empty but the grid is still reloaded.
		showTable.clear();
		SqlTable groupedInfo = groupData();
		if(groupedInfo != null && groupedInfo.size() > 0) {
			int recno = 0;
			// Grouped rows are numbered from 1, so the loop runs 1 through size; addRow returns
			// the new row's index in showTable.
			for(int i = 1; i <= groupedInfo.size(); i++) {
				recno = showTable.addRow();
				showTable.setValue(recno, "tDate", groupedInfo.getValue(i, "tDate"));
				showTable.setLong(recno, "accId", groupedInfo.getLong(i, "accId"));
				showTable.setLong(recno, "curId", groupedInfo.getLong(i, "curId"));
				showTable.setDouble(recno, "rate", groupedInfo.getDouble(i, "rate"));
				showTable.setInteger(recno, "c_d", groupedInfo.getInteger(i, "c_d"));
				showTable.setDouble(recno, "amt", groupedInfo.getDouble(i, "amt"));
				showTable.setDouble(recno, "domAmt", groupedInfo.getDouble(i, "domAmt"));
				showTable.setLong(recno, "jlTypeId", groupedInfo.getLong(i, "jlTypeId"));
				showTable.setLong(recno, "cusId", groupedInfo.getLong(i, "cusId"));
				showTable.setLong(recno, "venId", groupedInfo.getLong(i, "venId"));
				showTable.setLong(recno, "proId", groupedInfo.getLong(i, "proId"));
				showTable.setLong(recno, "staffId", groupedInfo.getLong(i, "staffId"));
				showTable.setLong(recno, "cnDeptId", groupedInfo.getLong(i, "cnDeptId"));
				showTable.setLong(recno, "virDeptId", groupedInfo.getLong(i, "virDeptId"));
				showTable.setInteger(recno, "expired", groupedInfo.getInteger(i, "expired"));
				showTable.setString(recno, "status", groupedInfo.getString(i, "status"));
				showTable.setString(recno, "postStatus", groupedInfo.getString(i, "postStatus"));
				for(int k = 1; k <= 30 ; k++) {
					showTable.setLong(recno, "AI" + k, groupedInfo.getLong(i, "AI"+k));
				}
				
				
			}
		}
		// Pushes the refilled table to the page; the after* hooks additionally update mainView.
		MacWebUtil.reloadEditTable("showTable");
		WebUtil.update("showTablefooter");
		
	}

	@Override
	public boolean isViewStatus(Long beId) {
		boolean status = super.isViewStatus(beId);
		// Without a finance setting for this business entity the page is not usable, so a message
		// is posted and false is returned whatever the inherited check said.
		if(FinanceUtil.getFinanceSetting(beId) == null) {
			Map<String,Object> params = new HashMap<>();
			params.put("beId", beId);
			params.put("postingModuleName", getModule());
			// The parameters are turned into JSON and their double quotes swapped for single
			// quotes so the object fits inside the double-quoted onclick attribute; the link opens
			// the financeFile frame with beId and the module name.
			String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile',"+JSONObject.toJSONString(params).replace("\"", "'")+")\">["+CawGlobal.getMess("ce01_ac.financeSetting")+"]</a>");
			MessageUtil.postHtmlMessage(message, false, true);
			status = false;
		}
		return status;
	}

	

}
