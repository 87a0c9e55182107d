/*
 * Backs a view-scoped JSF screen for a stock document made of one header row (main data) and a
 * footer table of product lines, each with a source location (locId), a second location (alocId),
 * lot-number columns and QC columns. After create, refresh, or a read that reports a true status,
 * prepareData locks header fields, prepares lot info and adds the QC columns. Per-cell hooks
 * decide which footer lot columns are visible, editable, required or use the lotnoAll lookup.
 * Header location changes flow down to footer rows, and a product lookup with several results is
 * spread over consecutive footer rows by load_pro_code. Remark dialogs fill the remexstk table,
 * and stock quantities can be pulled into qtyPhy from the stock EJB by product, lot and location.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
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
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered under the name trdgExStk and kept for the life of the JSF view, so header and footer
 * data survive between requests on the same page.
 */
@ManagedBean(name = "trdgExStk")
@ViewScoped
public class ExStockBean extends MacCalcModuleBean {
	private static final long serialVersionUID = 1L;

	@Override
	public void afterCreated(ModuleAction action) {
		// The superclass runs first so the header and footer tables exist before prepareData reads
		// them.
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Refresh QC Fields and related headers
		if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Shared by the create, read and refresh hooks, so each of them ends with the same disabled
	 * fields, lot info, QC columns and showLotnowpos flag.
	 */
	private void prepareData(ModuleAction action) {
		boolean isDisable = this.chkload();
		WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId");
		// virDeptId is disabled only when chkload() is true and TradeUtil.useVirDeptSourceId also
		// returns true for this getBeId(); otherwise it stays editable.
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(this.getBeId()), getMTName() + "_virDeptId");

		SqlTable footer = this.getMainFooter();
		// The footer is passed as both table arguments, so lot info is read from and written to
		// the same table.
		TradeBeanUtil.prepareLotnoInfo(this.getBeId(), this.getModule(), this.getModuleController(), footer, footer);

		setQCFields();
		setVariable("showLotnowpos", true);
	}

	/**
	 * Adds qtyPhy, ratioD and ratioN columns and fills the ratios from proUnit records matched on
	 * each row's unitId. For example, if footer rows 1 and 2 both hold unitId 7 and proUnit row 3
	 * has id 7, both rows take ratioD and ratioN from row 3; rows with no matching unit keep their
	 * old values.
	 */
	@Deprecated
	private void setRatioFields() {
		SqlTable footer = getMainFooter();
		footer.addField(new SqlTableField("qtyPhy", Double.class));
		footer.addField(new SqlTableField("ratioD", Integer.class));
		footer.addField(new SqlTableField("ratioN", Integer.class));

		List<Long> idList = new ArrayList<>();
		// Footer rows are 1-based, so the loop runs from 1 through size() inclusive.
		for (int i = 1; i <= footer.size(); i++)
			idList.add(footer.getLong(i, "unitId"));

		if (idList.size() > 0) {
			SqlTable pro = ErpQueryUtil.searchData("proUnit", idList);
			if (pro != null) {
				// Maps a unit id to its row in pro; if an id repeats, the last row wins.
				Map<Long, Integer> recList = new HashMap<>();
				for (int i = 1; i <= pro.size(); i++) {
					recList.put(pro.getLong(i, "id"), i);
				}
				for (int i = 1; i <= footer.size(); i++) {
					long unitId = footer.getLong(i, "unitId");
					if (recList.containsKey(unitId)) {
						int rec = recList.get(unitId);
						footer.setValue(i, "ratioD", pro.getValue(rec, "ratioD"));
						footer.setValue(i, "ratioN", pro.getValue(rec, "ratioN"));
					}
				}
			}
		}
	}

