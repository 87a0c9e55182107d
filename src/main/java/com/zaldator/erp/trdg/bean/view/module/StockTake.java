/*
 * Backs a stock-take entry screen whose header carries currency, rate, date and location, and
 * whose footer rows hold counted quantities per product, location and lot. Counts are converted to
 * the basic unit, and book stock is fetched for the same rows from a stock web service. Each row's
 * difference is set, along with a genType of "OS" or "K" that says which kind of record it feeds.
 * The btn_genOsK action, plus the "genOsK" dialog when a code must be entered, generates the "os"
 * and "k" records from these rows. Their ids are kept in the controller variables osId and kId,
 * which then lock save and delete. prepareUIData must add the ratio fields before anything writes
 * ratios into the footer.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

/**
 * Abstract: subclasses give getType, which names the back-reference field "<type>Id" on generated
 * records and is sent to the stock service, and getRTName, the remark table that generated records
 * copy.
 */
public abstract class StockTake extends MacCalcModuleBean {// NOSONAR

	private static final long serialVersionUID = 1L;

	@Override
	public void initialized() {
		super.initialized();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		// A stock take counts in the entity's domestic currency (its currency lookup offers those
		// only, dcur): a new one takes it and its rate, without which no unit cost reaches a line.
		if (getMainData().getLong(1, "curId") == 0) {
			getMainData().setValue(1, "curId", getDomCurId());
			assign_cur();
		}
		prepareData(action);
		// Every new record gets the maximum date as expDate, overriding any value set earlier in
		// creation.
		getMainData().setValue(1, "expDate", DateLib.getMaxDate());
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The status parameter defaults to false, so a read without it skips prepareData entirely,
		// including the footer ratio fields and the os/k lookups.
		if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		// Unlike afterRead, a refresh always prepares the data again.
		prepareData(action);
	}

	@Override
	protected void prepareForData() {
		// Set before the superclass prepares data, so "GRN" is in place when it runs.
		// load_pro_code and both reload_price_one_pro methods read the same variable as ucOrigin
		// for price lookups.
		controller.setVariable("upOrigin", "GRN");
		super.prepareForData();
	}

	private void prepareData(final ModuleAction action) {
		// Must come first, because it adds the ratioD, ratioN, dualRatioD and dualRatioN fields
		// that the lookups below write into.
		this.prepareUIData(action);

		controller.setVariable("showLotnoOption", true);

		// Both ids are reset to 0, so a new record or one without generated records shows none,
		// and updateToolbar leaves save and delete enabled.
		controller.setVariable("osId", 0L);
		controller.setVariable("kId", 0L);
		enableRateField();
		// The os/k lookups and the generate button are rendered only outside the inventory module,
		// matching the branch below.
		WebUtil.setRendered(!isInventoryModule(), "osId", "kId", "btn_genOsK");

		if (this.getMainData().getLong(1, "id") != 0) {

			if (!isInventoryModule()) {
				// look up os / k records already generated from this record
				final long id = this.getMainData().getLong(1, "id");
				// The condition is "<type>Id = <id>", the same field that xEditorGenYEditor passes
				// as toRefField. Only the first match's id is used.
				SqlTable os = ErpQueryUtil.searchDataByCond("mainos", this.getType() + "Id = " + id);
				if (os != null && os.size() > 0) {
					this.controller.setVariable("osId", (Long) os.getValue(1, "id"));
					setLookupShow(false, "os", os, 1);
				}

				SqlTable k = ErpQueryUtil.searchDataByCond("maink", this.getType() + "Id = " + id);
				if (k != null && k.size() > 0) {
					this.controller.setVariable("kId", (Long) k.getValue(1, "id"));
					setLookupShow(false, "k", k, 1);
				}

				WebUtil.update("osId", "kId");

				// Disables save and delete if either record was found.
				this.updateToolbar();
			}

			if (this.getMainData().getLong(1, "locId") != 0) {
				this.setLookupShow("approvedLoc", this.getDefaultLocDto());
			}
			SqlTable stt = this.getMainFooter();

			List<Long> idList = new ArrayList<>();
			List<Long> dualUnitIdList = new ArrayList<>();
			// unitCount holds a proUnit id. Ids are gathered with the dualUnitIds so that ratios
			// come from two batch queries instead of one query per row. Rows with 0 are included.
			for (int i = 1; i <= stt.size(); i++) {
				idList.add(stt.getLong(i, "unitCount"));
				dualUnitIdList.add(stt.getLong(i, "dualUnitId"));
			}
			SqlTable priceTable = ErpQueryUtil.searchData(getBeId(), "proUnit", idList, false);
			if (priceTable != null && priceTable.size() > 0) {
				for (int i = 1; i <= stt.size(); i++) {
					// seek returns the matching priceTable row or -1. Rows without a match are
					// left as they are.
					int rec = MacSqlTableLib.seek(priceTable, new String[]{"id"}, stt, new String[]{"unitCount"}, i);
					if (rec != -1) {
						stt.setValue(i, "ratioD", priceTable.getValue(rec, "ratioD"));
						stt.setValue(i, "ratioN", priceTable.getValue(rec, "ratioN"));
					}
				}
			}
			SqlTable dualUnitTable = ErpQueryUtil.searchData(getBeId(), "proDualUnit", dualUnitIdList, false);
			if (dualUnitTable != null && dualUnitTable.size() > 0) {
				for (int i = 1; i <= stt.size(); i++) {
					int rec = MacSqlTableLib.seek(dualUnitTable, new String[]{"id"}, stt, new String[]{"dualUnitId"}, i);
					if (rec != -1) {
						stt.setValue(i, "dualRatioD", dualUnitTable.getValue(rec, "ratioD"));
						stt.setValue(i, "dualRatioN", dualUnitTable.getValue(rec, "ratioN"));
					}
				}
			}
		} else {
			// On a new record only: opening the page with a locId request parameter of 5 presets
			// the header location to 5 and refreshes that field.
			Map<String, String> requestParam = FacesUtil.getRequestParamMap();
			if (requestParam != null && requestParam.containsKey("locId")) {
				this.getMainData().setValue(1, "locId", ConvertLib.toLong(requestParam.get("locId")));
				WebUtil.update(this.getMTName() + "_" + "locId");
			}
		}
	}

