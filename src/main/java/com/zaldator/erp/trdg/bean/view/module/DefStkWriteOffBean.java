/*
 * Runs a stock write-off screen. Its header row carries flow type, virtual department, currency,
 * date and two locations. Its footer table "dstnt" (edit table "mainFooter") holds product lines.
 * A line is filled either from a product lookup by load_pro_code or from register-footer records
 * by assign_footer. assign_footer is reached from the proId cell, or through a dialog after a
 * "multidefstkreg" sourceId lookup. If the footer has data when the flow type or virtual
 * department changes, a confirmation dialog opens. The old value is kept in a view variable so
 * dialogCallback can restore it when the user declines.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgDstn")
@ViewScoped
public class DefStkWriteOffBean extends MacCalcModuleBean {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		// The read status defaults to false when the action carries no status, so field states are
		// only recomputed after a successful read.
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);

		if (status) {
			prepareData(action);
		}

	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * The flow type field is locked whenever chkload() is true. The virtual department field is
	 * locked only when the business entity also uses virtual-department source ids.
	 */
	private void prepareData(ModuleAction action) {
		boolean isDisable = chkload();
		WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId");
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
	}

	@Override
	public void footerDefault(String componentId, int rowIndex) {
		super.footerDefault(componentId, rowIndex);

		SqlTable footer = getEntity().getData(componentId);

		// Only new "dstnt" lines get these defaults: newLotno 0 and the header's alocId. The
		// location is copied from the header only for "pro" lines; any other source type starts
		// with location 0.
		if("dstnt".equals(componentId)) {
			footer.setValue(rowIndex, "newLotno", 0);
			footer.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));
			
			if(footer.getString(rowIndex, "sourceType").equals("pro")) {
				footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
			} else {
				footer.setValue(rowIndex, "locId", 0);
			}
		}
	}

	@Override
	public boolean footerCellVisible(String componentId, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && componentId.equals(getFTName())) {

		}
		return super.footerCellVisible(componentId, columnName);
	}

	/**
	 * Rules checked in order for footer cells. Lot-controlled columns are locked when the module
	 * doesn't use lot numbers. They are also locked on a line whose product isn't lot-controlled
	 * or isn't an inventory item. lotno and newLotno are further locked on lines sourced from
	 * "defstkreg". unitId and locId are locked on "defstkreg" lines. Every other case falls
	 * through to the parent.
	 */
	@Override
	public boolean footerCellEditable(String componentId, int rowIndex, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && componentId.equals(getFTName())) {
			if (isLotnoControlField(columnName)) {
				if (!getUseLotno()) {
					return false;
				}
				// A line with no product yet (proId 0) passes this check. For example, a row with
				// proId 12 and useLotno false returns false here, while the same row with proId 0
				// goes on to the next check.
				if (!getMainFooter().getBoolean(rowIndex, "useLotno") || !getMainFooter().getBoolean(rowIndex, "inventoryItem")) {
					if (getMainFooter().getLong(rowIndex, "proId") != 0) {
						return false;
					}
				}
				
				if(isIn(columnName, "lotno", "newLotno")) {
					return !"defstkreg".equals(getMainFooter().getString(rowIndex, "sourceType"));
				}
			} else if(isIn(columnName, "unitId", "locId")) {
				return !"defstkreg".equals(getMainFooter().getString(rowIndex, "sourceType"));
			}
		}
		return super.footerCellEditable(componentId, rowIndex, columnName);
	}

	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();

		// Register-footer lines chosen through the loading dialog arrive here. The dialog result
		// is expected to be a map holding the selected rows as a SqlTable under "data".
		if (isIn(dialogName, getFTName() + "_proId_defstkregfooter")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {

				@SuppressWarnings("unchecked")
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable) retMap.get("data");

				if (lookupResult != null && lookupResult.size() > 0) {
					EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
					if (dialogName.equals(getFTName() + "_proId_defstkregfooter")) {
						// The target row index was saved as a view variable by valueChange when
						// the sourceId lookup was made, so it is read back and converted here.
						assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
						MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
						MacWebUtil.partialUpdateEditTable(eTable);
					}
				}
			}
		} else if ("changeVirDept".equals(dialogName)) {
			// YES clears the footer and re-runs the business-flow check on virtual department. Any
			// other answer restores the value stored by valueChange and re-renders the field.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearFooter(false);
				checkBsFlow("virDeptId");
			} else {
				getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
				WebUtil.update(getMTName() + "_virDeptId");
			}
		} else if ("changeFlowType".equals(dialogName)) {
			// answer to the question whether to clear table data after a flow type change
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// Example: if the flow type's source module names are non-empty and contain no
				// "pro^v^" entry, clearFooter() runs. If the flow type is 0, or its names are
				// empty or include "pro^v^", clearFooter(false) runs instead.
				long flowTypeId = getMainData().getLong(1, "flowTypeId");
				
				if(flowTypeId != 0) {
					String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());

					if (!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")) {
						clearFooter();
					} else {
						clearFooter(false);
					}
				} else {
					clearFooter(false);
				}				
			} else {
				// user chooses no, restore backup value of flow type
				getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
				WebUtil.update(getMTName() + "_flowTypeId");
			}

		} else if (dialogName.startsWith("remdstn_") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {

			// Remark dialogs are named with the "remdstn_" prefix; on OK their result is loaded
			// into the "remdstn" remark table.
			MacBeanUtil.loadRemark(getEntity().getData("remdstn"), dialogName, dialog.getReturn().getResult());
		}

	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		if ((getMTName() + "_curId").equals(component.getId())) {
			setRateField();
		} else if ((getMTName() + "_virDeptId").equals(component.getId())) {
			// The previous value is stored before deciding, because dialogCallback needs it if the
			// user declines to clear the lines.
			setVariable("oldVirDeptId", (long)vce.getOldValue());
			
			// Without virtual-department source ids, or with an empty footer, the change applies
			// at once: flow check, then a price reload for the lines.
			if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
				askClearTableData("changeVirDept");
			} else {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}

		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			setVariable("oldFlowTypeId", (long)vce.getOldValue());
			
			if (hasTableData()) {
				// ask if user would like to clear					
				askClearTableData("changeFlowType");
			} else {
				// reload table model
				MacWebUtil.reloadEditTable("mainFooter");
			}

		} else if ((getMTName() + "_tDate").equals(component.getId())) {
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((getMTName() + "_locId").equals(component.getId())) {
			// A header location change flows only to non-"defstkreg" lines that lack a product or
			// a location. For example, a line with proId 5 and locId 3 keeps 3, while a line with
			// proId 0 takes the new header value. Register lines keep their source location.
			SqlTable mFooter = getMainFooter();
			
			for(int i = 1; i <= mFooter.size(); i++) {
				if(!mFooter.getString(i, "sourceType").equals("defstkreg") && (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0)) {
					mFooter.setValue(i, "locId", getMainData().getValue(1, "locId"));
				}
			}
			
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((getMTName() + "_alocId").equals(component.getId())) {
			// Unlike locId, the second location is pushed to every line missing a product or an
			// alocId, whatever its source type.
			SqlTable mFooter = getMainFooter();
			for (int i = 1; i <= mFooter.size(); i++) {
				if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "alocId") == 0) {
					mFooter.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
				}
			}
			MacWebUtil.reloadEditTable("mainFooter");
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);
			// The edited row is found by mapping the cell's row id through the table model, not by
			// its position on screen.
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

			if ("mainFooter".equals(component.getId())) {
				// The row is cleared first so that nothing from the previous product survives. The
				// proId lookup type then picks the filler: "stPro" uses the product catalogue,
				// "defstkregfooter" uses register lines.
				if ("proId".equals(columnName)) {
					clearMainFooterInfo(rowIndex);
					SqlTable proList = eTable.getLookupResult();

					if (proList != null && proList.size() > 0) {

						if (getVarProIdLookupType().equals("stPro")) {
							load_pro_code(rowIndex, proList, eTable);
						} else if (getVarProIdLookupType().equals("defstkregfooter")) {
							assign_footer(rowIndex, eTable, proList);
						}
					}
				} else if ("sourceId".equals(columnName)) {
					SqlTable lookupList = eTable.getLookupResult();
					if (lookupList != null && lookupList.size() > 0) {

						String lookupType = getVarSourceIdLookupType();
						// The flow type is captured before assign_header, so askLoadingOption is
						// told whether copying the register header left it unchanged. The lookup
						// list and row index are stored for the dialog callback that loads the
						// lines.
						if (isIn(lookupType, "multidefstkreg")) {
							long bsFlowType = getMainData().getLong(1, "flowTypeId");
							assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
							clearMainFooterInfo(rowIndex);
							setVariable(getFTName() + "_sourceId_lookupList", lookupList);
							setVariable(getFTName() + "_rowIndex", rowIndex);
							askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
						}
					} else {
						// An empty lookup result means the source was removed, so the row is
						// cleared along with its source lot.
						clearMainFooterInfo(rowIndex);
						getMainFooter().setValue(rowIndex, "sourceLot", "");
					}
				}
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {

		UIComponent component = ve.getComponent();

		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

			// Because && binds tighter than ||, this applies to "dstnt" when sourceId is looked up
			// as "multidefstkreg" or proId as "defstkregfooter".
			if ("dstnt".equals(eTable.getTableName()) && (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multidefstkreg") || columnName.equals("proId") && isIn(getVarProIdLookupType(), "defstkregfooter"))) {
				SqlTable porList = eTable.getLookupResult();

				if (porList != null && porList.size() > 0) {
					// The selection is rejected with the multiple-doctype message when
					// BsFlowUtil.checkDuplicateFlowType reports a problem for the chosen rows.
					if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(rowIndex, "sourceType"), porList, "flowTypeId")) {
						MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
						return false;
					}
					
					// With virtual-department source ids, every selected record must share one
					// virtual department. For example, rows with virDeptId 4 and 7 give two
					// distinct rows and are refused. A null distinct table is refused too.
					SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
					if (TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1) ) {
						MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
						return false;
					}
				}
			}
		}

		return super.validateValue(ve);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();

		// Commands are expected as "add_<a>_<b>". Splitting "add_x_y" on "_" passes "x" and "y" as
		// the first two arguments to addRemark.
		if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("remdstn"), "remdstn", splits[2], getBeId());
		}
	}

	/**
	 * Fills one footer line per selected product. The first product goes into the edited row; each
	 * later one goes into a row added through the table's addRow event. If that event returns
	 * false, the product is skipped. rowIndexs collects only the rows actually filled, so dual
	 * units are assigned to exactly those rows once the loop ends.
	 */
	public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
		SqlTable dstnt = getMainFooter();
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		int currentIndex = rowIndex;
		List<Integer> rowIndexs = ListLib.newList();

		for (int i = 1; i <= proList.size(); i++) {

			if (i != 1) {
				boolean flag = getTableModel("dstnt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				currentIndex = eTable.getNewIndex();
			}

			// no need handle row duplication as always add new row

			rowIndexs.add(currentIndex);

			dstnt.setValue(currentIndex, "sourceType", sourceType);
			dstnt.setValue(currentIndex, "proId", proList.getValue(i, "id"));
			dstnt.setValue(currentIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
			dstnt.setValue(currentIndex, "useLotno", proList.getValue(i, "stkPro.id.proco.useLotno"));
			dstnt.setValue(currentIndex, "soleLotno", proList.getValue(i, "stkPro.id.proco.soleLotno"));
			dstnt.setValue(currentIndex, "inventoryItem", proList.getValue(i, "stkPro.id.proco.inventoryItem"));
			dstnt.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));
			dstnt.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
			dstnt.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));

			// The product's own default location wins when it is non-zero; otherwise the header
			// location is used.
			if(proList.getLong(i, "stkPro.id.proco.locId.loc.id") != 0) {
				dstnt.setValue(currentIndex, "locId", proList.getValue(i, "stkPro.id.proco.locId.loc.id"));
			} else {
				dstnt.setValue(currentIndex, "locId", getMainData().getValue(1, "locId"));
			}
			
			setLookupShow(true, "stPro", proList, i, "");
			setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");

			//check lotno control
			if (getUseLotno() && (!dstnt.getBoolean(currentIndex, "useLotno") || !dstnt.getBoolean(currentIndex, "inventoryItem"))) {
				//use the default lot number
				dstnt.setValue(currentIndex, "lotNoId", TradeUtil.getdefaProLotno(getBeId()));
			}

			dstnt.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			dstnt.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));

			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i,
					true);
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);

			//lotControl generate
			TradeBeanUtil.generateLOT(currentIndex, dstnt);
			MacUtil.genSubFooterkey(currentIndex, dstnt);

			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}

		MacBeanUtil.assignDualUnit(getBeId(), dstnt, rowIndexs);

		// reload row
		MacWebUtil.reloadEditTable("mainFooter");
	}

	/**
	 * Copies the selected register-footer records into the footer, starting at rowIndex and adding
	 * rows for the rest, as load_pro_code does. It relies on the view variables "mainTable" and
	 * "lotnoTable" holding the register headers and lot data already loaded.
	 */
	public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
		if (lookupResult != null && lookupResult.size() > 0) {
			SqlTable mainTable = (SqlTable) getVariable("mainTable");
			SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");

			// get row header from record in memory, NOT from UI
			int incRow = MacSqlTableLib.seek(mainTable, new String[] { "orderId" }, lookupResult, 1);
			String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");

			assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");
			SqlTable dstnt = getMainFooter();

			EditTableModel tableModel = getTableModel("dstnt");
			// Makes rowIndex the edit table's current row and refreshes it before any rows are
			// added, so the unit lookup type and later row events refer to this table row.
			eTable.setCellRowid(tableModel.getRowId(rowIndex));
			eTable.fireTableRowUpdate(eTable.getCellRowid());
			String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");

			int currentIndex = rowIndex;
			List<Integer> rowIndexs = ListLib.newList();

			for (int i = 1; i <= lookupResult.size(); i++) {

				if (i != 1) {
					boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					currentIndex = eTable.getNewIndex();
				}
				rowIndexs.add(currentIndex);
				// no need handle row duplication as always add new row
				dstnt.setValue(currentIndex, "sourceType", sourceType);
				// Lines loaded from a register are marked with loadOutQty.
				dstnt.setValue(currentIndex, "loadOutQty", true);

				// get footer info
				dstnt.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
				dstnt.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
				dstnt.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
				dstnt.setLong(currentIndex, "pproId", lookupResult.getLong(i, "st_id"));
				dstnt.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
				// Quantities are rounded to the module's quantity decimals; for example, with 2
				// decimals, an outQty of 2.3456 becomes 2.35.
				dstnt.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
				dstnt.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
				dstnt.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
				// the registered goods stand at the register line's second location (DstnChecker.checkSourceLoc)
				dstnt.setValue(currentIndex, "locId", lookupResult.getValue(i, "alocId"));
				getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
				dstnt.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
				dstnt.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
				dstnt.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
				// These columns are copied only when the lookup result has them; otherwise the
				// line keeps whatever value it already had.
				if (lookupResult.isFieldExist("dualUnitNeed")) {
					dstnt.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
				}
				if (lookupResult.isFieldExist("catchWeightNeed")) {
					dstnt.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
				}
				if (lookupResult.isFieldExist("catchWeightUnit")) {
					dstnt.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
				}

				//assign lot info
				TradeBeanUtil.assignedLotnoFieldValue(dstnt, currentIndex, lookupResult, i);

				setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
				setLookupShow(true,  getSourceTranLookupType(sourceType), lookupResult, i, "sor");
				setLookupShow(true,  unitIdLookup, lookupResult, i, "unit");

				//lotControl generate
				TradeBeanUtil.generateLOT(currentIndex, dstnt);
				MacUtil.genSubFooterkey(currentIndex, dstnt);

				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);

				// Lot details are taken from lotnoTable by the record's footerKey, after the
				// line's lookup data is in place.
				TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
			}

			// The whole table is redrawn only when checkFlowTypeId reports a change for the
			// current flow type and source modules.
			if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
					ConvertLib.toString(getVariable("srcModuleNames")), dstnt)) {
				eTable.fireTableDataChanged();
			}
		}
	}

	/**
	 * A price is fetched only when at least one flag is set. Unit price is applied only when the
	 * header rate is non-zero and reload or loadUp is set; descriptions need reload or loadDesc.
	 * For example, with loadUp true and rate 0, the price is fetched but nothing is applied.
	 */
	@Override
	public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
		String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
		String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));

		if (reload || loadUp || loadDesc) {
			SqlTable priceList = MacPriceUtil.multi_get_price(0L,
					MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, "");

			if (priceList != null) {
				if (getMainData().getDouble(1, "rate") != 0.0 && (reload || loadUp)) {
					getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				
				if(reload || loadDesc) {
					getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}
			}
		}
	}
}