	/**
	 * The qcId and qcLot columns are added even when QC is off, so the footer always has them;
	 * they are only filled when QC is enabled, using the header id from row 1.
	 */
	private void setQCFields() {
		SqlTable mainFooter = getMainFooter();
		mainFooter.addField(new SqlTableField("qcId", Long.class));
		mainFooter.addField(new SqlTableField("qcLot", String.class));

		if (TradeUtil.isQCEnabled(this.getBeId()))
			TradeBeanUtil.refreshQcFields(this.getBeId(), this.getMainData().getLong(1, "id"), this.getModule(),
					mainFooter);
	}

	/**
	 * Blocks the view when the superclass allows it but QC is not enabled for a non-zero beId. A
	 * beId of 0 skips the QC check.
	 */
	@Override
	public boolean isViewStatus(final Long beId) {
		boolean status = super.isViewStatus(beId);
		if (status) {
			if (beId != 0l && !TradeUtil.isQCEnabled(beId)) {
				Map<String, Object> params = new HashMap<>();
				params.put("beId", beId);
				// The beId parameter is turned into JSON and its double quotes are swapped for
				// single quotes, so it fits inside the double-quoted onclick attribute. For
				// example, {"beId":5} becomes {'beId':5}.
				MessageUtil.postHtmlMessage(
						CawGlobal
								.getMess("ce01_trdg.notEnableQC").replace("%module%",
										"<a onclick=\"top.myApp.openFrame('beFile',"
												+ JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>"),
						false, true);
				return false;
			}
		}
		return status;
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = this.getEntity().getData(tableName);
		// Only new exstkt rows start with newLotno 0 and inherit alocId from the header.
		if ("exstkt".equals(tableName)) {
			footer.setValue(rowIndex, "newLotno", 0);
			footer.setValue(rowIndex, "alocId", this.getMainData().getValue(1, "alocId"));
		}
	}

	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		// Only lot-control columns of the footer table are decided here; every other column falls
		// through to the superclass.
		if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName())
				&& this.isLotnoControlField(columnName)) {
			if (!this.getUseLotno())
				return false;

			// These four columns are always hidden while lot numbers are in use.
			if (this.isIn(columnName, new String[] { "newLotno", "lotNoId", "lotNoTable", "lotnoOutQty" }))
				return false;
			else if (columnName.equals("lotnoLot"))
				return TradeUtil.checkUseLotnoLot(this.getBeId());
			else if (columnName.equals("lotno"))
				return true;
			else if (columnName.equals("lotnoExpDate"))
				return TradeUtil.checkUseLotnoExpDate(this.getBeId());
			else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
				// An attribute column is checked against the setting whose name has lotno replaced
				// by use, so lotnoAbc is shown only when useAbc is enabled.
				return TradeUtil.checkUseLotnoAttr(this.getBeId(), columnName.replace("lotno", "use"));
			}
		}
		return super.footerCellVisible(tableName, columnName);
	}

	/** 自定义，改变维护模式下的TABLE是否可编辑 */
	@Override
	public boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {

		// A row that has a product (proId not 0) which is not lot-tracked or not an inventory item
		// locks all its lot columns. A row with no product yet is not locked by this check.
		if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName())
				&& this.isLotnoControlField(columnName)) {
			if (!this.getUseLotno())
				return false;
			if ((!this.getMainFooter().getBoolean(rowIndex, "useLotno")
					|| !this.getMainFooter().getBoolean(rowIndex, "inventoryItem"))
					&& this.getMainFooter().getLong(rowIndex, "proId") != 0)
				return false;

			if (columnName.equals("lotNoId"))
				return true;
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellRequired(final String tableName, final String columnName) {
		// lotNoId is required on every footer row whenever lot numbers are in use, whatever the
		// row's product.
		if (!StringLib.isEmpty(this.getFTName()) && tableName.equals(this.getFTName()) && columnName.equals("lotNoId")
				&& this.getUseLotno())
			return true;

		return super.footerCellRequired(tableName, columnName);
	}

	@Override
	public String getFooterLookupType(final String tableName, final int rowIndex, final String columnName) {
		// Gives lotNoId the lotnoAll lookup on rows whose product is not lot-tracked or not an
		// inventory item; these are the rows load_pro_code presets with the default lot. The null
		// check on the footer comes before any row is read.
		if (!StringLib.isEmpty(this.getFTName()) && this.getMainFooter() != null && tableName.equals(this.getFTName())
				&& columnName.equals("lotNoId") && (!this.getMainFooter().getBoolean(rowIndex, "useLotno")
						|| !this.getMainFooter().getBoolean(rowIndex, "inventoryItem"))
				&& this.getMainFooter().getLong(rowIndex, "proId") != 0) {
			return "lotnoAll";
		}

		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	@Override
	public void lookupData(LookupDecorateEvent event) {
		super.lookupData(event);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// Each location lookup is filtered by the other location: choosing alocId passes locId,
		// and choosing locId passes alocId. This applies both on the footer row named by the
		// lookup action and in the header fields.
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();

		if (compId.equals("mainFooter")) {
			int index = event.getLookupAction().getRowIndex();
			String fieldName = event.getLookupAction().getFrom();

			if (fieldName.equals("alocId")) {
				param = this.setLocParameter(param, this.getMainFooter().getLong(index, "locId"));
			} else if (fieldName.equals("locId")) {
				param = this.setLocParameter(param, this.getMainFooter().getLong(index, "alocId"));
			}

		}else if ((this.getMTName() + "_alocId").equals(compId)) {
			param = this.setLocParameter(param, this.getMainData().getLong(1, "locId"));
		}else if ((this.getMTName() + "_locId").equals(compId)) {
			param = this.setLocParameter(param, this.getMainData().getLong(1, "alocId"));
		}
	}

	/**
	 * lookupParameter calls this with the id of the opposite location; the work is done by
	 * TradeBeanUtil.setLocParameter.
	 */
	public StParameter setLocParameter(StParameter param ,Long locId){
		return TradeBeanUtil.setLocParameter(param, locId);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		if (component.getId().equals("mainFooter")) {
			EditTable eTable = (EditTable) component;
			SqlTable table = getMainFooter();
			final String columnName = eTable.getCellColumnName();
			int index = MacWebUtil.getEditTableRowIndex((EditTable) component);
			if (columnName.equals("qty")) {
			}
		}
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		// The superclass handles the change first; the branches below only add follow-up updates.
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if ((this.getMTName() + "_curId").equals(component.getId())) {
			this.setRateField();
		} else if ((this.getMTName() + "_locId").equals(component.getId())) {
			// A new header locId is copied to footer rows that have no product or no location yet;
			// rows with both keep their own. For example, with header locId 9, a row with proId 12
			// and locId 4 keeps 4, while a row with proId 0 gets 9.
			SqlTable mFooter = this.getMainFooter();
			for (int i = 1; i <= mFooter.size(); i++) {
				if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0) {
					mFooter.setValue(i, "locId", this.getMainData().getValue(1, "locId"));
				}
			}
			// The edit table is reloaded so the copied values show on the page.
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((this.getMTName() + "_alocId").equals(component.getId())) {
			// Same rule as for locId, but for alocId.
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
			String currentCol = eTable.getCellColumnName();
			EditTableModel tableModel = this.getTableModel(tableName);
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			if ("mainFooter".equals(component.getId())) {
				SqlTable myTable = this.getEntity().getData(tableName);
				if ("proId".equals(eTable.getCellColumnName())) {
					// The row is cleared before new product data is loaded, so nothing from the
					// previous product stays behind.
					clearMainFooterInfo(rowIndex);
					SqlTable proList = eTable.getLookupResult();
					// Rows are filled only when the lookup returned at least one row and the proId
					// lookup type is stPro.
					if (proList != null && proList.size() > 0 && this.getVarProIdLookupType().equals("stPro")) {
						this.load_pro_code(rowIndex, proList, eTable);
					}
				}
			}
		}

	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		// Commands of the form add_X_Y pass X and Y to addRemark for the remexstk table. For
		// example, add_a_b gives splits[1] = a and splits[2] = b, so such a command must have at
		// least two underscores after add.
		if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], this.getEntity().getData("remexstk"), "remexstk", splits[2],
					this.getBeId());
		}
	}

	@Override
	public void dialogCallback(final ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		// Only remark dialogs whose name starts with remexstk_ and that were closed with OK load
		// their result; cancelled dialogs change nothing.
		if (dialog.getDialogName().startsWith("remexstk_")
				&& dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
			MacBeanUtil.loadRemark(this.getEntity().getData("remexstk"), dialog.getDialogName(),
					((CawDialog) vae.getSource()).getReturn().getResult());
		}
	}

	/**
	 * The first lookup row fills the edited row; each further lookup row fires addRow and writes
	 * to the index from getNewIndex. For example, choosing three products on row 3 fills row 3
	 * plus two new rows, and all three indexes are collected in rowIndexs.
	 */
	public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
		SqlTable exstkt = this.getMainFooter();
		// sourceType and loadOutQty are read once from the edited row before the loop, so every
		// added row inherits them.
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
		int currentIndex = rowIndex;
		List<Integer> rowIndexs = ListLib.<Integer>newList();
		for (int i = 1; i <= proList.size(); i++) {
			// 从第二个开始需要addRow
			if (i != 1) {
				boolean flag = this.getTableModel("exstkt").triggerTableEvent(eTable,
						TableAction.ActionType.addRow);
				// If addRow is refused, that lookup row is skipped and no index is recorded for
				// it.
				if (!flag) {
					continue;
				}
				// 取到新的index
				currentIndex = eTable.getNewIndex();
			}
			rowIndexs.add(currentIndex);
			exstkt.setValue(currentIndex, "sourceType", sourceType);
			exstkt.setValue(currentIndex, "loadOutQty", loadOutQty);
			exstkt.setValue(currentIndex, "proId", proList.getValue(i, "id"));

			exstkt.setValue(currentIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));

			exstkt.setValue(currentIndex, "ratioD", proList.getValue(i, "stkPro.id.price.ratioD"));
			exstkt.setValue(currentIndex, "ratioN", proList.getValue(i, "stkPro.id.price.ratioN"));
			exstkt.setValue(currentIndex, "useLotno", proList.getValue(i, "stkPro.id.proco.useLotno"));
			exstkt.setValue(currentIndex, "soleLotno", proList.getValue(i, "stkPro.id.proco.soleLotno"));
			exstkt.setValue(currentIndex, "inventoryItem", proList.getValue(i, "stkPro.id.proco.inventoryItem"));
			exstkt.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));

			exstkt.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
			exstkt.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));

			// Uses the product's default location when it is non-zero and the header locId
			// otherwise; alocId always comes from the header.
			if (proList.getLong(i, "stkPro.id.proco.locId.loc.id") != 0l) {
				exstkt.setValue(currentIndex, "locId", proList.getValue(i, "stkPro.id.proco.locId.loc.id"));
			}else {
				exstkt.setValue(currentIndex, "locId", this.getMainData().getValue(1, "locId"));
			}
			exstkt.setValue(currentIndex,"alocId", this.getMainData().getValue(1, "alocId"));

			this.setLookupShow(true, "stPro", proList, i, "");
			this.setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");
			// Rows whose product is not lot-tracked or not an inventory item get the business
			// entity's default lot, because their lot cells are locked for editing.
			if (this.getUseLotno() && (!exstkt.getBoolean(currentIndex, "useLotno")
					|| !exstkt.getBoolean(currentIndex, "inventoryItem")))
				exstkt.setValue(currentIndex, "lotNoId", TradeUtil.getdefaProLotno(getBeId()));

			exstkt.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			exstkt.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));

			MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", "desc", this.getFTName(), "bDesc",
					currentIndex, i, true);
			MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", this.getFTName(), "dDesc",
					currentIndex, i, true);
			// The lot is generated before the sub-footer key is built for the row.
			TradeBeanUtil.generateLOT(currentIndex, exstkt);
			MacUtil.genSubFooterkey(currentIndex, exstkt);
			// Fill in the fields of the row with the values from the lookup
			// result corresponding to the row index
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}
		// Dual units are assigned once, after the loop, for all filled rows; the table is then
		// reloaded to show them.
		MacBeanUtil.assignDualUnit(this.getBeId(), exstkt, rowIndexs);
		MacWebUtil.reloadEditTable("mainFooter");
	}

	/** 获取产品需要带出的信息 */
	@Deprecated
	public void reload_all_product(int rowIndex) {
		// A rowIndex of 0 means all rows from 1 to size(); any other value limits the range to
		// that single row, for example 4 gives rows 4 to 4.
		int beginIndex = 1;
		int endIndex = this.getMainFooter().size();
		if (rowIndex != 0) {
			beginIndex = rowIndex;
			endIndex = rowIndex;
		}
		reload_all_product(beginIndex, endIndex);
	}

	@Deprecated
	public void reload_all_product(int beginIndex, int endIndex) {
		// Each row in the range is reset to qtyPhy 0, then takes qty from the stock row whose
		// proId, lotNoId and locId match. For example, proId 10, lotNoId 0 and locId 3 give the
		// key 10^v^0^v^3. Rows with no match, or a range with no stock rows at all, stay at 0.
		// qtyPhy is a column that setRatioFields adds.
		SqlTable footer = getMainFooter();
		SqlTable myTable = getExStock(beginIndex, endIndex);
		TableStaticIndexAdapter myTableIndex = null;
		if (myTable != null && myTable.size() > 0) {
			myTableIndex = new TableStaticIndexAdapter(myTable) {
				@Override
				public String getIndexKey() {
					return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "lotNoId") + "^v^"
							+ src.getLong(srcRow, "locId");
				}
			};
			// The index must be built before seek is called.
			myTableIndex.action();
		}
		for (int i = beginIndex; i <= endIndex; i++) {
			footer.setValue(i, "qtyPhy", 0);
			if (myTable == null || myTableIndex == null)
				continue;
			int myIndex;
			myIndex = myTableIndex.seek(footer.getLong(i, "proId") + "^v^" + footer.getLong(i, "lotNoId") + "^v^"
					+ footer.getLong(i, "locId"));

			// A positive result from seek is the matching stock row; anything else leaves qtyPhy
			// at 0.
			if (myIndex > 0)
				footer.setValue(i, "qtyPhy", myTable.getValue(myIndex, "qty"));
		}
	}

	/** 获取产品需要带出的信息 */
	private SqlTable getExStock(int beginIndex, int endIndex) {
		// Sends the header beId, the current user's uid (0 when no user is in context), the
		// formatted tDate and an XML list of proId, lotNoId, locId and unitId for the range to the
		// stock EJB. It returns null when the EJB is unavailable, which reload_all_product treats
		// as no stock.
		SqlTable mainData = this.getMainData();
		SqlTable footer = this.getMainFooter();
		long beId = mainData.getLong(1, "beId");
		long uId = 0;
		UserDto user = CawContext.getUser();
		if (user != null)
			uId = user.getUid();
		String tDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));
		String proList = MacXMLUtil.buildXmlString(footer, new String[] { "proId", "lotNoId", "locId", "unitId" },
				beginIndex, endIndex);
		StockLocal search = TrdgEJBLib.getStockEJB();
		if (search != null)
			return search.getExStock(beId, uId, tDate, proList, this.getModule(), mainData.getLong(1, "id"));

		return null;
	}
}