	private void prepareUIData(ModuleAction action) {
		SqlTable stt = this.getMainFooter();
		// stkMth is filled per product by load_pro_code and afterCopyExcel, from stkMth or stkMth2
		// depending on lot-number use.
		stt.addField(new SqlTableField("ratioD", Integer.class));
		stt.addField(new SqlTableField("ratioN", Integer.class));
		stt.addField(new SqlTableField("stkMth", String.class));

		stt.addField(new SqlTableField("dualRatioD", Integer.class));
		stt.addField(new SqlTableField("dualRatioN", Integer.class));
	}

	@Override
	public void lookupParameter(final LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		// Only the "dcur" lookup gets these extra parameters, on top of what the superclass set.
		if (event.getLookupAction().getLookupType().equals("dcur")) {
			setlookupParameter(param, "dcur");
		}
	}

	@Override
	public boolean validateValue(final ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();

		// The header rate must be strictly positive, so 0 and negatives are rejected without
		// reaching the superclass check.
		if ((getMTName() + "_rate").equals(component.getId())) {
			return ConvertLib.toDouble(value) > 0;
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if (this.getFTName().equals(eTable.getTableName())) {
				// The new value is written into the row first, so check_dup_st sees the row as it
				// would be. On a duplicate the old value is restored and the edit is refused. Only
				// positive ids are checked, so clearing a cell skips the test.
				if (isIn(columnName, "proId", "locId") && (long) value > 0) {
					Long oldValue = this.getMainFooter().getLong(rowIndex, columnName);
					this.getMainFooter().setValue(rowIndex, columnName, value);
					if (check_dup_st(rowIndex)) {
						this.getMainFooter().setValue(rowIndex, columnName, oldValue);
						MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_trdg.dupSt");
						return false;
					}
				} else if (isIn(columnName, "qtyCount")) {
					// Zero and positive counts always pass. A negative count passes only when
					// TradeUtil allows negative quantities for this entity and module.
					return ConvertLib.toDouble(ve.getNewValue()) >= 0 || //
							ConvertLib.toDouble(ve.getNewValue()) < 0 && //
									TradeUtil.checkAllowNegativeQty(this.getBeId(), this.getModule());
				} else if (isIn(columnName, "up")) {
					// A unit cost must be greater than 0. For these rows, as for rate and
					// qtyCount, the answer is returned here and super.validateValue is not
					// consulted.
					return ConvertLib.toDouble(value) > 0;
				}
			}
		}
		// Reached by all other components and columns, and by proId/locId edits that passed the
		// duplicate check.
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		String id = vce.getComponent().getId();
		if ((getMTName() + "_curId").equals(id)) {
			assign_cur();
		} else if ((getMTName() + "_tDate").equals(id)) {

			// Book stock depends on the tDate sent to the stock service, so all rows are
			// recomputed; 0 means every row.
			this.reload_all_product(0);

			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((getMTName() + "_locId").equals(id)) {

			// rows without a product or location take the header location
			SqlTable mFooter = this.getMainFooter();
			// Strips the "<MTName>_" prefix, leaving "locId", so the same name addresses the
			// footer column and the header column.
			final String field = id.substring(this.getMTName().length() + 1);
			for (int i = 1; i <= mFooter.size(); i++) {
				if (mFooter.getLong(i, "proId") == 0 || mFooter.getString(i, field).isEmpty()) {
					mFooter.setValue(i, field, this.getMainData().getValue(1, field));
				}
			}

			// Location is part of the stock key, so book stock is fetched again for every row.
			this.reload_all_product(0);

			MacWebUtil.reloadEditTable("mainFooter");
		} else if ("mainFooter".equals(id)) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable stt = this.getMainFooter();

			if (eTable.getCellColumnName().equals("proId")) {
				// The row is cleared before the new product loads, so counts, ratios and dual
				// values from the previous product do not carry over.
				clearMainFooterInfo(rowIndex);
				SqlTable proList = eTable.getLookupResult();

				// Products are loaded only for the "stPro" lookup type. proList may hold several
				// picked products, and load_pro_code adds rows for the extra ones.
				if (proList != null && proList.size() != 0 && this.getVarProIdLookupType().equals("stPro")) {
					load_pro_code(rowIndex, proList, eTable);
				}

			} else if (eTable.getCellColumnName().equals("qtyCount")) {
				// With qtyCount 3, ratioN 12 and ratioD 1, qtyCountBasic becomes 36, rounded to
				// the quantity decimals. With qtyPhy 40, qty is then -4.
				stt.setValue(rowIndex, "qtyCountBasic", MathLib.round(stt.getDouble(rowIndex, "qtyCount") //
						* stt.getInteger(rowIndex, "ratioN") / stt.getInteger(rowIndex, "ratioD"), getQtyDecimal()));
				stt.setValue(rowIndex, "qty", stt.getDouble(rowIndex, "qtyCountBasic") - stt.getDouble(rowIndex, "qtyPhy"));
				// A negative difference forces unit cost 0 and genType "K", and footerCellEditable
				// then locks up and genType. Otherwise type "st" or a new lot gives "OS", and
				// anything else gives "K", the same rule as in reload_all_product.
				if (stt.getDouble(rowIndex, "qty") < 0) {
					this.assign_up(stt, rowIndex, 0.0);
					stt.setValue(rowIndex, "genType", "K");
				} else {
					if (this.getType().equals("st") || stt.getInteger(rowIndex, "newLotno") == 1) {
						stt.setValue(rowIndex, "genType", "OS");
					} else {
						stt.setValue(rowIndex, "genType", "K");
					}
				}
				// For a "K" row with qty at or below 0 this returns without a price, so only rows
				// that gain stock are priced.
				reload_price_one_pro(stt, rowIndex);

			} else if (eTable.getCellColumnName().equals("locId")) {
				// A row-level location change fetches book stock for that one row only.
				this.reload_all_product(rowIndex);
			} else if (eTable.getCellColumnName().equals("dualQtyCount")) {
				// The dual difference uses the dual values as entered, with no unit conversion.
				stt.setValue(rowIndex, "dualQty", stt.getDouble(rowIndex, "dualQtyCount") - stt.getDouble(rowIndex, "dualPhy"));
			} else if (eTable.getCellColumnName().equals("dualUnitId")) {
				SqlTable produalunit = eTable.getLookupResult();
				if (produalunit != null && produalunit.size() > 0) {
					// The old ratios are read before they are overwritten, so dualPhy can be
					// converted from the old dual unit to the new one. For example, 10 with old N
					// 2, D 1 becomes 20 in base units, then 20 × newD 1 / newN 4 = 5.
					int ratioN = stt.getInteger(rowIndex, "dualRatioN");
					int ratioD = stt.getInteger(rowIndex, "dualRatioD");

					stt.setValue(rowIndex, "dualRatioN", produalunit.getValue(1, "ratioN"));
					stt.setValue(rowIndex, "dualRatioD", produalunit.getValue(1, "ratioD"));
					stt.setValue(rowIndex, "dualPhy", MathLib.round((stt.getValueNum(rowIndex, "dualPhy") *
							((double) ratioN / ratioD)) * produalunit.getInteger(1, "ratioD") / produalunit.getInteger(1, "ratioN"), getDualQtyDecimal()));
					stt.setValue(rowIndex, "dualQty", stt.getDouble(rowIndex, "dualQtyCount") - stt.getDouble(rowIndex, "dualPhy"));

				}
			}
		}
	}

