package com.zaldator.erp.trdg.bean.view.module;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Sales invoice bean. Handles dialog callbacks and view actions for the invoice, such as
 * customer, currency, department and flow type changes, account and deposit lookups,
 * and remark and GPS address entry.
 */
@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {
	List<Long> accList = new ArrayList<>();

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		if("blackStatus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// Existing lines, or deposit lines when the "ce01_ac" app is present, need a
				// second confirmation before the customer changes. Otherwise the new customer is
				// applied at once.
				if (this.hasTableData() || (AppManager.getApp("ce01_ac") != null && this.hasDepoFooterData())) {
					this.askClearUnmatchCusData("changeCus");
				} else {
					this.assign_cus(false);
				}
			} else {
				// A declined dialog puts back the customer saved before the change and repaints
				// only that field, so the screen matches the data again.
				this.getMainData().setLong(1, "cusId", (Long)getVariable("oldCusId"));
				WebUtil.update(new String[]{getMTName() + "_cusId"});
			}
		} else if ("changeCus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				this.clearUnmatchCliFooter();
				this.clearDepoFooter();
				this.assign_cus(false);
			} else {
				getMainData().setLong(1, "cusId", (Long)getVariable("oldCusId"));
				WebUtil.update(new String[]{getMTName() + "_cusId"});
			}
		} else if ("changeCur".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				
				this.clearFooter(false);
				this.clearDepoFooter();
				this.assign_cur();
			} else {
				this.getMainData().setLong(1, "curId", (Long)getVariable("oldCurId"));
				WebUtil.update(new String[]{getMTName() + "_curId"});
			}
			// The domestic-currency flag is reset after either answer, because a declined dialog
			// also restores the old currency.
			controller.setVariable("isDomCur", this.getMainData().getLong(1, "curId") == this.getDomCurId());
			WebUtil.update(new String[]{getMTName() + "_rate"});
		} else if ("changeVirDept".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				this.clearFooter(false);
				this.clearDepoFooter();
				this.checkBsFlow("virDeptId");
			} else {
				this.getMainData().setLong(1, "virDeptId", (Long)getVariable("oldVirDeptId"));
				WebUtil.update(new String[]{getMTName() + "_virDeptId"});
			}
		} else if ("changeFlowType".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				long flowTypeId = this.getMainData().getLong(1, "flowTypeId");
				// A flow type of 0 means none is chosen, so the source-module check is skipped and
				// the footer is cleared with false.
				if (flowTypeId == 0L) {
					this.clearFooter(false);
				} else {
					String srcModules = MacBeanUtil.getSrcModuleNames(this.getMainData().getLong(1, "flowTypeId"), this.getModule());
					// The footer is cleared without the false argument only when the flow type has
					// source modules and none of them is "pro^v^". An empty source list takes the
					// false branch.
					if (!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")) {
						this.clearFooter();
					} else {
						this.clearFooter(false);
					}
				}
				
				this.clearDepoFooter();
			} else {
				this.getMainData().setLong(1, "flowTypeId", (Long)getVariable("oldFlowTypeId"));
				WebUtil.update(new String[]{getMTName() + "_flowTypeId"});
			}
		} else if ("tablelookup".equals(dialog.getDialogName())) {
			Map<String, Object> params = (Map<String, Object>)getModuleController().getVariable("browseDataParam");
			// The row defaults to 1 when the browse parameters give no "rowIndex".
			int rowIndex = 1;
			if((params != null) && params.containsKey("rowIndex")) {
				rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
			}
			Map<String, Object> retMap = (Map)dialog.getReturn().getResult();
			SqlTable lookupResult = null;
			if(retMap != null) {
				lookupResult = (SqlTable)retMap.get("data");
			}
			
			if(params != null && params.containsKey("from")) {
				if(params.get("from").equals("sidisc_accDesc")) {
					if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						loadBjmFromDialog(dialog, this.getADisc(), "discFooter", rowIndex, "accDesc");
					}
					// Accounts still queued in accList are filled in from the row after the
					// dialog's row, so for a dialog on row 3 they start at row 4. The list is
					// replaced by whatever assignAccount returns.
					if(accList != null && !accList.isEmpty()) {
						SqlTable sidisc = getEntity().getData("sidisc");
						accList = MacBeanUtil.assignAccount(sidisc, "discFooter", rowIndex + 1, accList, "accId", 
								"accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
					}
					MacWebUtil.reloadEditTable("discFooter");
				} else if(params.get("from").equals("sidisc_accId")) {
					if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, this.getADisc(), "discFooter", rowIndex, "accId", "aDesc");
						EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
						// Only the rows the lookup changed are refreshed, then one partial update
						// sends them together instead of reloading the whole table.
						for(int i : updatedRowIndexes) {
							eTable.fireTableRowUpdate(((EditTableModel)eTable.getModel()).getRowId(i));
						}
						MacWebUtil.partialUpdateEditTable(eTable);
					}
				} else if(params.get("from").equals("sidepo_sTranId")) {
					if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						// An OK close with an empty or missing result leaves the deposit table
						// untouched.
						if(lookupResult != null && lookupResult.size() > 0) {
							
							EditTable eTable = (EditTable) WebUtil.findComponent("sidepo");
							
							assign_depofooter(eTable, lookupResult);
							MacWebUtil.reloadEditTable("sidepo");
						}
					}
				}
			}
		} else if(dialog.getDialogName().startsWith("sipaym_accDesc_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				// The row number follows the prefix in the dialog name, so "sipaym_accDesc_2"
				// targets row 2. The result map and its "data" table are used here without a null
				// check.
				int rowIndex = ConvertLib.toInteger(dialog.getDialogName().substring("sipaym_accDesc_".length()));
				Map<String, Object> retMap = (Map)dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable)retMap.get("data");
				
				getSiPaym().setValue(rowIndex, "accDesc", lookupResult.getValue(1, "desc"));
				
				EditTable eTable = (EditTable) WebUtil.findComponent("sipaym");
				eTable.fireTableRowUpdate(((EditTableModel)eTable.getModel()).getRowId(rowIndex));
				MacWebUtil.partialUpdateEditTable(eTable);
				
			}
		} else if(dialog.getDialogName().startsWith("remtar_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				MacBeanUtil.loadRemark(getEntity().getData("remtar"), dialog.getDialogName(), dialog.getReturn().getResult());
			}
		} else if(dialog.getDialogName().equals(this.getFTName() + "_proId_sofooter") || dialog.getDialogName().equals(this.getFTName() + "_proId_dnfooter") 
				|| dialog.getDialogName().equals(this.getFTName() + "_proId_sretfooter") || dialog.getDialogName().equals(this.getFTName() + "_proId_qufooter") 
				|| dialog.getDialogName().equals(this.getFTName() + "_proId_asofooter") || dialog.getDialogName().equals(this.getFTName() + "_proId_qcfooter")
				|| dialog.getDialogName().equals(this.getFTName() + "_proId_sifooter")) {
			assign_dialog(dialog);
		} else if("gpsSearch".equals(dialog.getDialogName()) && DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
			HashMap<String, Object> hm = (HashMap<String,Object>) dialog.getCloseObject();
			MacBeanUtil.assignGpsSearch(getEntity().getData("remtar"),"remtar", 1, "shipAd", hm);
			WebUtil.update(new String[]{"addresss"});
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		// Batch-generation commands are handled before the command string is parsed here.
		this.batchGenListenerActionPerformed(vae);
		String command = vae.getActionCommand();
		if (command.startsWith("add_")) {
			// Commands of the form "add_<a>_<b>" must have at least three parts split on "_". The
			// second and third parts are passed to addRemark.
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remtar"), "remtar", splits[2], getBeId());
		} else if ("langChanged".equals(command)) {
			updateLabel();
			WebUtil.update(new String[] {"sidepo"});
		} else if (command.equals("getGPS")) {
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
			SqlTable remtar = getEntity().getData("remtar");
			String location = remtar.getString(1, "province") + " " + remtar.getString(1, "city") + " " +
					MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd1") + " " + MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd2")+ " "
					+ MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd3")+ " " +  MacUtil.getI18nValueStr(remtar, "remtar", 1, "shipAd4");
			// A location made only of separator spaces is sent as an empty string.
			if (location.replace(" ", "").equals("")) {
				location = "";
			}  
			dialog.addParam("location", location);
			dialog.addParam("rowIndex", 1);
			WebUtil.showDialog(dialog);
		}
		// The pay-method and deposit-application helpers get every command, including ones already
		// handled above.
		getPayMethodHelper().actionPerformed(vae);
		getDepositApplicationHelper().actionPerformed(vae);
	}
}
