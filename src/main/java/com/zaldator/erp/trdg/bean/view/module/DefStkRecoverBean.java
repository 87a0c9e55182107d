/*
 * Drives the edit screen for a stock document whose footer lines come either from product lookups
 * or from "defstkreg" register lines. Header field changes (flow type, virDeptId, the two
 * locations, currency, date) either push values into the footer, reprice it, or open a
 * confirmation dialog whose answer dialogCallback handles. Old header values, the pending row
 * index and the lookup list travel between these two steps as view variables. Footer rows are
 * filled by load_pro_code for product lookups and by assign_footer for register lines. Both add
 * extra table rows as needed, and both guard rows through footerCellEditable and validateValue.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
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

/**
 * View-scoped JSF bean, so the view variables set through setVariable stay available across
 * requests on the same view until it is left.
 */
@ManagedBean(name = "trdgDefStkRec")
@ViewScoped
public class DefStkRecoverBean extends MacCalcModuleBean {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	/**
	 * Header-dependent field locking is redone after a read only when the action carries a true
	 * status flag; a missing flag counts as false.
	 */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * flowTypeId is locked whenever chkload() is true, but virDeptId only when the business entity
	 * also uses virDept source ids. For example, chkload true and useVirDeptSourceId false locks
	 * flowTypeId and leaves virDeptId editable.
	 */
	private void prepareData(ModuleAction action) {
		boolean isDisable = chkload();
		WebUtil.setDisabled(isDisable,
				getMTName() + "_flowTypeId");
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(this.getBeId()),
				getMTName() + "_virDeptId");
	}

	/**
	 * New "rut" rows start with newLotno 0 and the header's alocId. Only "pro" rows inherit the
	 * header locId; other rows get 0 so that a loaded register line can supply its own location.
	 */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		if ("rut".equals(tableName)) {
			footer.setValue(rowIndex, "newLotno", 0);
			footer.setValue(rowIndex, "alocId", this.getMainData().getValue(1, "alocId"));
			if(footer.getString(rowIndex, "sourceType").equals("pro")) {
				footer.setValue(rowIndex, "locId", this.getMainData().getValue(1, "locId"));
			}else {
				footer.setValue(rowIndex, "locId", 0);
			}
		}
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName())) {
		}
		return super.footerCellVisible(tableName, columnName);
	}

	/**
	 * Checks run in this order for the footer table: lot-number control columns are locked when
	 * the module does not use lot numbers, or when a product is chosen that is not lot-tracked or
	 * not an inventory item. For example, proId 5 with useLotno false locks them. lotno and
	 * newLotno are further locked on defstkreg rows. unitId and locId are locked only on defstkreg
	 * rows. Everything else defers to the base class.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName())) {
			if (this.isLotnoControlField(columnName)) {
				if (!this.getUseLotno()) {
					return false;
				}
				if (!this.getMainFooter().getBoolean(rowIndex, "useLotno")
						|| !this.getMainFooter().getBoolean(rowIndex, "inventoryItem")) {
					if (this.getMainFooter().getLong(rowIndex, "proId") != 0) {
						return false;
					}
				}
				if (isIn(columnName, "lotno", "newLotno")) {
					return !"defstkreg".equals(this.getMainFooter().getString(rowIndex, "sourceType"));
				}
			} else if (isIn(columnName, "unitId", "locId")) {
				return !"defstkreg".equals(this.getMainFooter().getString(rowIndex, "sourceType"));
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
	
	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
	}
	
	/**
	 * Each location lookup is narrowed by the paired location. Picking alocId passes the current
	 * locId to setLocParameter and picking locId passes alocId, both for a footer row and for the
	 * header fields.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		if (compId.equals("mainFooter")) {
			// The footer row being edited comes from the lookup action, not from the table's
			// current cell.
			int index = event.getLookupAction().getRowIndex();
			String fieldName = event.getLookupAction().getFrom();
			if (fieldName.equals("alocId")) {
				param = setLocParameter(param, this.getMainFooter().getLong(index, "locId"));
			} else if (fieldName.equals("locId")) {
				param = setLocParameter(param, this.getMainFooter().getLong(index, "alocId"));
			}
		} else if ((this.getMTName() + "_alocId").equals(compId)) {
			param = setLocParameter(param, this.getMainData().getLong(1, "locId"));
		} else if ((this.getMTName() + "_locId").equals(compId)) {
			param = setLocParameter(param, this.getMainData().getLong(1, "alocId"));
		}
	}
	
	public StParameter setLocParameter(StParameter param, Long locId) {
		return TradeBeanUtil.setLocParameter(param, locId);
	}

	/**
	 * Dispatches on the dialog name. The register-footer product dialog fills rows, the two change
	 * dialogs either clear the footer or roll the header field back, and remark dialogs load into
	 * "remru".
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		// Only an OK close with a non-empty "data" table fills rows. Filling starts at the row
		// index saved under FTName_rowIndex by the sourceId branch of valueChange, and is followed
		// by the proId UDF update and a partial refresh.
		if (isIn(dialogName, getFTName() + "_proId_defstkregfooter")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				@SuppressWarnings("unchecked")
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable) retMap.get("data");
				if (lookupResult != null && lookupResult.size() > 0) {
					EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
					if (dialogName.equals(getFTName() + "_proId_defstkregfooter")) {
						this.assign_footer(
								ConvertLib.toInteger(this.getVariable(this.getFTName() + "_rowIndex")),
								eTable,
								lookupResult);
						MacWebUtil.runUdfUpdate(eTable, "proId", this.getModuleController());
						MacWebUtil.partialUpdateEditTable(eTable);
					}
				}
			}
		} else if ("changeVirDept".equals(dialogName)) {
			// On YES the footer is cleared before the flow is checked against the new virDeptId.
			// On any other answer the old value saved by valueChange is written back and the field
			// re-rendered.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearFooter(false);
				checkBsFlow("virDeptId");
			} else {
				this.getMainData().setLong(1, "virDeptId", (Long) this.getVariable("oldVirDeptId"));
				WebUtil.update(new String[] { getMTName() + "_virDeptId" });
			}
		}else if ("changeFlowType".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// A zero flow type, a flow type with no source modules, or one whose source list
				// contains "pro^v^" all use clearFooter(false). The no-argument clearFooter() is
				// used only for other source module lists.
				long flowTypeId = this.getMainData().getLong(1, "flowTypeId");
				if (flowTypeId == 0) {
					clearFooter(false);
				} else {
					String srcModules = MacBeanUtil.getSrcModuleNames(this.getMainData().getLong(1, "flowTypeId"), this.getModule());
					if (StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
						clearFooter(false);
					} else {
						clearFooter();
					}
				}
			} else {
				// Rejecting the change restores the flowTypeId remembered in valueChange before
				// the dialog opened.
				this.getMainData().setLong(1, "flowTypeId", (Long) this.getVariable("oldFlowTypeId"));
				WebUtil.update(new String[] { this.getMTName() + "_flowTypeId" });
			}
		} else if (dialogName.startsWith("remru_")) {
			if (dialog.getCloseStatus() == com.zaldator.web.config.DialogObject.DialogStatus.OK) {
				MacBeanUtil.loadRemark(getEntity().getData("remru"), dialogName, dialog.getReturn()
						.getResult());
			}
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if ((this.getMTName() + "_curId").equals(component.getId())) {
			this.setRateField();
		} else if ((this.getMTName() + "_virDeptId").equals(component.getId())) {
			// The old value must be stored before asking, because dialogCallback reads
			// oldVirDeptId to roll back. Confirmation is needed only when virDept source ids are
			// in use and the footer has rows. Otherwise the flow check and repricing run at once.
			this.setVariable("oldVirDeptId", (long) vce.getOldValue());
			if (TradeUtil.useVirDeptSourceId(this.getBeId()) && hasTableData()) {
				askClearTableData("changeVirDept");
			} else {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}
		} else if ((this.getMTName() + "_flowTypeId").equals(component.getId())) {
			// Same pattern as virDeptId: remember the old flow type, ask only when the footer has
			// rows, otherwise just re-render the footer.
			this.setVariable("oldFlowTypeId", (long) vce.getOldValue());
			if (hasTableData()) {
				askClearTableData("changeFlowType");
			} else {
				MacWebUtil.reloadEditTable("mainFooter");
			}
		} else if ((this.getMTName() + "_tDate").equals(component.getId())) {
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((this.getMTName() + "_locId").equals(component.getId())) {
			// The new header locId reaches only non-register rows that have no product or no
			// location yet. For example, a row with proId 0 takes it, while a row with proId 7 and
			// locId 3 keeps 3.
			SqlTable mFooter = this.getMainFooter();
			for (int i = 1; i <= mFooter.size(); i++) {
				if (!mFooter.getString(i, "sourceType").equals("defstkreg")) {
					if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0) {
						mFooter.setValue(i, "locId", this.getMainData().getValue(1, "locId"));
					}
				}
			}
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((this.getMTName() + "_alocId").equals(component.getId())) {
			// Unlike locId, alocId is pushed to every row without a product or without its own
			// alocId, whatever its sourceType.
			SqlTable mFooter = this.getMainFooter();
			for (int i = 1; i <= mFooter.size(); i++) {
				if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "alocId") == 0) {
					mFooter.setValue(i, "alocId", this.getMainData().getValue(1, "alocId"));
				}
			}
			MacWebUtil.reloadEditTable("mainFooter");
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);
			// Cell positions arrive as row ids and are turned into the 1-based row index through
			// the table model.
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			if ("mainFooter".equals(component.getId())) {
				if ("proId".equals(columnName)) {
					// Row details are cleared before the new lookup result is applied. The lookup
					// type then decides the filler: stPro goes to load_pro_code, which may add
					// rows, and defstkregfooter goes to assign_footer.
					this.clearMainFooterInfo(rowIndex);
					SqlTable proList = eTable.getLookupResult();
					if (proList != null && proList.size() > 0) {
						if (this.getVarProIdLookupType().equals("stPro")) {
							load_pro_code(rowIndex, proList, eTable);
						} else if (this.getVarProIdLookupType().equals("defstkregfooter")) {
							this.assign_footer(rowIndex, eTable, proList);
						}
					}
				} else if ("sourceId".equals(columnName)) {
					SqlTable lookupList = eTable.getLookupResult();
					if (lookupList != null && lookupList.size() > 0) {
						String lookupType = this.getVarSourceIdLookupType();
						if (isIn(lookupType, "multidefstkreg")) {
							// The flow type is captured before assign_header so that the
							// comparison passed to askLoadingOption is true only if assigning the
							// header left flowTypeId unchanged. The lookup list and row index are
							// stored for the later register-footer dialog callback.
							long bsFlowType = this.getMainData().getLong(1, "flowTypeId");
							this.assign_header(this.getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
							clearMainFooterInfo(rowIndex);
							this.setVariable(this.getFTName() + "_sourceId_lookupList", lookupList);
							this.setVariable(this.getFTName() + "_rowIndex", rowIndex);
							this.askLoadingOption(this.getMainFooter().getValueStr(rowIndex, "sourceType"), (bsFlowType == this.getMainData().getLong(1, "flowTypeId")));
						}
					} else {
						// An empty lookup result clears the row and its sourceLot, so no stale
						// source link remains.
						clearMainFooterInfo(rowIndex);
						this.getMainFooter().setValue(rowIndex, "sourceLot", "");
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
			// Multi-row register or product picks on "rut" are rejected before the base validation
			// when the picked rows span more than one flow type. They are also rejected when
			// virDept source ids are in use and the rows hold more than one distinct virDeptId.
			// For example, virDeptIds 4, 4 and 9 give two distinct values and fail.
			if ("rut".equals(eTable.getTableName()) && ((columnName.equals("sourceId") && isIn(this.getVarSourceIdLookupType(), "multidefstkreg")) || (columnName.equals("proId") && isIn(this.getVarProIdLookupType(), "defstkregfooter")))) {
				SqlTable porList = eTable.getLookupResult();
				if (porList != null && porList.size() > 0) {
					if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(rowIndex, "sourceType"), porList, "flowTypeId")) {
						MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
						return false;
					}
					SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
					if (TradeUtil.useVirDeptSourceId(this.getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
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
		// Commands of the form add_X_Y pass X and Y to addRemark for the "remru" table. The
		// command must have at least three underscore-separated parts, or the array access throws.
		if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], this.getEntity().getData("remru"), "remru", splits[2], this.getBeId());
		}
	}
	
	/**
	 * The first product fills the current row. Each further product asks the table model to add a
	 * row, and a refused add skips that product. For example, with three products and a refused
	 * second add, only rows for the first and third are filled and rowIndexs holds two entries.
	 */
	public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
		SqlTable rut = this.getMainFooter();
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		int currentIndex = rowIndex;
		List<Integer> rowIndexs = ListLib.newList();
		for (int i = 1; i <= proList.size(); i++) {
			if (i == 1) {
				
			} else {
				boolean flag = this.getTableModel("rut").triggerTableEvent(
						eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				} else {
					currentIndex = eTable.getNewIndex();
				}
			}
			rowIndexs.add(Integer.valueOf(currentIndex));
			rut.setValue(currentIndex, "sourceType", sourceType);
			rut.setValue(currentIndex, "proId", proList.getValue(i, "id"));
			rut.setValue(currentIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
			rut.setValue(currentIndex, "useLotno", proList.getValue(i, "stkPro.id.proco.useLotno"));
			rut.setValue(currentIndex, "soleLotno", proList.getValue(i, "stkPro.id.proco.soleLotno"));
			rut.setValue(currentIndex, "inventoryItem", proList.getValue(i, "stkPro.id.proco.inventoryItem"));
			rut.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));
			rut.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
			rut.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));
			// The product's own default location wins, and a zero there falls back to the header
			// locId.
			if (proList.getLong(i, "stkPro.id.proco.locId.loc.id") != 0) {
				rut.setValue(currentIndex, "locId", proList.getValue(i, "stkPro.id.proco.locId.loc.id"));
			} else {
				rut.setValue(currentIndex, "locId", this.getMainData().getValue(1, "locId"));
			}
			setLookupShow(true, "stPro", proList, i, "");
			setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");
			// When the module uses lot numbers, products that are not lot-tracked or not inventory
			// items get the business entity's default lot number.
			if (this.getUseLotno()) {
				if (!rut.getBoolean(currentIndex, "useLotno") || !rut.getBoolean(currentIndex, "inventoryItem")) {
					rut.setValue(currentIndex, "lotNoId", TradeUtil.getdefaProLotno(this.getBeId()));
				}
			}
			rut.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			rut.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
			MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", "desc", this.getFTName(), "bDesc", currentIndex, i, true);
			MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", this.getFTName(), "dDesc", currentIndex, i, true);
			TradeBeanUtil.generateLOT(currentIndex, rut);
			MacUtil.genSubFooterkey(currentIndex, rut);
			this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}
		
		// Dual units are assigned in one pass over exactly the rows filled above, then the footer
		// is re-rendered once.
		MacBeanUtil.assignDualUnit(this.getBeId(), rut, rowIndexs);

		MacWebUtil.reloadEditTable("mainFooter");
	}
	
	/**
	 * Expects the view variables mainTable and lotnoTable to hold the register headers and lot
	 * data. The header is taken from the mainTable row whose orderId matches the first lookup row.
	 * The edit table's current row is set to rowIndex before rows are added, so new rows follow
	 * it.
	 */
	public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
		if (lookupResult != null && lookupResult.size() > 0) {
			SqlTable mainTable = (SqlTable) this.getVariable("mainTable");
			SqlTable lotnoTable = (SqlTable) this.getVariable("lotnoTable");
			int incRow = MacSqlTableLib.seek(mainTable, new String[] { "orderId" }, lookupResult, 1);
			String sourceType = this.getMainFooter().getValueStr(rowIndex, "sourceType");
			this.assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");
			SqlTable rut = this.getMainFooter();
			EditTableModel tableModel = this.getTableModel("rut");
			eTable.setCellRowid(tableModel.getRowId(rowIndex));
			eTable.fireTableRowUpdate(eTable.getCellRowid());
			String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
			int currentIndex = rowIndex;
			List<Integer> rowIndexs = ListLib.newList();
			for (int i = 1; i <= lookupResult.size(); i++) {
				if (i == 1) {
					
				} else {
					boolean flag = tableModel.triggerTableEvent(
							eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					} else {
						currentIndex = eTable.getNewIndex();
					}
				}
				rowIndexs.add(Integer.valueOf(currentIndex));
				rut.setValue(currentIndex, "sourceType", sourceType);
				rut.setValue(currentIndex, "loadOutQty", true);
				rut.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
				rut.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
				rut.setLong(currentIndex, "proId", lookupResult.getLong(i, "proId"));
				rut.setLong(currentIndex, "pproId", lookupResult.getLong(i, "st_id"));
				rut.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
				// Quantities are the register's outstanding amounts rounded to the module's
				// quantity decimals. For example, 2.34567 at 2 places gives 2.35.
				rut.setValue(currentIndex, "qty",
						MathLib.round(lookupResult.getDouble(i, "outQty"), this.getQtyDecimal()));
				rut.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
				rut.setValue(currentIndex, "dualQty",
						MathLib.round(lookupResult.getDouble(i, "outDualQty"), this.getQtyDecimal()));
				// the registered goods stand at the register line's second location, whence they are recovered
				rut.setValue(currentIndex, "locId", lookupResult.getValue(i, "alocId"));
				this.getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
				rut.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
				rut.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
				rut.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
				// These columns are copied only when the lookup result carries them, so rows from
				// narrower lookups keep their defaults.
				if (lookupResult.isFieldExist("dualUnitNeed"))
					rut.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
				if (lookupResult.isFieldExist("catchWeightNeed"))
					rut.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
				if (lookupResult.isFieldExist("catchWeightUnit"))
					rut.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
				TradeBeanUtil.assignedLotnoFieldValue(rut, currentIndex, lookupResult, i);
				setLookupShow(true, this.getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
				setLookupShow(true, this.getSourceTranLookupType(sourceType), lookupResult, i, "sor");
				setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
				TradeBeanUtil.generateLOT(currentIndex, rut);
				MacUtil.genSubFooterkey(currentIndex, rut);
				this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
				// Lot details are attached per row by matching the lookup row's footerKey against
				// lotnoTable.
				TradeBeanUtil.assignedLotnoInfo(currentIndex, this.getCalcDelegate(),
						lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
			}

			// A full table refresh fires only when checkFlowTypeId reports true for the filled
			// footer.
			if (TradeBeanUtil.checkFlowTypeId(this.getMainData().getLong(1, "flowTypeId"), getModule(),
					ConvertLib.toString(this.getVariable("srcModuleNames")), rut)) {
				eTable.fireTableDataChanged();
			}
		}
	}

	@Override
	public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp,
			boolean loadDesc) {
		// Price origins come from the controller's upOrigin and descOrigin variables. Nothing is
		// fetched unless at least one of the three flags is set.
		String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
		String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
		if (reload || loadUp || loadDesc) {
			SqlTable priceList = MacPriceUtil.multi_get_price(0L,
					MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, "");
			if (priceList != null) {
				// The unit price is applied and recalculated only when the header rate is nonzero
				// and reload or loadUp is set. Descriptions need reload or loadDesc. For example,
				// loadUp alone with rate 0 fetches prices but applies nothing.
				if (this.getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
					getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				if (reload || loadDesc) {
					getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}
			}
		}
	}
}