	@Override
	public void actionPerformed(final ViewActionEvent vae) {
		super.actionPerformed(vae);
		final String command = vae.getActionCommand();

		// Works out which kinds of record the footer needs. Only rows that have a product and a
		// difference count, and the scan stops once both kinds are found.
		if ("btn_genOsK".equals(command)) {
			boolean K_need = false;// is gen k
			boolean OS_need = false;// is gen os
			SqlTable stt = this.getMainFooter();
			for (int i = 1; i <= stt.size(); i++) {
				// A row counts only with a product and a nonzero difference. Its genType picks the
				// kind, so a row at qty 0 never triggers generation.
				if (stt.getLong(i, "proId") != 0 && stt.getDouble(i, "qty") != 0 && stt.getString(i, "genType").equals("OS")) {
					OS_need = true;
				}
				if (stt.getLong(i, "proId") != 0 && stt.getDouble(i, "qty") != 0 && stt.getString(i, "genType").equals("K")) {
					K_need = true;
				}
				if (OS_need && K_need) {
					break;
				}
			}

			// When "os" codes are system-assigned only, the record is generated at once with an
			// empty code. On failure nothing further runs.
			if (OS_need && MacBeanUtil.isSysAssignOnly("os")) {
				if (!this.xEditorGenYEditor("os", "")) {
					return;
				}
			}

			if (K_need && MacBeanUtil.isSysAssignOnly("k")) {
				// If "k" fails here, deleteGenEditorRecords removes any "os" record generated just
				// above, using the ids that xEditorGenYEditor stored.
				if (!this.xEditorGenYEditor("k", "")) {
					this.deleteGenEditorRecords();
					return;
				}
			}

			// Kinds whose code is system-assigned only have already been generated above. The
			// dialog asks only about the kinds that take an entered code, and its OK result is
			// handled in dialogCallback under "genOsK".
			if (OS_need && !MacBeanUtil.isSysAssignOnly("os") || K_need && !MacBeanUtil.isSysAssignOnly("k")) {
				CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/genOsK.faces", "genOsK");
				dialog.addParam("OS_need", OS_need && !MacBeanUtil.isSysAssignOnly("os"));
				dialog.addParam("K_need", K_need && !MacBeanUtil.isSysAssignOnly("k"));
				WebUtil.showDialog(dialog);
				return;
			}

			// Reached when nothing needed a dialog. updateToolbar acts only if osId or kId is now
			// nonzero, so when no kind was needed it changes nothing.
			this.updateToolbar(true);
		} else if (command.startsWith("add_")) {
			// The command must have at least three "_"-separated parts: "add_x_y" passes "x" and
			// "y" to addRemark with the remark table.
			final String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], this.getEntity().getData(this.getRTName()), this.getRTName(), splits[2],
					this.getBeId());
		}
	}

	public void updateToolbar() {
		updateToolbar(false);
	}

	public void updateToolbar(boolean updateForm) {
		// Once either generated id is nonzero, save and delete are disabled, so a stock take with
		// generated records cannot be saved or deleted from this toolbar. Nothing here enables
		// them again.
		if (!(ConvertLib.toLong(this.getVariable("osId")) == 0 && ConvertLib.toLong(this.getVariable("kId")) == 0)) {
			ToolbarStatus ts = (ToolbarStatus) this.controller.getVariable("ToolbarStatus");
			ts.getSave().setDisable(true);
			ts.getDelete().setDisable(true);
			if (updateForm) {
				WebUtil.update("stForm", "stlotForm");
			}
		}
	}

	public void deleteGenEditorRecords() {
		// Undoes generation using the ids held in osId and kId. Each variable is reset to 0 only
		// when its delete succeeds, so a failed delete keeps the id and the toolbar lock.
		long osId = ConvertLib.toLong(this.getVariable("osId"));
		long kId = ConvertLib.toLong(this.getVariable("kId"));

		if (osId != 0) {
			boolean status = MacBeanUtil.deleteModuleRecord("os", osId, false);
			if (status) {
				this.controller.setVariable("osId", 0);
			}
		}
		if (kId != 0) {
			boolean status = MacBeanUtil.deleteModuleRecord("k", kId, false);
			if (status) {
				this.controller.setVariable("kId", 0);
			}
		}
		WebUtil.update("mainHeader");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);

		final CawDialog dialog = (CawDialog) vae.getSource();

		// Remark dialogs are named "<RTName>_…", and their result is loaded only on OK.
		if (dialog.getDialogName().startsWith(this.getRTName() + "_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				MacBeanUtil.loadRemark(this.getEntity().getData(this.getRTName()), dialog.getDialogName(),
						dialog.getReturn().getResult());
			}
		} else if (dialog.getDialogName().equals("genOsK") && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
			// The dialog returns OS_need and K_need flags and the codes entered as osCode and
			// kCode.
			final JSONObject result = (JSONObject) dialog.getReturn().getResult();
			if (result != null) {
				// Records are generated in the same order as in actionPerformed, "os" then "k". A
				// failure of either deletes whatever was generated, then stops before the toolbar
				// is locked.
				if (result.getBoolean("OS_need") && !this.xEditorGenYEditor("os", result.getString("osCode"))) {
					// revert os assignment
					this.deleteGenEditorRecords();
					return;
				}
				if (result.getBoolean("K_need") && !this.xEditorGenYEditor("k", result.getString("kCode"))) {
					// revert os and k assignment
					this.deleteGenEditorRecords();
					return;
				}
				this.updateToolbar(true);
			}
		}
	}

	/**
	 * Generates one record of the given type from this stock take. The tables map to the target's
	 * tables: footer to "<type>t", remarks to "rem<type>", and white/black lists to
	 * "main<type>_white"/"_black". Returns true only when the call gives a nonzero id.
	 */
	private boolean xEditorGenYEditor(String type, String code) {
		boolean status = false;
		Map<String, String> subTables = new HashMap<>();
		subTables.put(this.getFTName(), type + "t");
		subTables.put(this.getRTName(), "rem" + type);
		subTables.put(this.getMTName() + "_white", "main" + type + "_white");
		subTables.put(this.getMTName() + "_black", "main" + type + "_black");
		final JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("type", type);
		result.put("toRefField", this.getType() + "Id");
		// The JSON carries the code, where empty means system-assigned, the type, and toRefField
		// "<getType()>Id". toRefField names the field on the new record that prepareData later
		// queries to find it again.
		final Long recordId = MacBeanUtil.xEditorGenYEditor(false, this.getModule(),
				this.getMainData().getLong(1, "id"), type, subTables, result.toJSONString());
		if (recordId != 0) {
			// With an empty code, the assigned code is read back from "main<type>" so the lookup
			// can show it.
			if (code.isEmpty()) {
				SqlTable osk = ErpQueryUtil.searchDataByCond("main" + type, " id = " + recordId);
				if (osk != null && osk.size() > 0) {
					code = osk.getString(1, "code");
				}
			}
			if (!containsDtoKey(type, recordId)) {
				StLookupDto dto = new StLookupDto();
				dto.setId(recordId);
				dto.setCode(code);
				dto.setDesc(code);
				setLookupShow(type, dto);
			}
			// For type "os" this sets osId and refreshes "osId" and "panel3"; "k" sets kId.
			this.controller.setVariable(type + "Id", recordId);
			WebUtil.update(type + "Id", "panel3");
			status = true;
		}
		return status;
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);

		final SqlTable footer = this.getEntity().getData(tableName);
		if (this.getFTName().equals(tableName)) {
			// New rows take the header location, genType "OS" and ratios 1/1. The quantity
			// conversion in valueChange therefore divides by 1 before any unit is loaded.
			footer.setValue(rowIndex, "locId", this.getMainData().getValue(1, "locId"));
			footer.setValue(rowIndex, "genType", "OS");
			footer.setValue(rowIndex, "ratioN", 1);
			footer.setValue(rowIndex, "ratioD", 1);
		}
	}

	@Override
	public boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {
		if (this.getFTName().equals(tableName)) {
			SqlTable stt = this.getMainFooter();
			// up and genType are locked only on negative-difference rows, whose values are forced
			// to 0 and "K". The derived columns below are always locked.
			if (isIn(columnName, "up")) {
				if (stt.getDouble(rowIndex, "qty") < 0) {
					return false;
				}
			} else if (isIn(columnName, "genType")) {
				if (stt.getDouble(rowIndex, "qty") < 0) {
					return false;
				}
			} else if (isIn(columnName, "unitCount", "unitId", "qtyCountBasic", "qtyPhy", "qty", "dualPhy", "dualQty")) {
				return false;
			} else if (MacUtil.isIn(columnName, "dualQtyCount")) {
				// A dual count can be edited only when the row's product needs a dual unit.
				return stt.getBoolean(rowIndex, "dualUnitNeed");
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public void clearMainFooterInfo(final int rowIndex) {
		super.clearMainFooterInfo(rowIndex);
		this.getMainFooter().setValue(rowIndex, "unitCount", 0);
		this.getMainFooter().setValue(rowIndex, "qtyCount", 0);
		this.getMainFooter().setValue(rowIndex, "qtyCountBasic", 0);
		this.getMainFooter().setValue(rowIndex, "qtyPhy", 0);
		// Ratios reset to 1, not 0, so the count and dual conversions stay defined on a cleared
		// row.
		this.getMainFooter().setValue(rowIndex, "ratioD", 1);
		this.getMainFooter().setValue(rowIndex, "ratioN", 1);

		this.getMainFooter().setValue(rowIndex, "dualUnitId", 0);
		this.getMainFooter().setValue(rowIndex, "dualQtyCount", 0);
		this.getMainFooter().setValue(rowIndex, "dualPhy", 0);
		this.getMainFooter().setValue(rowIndex, "dualQty", 0);
		this.getMainFooter().setValue(rowIndex, "dualRatioD", 1);
		this.getMainFooter().setValue(rowIndex, "dualRatioN", 1);
	}

	/**
	 * Fills the footer from one or more picked products, starting at rowIndex and adding a row for
	 * each later product. When a product duplicates another row's product and location, its row
	 * keeps proId and location but no details, and the next product reuses that row. Such an index
	 * can appear more than once in rowIndexs.
	 */
	public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {

		final SqlTable stt = this.getMainFooter();

		// proInfo is matched by proId and supplies stock method, default location, price unit and
		// lot flags.
		SqlTable proInfo = ErpQueryUtil.getProInfo(proList, this.getBeId(), "id");

		boolean isDupSt = true;

		// beginIndex and the last rowIndex written bound the range whose book stock is reloaded
		// below.
		int beginIndex = rowIndex;
		String sourceType = this.getMainFooter().getValueStr(rowIndex, "sourceType");

		String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
		String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
		String unitCountLookup = MacWebUtil.getLookupType(eTable, "unitCount");

		final List<Integer> rowIndexs = ListLib.newList();
		for (int i = 1; i <= proList.size(); i++) {
			// the first product, or one following a duplicate, reuses the current row
			if (i != 1 && !isDupSt) {
				// The addRow event can be refused. That product is then skipped, and isDupSt stays
				// false, so the next product tries to add a row again.
				boolean flag = this.getTableModel(this.getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				rowIndex = eTable.getNewIndex();
			}

			rowIndexs.add(rowIndex);
			stt.setValue(rowIndex, "proId", proList.getValue(i, "id"));

			if (proInfo != null) {
				final int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, stt, rowIndex);
				if (rec != -1) {
					if (TradeUtil.getUseLotno(this.getBeId())) {
						stt.setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth"));
					} else {
						stt.setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth2"));
					}

					// The product's own location wins over the header's. It is set before
					// check_dup_st, which compares proId and locId.
					if (proInfo.getLong(rec, "locId") != 0) {
						stt.setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
					} else {
						stt.setValue(rowIndex, "locId", this.getMainData().getValue(1, "locId"));
					}
					stt.setValue(rowIndex, "unitId", proInfo.getValue(rec, "priceId"));

					this.setLookupShow(true, locIdLookup, proInfo, rec, "loc");
					this.setLookupShow(true, unitIdLookup, proInfo, rec, "unit");
					if (stt.isFieldExist("useLotno") && TradeUtil.getUseLotno(this.getBeId())) {
						stt.setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
						stt.setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
					}
					if (stt.isFieldExist("inventoryItem")) {
						stt.setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
					}
				}
			}

			if (check_dup_st(rowIndex)) {
				isDupSt = true;
			} else {
				isDupSt = false;
				stt.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
				stt.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));

				// The count unit and its ratios come from the product's stock unit, read through
				// the "stkPro.id.price" path of the lookup result.
				stt.setValue(rowIndex, "ratioD", proList.getValue(i, "stkPro.id.price.ratioD"));
				stt.setValue(rowIndex, "ratioN", proList.getValue(i, "stkPro.id.price.ratioN"));
				stt.setValue(rowIndex, "unitCount", proList.getValue(i, "stkPro.id.price.id"));
				stt.setValue(rowIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));
				stt.setValue(rowIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
				stt.setValue(rowIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));
				stt.setValue(rowIndex, "qtyCount", 0);
				stt.setValue(rowIndex, "qtyCountBasic", 0);
				stt.setValue(rowIndex, "qtyPhy", 0);
				stt.setValue(rowIndex, "qty", 0);

				stt.setValue(rowIndex, "dualQtyCount", 0);
				stt.setValue(rowIndex, "dualPhy", 0);
				stt.setValue(rowIndex, "dualQty", 0);
				stt.setValue(rowIndex, "dualRatioD", 1);
				stt.setValue(rowIndex, "dualRatioN", 1);

				this.setLookupShow(true, this.getSourceKeyLookupType(sourceType), proList, i);
				this.setLookupShow(true, unitCountLookup, proList, i, "stkPro.id.price.unitId.unit.");

				MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", "desc", this.getFTName(), "bDesc", rowIndex, i, true);
				MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", this.getFTName(), "dDesc", rowIndex, i, true);
				TradeBeanUtil.generateLOT(rowIndex, stt);
				MacUtil.genSubFooterkey(rowIndex, stt);

				this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
			}
		}
		MacBeanUtil.assignDualUnit(this.getBeId(), this.getMainFooter(), rowIndexs);
		// Book stock, differences and genType are computed for the range before prices are
		// fetched, so those are set when prices arrive.
		this.reload_all_product(beginIndex, rowIndex);

		// load prices for all added rows in one call
		String ucOrigin = ConvertLib.toString(this.getVariable("upOrigin"));
		String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));

		// A single price request covers all collected rows. With a nonzero header rate the up path
		// is applied to each row; with rate 0 only the desc path is.
		SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(stt, rowIndexs), ucOrigin, descOrigin,
				this.getPriceJSONPraram());

		for (int i : rowIndexs) {

			if (priceList != null) {
				if (this.getMainData().getDouble(1, "rate") != 0) {
					this.getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
				} else {
					this.getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
		}
		// The pending partial updates are dropped because the whole table is reloaded next.
		eTable.getPartialUpdateList().clear();
		MacWebUtil.reloadEditTable("mainFooter");
	}

	/**
	 * rowIndex 0 means every row. On a five-row footer, 0 covers rows 1..5 and 3 covers row 3
	 * only.
	 */
	public void reload_all_product(int rowIndex) {
		int s = 1;
		int e = this.getMainFooter().size();
		if (rowIndex != 0) {
			s = rowIndex;
			e = rowIndex;
		}
		reload_all_product(s, e);
	}

	/**
	 * Fetches book stock for rows s..e, matches each row by product, lot and location, and then
	 * recomputes differences and genType for the same range.
	 */
	public void reload_all_product(int s, int e) {

		SqlTable footer = this.getMainFooter();
		SqlTable myTable = getSt_stock(s, e);
		TableStaticIndexAdapter myTableIndex = null;
		if (myTable != null && myTable.size() > 0) {
			// index stock rows by product, lot number and location
			myTableIndex = new TableStaticIndexAdapter(myTable) {
				@Override
				public String getIndexKey() {
					// For product 12, no lot and location 3, the key is "12^v^0^v^3". The footer
					// is looked up with the same format.
					return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "lotNoId") + "^v^" + src.getLong(srcRow, "locId");
				}
			};
			myTableIndex.action();
		}
		for (int i = s; i <= e; i++) {
			// Reset first, so a row missing from the stock result, or a failed service call that
			// returns null, shows book stock 0 and its whole count becomes the difference.
			footer.setValue(i, "qtyPhy", 0);
			footer.setValue(i, "dualPhy", 0);
			if (myTable != null && myTableIndex != null) {

				int myIndex = myTableIndex.seek(footer.getLong(i, "proId") + "^v^" + footer.getLong(i, "lotNoId") + "^v^" + footer.getLong(i, "locId"));
				if (myIndex > 0) {
					footer.setValue(i, "qtyPhy", myTable.getValue(myIndex, "qty"));

					if (ConvertLib.toBoolean(this.getVariable("isDualUnitEnabled"))) {
						// Only when dual units are enabled: a service dualQty of 8 with dualRatioD
						// 1 and dualRatioN 2 gives dualPhy 4.
						footer.setValue(i, "dualPhy",
								MathLib.round((myTable.getValueNum(myIndex, "dualQty") * footer.getInteger(i, "dualRatioD") / footer.getInteger(i, "dualRatioN")), getDualQtyDecimal()));
					}
				}

			}
			// A counted 36 against book 40 gives -4, which becomes "K" with unit cost 0 as in
			// valueChange.
			footer.setValue(i, "qty", footer.getDouble(i, "qtyCountBasic") - footer.getDouble(i, "qtyPhy"));
			footer.setValue(i, "dualQty", footer.getDouble(i, "dualQtyCount") - footer.getDouble(i, "dualPhy"));
			if (footer.getDouble(i, "qty") < 0) {
				this.assign_up(footer, i, 0.0);
				footer.setValue(i, "genType", "K");
			} else {
				if (this.getType().equals("st") || footer.getInteger(i, "newLotno") == 1) {
					footer.setValue(i, "genType", "OS");
				} else {
					footer.setValue(i, "genType", "K");
				}
			}
		}
	}

	/**
	 * True when any other row has the same proId and locId; the row itself and lot numbers are
	 * ignored. Two rows that both have 0 for product and location also count as duplicates.
	 */
	public boolean check_dup_st(int rowIndex) {
		SqlTable stt = this.getMainFooter();
		long proId = stt.getLong(rowIndex, "proId");
		long locId = stt.getLong(rowIndex, "locId");

		for (int i = 1; i <= stt.size(); i++) {
			if (i != rowIndex) {
				if (proId == stt.getLong(i, "proId") && locId == stt.getLong(i, "locId")) {
					return true;
				}
			}
		}
		return false;
	}

	// fetches the book stock of the footer rows from the stock web service
	private SqlTable getSt_stock(int s, int e) {
		SqlTable mainData = this.getMainData();
		SqlTable footer = this.getMainFooter();

		// beId is taken from the header row, and uId stays 0 when no user is in context.
		final long beId = mainData.getLong(1, "beId");
		long uId = 0;
		final UserDto user = CawContext.getUser();
		if (user != null) {
			uId = user.getUid();
		}

		final String tDate = DateLib.dateToString((Date) mainData.getValue(1, "tDate"));

		// The XML covers only rows s..e, with their proId, lotNoId, locId and unitId.
		final String proList = MacXMLUtil.buildXmlString(footer, new String[]{"proId", "lotNoId", "locId", "unitId"}, s, e);

		StringBuffer path = new StringBuffer();
		// The call is a GET to erp/trdg/stock/getStockTake/<beId>/<uId>, with tDate, proList and
		// type as query parameters. A non-OK or empty response returns null, which
		// reload_all_product treats as no stock.
		path.append("erp/trdg/stock").append("/getStockTake/").append(beId).append("/").append(uId);
		RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
		ws.addQueryParam("tDate", tDate);
		ws.addQueryParam("proList", proList);
		ws.addQueryParam("type", this.getType());
		HttpResponse response = ws.sendRequest();
		if (WsFactory.isResponseOK(response) && response.getEntity() != null) {
			String info = WsFactory.resolveResponse(response);
			// The result rows must carry proId, lotNoId, locId, qty and dualQty, which
			// reload_all_product reads.
			return MacJSONUtil.jsonToObject(info, SqlTable.class);
		} else {
			return null;
		}
	}

	public abstract String getType();

	public abstract String getRTName();

	public void reload_price_one_pro(SqlTable stt, int rowIndex) {
		String ucOrigin = ConvertLib.toString(this.getVariable("upOrigin"));
		String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
		// "K" rows with qty at or below 0 keep their unit cost, which valueChange and
		// reload_all_product set to 0.
		if (stt.getString(rowIndex, "genType").equals("K") && (stt.getDouble(rowIndex, "qty") <= 0)) {
			return;
		}

		SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(stt, rowIndex), ucOrigin, descOrigin,
				this.getPriceJSONPraram());

		// A price is applied only when the header rate is nonzero; with rate 0 this row gets
		// nothing.
		if (priceList != null && this.getMainData().getDouble(1, "rate") != 0) {
			this.getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, true);
		}
	}

	public void assign_up(SqlTable stt, int rowIndex, double value) {
		// Every zeroing of unit cost in this class goes through this method.
		stt.setValue(rowIndex, "up", value);
	}

	public String getPriceJSONPraram() {
		JSONObject obj = new JSONObject();
		try {
			// needNetUc is sent with every price request made by this class.
			obj.put("needNetUc", true);
		} catch (Exception e) {
			CawLog.error(e.getMessage());
		}
		return obj.toString();
	}

	@Override
	public int getUpDecimal() {
		// Unit cost decimals follow the entity's unit cost decimal setting.
		return TradeUtil.getUcDecimal(this.getBeId());
	}

	@Override
	public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
		String ucOrigin = ConvertLib.toString(this.controller.getVariable("upOrigin"));
		String descOrigin = ConvertLib.toString(this.controller.getVariable("descOrigin"));
		if (reload || loadUp || loadDesc) {

			SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin,
					this.getPriceJSONPraram());
			if (priceList != null) {

				if (this.getMainData().getDouble(1, "rate") != 0) {
					if (reload || loadUp) {
						this.getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
						this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					}

				}
				if (reload || loadDesc) {
					this.getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void afterCopyExcel(String tableName, int rowIndex, JSONObject extParams) {
		super.afterCopyExcel(tableName, rowIndex, extParams);
		if (tableName.equals(this.getFTName()) && extParams.containsKey("fieldList") && extParams.containsKey("dataList")) {
			List<String> fieldList = JSON.parseArray(extParams.getString("fieldList"), String.class);
			List<String> dataList = JSON.parseArray(extParams.getString("dataList"), String.class);

			if (fieldList.contains("proId") && dataList.size() > 0) {

				SqlTable stt = this.getMainFooter();
				// Starting with "0" keeps the later "in (...)" list from being empty, for example
				// "0,12,15". When proInfo is empty, it stays "0" and no stock unit matches.
				String idList = "0";
				int end = rowIndex + dataList.size() - 1;

				SqlTable proInfo = ErpQueryUtil.getProInfo(stt, this.getBeId());
				if (proInfo != null && proInfo.size() > 0) {
					for (int i = rowIndex; i <= end; i++) {
						idList = idList + "," + stt.getLong(i, "proId");

						final int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, stt, i);
						if (rec != -1) {
							stt.setValue(i, "unitId", proInfo.getValue(rec, "priceId"));
							if (TradeUtil.getUseLotno(this.getBeId())) {
								stt.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth"));
							} else {
								stt.setValue(i, "stkMth", proInfo.getValue(rec, "stkMth2"));
							}

							// A pasted location is kept. Otherwise the product's default is used,
							// or the header location when the product has none.
							if (!fieldList.contains("locId")) {
								if (proInfo.getLong(rec, "locId") != 0) {
									stt.setValue(i, "locId", proInfo.getValue(rec, "locId"));
								} else {
									stt.setValue(i, "locId", this.getMainData().getValue(1, "locId"));
								}
							}
						}
					}
				}

				// stock unit of each pasted product
				List<FormatCond> conds = new ArrayList<>();
				List<String> extra = new ArrayList<>();
				extra.add("proUnit.hId");
				// Each product's stock unit is its proUnit row with stkUnit = 1. hId is matched
				// against the footer proId.
				conds.add(MacUtil.simpleCond("#proUnit#.hId in (" + idList + ") and #proUnit#.stkUnit = 1"));
				SqlTable priceTable = ErpQueryUtil.searchWsData(
						this.getBeId(),
						"proUnit",
						extra,
						conds,
						false);
				if (priceTable != null && priceTable.size() > 0) {
					for (int i = rowIndex; i <= end; i++) {
						final int rec = MacSqlTableLib.seek(priceTable, new String[]{"hId"}, stt, new String[]{"proId"}, i);
						if (rec != -1) {
							stt.setValue(i, "unitCount", priceTable.getValue(rec, "id"));
							stt.setValue(i, "ratioD", priceTable.getValue(rec, "ratioD"));
							stt.setValue(i, "ratioN", priceTable.getValue(rec, "ratioN"));
						}
					}
				}

				List<Long> dualUnitIdList = new ArrayList<>();
				for (int i = rowIndex; i <= end; i++) {
					dualUnitIdList.add(stt.getLong(i, "dualUnitId"));
				}
				SqlTable dualUnitTable = ErpQueryUtil.searchData(this.getBeId(), "proDualUnit", dualUnitIdList, false);
				if (dualUnitTable != null && dualUnitTable.size() > 0) {
					for (int i = rowIndex; i <= end; i++) {
						int rec = MacSqlTableLib.seek(dualUnitTable, new String[]{"id"}, stt, new String[]{"dualUnitId"}, i);
						if (rec != -1) {
							stt.setValue(i, "dualRatioD", dualUnitTable.getValue(rec, "ratioD"));
							stt.setValue(i, "dualRatioN", dualUnitTable.getValue(rec, "ratioN"));
						}
					}
				}

				// Basic quantities are computed only when counts were pasted, with the same
				// conversion as in valueChange.
				if (fieldList.contains("qtyCount")) {
					for (int i = rowIndex; i <= end; i++) {
						stt.setValue(i, "qtyCountBasic", MathLib.round(stt.getDouble(i, "qtyCount") //
								* stt.getInteger(i, "ratioN") / stt.getInteger(i, "ratioD"), getQtyDecimal()));
					}
				}

				if (fieldList.contains("lotno")) {
					String lotnoList = "";
					for (int i = rowIndex; i <= end; i++) {
						// Lot fields are cleared on rows whose product does not use lot numbers.
						// The others become tuples such as (12,'A1') or (12,'A1','L9'), with
						// single quotes doubled.
						if (!stt.getBoolean(i, "useLotno")) {
							stt.setValue(i, "lotno", "");
							stt.setValue(i, "lotnoLot", "");
							stt.setValue(i, "lotNoId", 0);
						} else if (stt.getLong(i, "proId") > 0) {
							if (fieldList.contains("lotnoLot")) {
								lotnoList = lotnoList + (lotnoList.isEmpty() ? "" : ",") + "(" + stt.getLong(i, "proId") + ",'" + stt.getString(i, "lotno").replaceAll("'", "''")
										+ "','" + stt.getString(i, "lotnoLot").replaceAll("'", "''") + "')";
							} else {
								lotnoList = lotnoList + (lotnoList.isEmpty() ? "" : ",") + "(" + stt.getLong(i, "proId") + ",'" + stt.getString(i, "lotno").replaceAll("'", "''") + "')";
							}
						}
					}
					if (!lotnoList.isEmpty()) {
						String fields = (fieldList.contains("lotnoLot") ? "(proId, lotno, lotnoLot)" : "(proId, lotno)");
						SqlTable lotnoInfo = ErpQueryUtil.searchDataByCond("lotcost", "beId = " + this.getBeId() + " and " + fields + " in (" + lotnoList + ")");
						// When no lotcost row matches at all, nothing below runs and the pasted
						// lot values stay. When some match, rows without a match have their lot
						// fields cleared.
						if (lotnoInfo != null && lotnoInfo.size() > 0) {
							lotnoInfo.addDupCol("id", "lotNoId");
							for (int i = rowIndex; i <= end; i++) {
								int rec = MacSqlTableLib.seek(lotnoInfo, (fieldList.contains("lotnoLot") ? new String[]{"proId", "lotno", "lotnoLot"} : new String[]{"proId", "lotno"}), stt, i);
								if (rec != -1) {
									// A matched lot is an existing one, so newLotno is 0, which
									// affects genType in reload_all_product.
									stt.setValue(i, "lotNoId", lotnoInfo.getLong(rec, "id"));
									stt.setValue(i, "newLotno", 0);
									TradeBeanUtil.assignedLotnoFieldValue(stt, i, lotnoInfo, rec);
								} else {
									stt.setValue(i, "lotno", "");
									stt.setValue(i, "lotnoLot", "");
									stt.setValue(i, "lotNoId", 0);
									stt.setValue(i, "newLotno", 0);
								}
							}
						}
					}
				}

				// Book stock, differences and genType are finally recomputed for the pasted range
				// only.
				this.reload_all_product(rowIndex, end);
			}
		}
	}

}
