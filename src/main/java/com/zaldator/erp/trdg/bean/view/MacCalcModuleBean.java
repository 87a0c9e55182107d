/*
 * Drives the editing screen of a trade document whose lines may carry lot numbers, catch weights,
 * dual units and a discount table, and keeps those child tables in step with the product lines.
 * The module's parameters name the lot, discount and catch-weight tables, and `initialized` stores
 * those names as view variables that every table getter reads back. Lot rows are edited in one of
 * three ways. The footer row can hold its own lot columns. A dialog can return a set of lot rows
 * that replaces those of one `footerKey`. The in-page `showLotnoTable` can be flushed into the lot
 * table by `updateLotnoTable` before saving. After each lot change the footer quantity is checked
 * against the lot total, raised to it or given an outstanding `lotnoOutQty`, and the unit price is
 * then recalculated through the calc delegate. Lifecycle hooks (`afterCreated`, `afterRead`,
 * `afterRefresh`) re-run `initTradeModule`, which rebuilds the shared view variables and the empty
 * in-page lot table.
 */
package com.zaldator.erp.trdg.bean.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Abstract base for trade modules that need quantity, lot and price calculations; it also serves
 * as the calculate helper handed to `MacCalcDelegateImpl`. Price reloading, invoice totals and
 * discount totals are empty hooks here, left for subclasses to fill.
 */
public abstract class MacCalcModuleBean extends TradeModuleBean implements IMacCalculateHelper {

	private static final long serialVersionUID = 1L;

	/**
	 * Working copy of the lot rows for a single footer line, bound to the page through the
	 * `showLotnoTable` view variable. It is recreated by `initLotnoTableStru`, filled from the
	 * main lot table by `resetShowLotnoTable` and written back by `updateLotnoTable`.
	 */
	protected SqlTable showLotnoTable;

	/**
	 * 1-based footer row that `showLotnoTable` belongs to; 0 means no row. `initTradeModule`
	 * resets it to 0, and `updateLotnoTable` does nothing while it is 0.
	 */
	private int editFooterIndex;

	/**
	 * Registers the calc delegate and copies the optional module parameters `mainLotno`,
	 * `mainDisc` and `mainCw` into view variables. If a key is absent its variable is never set,
	 * so `getLTName`, `getDiscTName` and `getCwName` return null and the matching table features
	 * stay off.
	 */
	@Override
	protected void initialized() {
		super.initialized();

		// Stored as a view variable rather than a field; `getCalcDelegate` casts it back, so every
		// calculation call depends on this step having run first.
		setVariable("calcDelegate", new MacCalcDelegateImpl(getController(), this));

		// The module definition can be missing, in which case no table names are registered.
		Module module = CawGlobal.getModule(getModuleController().getModule());
		if (module != null) {
			if (module.getParam().containsKey("mainLotno")) {
				setVariable("mainLotnoName", (Serializable) module.getParam().get("mainLotno"));
			}
			if (module.getParam().containsKey("mainDisc")) {
				setVariable("mainDiscName", (Serializable) module.getParam().get("mainDisc"));
			}
			if (module.getParam().containsKey("mainCw")) {
				setVariable("mainCwName", (Serializable) module.getParam().get("mainCw"));
			}
		}
	}

	/**
	 * A new document gets the same lot, unit and lookup setup as a loaded one.
	 */
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);

		initTradeModule();
	}

	/**
	 * Re-initialises only when the read action reports success through its `status` flag, which
	 * defaults to false if the action does not carry it.
	 */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			initTradeModule();
		}
	}

	/**
	 * A refresh reloads the entity, so the derived view variables and the in-page lot table are
	 * rebuilt to match it.
	 */
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);

		initTradeModule();
	}

	/**
	 * After Save As, makes lot rows that were marked "new lot" stop pointing at the original
	 * document's lot record. Each such row gets lot id 0 and an empty `lotnoLot`. Its `lotno` is
	 * also cleared unless lot-lot numbering stays in use for that line.
	 */
	@Override
	public void handlerSaveAsAction() {
		super.handlerSaveAsAction();

		if (isUseLotno()) {
			// With a separate lot table the lot rows live there; otherwise the footer rows carry
			// the lot columns themselves.
			SqlTable lotnoTable = getUseLotnoTable() ? getMainLotno() : getMainFooter();
			// Nothing to do without rows or without the `newLotno` and `lotNoId` columns, because
			// the loop below reads both.
			if (lotnoTable == null || lotnoTable.size() <= 0 || (!lotnoTable.isFieldExist("newLotno"))
					|| (!lotnoTable.isFieldExist("lotNoId")))  return;
			// Maps each `footerKey` to its footer row so a lot row can find its footer's
			// `soleLotno` flag. When two rows share a key, the later row wins.
			Map<String, Integer> keyMap = new HashMap<>();
			if (getUseLotnoTable()) {
				for (int rec : getMainFooter()) {
					keyMap.put(getMainFooter().getValueStr(rec, "footerKey"), rec);
				}
			}
			// `SqlTable` rows are 1-based here, running from 1 to `size()`.
			for (int rec = 1; rec <= lotnoTable.size(); rec++) {
				int newLotno = lotnoTable.getInteger(rec, "newLotno");
				String footerKey = lotnoTable.getValueStr(rec, "footerKey");
				// Lot-lot numbering starts from the business-entity setting and is then turned off
				// for footer lines flagged `soleLotno`.
				boolean useLotnoLot = TradeUtil.checkUseLotnoLot(getBeId());
				if (useLotnoLot) {
					if (getUseLotnoTable()) {
						// A lot row whose `footerKey` matches no footer row keeps the
						// business-entity setting unchanged.
						if (keyMap.containsKey(footerKey)) {
							useLotnoLot = !getMainFooter().getBoolean(keyMap.get(footerKey), "soleLotno");
						}
					} else {
						// Without a lot table, `lotnoTable` is the footer itself, so `rec`
						// addresses the same footer row.
						useLotnoLot = !getMainFooter().getBoolean(rec, "soleLotno");
					}
				}
				// Only new-lot rows that still hold a nonzero lot id are reset; rows that pick an
				// existing lot (`newLotno` 0) keep their reference.
				if (newLotno == 1) {
					if (lotnoTable.getLong(rec, "lotNoId") != 0L) {
						lotnoTable.setValue(rec, "lotNoId", 0);
						lotnoTable.setValue(rec, "lotnoLot", "");
						if (!useLotnoLot) {
							lotnoTable.setValue(rec, "lotno", "");
						}
					}
				}
			}
		}

	}

	/**
	 * Rebuilds all per-document view state: module flags, lot info, dual-unit info for the footer
	 * and any `matFooter` table, the account table from the discount table, and the header weight
	 * and measure units. It also recreates an empty `showLotnoTable`, hides the lot panel, clears
	 * `editFooterIndex` and builds one attribute lookup per lot attribute slot from 1 to
	 * `numLotnoAttr`.
	 */
	private void initTradeModule() {
		setVariable("isInventoryModule", isInventoryModule());
		setVariable("useLotno", isUseLotno());
		setVariable("useLotnoTable", getUseLotnoTable());
		prepareLotnoInfo();
		TradeBeanUtil.prepareProDualUnitInfo(getBeId(), getMainFooter());

		Module module = CawGlobal.getModule(getModule());
		if (module != null) {
			if (module.getParam().containsKey("matFooter")) {
				// The material footer named by the module parameter gets the same dual-unit
				// preparation as the main footer.
				TradeBeanUtil.prepareProDualUnitInfo(getBeId(), getEntity().getData(module.getParam().get("matFooter")));
			}
		}

		// `getADisc` returns null when no discount table is configured.
		refreshAccTable(getADisc());
		// Remembers the current header units, so a later `refresh_weightUnit` or
		// `refresh_measUnit` action can tell whether they changed.
		assign_wight_meas_unit();
		// Must run before `isShowLotnoTable` is set false, since `resetShowLotnoTable` and
		// `calcTtlQty` both work on the new table.
		initLotnoTableStru();

		setVariable("isShowLotnoTable", false);
		editFooterIndex = 0;

		for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
			setVariable("lotnoAttr" + i + "Lookup", getAttrLookup(i));
		}
	}

	/**
	 * For inventory modules, prepares lot info on the entity being locked. This covers the product
	 * footer paired with its lot table and the material footer paired with its material lot table.
	 * A pair is processed only when both of its table names are non-empty.
	 */
	@Override
	public void appendLockDateFields(SqlEntity moduleEntity) {
		super.appendLockDateFields(moduleEntity);

		if (TradeUtil.checkInventoryModule(getBeId(), getModule())) {
			// Empty defaults mean "not configured"; the non-empty checks below skip any pair with
			// a missing name.
			String footerName = "", lotnoName = "", matName="", matLotnoName="";
			Module module = CawGlobal.getModule(getModule());
			if (module != null) {
				if (module.getParam().containsKey("mainFooter")) {
					footerName = ConvertLib.toString(module.getParam().get("mainFooter"));
				}
				if (module.getParam().containsKey("mainLotno")) {
					lotnoName = ConvertLib.toString(module.getParam().get("mainLotno"));
				}
				if (module.getParam().containsKey("matFooter")) {
					matName = ConvertLib.toString(module.getParam().get("matFooter"));
				}
				if (module.getParam().containsKey("matLotno")) {
					matLotnoName = ConvertLib.toString(module.getParam().get("matLotno"));
				}
			}
			if ((!StringLib.isEmpty(footerName)) && (!StringLib.isEmpty(lotnoName))) {
				SqlTable footer = moduleEntity.getData(footerName);
				SqlTable lotno = moduleEntity.getData(lotnoName);
				TradeBeanUtil.prepareLotnoInfo(Long.valueOf(getBeId()), getModule(), getModuleController(), footer, lotno);
			}
			if ((!StringLib.isEmpty(matName)) && (!StringLib.isEmpty(matLotnoName))) {
				SqlTable footer = moduleEntity.getData(matName);
				SqlTable lotno = moduleEntity.getData(matLotnoName);
				TradeBeanUtil.prepareLotnoInfo(Long.valueOf(getBeId()), getModule(), getModuleController(), footer, lotno);
			}
		}
	}

	/**
	 * Returns the delegate registered in `initialized`, cast back from its view variable.
	 */
	public IMacCalcDelegate getCalcDelegate() {
		return (IMacCalcDelegate) getVariable("calcDelegate");
	}

	/**
	 * Flushes the in-page lot editor into the main lot table after the parent's checks, so the
	 * saved entity contains the edited lots.
	 */
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
		updateLotnoTable();
	}

	/**
	 * Adds two checks before the parent validation. The header date of an inventory module must
	 * have an effective inventory configuration. A lot number typed into `lotnoTable` without a
	 * lookup pick is checked by `validLotnoInput` against the document code and the row's data.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();

		// The header date field's component id is the main table name followed by `_tDate`.
		if ((getMTName() + "_tDate").equals(component.getId())) {
			if (TradeUtil.checkInventoryModule(getBeId(), getModule()) &&
					(!TradeBeanUtil.chk_inventory_conf(getBeId(), getModule(), (Date) ve.getNewValue()))) {
				MacWebUtil.addValidateMessage(ve.getComponent(), new String[] { "ce01_trdg.effectiveInventoryConfNotExists" });
				return false;
			}
		}

		if (component.getId().equals("lotnoTable")) {
			EditTable eTable = (EditTable) component;
			String columnName = eTable.getCellColumnName();
			if (columnName.equals("lotno")) {
				SqlTable proList = eTable.getLookupResult();
				int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
				// An empty lookup result means the user typed the lot number by hand, so the typed
				// text is validated instead of a picked record.
				if (proList == null || proList.size() == 0){
					return TradeBeanUtil.validLotnoInput(component, getBeId(), getMainData().getValueStr(1, "code"), showLotnoTable, rowIndex, ConvertLib.toString(ve.getNewValue()));
				}
			}
		}

		return super.validateValue(ve);
	}

	/**
	 * Reacts to edits after the parent has handled them, dispatching on the component id. It
	 * covers the header date and units, footer cells, lot-table cells, and the two mutually
	 * exclusive lot filter checkboxes.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();

		if ((getMTName() + "_tDate").equals(component.getId())) {
			// The date check is skipped while the `askClearTranDate` variable is true.
			if (!ConvertLib.toBoolean(getVariable("askClearTranDate")))
				TradeBeanUtil.chk_header_date(this, vce, "mainFooter");
		} else if (isIn(component.getId(), new String[] { getMTName() + "_weightUnit", getMTName() + "_measUnit" })) {
			// The suffix after the underscore is the head field, so an id such as `H_weightUnit`
			// stores the old value under `weightUnit`. That stored value is what the `refresh_*`
			// action compares against later.
			String[] splits = component.getId().split("_");
			setVariable(splits[1], ConvertLib.toString(vce.getOldValue()));
			// Header unit `cbm` switches the dimension labels to centimetres; any other measure
			// unit uses inches.
			if ("cbm".equals(getMainData().getString(1, "measUnit"))) {
				setVariable("lengthLabel", "ce01_core.lengthCm");
				setVariable("widthLabel", "ce01_core.widthCm");
				setVariable("heightLabel", "ce01_core.heightCm");
			} else {
				setVariable("lengthLabel", "ce01_core.lengthIn");
				setVariable("widthLabel", "ce01_core.widthIn");
				setVariable("heightLabel", "ce01_core.heightIn");
			}
			// Weight labels follow the same rule: `kg` gives kilogram labels, anything else pound
			// labels.
			if ("kg".equals(getMainData().getString(1, "weightUnit"))) {
				setVariable("gwLabel", "ce01_trdg.gwKg");
				setVariable("nwLabel", "ce01_trdg.nwKg");
			} else {
				setVariable("gwLabel", "ce01_trdg.gwLb");
				setVariable("nwLabel", "ce01_trdg.nwLb");
			}
			// The footer is redrawn so its column headers show the new labels; the early return
			// skips the remaining branches.
			WebUtil.update(new String[] { "mainFooter" });
			return;
		} else if (component.getId().equals("mainFooter")) {
			EditTable eTable = (EditTable) component;
			String columnName = eTable.getCellColumnName();
			// The edit table reports a row id, which the table model converts into the `SqlTable`
			// row index used below.
			int rowIndex = getTableModel(getFTName()).getRowIndex(eTable.getCellRowid());
			if (columnName.equals("lotno")) {
				SqlTable proList = eTable.getLookupResult();
				// A lookup pick copies lot fields from the first result row. In existing-lot mode
				// (`newLotno` 0) the lot id becomes the picked `st_id`. In new-lot mode the id and
				// `lotnoLot` are reset, so only the number is reused.
				if (proList != null && proList.size() > 0) {
					int newLotNo = getMainFooter().getInteger(rowIndex, "newLotno");
					TradeBeanUtil.assignedLotnoFieldValue(getMainFooter(), rowIndex, proList, 1);
					if (newLotNo == 0) {
						getMainFooter().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
					} else if (newLotNo == 1) {
						getMainFooter().setValue(rowIndex, "lotNoId", 0);
						getMainFooter().setValue(rowIndex, "lotnoLot", "");
					}
				} else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
					TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
				} else {
					if (getMainFooter().getInteger(rowIndex, "newLotno") == 0) {
						getMainFooter().setValue(rowIndex, "lotNoId", 0);
					}
					getMainFooter().setValue(rowIndex, "newLotno", 1);
					getMainFooter().setValue(rowIndex, "lotnoLot", "");
				}
			} else if (columnName.equals("newLotno")) {
				// Toggling new and existing lot clears the old lot data and recomputes the expiry
				// date from the header date. The new flag value is written after those steps.
				TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
				TradeBeanUtil.calcLotnoExpDate(getBeId(), (Date)getMainData().getValue(1, "tDate"), getMainFooter(), rowIndex);
				getMainFooter().setValue(rowIndex, "newLotno", vce.getNewValue());
			} else if (isIn(columnName, new String[] { "qty", "unitId" })) {
				// The outstanding lot quantity is recalculated first, then dual quantities. The
				// catch-weight unit is refreshed only for a unit change.
				getCalcDelegate().calc_a_mainfooter_lotnoOutQty(rowIndex);
				// A unit cleared to 0 also removes the pack details tied to it.
				if (columnName.equals("unitId") && ConvertLib.toLong(vce.getNewValue()).longValue() == 0L) {
					TradeBeanUtil.clearProPack(getMainFooter(), rowIndex);
				}

				getCalcDelegate().refresh_dual_qty_field(getMainFooter(), rowIndex);

				if (columnName.equals("unitId"))
					getCalcDelegate().refresh_catch_weight_unit(getMainFooter(), rowIndex, getMainCw());
			} else if (isIn(columnName, new String[] { "dualUnitId" })) {
				getCalcDelegate().refresh_dual_qty_field(getMainFooter(), rowIndex);
				getCalcDelegate().refresh_catch_weight_dualUnit(getMainFooter(), rowIndex, getMainCw());
			} else if (columnName.equals("amt")) {
				// With recalc-up enabled, editing the amount back-solves the unit price as amt /
				// qty / (1 − disc/100). For example, amount 90, quantity 10 and 10% discount give
				// 90 / 10 / 0.9 = 10. The guards skip qty 0 and a 100% discount, which would
				// divide by zero, and a negative result is stored as 0.
				if (TradeUtil.isRecalcUp(getBeId())) {
					double qty = getMainFooter().getDouble(rowIndex, getInChargeQtyField());
					double disc = getMainFooter().getDouble(rowIndex, "disc");
					if (disc != 100d && qty != 0.0d) {
						double up = getMainFooter().getDouble(rowIndex, "amt") / qty / (1.0d - disc / 100.0d);
						up = MathLib.round(up, getUpDecimal());
						getMainFooter().setValue(rowIndex, getFooterUpField(), (up < 0.0) ? 0.0 : up);
					}
				}
			} else if ((columnName.equals("locId"))
					&& ConvertLib.toLong(vce.getOldValue()).longValue() != 0L
					&& TradeUtil.checkStkOutByEntity(getEntity(), getBeId(), getModule())) {
				// For stock-out documents, moving a line away from a previously set location
				// invalidates its lots. The lot fields are cleared, the expiry date is recomputed,
				// and every lot-table row sharing the line's `footerKey` is deleted.
				TradeBeanUtil.clearLotnoInfo(getMainFooter(), rowIndex);
				TradeBeanUtil.calcLotnoExpDate(getBeId(), (Date) getMainData().getValue(1, "tDate"), getMainFooter(), rowIndex);
				SqlTable mLotno = getMainLotno();
				if (mLotno != null && mLotno.size() > 0) {
					ITableDelete delete = new TableDeleteAdapter(mLotno) {
						@Override
						public boolean condition() {
							return src.getValueStr(srcRow, "footerKey").equals(getMainFooter().getValueStr(rowIndex, "footerKey"));
						}

					};
					delete.action();
				}
			}
		} else if (component.getId().equals("lotnoTable")) {
			// The same lot handling applied to the in-page lot editor's rows instead of footer
			// rows.
			EditTable eTable = (EditTable) component;
			String columnName = eTable.getCellColumnName();
			int rowIndex = getTableModel(getLTName()).getRowIndex(eTable.getCellRowid());
			if (columnName.equals("lotno")) {
				SqlTable proList = eTable.getLookupResult();
				if (proList != null && proList.size() > 0) {
					int newLotNo = showLotnoTable.getInteger(rowIndex, "newLotno");
					TradeBeanUtil.assignedLotnoFieldValue(showLotnoTable, rowIndex, proList, 1);
					if (newLotNo == 0) {
						showLotnoTable.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
					} else if (newLotNo == 1) {
						showLotnoTable.setValue(rowIndex, "lotNoId", 0);
						showLotnoTable.setValue(rowIndex, "lotnoLot", "");
					}
				}else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
					TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
				} else {
					if (showLotnoTable.getInteger(rowIndex, "newLotno") == 0) {
						showLotnoTable.setValue(rowIndex, "lotNoId", 0);
					}
					showLotnoTable.setValue(rowIndex, "newLotno", 1);

				}
			} else if (columnName.equals("newLotno")) {
				TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
				TradeBeanUtil.calcLotnoExpDate(getBeId(), (Date)getMainData().getValue(1, "tDate"), showLotnoTable, rowIndex);
				showLotnoTable.setValue(rowIndex, "newLotno", vce.getNewValue());
			} else if (isIn(columnName, new String[] { "qty", "unitId" })) {
				// Any qty or unit change re-totals the lots in the footer row's unit. If the
				// footer quantity is below that total it is raised to it, with outstanding 0 and
				// the price recalculated. Otherwise outstanding = qty − total: footer 10 with lots
				// totalling 4 gives `lotnoOutQty` 6, while footer 10 with lots totalling 12 makes
				// qty 12.
				double ttlQty = calcTtlQty(getMainFooter().getLong(editFooterIndex, "proId"), getMainFooter().getLong(editFooterIndex, "unitId"));
				if (!(getMainFooter().getDouble(editFooterIndex, "qty") >= ttlQty) && ttlQty != 0.0) {
					getMainFooter().setValue(editFooterIndex, "qty", ttlQty);
					getMainFooter().setValue(editFooterIndex, "lotnoOutQty", 0);
					getCalcDelegate().calc_a_mainfooter_up(editFooterIndex);
				} else
					getMainFooter().setValue(
							editFooterIndex,
							"lotnoOutQty",
							MathLib.round(getMainFooter().getDouble(editFooterIndex, "qty") - ttlQty, getQtyDecimal()));
				// Only the edited footer row is redrawn, through the footer component when it is
				// on the page.
				UIComponent comp = WebUtil.findComponent("mainFooter");
				if (comp != null) {
					((EditTable) comp).fireTableRowUpdate(getTableModel(getFTName()).getRowId(editFooterIndex));
					MacWebUtil.partialUpdateEditTable((EditTable) comp);
				}
			} else if ((columnName.equals("locId"))
					&& ConvertLib.toLong(vce.getOldValue()).longValue() != 0L
					&& TradeUtil.checkStkOutByEntity(getEntity(), getBeId(), getModule())) {
				TradeBeanUtil.clearLotnoInfo(showLotnoTable, rowIndex);
				TradeBeanUtil.calcLotnoExpDate(getBeId(), (Date) getMainData().getValue(1, "tDate"), showLotnoTable, rowIndex);
			}
		} else if (component.getId().equals("showLotnownz")) {
			// Checking "non-zero" unchecks "positive"; the branch below does the reverse, so at
			// most one lot filter is ticked after a change.
			if (ConvertLib.toBoolean(vce.getNewValue())) {
				setVariable("showLotnowpos", false);
				WebUtil.update(new String[]{"showLotnowpos"});
			}
		} else if (component.getId().equals("showLotnowpos")) {
			if (ConvertLib.toBoolean(vce.getNewValue())) {
				setVariable("showLotnownz", false);
				WebUtil.update(new String[]{"showLotnownz"});
			}
		}
	}

	/**
	 * Shapes the stock lookups. For the `lotcost` lot search it adds the entity, transaction,
	 * product, location and date filters, plus the sole-lot, dual-unit and virtual-department
	 * variants. For the `proUnit` lookup in the lot editor it restricts the choices to units that
	 * are valid on the relevant date.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();

		if (event.getStSearch().equals("lotcost")) {
			// System transactions are excluded, and the current document's id and date are passed
			// so the search can compute balances as of that date.
			appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
			appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
			param.addParam("beId", getBeId() + "");
			param.addParam("tranType", getModule());
			param.addParam("tranId", getMainData().getValueStr(1, "id"));
			param.addParam("asAt", getMainData().getValueStr(1, "tDate"));

			// Footer rows also restrict candidates to lots dated on or before the document date.
			if (event.getComponentId().equals("mainFooter")) {
				int index = event.getLookupAction().getRowIndex();
				appendConds.add(ErpQueryUtil.simpleCond("proId", "=", getMainFooter().getValueStr(index, "proId")));
				appendConds.add(ErpQueryUtil.simpleCond("tranDate", "<=", getMainData().getValueStr(1, "tDate")));
				int newLotNo = getMainFooter().getInteger(index, "newLotno");

				param.addParam("locId", getMainFooter().getValueStr(index, "locId"));
				param.addParam("proId", getMainFooter().getValueStr(index, "proId"));

				// When neither the entity nor the line enforces sole lots, the lookup switches to
				// the duplicate-allowing search, and the format is reset to match it.
				if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno")
						&& !getMainFooter().getBoolean(index, "soleLotno")) {
					event.getLookupAction().setLookupType("lotcostDup");
					param.setStSearch("lotcostDup");
					param.setFormat(null);
				}

				// The suffix is appended to whatever search is now active: `lotcost` becomes
				// `lotcostDual`, and `lotcostDup` becomes `lotcostDupDual`.
				if (TradeUtil.isDualUnitEnabled(getBeId())) {
					String stSearch = param.getStSearch() + "Dual";
					event.getLookupAction().setLookupType(stSearch);
					param.setStSearch(stSearch);
					param.setFormat(null);
				}
				if (TradeUtil.useVirDeptLotno(getBeId())
						&& getMainData().isFieldExist("virDeptId")) {
					// With lots kept per virtual department, only lots whose stock movement
					// carries the header's `virDeptId` qualify.
					appendConds.add(ErpQueryUtil
							.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType "
									+ "and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "
									+ getMainData().getLong(1, "virDeptId") + ")"));
				}
				// returns from a source document only offer the lots of that document (of an invoice loaded from a note, the note's)
				if (((getModule().equals("sret") && isIn(getMainFooter().getValueStr(index, "sourceType"), new String[]{"dn", "siso"}))
						|| (getModule().equals("pret") && isIn(getMainFooter().getValueStr(index, "sourceType"), new String[]{"an", "pi"})))
						&& getMainFooter().getLong(index, "sourceId") > 0L) {
					// The `sourceId > 0` check keeps lines without a real source from being
					// limited to an empty set.
					appendConds.add(ErpQueryUtil
							.simpleCond("exists(select 1 from allstock where (allstock.tranType = '"
									+ getMainFooter().getValueStr(index, "sourceType") + "' and allstock.tranId = "
									+ getMainFooter().getLong(index, "sourceId") + TradeBeanUtil.invoiceNoteStockCond(getMainFooter()
									.getValueStr(index, "sourceType"), getMainFooter().getLong(index, "sourceId")) + ") and allstock.proId = "
									+ getMainFooter().getValueStr(index, "proId") + " and allstock.lotNoId = #lotcost#.id"
									+ ")"));
				}

				// The positive and non-zero filters come from the checkboxes. A new lot has no
				// stock yet, so both filters are turned off for it.
				boolean positive = ConvertLib.toBoolean(getController().getVariable("showLotnowpos"));
				boolean nonzero = ConvertLib.toBoolean(getController().getVariable("showLotnownz"));

				if (newLotNo == 1) {
					positive = false;
					nonzero = false;
				}

				param.addParam("positive", positive);
				param.addParam("nonzero", nonzero);

			} else if (event.getComponentId().equals("lotnoTable")) {

				// Lot-editor rows filter by product only; location and product still go to the
				// search as parameters.
				int index = event.getLookupAction().getRowIndex();
				appendConds.add(ErpQueryUtil.simpleCond("proId", "=", showLotnoTable.getValueStr(index, "proId")));

				int newLotNo = showLotnoTable.getInteger(index, "newLotno");

				param.addParam("locId", showLotnoTable.getValueStr(index, "locId"));
				param.addParam("proId", showLotnoTable.getValueStr(index, "proId"));

				if (!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno")
						&& !showLotnoTable.getBoolean(index, "soleLotno")) {
					event.getLookupAction().setLookupType("lotcostDup");
					param.setStSearch("lotcostDup");
					param.setFormat(null);
				}
				if (TradeUtil.isDualUnitEnabled(getBeId())) {
					String stSearch = param.getStSearch() + "Dual";
					event.getLookupAction().setLookupType(stSearch);
					param.setStSearch(stSearch);
					param.setFormat(null);
				}
				if (TradeUtil.useVirDeptLotno(getBeId())
						&& getMainData().isFieldExist("virDeptId")) {
					appendConds.add(ErpQueryUtil
							.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType "
									+ "and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "
									+ getMainData().getLong(1, "virDeptId") + ")"));
				}
				boolean positive = ConvertLib.toBoolean(getController().getVariable("showLotnowpos"));
				boolean nonzero = ConvertLib.toBoolean(getController().getVariable("showLotnownz"));
				if (newLotNo == 1) {
					positive = false;
					nonzero = false;
				}
				param.addParam("positive", positive);
				param.addParam("nonzero", nonzero);
			}
		} else if (event.getLookupAction().getFrom().equals("unitId")
				&& event.getLookupAction().getLookupType().equals("proUnit")
				&& event.getComponentId().equals("lotnoTable")) {

			// Units are limited to the editor's product (`lotnoProId`) and to unexpired unit rows.
			appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=",
					ConvertLib.toLong(getVariable("lotnoProId")) + ""));
			appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));


			// The unit must be effective on a date. Lines sourced straight from a product use the
			// header date. Lines from another document use that document's `tDate`, when the
			// source module's main table has one, through a subquery on `sourceId`.
			String tDate = getMainData().getValueStr(1, "tDate");
			String sourceType = getMainFooter().getValueStr(editFooterIndex, "sourceType");
			if (sourceType.equals("pro")) {
				appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
				appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
			} else {
				// An empty module name means no flow module is known for this source type, and the
				// condition falls back to the header date.
				String moduleName = BsFlowUtil.getBsFlowModule(getModule(), sourceType);
				if(!moduleName.isEmpty()) {
					String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
					if (CawGlobal.getDDTable(mainTableName) != null &&
							CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
						appendConds.add(ErpQueryUtil.simpleCond("(select tDate from "
								+ mainTableName
								+ " where id = " + getMainFooter().getLong(editFooterIndex, "sourceId")
								+ ") between #proUnit#.effDate and #proUnit#.endDate"));
					} else {
						appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
						appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
					}
				}else{
					appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
					appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
				}
			}
		}
	}

	/**
	 * Handles toolbar and row actions: location stock view, opening the lot dialog or the
	 * catch-weight dialog for one footer row, and re-converting footer lines after a header unit
	 * change.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();

		if (command.equals("viewLocLvl") && (vae.getComponent() instanceof EditTable)) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			TradeWebUtil.view_location_stock_level(rowIndex,
					new String[] { getFTName(), getSourceKeyLookupType(getMainFooter().getValueStr(rowIndex, "sourceType")) });
		} else if ("lotNoTable".equals(command) && (vae.getComponent() instanceof EditTable)
				&& ((EditTable) vae.getComponent()).getTableName().equals(getFTName())) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String footerKey = getMainFooter().getValueStr(rowIndex, "footerKey");

			// `genEmptyTable` gives an empty table with the lot table's structure, which is then
			// filled with only the clicked line's lots as the dialog's starting data.
			SqlTable lotnoTable = getMainLotno().genEmptyTable();

			ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, getMainLotno()) {

				@Override
				public boolean condition() {
					return getMainLotno().getValueStr(incRow, "footerKey").equals(footerKey);
				}
			};
			lotnoAppend.action();

			// A second location (`alocId`) is passed only for moving modules whose footer has that
			// column; otherwise 0.
			long alocId = (TradeUtil.isMovingModule(getModule()) && getMainFooter().isFieldExist("alocId")) ? getMainFooter()
					.getLong(rowIndex, "alocId") : 0L;

			// For lines from quality control, in modules that keep stock at the QC source, the
			// lots must cover the passed quantity rather than the ordered one.
			String qtyField = "qty";
			if(getMainFooter().getValueStr(rowIndex, "sourceType").equals("qc")){
				boolean hasQcSourceStock = TradeUtil.isHasQcSourceStock(getModule());
				if(hasQcSourceStock){
					qtyField = "passQty";
				}
			}
			// Subclasses can add keys through `getLTDialogJSONParam`; the dual-unit fields are
			// always added on top.
			JSONObject json = getLTDialogJSONParam();
			json.put("dualQty", getMainFooter().getDouble(rowIndex, "dualQty"));
			json.put("dualUnitId", getMainFooter().getLong(rowIndex, "dualUnitId"));
			json.put("dualUnitNeed", getMainFooter().getBoolean(rowIndex, "dualUnitNeed"));

			TradeWebUtil.edit_lotno_table("mainFooter", getFTName(), getLTName(), Long.valueOf(getBeId()), getMenuCode(),
					getMainData().getValueStr(1, "code"), getMainData().getValueStr(1, "tDate"), rowIndex, footerKey,
					Long.valueOf(getMainFooter().getLong(rowIndex, "proId")), 
					Long.valueOf(getMainFooter().getLong(rowIndex, "locId")), Long.valueOf(alocId),
					Long.valueOf(getMainFooter().getLong(rowIndex, "unitId")),
					Double.valueOf(getMainFooter().getDouble(rowIndex, qtyField)), 
					lotnoTable, Boolean.valueOf(getMainFooter().getBoolean(rowIndex, "soleLotno")),
					getMainFooter().getValueStr(rowIndex, "sourceType"),
					Long.valueOf(getMainFooter().getLong(rowIndex, "sourceId")), 
					Long.valueOf(getMainData().getLong(1, "id")),
					Boolean.valueOf(ConvertLib.toBoolean(getVariable("showLotnowpos"))), 
					Boolean.valueOf(ConvertLib.toBoolean(getVariable("showLotnownz"))),
					json);
		} else if ("catchWeight".equals(command) && (vae.getComponent() instanceof EditTable)
				&& ((EditTable) vae.getComponent()).getTableName().equals(getFTName())) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			String footerKey = getMainFooter().getValueStr(rowIndex, "footerKey");
			// Without a catch-weight table configured, the action does nothing.
			if (getMainCw() != null) {
				SqlTable cwTable = getMainCw().genEmptyTable();

				ITableAppend lotnoAppend = new TableAppendAuto(cwTable, getMainCw()) {

					@Override
					public boolean condition() {
						return getMainCw().getValueStr(incRow, "footerKey").equals(footerKey);
					}
				};
				lotnoAppend.action();

				TradeWebUtil.edit_catch_weight_table("mainFooter", getFTName(), getBeId(), getMenuCode(), getCwName(),
						getMainFooter().getValueStr(rowIndex, "catchWeightUnit"), getMainData().getValueStr(1, "tDate"),
						rowIndex, footerKey, getMainFooter().getLong(rowIndex, "proId"),
						getMainFooter().getLong(rowIndex, "unitId"), getMainFooter().getValueNum(rowIndex, "qty"),
						getMainFooter().getLong(rowIndex, "dualUnitId"), getMainFooter().getValueNum(rowIndex, "dualQty"),
						cwTable, null);
			}
		} else if (command.equals("refresh_weightUnit") || command.equals("refresh_measUnit")) {
			// The command suffix names the head field, e.g. `refresh_weightUnit` gives
			// `weightUnit`. The footer is converted only when the header value differs from the
			// one stored, and the stored value is then updated so a repeat action does nothing.
			String[] splits = command.split("_");
			String headUnit = getMainData().getString(1, splits[1]);
			if (!headUnit.equals(getVariable(splits[1]))) {
				setVariable(splits[1], headUnit);
				ProPackUtil.changeHeadUnit(getMainFooter(), headUnit, splits[1]);
				MacWebUtil.reloadEditTable("mainFooter");
			}
		}
	}

	/**
	 * Extension point for extra lot-dialog parameters; returns a new empty object here.
	 */
	public JSONObject getLTDialogJSONParam() {
		return new JSONObject();
	}

	/**
	 * Applies the result of a closed lot dialog or catch-weight dialog to the footer row it was
	 * opened for. Only OK closes are handled, and only when the returned table name matches this
	 * module's table.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();

		String dialogName = dialog.getDialogName();
		if ("lotNoTable".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				String compId = ConvertLib.toString(retMap.get("compId"));
				String footerName = ConvertLib.toString(retMap.get("footerName"));
				String lotnoName = ConvertLib.toString(retMap.get("lotnoName"));

				// Another table's lot dialog may share this callback, so results for other lot
				// tables are ignored.
				if (!lotnoName.equals(getLTName())) return;
				SqlTable footerTable = getEntity().getData(footerName);
				SqlTable lotnoTable = getEntity().getData(lotnoName);
				
				if (StringLib.isEmpty(compId) || lotnoTable == null || footerTable == null) return;

				SqlTable lookupResult = (SqlTable) retMap.get("data");
				final int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
				final String footerKey = ConvertLib.toString(retMap.get("footerKey"));
				final double ttlQty = ConvertLib.toDouble(retMap.get("ttlQty"));
				final double ttlDualQty = ConvertLib.toDouble(retMap.get("ttlDualQty"));

				// The returned rows replace the footer line's lots: all rows with its `footerKey`
				// are deleted, then the dialog's rows are appended.
				ITableDelete delete = new TableDeleteAdapter(lotnoTable) {

					@Override
					public boolean condition() {
						return lotnoTable.getValueStr(srcRow, "footerKey").equals(footerKey);
					}
				};
				delete.action();

				ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, lookupResult) {

					@Override
					public boolean condition() {
						// Only rows with a nonzero quantity are kept, and each must either have a
						// lot number or be marked new.
						return ((!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno"))) || lookupResult
								.getInteger(incRow, "newLotno") == 1) && lookupResult.getDouble(incRow, "qty") != 0;
					}
				};
				lotnoAppend.action();

				
				String qtyField = "qty";
				if(footerTable.getValueStr(rowIndex, "sourceType").equals("qc")){
					boolean hasQcSourceStock = TradeUtil.isHasQcSourceStock(getModule());
					if(hasQcSourceStock){
						qtyField = "passQty";
					}
				}
				double curQty = footerTable.getDouble(rowIndex, qtyField);
				double curDualQty = footerTable.getDouble(rowIndex, "dualQty");
				// Magnitudes are compared so that negative quantities work too. Footer −5 against
				// lots −8 gives 5 < 8, so the footer becomes −8 with outstanding 0 and the price
				// is recalculated. Footer 10 against lots 4 keeps 10 and sets outstanding 6.
				if (!(MathLib.abs(curQty) >= MathLib.abs(ttlQty)) && ttlQty != 0.0) {
					footerTable.setValue(rowIndex, qtyField, ttlQty);
					footerTable.setValue(rowIndex, "lotnoOutQty", 0);
					footerTable.setValue(rowIndex, "dualQty", ttlDualQty);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				} else {
					footerTable.setValue(
							rowIndex,
							"lotnoOutQty",
							MathLib.round(footerTable.getDouble(rowIndex, qtyField) - ttlQty,
									getQtyDecimal()));
					// The dual quantity is taken from the lots when the main quantities match
					// exactly, or when the lots hold more dual quantity than the line.
					if (((MathLib.abs(curQty) == MathLib.abs(ttlQty))
							|| (MathLib.abs(curDualQty) < MathLib.abs(ttlDualQty)))) {
						footerTable.setValue(rowIndex, "dualQty", ttlDualQty);
					}
				}
				
				// A line with no location takes it from its first lot row.
				if (footerTable.getLong(rowIndex, "locId") == 0) {
					for (int i : lotnoTable) {
						if (lotnoTable.getValueStr(i, "footerKey").equals(footerKey)) {
							footerTable.setValue(rowIndex, "locId", lotnoTable.getLong(i, "locId"));
							break;
						}
					}
				}
				
				// The component id sent with the dialog identifies which edit table must redraw
				// the row.
				UIComponent comp = WebUtil.findComponent(compId);
				if (comp != null) {
					((EditTable) comp).fireTableRowUpdate(getTableModel(footerName).getRowId(rowIndex));
					MacWebUtil.partialUpdateEditTable((EditTable) comp);
				}
			}
		} else if ("catchWeightTable".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				String compId = ConvertLib.toString(retMap.get("compId"));
				String footerName = ConvertLib.toString(retMap.get("footerName"));
				String catchWeightName = ConvertLib.toString(retMap.get("catchWeightName"));

				if (!catchWeightName.equals(getCwName())) return;
				SqlTable footerTable = getEntity().getData(footerName);
				SqlTable cwTable = getEntity().getData(catchWeightName);
				
				if (StringLib.isEmpty(compId) || cwTable == null || footerTable == null) return;

				SqlTable lookupResult = (SqlTable) retMap.get("data");
				final int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
				final String footerKey = ConvertLib.toString(retMap.get("footerKey"));
				final double ttlQty = ConvertLib.toDouble(retMap.get("ttlQty"));
				final double ttlDualQty = ConvertLib.toDouble(retMap.get("ttlDualQty"));

				ITableDelete delete = new TableDeleteAdapter(cwTable) {

					@Override
					public boolean condition() {
						return cwTable.getValueStr(srcRow, "footerKey").equals(footerKey);
					}
				};
				delete.action();

				ITableAppend lotnoAppend = new TableAppendAuto(cwTable, lookupResult) {

					@Override
					public boolean condition() {
						// Catch-weight rows need a product and nonzero quantity and dual quantity,
						// or they are dropped.
						return lookupResult.getLong(incRow, "proId") > 0 && lookupResult.getDouble(incRow, "dualQty")!=0 && lookupResult.getDouble(incRow, "qty")!=0 ;
					}
				};
				lotnoAppend.action();
				
				double curQty = footerTable.getDouble(rowIndex, "qty");
				// The quantity is overwritten only when the dialog total is nonzero and differs in
				// magnitude from the line. The outstanding quantity and price are recalculated
				// only after the new quantity is written.
				if (ttlQty != 0.0 && MathLib.abs(curQty) != MathLib.abs(ttlQty)) {
					footerTable.setValue(rowIndex, "qty", ttlQty);
					getCalcDelegate().calc_a_mainfooter_lotnoOutQty(rowIndex);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				double curDualQty = footerTable.getDouble(rowIndex, "dualQty");
				if (ttlDualQty != 0.0 && MathLib.abs(curDualQty) != MathLib.abs(ttlDualQty)) {
					footerTable.setValue(rowIndex, "dualQty", ttlDualQty);
				}
				
				UIComponent comp = WebUtil.findComponent(compId);
				if (comp != null) {
					((EditTable) comp).fireTableRowUpdate(getTableModel(footerName).getRowId(rowIndex));
					MacWebUtil.partialUpdateEditTable((EditTable) comp);
				}
			}
		}
	}

	/**
	 * Runs only when a footer row is deleted and the lot table is a separate table. It recomputes
	 * totals, then deletes the lot rows keyed by the deleted row's `footerKey`, which is read from
	 * the `<table>_footerKey` variable.
	 */
	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);

		if (tableName.equals(getFTName()) && (!getFTName().equals(getLTName()))) {
			calc_invamt();
			if (getMainLotno() != null && getVariable(tableName + "_footerKey") != null) {
				final String myfooterkey = ConvertLib
						.toString(getVariable(tableName + "_footerKey"));
				TableDeleteAdapter delete = new TableDeleteAdapter(getMainLotno()) {
					@Override
					public boolean condition() {
						return myfooterkey.equals(getMainLotno().getString(srcRow, "footerKey"));
					}
				};
				delete.action();
			}
		}
	}

	public boolean isLotnoControlField(String columnName) {
		return TradeBeanUtil.isLotnoControlField(columnName);
	}

	/**
	 * Fills defaults into new rows. Footer rows with inline lot columns get the maximum expiry
	 * date, empty date attributes and the entity's default new-lot flag. Lot-editor rows copy
	 * product, location, unit, key and sole flag from the `lotno*` variables.
	 */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);

		if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
			// With a separate lot table, the footer carries no editable lot columns to default.
			if (!getUseLotnoTable()) {
				if (getMainFooter().isFieldExist("lotnoExpDate")) {
					getMainFooter().setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
				}

				for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
					if (getMainFooter().isFieldExist("lotnoDateAttr" + i)) {
						getMainFooter().setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
					}
				}

				if (getMainFooter().isFieldExist("newLotno")) {
					getMainFooter().setValue(rowIndex, "newLotno", TradeUtil.getDefNewLotno(getBeId(), getModule()));
				}
			}
		} else if (!StringLib.isEmpty(getLTName()) && tableName.equals(getLTName())) {
			showLotnoTable.setValue(rowIndex, "proId", ConvertLib.toLong(getVariable("lotnoProId")));
			showLotnoTable.setValue(rowIndex, "locId", ConvertLib.toLong(getVariable("lotnoLocId")));
			showLotnoTable.setValue(rowIndex, "unitId", ConvertLib.toLong(getVariable("lotnoUnitId")));
			showLotnoTable.setValue(rowIndex, "footerKey", ConvertLib.toString(getVariable("lotnoFooterKey")));
			showLotnoTable.setValue(rowIndex, "soleLotno", ConvertLib.toBoolean(getVariable("lotnoSoleLotno")));

			showLotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());

			for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
				showLotnoTable.setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
			}
		}
	}

	@Override
	public boolean footerCellShowLookupIcon(String tableName, int rowIndex, String columnName) {
		if ((!StringLib.isEmpty(getFTName())) && tableName.equals(getFTName())) {
			if (columnName.equals("lotno")) {
				// `&&` binds tighter than `||`. The icon shows in existing-lot mode, or when
				// neither the entity nor the row enforces a sole lot: `newLotno` 1 with sole lots
				// off and `soleLotno` false still shows it.
				return (getMainFooter().getInteger(rowIndex, "newLotno") == 0)
						|| (!TradeUtil.checkSoleLotno(getBeId()))
						&& (!getMainFooter().getBoolean(rowIndex, "soleLotno"));
			}
		}
		return super.footerCellShowLookupIcon(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerCellRequired(String tableName, String columnName) {
		if ((!StringLib.isEmpty(getFTName())) && tableName.equals(getFTName())) {
			// These lot columns are required whenever present; `footerCellVisible` decides whether
			// they appear at all.
			if (isLotnoControlField(columnName)) {
				if (isIn(columnName, new String[] { "lotno", "lotnoLot", "lotnoExpDate" }))
					return true;
			}
		}
		return super.footerCellRequired(tableName, columnName);
	}


	/**
	 * Decides cell editability for the footer and the lot editor; anything not decided here falls
	 * to the parent.
	 */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if ((!StringLib.isEmpty(getFTName())) && tableName.equals(getFTName())) {
			if (isLotnoControlField(columnName)) {
				// Rows whose product has no lot control or is not stocked lock every lot column.
				// Rows with no product yet (`proId` 0) fall through.
				if ((!getMainFooter().getBoolean(rowIndex, "useLotno"))
						|| (!getMainFooter().getBoolean(rowIndex, "inventoryItem"))) {
					if (getMainFooter().getLong(rowIndex, "proId") != 0L)
						return false;
				}
				// The lot-table button works only for a chosen product, and only in modules that
				// use a lot table.
				if (columnName.equals("lotNoTable")) {
					return (getMainFooter().getLong(rowIndex, "proId") != 0L) && getUseLotnoTable();
				}
				if (isIn(columnName, new String[] { "newLotno" })) {
					return true;
				}
				if (isIn(columnName, new String[] { "lotno" })) {
					return true;
				}
				// The remaining lot columns (lot-lot, expiry, attributes) are editable only on
				// new-lot rows.
				if (!isIn(columnName, new String[] { "lotno" }))  
					return (getMainFooter().getInteger(rowIndex, "newLotno") == 1);
			} else {
				if (MacUtil.isIn(columnName, new String[] { "qcRequired" })) {
					// The QC flag is fixed once a QC record is linked.
					return getMainFooter().getLong(rowIndex, "qcId") == 0L;
				} else if (MacUtil.isIn(columnName, new String[] { "dualQty", "dualUnitId" })) {
					return getMainFooter().getBoolean(rowIndex, "dualUnitNeed");
				} else if (MacUtil.isIn(columnName, new String[] { "catchWeight" })) {
					return isCatchWeightModule() && getMainFooter().getBoolean(rowIndex, "catchWeightNeed") && !getUseLotnoTable();
				}
			}
		} else if ((!StringLib.isEmpty(getLTName())) && tableName.equals(getLTName())) {
			if (MacUtil.isIn(columnName, new String[] { "newLotno" })) {
				return true;
			} else if (MacUtil.isIn(columnName, new String[] { "lotnoLot", "lotnoExpDate" })
					|| TradeBeanUtil.isLotnoAttrField(columnName)) {
				return showLotnoTable.getInteger(rowIndex, "newLotno")  == 1;
			}
		}

		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	/**
	 * Lot columns are hidden unless lot control applies, either through an inventory module or a
	 * module that uses lots. Which lot columns then show depends on whether lots are kept in a
	 * separate table (button and outstanding qty) or inline (number, flag, and lot-lot, expiry and
	 * attributes as enabled).
	 */
	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		if ((!StringLib.isEmpty(getFTName())) && tableName.equals(getFTName())) {
			if (isLotnoControlField(columnName)) {
				if ((getMainFooter() != null) && (getUseLotno())
						&& ((isInventoryModule()) || (TradeUtil.getUseLotno(getModule())))) {
					if (getUseLotnoTable()) {
						if (isIn(columnName, new String[] { "lotNoTable", "lotnoOutQty" })) {
							return true;
						}
					} else {
						if (isIn(columnName, new String[] { "newLotno", "lotno" })) {
							return true;
						}
						if (columnName.equals("lotnoLot")) {
							return TradeUtil.checkUseLotnoLot(getBeId());
						}
						if (columnName.equals("lotnoExpDate")) {
							return TradeUtil.checkUseLotnoExpDate(getBeId());
						}
						if (TradeBeanUtil.isLotnoAttrField(columnName)) {
							// Attribute visibility maps the column name onto the setting name,
							// e.g. `lotnoTextAttr1` to `useTextAttr1`.
							return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
						}
					}
					return false;
				} else {
					return false;
				}
			} else if (MacUtil.isIn(columnName, new String[] { "qcRequired", "qcId", "qcLot" })) {
				return TradeUtil.isQCEnabled(getBeId());
			} else if (MacUtil.isIn(columnName, new String[] { "catchWeight" })) {
				return isCatchWeightModule();
			}
		} else if ((!StringLib.isEmpty(getLTName())) && tableName.equals(getLTName())) {
			if (MacUtil.isIn(columnName, new String[] { "newLotno", "lotno" })) {
				return true;
			} else if (columnName.equals("lotnoLot")) {
				return TradeUtil.checkUseLotnoLot(getBeId());
			} else if (columnName.equals("lotnoExpDate")) {
				return TradeUtil.checkUseLotnoExpDate(getBeId());
			} else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
				return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
			}
			// Lot-editor columns with no rule above are always visible.
			return true;
		}
		return super.footerCellVisible(tableName, columnName);
	}

	/**
	 * Empty here; the footer edit handlers in this class call it after changes so that subclasses
	 * can total the document.
	 */
	@Override
	public void calc_invamt() {
	}

	/**
	 * Empty hook called after a discount row is duplicated.
	 */
	@Override
	public void calc_adisc() {
	}

	/**
	 * Returns null when no discount table is configured; `getEntity().getData` resolves the table
	 * by name.
	 */
	@Override
	public SqlTable getADisc() {
		if (!StringLib.isEmpty(getDiscTName())) {
			return getEntity().getData(getDiscTName());
		}
		return null;
	}

	/**
	 * Returns the configured discount table name, or null when the variable is unset or empty.
	 */
	public String getDiscTName() {
		if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainDiscName")))) {
			return ConvertLib.toString(getVariable("mainDiscName"));
		}
		return null;
	}

	/**
	 * Returns the configured lot table name, or null when none is set; callers use the null to
	 * skip lot-table work.
	 */
	public String getLTName() {
		if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainLotnoName")))) {
			return ConvertLib.toString(getVariable("mainLotnoName"));
		}
		return null;
	}

	@Override
	public SqlTable getMainLotno() {
		if (!StringLib.isEmpty(getLTName())) {
			return getEntity().getData(getLTName());
		}
		return null;
	}

	/**
	 * Lot info is prepared only for modules that use lots.
	 */
	public void prepareLotnoInfo() {
		if (isUseLotno())
			TradeBeanUtil.prepareLotnoInfo(Long.valueOf(getBeId()), getModule(), getModuleController());
	}

	/**
	 * Names the footer table before passing it to the table-aware overload, so that overload can
	 * tell which table it was given.
	 */
	@Override
	public void clearMainFooterInfo(int rowIndex) {
		SqlTable mFooter = getMainFooter();
		mFooter.setName(getFTName());
		clearMainFooterInfo(mFooter, getMainLotno(), rowIndex);
	}

	@Override
	public void clearFooter() {
		super.clearFooter();
		calc_invamt();
	}

	@Override
	public void clearUnmatchCliFooter() {
		super.clearUnmatchCliFooter();
		calc_invamt();
	}

	/**
	 * A duplicated footer row changes totals; a duplicated discount row changes the discount.
	 */
	@Override
	public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
		super.afterFooterDupRow(tableName, orgIndex, tarIndex);

		if (tableName.equals(getFTName())) {
			calc_invamt();
		} else if (tableName.equals(getDiscTName())) {
			calc_adisc();
		}
	}

	/**
	 * After rows are pasted from a spreadsheet, reloads prices for product lines whose unit price
	 * or description was not pasted. It then recomputes amounts from the pasted discount or unit
	 * price unless an amount was pasted, refreshes the outstanding lot quantity and totals the
	 * document.
	 */
	@Override
	public void afterCopyExcel(String tableName, int rowIndex, JSONObject extParams) {
		super.afterCopyExcel(tableName, rowIndex, extParams);

		if (tableName.equals(getFTName())) {
			if (extParams.containsKey("fieldList") && extParams.containsKey("dataList")) {
				List<String> fieldList = JSON.parseArray(extParams.getString("fieldList"), String.class);
				List<String> dataList = JSON.parseArray(extParams.getString("dataList"), String.class);
				boolean loadUp =!fieldList.contains("up");
				boolean loadDesc = !fieldList.contains("bDesc");
				for (int rec = 0; rec < dataList.size(); rec++) {
					// Pasted rows occupy `rowIndex` to `rowIndex + dataList.size() − 1`; rows
					// without a product are skipped.
					if (fieldList.contains("proId") && getMainFooter().getLong(rowIndex + rec, "proId") != 0L) {
						if (getMainFooter().getValueStr(rowIndex + rec, "sourceType").equals("pro")) {
							// A currency rate of 0 skips the full price reload.
							if ((!fieldList.contains("up")) && getMainData().getDouble(1, "rate") != 0) {
								reload_price_one_pro(true, getMainFooter(), rowIndex + rec);
							}
							if(loadUp || loadDesc){
								reload_price_one_pro(false, getMainFooter(), rowIndex + rec,loadUp,loadDesc);
							}
						}
						if (!fieldList.contains("amt")) {
							// A pasted amount is kept as is; otherwise a pasted discount drives
							// the amount, and failing that a pasted unit price does.
							if (fieldList.contains("disc")) {
								getCalcDelegate().calc_a_mainfooter_disc(rowIndex + rec, 0);
							} else if (fieldList.contains("up")) {
								getCalcDelegate().calc_a_mainfooter_up(rowIndex + rec);
							}
						}
						getCalcDelegate().calc_a_mainfooter_lotnoOutQty(rowIndex + rec);
					}
				}

				calc_invamt();
			}
		}
	}

	/**
	 * Reloads prices on every line that has a product and unit. It runs only when the header has a
	 * virtual department, virtual-department prices or descriptions are enabled, and the rate is
	 * nonzero. The footer is then redrawn.
	 */
	public void reload_price_pro() {
		if ((getMainData().getLong(1, "virDeptId") == 0L)
				|| ((!TradeUtil.useVirDeptPrice(getBeId())) && (!TradeUtil.useVirDeptDesc(getBeId())))){
			return;
		}
		if (getMainData().getDouble(1, "rate") == 0.0)  return;
		SqlTable footer = getMainFooter();
		for (int rec = 1; rec <= footer.size(); rec++) {
			if ((footer.getLong(rec, "proId") != 0L) && (footer.getLong(rec, "unitId") != 0L)) {
				reload_price_one_pro(true, footer, rec);
			}
		}
		MacWebUtil.reloadEditTable("mainFooter");
	}

    /**
     * Empty hook for reloading a single line's price.
     */
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter,
			int rowIndex) {
    	
	}

    /**
     * Empty hook for reloading a single line's price and description, chosen by `loadUp` and
     * `loadDesc`.
     */
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
    	
	}
    /**
     * Assigns every header field from the lookup, not just the flow type.
     */
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
    	assign_header(sourceType, lookupList, lookupType, false);
    }

    /**
     * Copies header fields from the first row of a source-document lookup into any header field
     * that is still 0 and present in the lookup. Each copy also updates the lookup display. With
     * `flowTypeOnly`, only the flow type, staff and department fields are copied.
     */
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType, boolean flowTypeOnly) {
        if (lookupList == null || lookupList.size() == 0) {
        	return;
        }
        String myLookupType;
        String dataField;

        // A flow type found from the source also resets the source module names and the flow
        // application conditions.
        if(getMainData().isFieldExist("flowTypeId") && getMainData().getLong(1, "flowTypeId") == 0L && lookupList.isFieldExist("flowTypeId")) {
            Long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, lookupList, "flowTypeId");
            if (flowTypeId != 0L) {
                getMainData().setValue(1, "flowTypeId", flowTypeId);
                setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, getModule()));
                TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), getMainData().getLong(1, "flowTypeId"));

                myLookupType = MacWebUtil.getLookupType(getMTName() + "_flowTypeId");
                // A non-empty lookup type prefixes the data path, e.g. `dn` gives
                // `dn.flowTypeId.bsFLowType.`; an empty one uses the plain name.
                dataField = lookupType.isEmpty() ? "flowType" : lookupType + ".flowTypeId.bsFLowType.";
                setLookupShow(false, myLookupType, lookupList, 1, dataField);

                WebUtil.update(new String[] { getMTName() + "_flowTypeId" });
            }
        }

        if(!flowTypeOnly && getMainData().isFieldExist("cusId") && getMainData().getLong(1, "cusId") == 0L && lookupList.isFieldExist("cusId")) {
            getMainData().setValue(1, "cusId", lookupList.getValue(1, "cusId"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_cusId");
            dataField = lookupType.isEmpty() ? "cus" : lookupType + ".cusId.cus.";
            setLookupShow(false, myLookupType, lookupList, 1, dataField);

            WebUtil.update(new String[] { getMTName() + "_cusId" });
        }

        if(!flowTypeOnly && getMainData().isFieldExist("venId") && getMainData().getLong(1, "venId") == 0L && lookupList.isFieldExist("venId")) {
            getMainData().setValue(1, "venId", lookupList.getValue(1, "venId"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_venId");
            dataField = lookupType.isEmpty() ? "ven" : lookupType + ".venId.ven.";
            setLookupShow(false, myLookupType, lookupList, 1, dataField);

            WebUtil.update(new String[] { getMTName() + "_venId" });
        }

        // The rate is copied with the currency, and only when the header rate is not positive.
        if (!flowTypeOnly && getMainData().getLong(1, "curId") == 0L && lookupList.isFieldExist("curId")) {
            getMainData().setValue(1, "curId", lookupList.getValue(1, "curId"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_curId");
            dataField = lookupType.isEmpty() ? "cur" : lookupType + ".curId.cur.";
            setLookupShow(false, myLookupType, lookupList, 1, dataField, MacUtil.getCurSuffixs());
            assign_cur();

            if(getMainData().isFieldExist("rate") && getMainData().getValueNum(1, "rate") <= 0 && lookupList.isFieldExist("rate")) {
                getMainData().setValue(1, "rate", lookupList.getValue(1, "rate"));
            }
        }

        if (getMainData().getLong(1, "staffId") == 0L && lookupList.isFieldExist("staffId")) {
            getMainData().setValue(1, "staffId", lookupList.getValue(1, "staffId"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_staffId");
            dataField = lookupType.isEmpty() ? "staff" : lookupType + ".staffId.staff.";
            setLookupShow(false, myLookupType, lookupList, 1, dataField);

            WebUtil.update(new String[] { getMTName() + "_staffId" });
        }

        if (getMainData().getLong(1, "cnDeptId") == 0L && lookupList.isFieldExist("cnDeptId")) {
            getMainData().setValue(1, "cnDeptId", lookupList.getValue(1, "cnDeptId"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_cnDeptId");
            dataField = lookupType.isEmpty() ? "cnDept" : lookupType + ".cnDeptId.dept.";
            setLookupShow(false, myLookupType, lookupList, 1, dataField);

            WebUtil.update(new String[] { getMTName() + "_cnDeptId" });
        }

        if (getMainData().getLong(1, "virDeptId") == 0L && lookupList.isFieldExist("virDeptId")) {
            getMainData().setValue(1, "virDeptId", lookupList.getValue(1, "virDeptId"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_virDeptId");
            dataField = lookupType.isEmpty() ? "virDept" : lookupType + ".virDeptId.virDept.";
            setLookupShow(false, myLookupType, lookupList, 1, dataField);

            WebUtil.update(new String[] { getMTName() + "_virDeptId" });
        }

        // For `siso` and `pi` documents, the source location is copied only if its type is one the
        // module allows. The allowed list is split on non-digits, so `3,7` gives `3` and `7`, and
        // the first lookup row's `locTypeId` must be one of them.
        if (!flowTypeOnly && getMainData().getLong(1, "locId") == 0L && MacUtil.isIn(getModule(), new String[] { "siso", "pi" })) {
            String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
            String prefix = lookupType.isEmpty() ? "" : lookupType + ".locId.loc.";
            if (lookupList.isFieldExist(prefix + "locTypeId") && Arrays.asList(locTypeList.split("\\D+")).contains(lookupList.getLong(1, prefix + "locTypeId") + "")) {
                getMainData().setValue(1, "locId", lookupList.getValue(1, "locId"));

                myLookupType = MacWebUtil.getLookupType(getMTName() + "_locId");
                dataField = lookupType.isEmpty() ? "loc" : lookupType + ".locId.loc.";
                setLookupShow(false, myLookupType, lookupList, 1, dataField);

                WebUtil.update(new String[] { getMTName() + "_locId" });
            }
        }

        // The position field is copied together with the contact.
        if (!flowTypeOnly && getMainData().getLong(1, "manId") == 0L && lookupList.isFieldExist("manId")) {
            getMainData().setValue(1, "manId", lookupList.getValue(1, "manId"));
            getMainData().setValue(1, "position", lookupList.getValue(1, "position"));

            myLookupType = MacWebUtil.getLookupType(getMTName() + "_manId");
            // A display entry is built only when the lookup does not already hold this contact id.
            if(!containsDtoKey(myLookupType, lookupList.getLong(1, "manId"))){
                StLookupDto dto = new StLookupDto();

                dto.setId(lookupList.getLong(1, "manId"));
                if (lookupType.isEmpty()) {
                    dto.setCode(lookupList.getString(1, "manCode"));
                    dto.setDesc(lookupList.getString(1, "manCode"));
                } else {
                    // The customer contact path is tried first, then the vendor path.
                    dataField = lookupType + ".manId.cust.man";
                    if (!lookupList.isFieldExist(dataField))
                        dataField = lookupType + ".manId.vent.man";
                    dto.setCode(lookupList.getString(1, dataField));
                    dto.setDesc(lookupList.getString(1, dataField));
                }

                setLookupShow(myLookupType, dto);
            }

            WebUtil.update(new String[] { getMTName() + "_manId", getMTName() + "_position" });
        }
    }

	private void assign_wight_meas_unit() {
		setVariable("weightUnit", getMainData().getString(1, "weightUnit"));
		setVariable("measUnit", getMainData().getString(1, "measUnit"));
	}

	/**
	 * Resolves the target table by name and passes it to the shared account assignment.
	 */
	public void assignAccount(SqlTable lookupResult, EditTable eTable, int rowIndex, String tableName) {
		TradeBeanUtil.assignAccount(lookupResult, eTable, rowIndex, getEntity().getData(tableName));
	}


	/**
	 * Builds the empty in-page lot table. It has lot identity and details, four fields per
	 * attribute slot (text, date, number, lookup), the product, unit and location, qty and price,
	 * and the `footerKey` linking rows to a footer line.
	 */
	public void initLotnoTableStru() {
		showLotnoTable = new SqlTable();
		showLotnoTable.addField(new SqlTableField("newLotno", Integer.class));
		showLotnoTable.addField(new SqlTableField("lotNoId", Long.class));
		showLotnoTable.addField(new SqlTableField("lotno", String.class));
		showLotnoTable.addField(new SqlTableField("lotnoLot", String.class));
		showLotnoTable.addField(new SqlTableField("lotnoExpDate", Date.class));
		for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
			showLotnoTable.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
			showLotnoTable.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
			showLotnoTable.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
			showLotnoTable.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
		}

		showLotnoTable.addField(new SqlTableField("proId", Long.class));
		showLotnoTable.addField(new SqlTableField("unitId", Long.class));
		showLotnoTable.addField(new SqlTableField("locId", Long.class));

		showLotnoTable.addField(new SqlTableField("qty", Double.class));
		showLotnoTable.addField(new SqlTableField("up", Double.class));
		showLotnoTable.addField(new SqlTableField("footerKey", String.class));

		// Publishing the table as a view variable lets the page bind to this same object.
		setVariable("showLotnoTable", showLotnoTable);
	}

	public SqlTable getShowLotnoTable() {
		return showLotnoTable;
	}

	public void setShowLotnoTable(SqlTable showLotnoTable) {
		this.showLotnoTable = showLotnoTable;
	}

	/**
	 * Writes the in-page lot editor back, only while the panel is shown and a footer row is
	 * selected. Empty rows (no number and not new, or zero qty) are dropped from the editor. The
	 * line's old lots are deleted from the main lot table, the remaining rows are appended, and
	 * the footer quantity is reconciled with the lot total as in the editor's qty handler.
	 */
	public void updateLotnoTable() {
		if (ConvertLib.toBoolean(getVariable("isShowLotnoTable")) && editFooterIndex > 0) {
			String footerKey = getMainFooter().getValueStr(editFooterIndex, "footerKey");
			final SqlTable mainLotno = getMainLotno();
			ITableDelete delete = new TableDeleteAdapter(showLotnoTable) {
				@Override
				public boolean condition() {
					return (StringLib.isEmpty(src.getValueStr(srcRow, "lotno")) && src.getInteger(srcRow, "newLotno") == 0) || src.getDouble(srcRow, "qty") == 0;
				}
			};
			delete.action();
			delete = new TableDeleteAdapter(mainLotno) {
				@Override
				public boolean condition() {
					return src.getValueStr(srcRow, "footerKey").equals(footerKey);
				}
			};
			delete.action();

			// The append must follow the delete by `footerKey`; otherwise the line's old rows and
			// the new rows would both remain.
			SqlTableLib.append(mainLotno, showLotnoTable);

			double ttlQty = calcTtlQty(getMainFooter().getLong(editFooterIndex, "proId"),
					getMainFooter().getLong(editFooterIndex,
					"unitId"));
			if (!(getMainFooter().getDouble(editFooterIndex, "qty") >= ttlQty) && ttlQty != 0.0) {
				getMainFooter().setValue(editFooterIndex, "qty", ttlQty);
				getMainFooter().setValue(editFooterIndex, "lotnoOutQty", 0);
				getCalcDelegate().calc_a_mainfooter_up(editFooterIndex);
			} else
				getMainFooter().setValue(
						editFooterIndex,
						"lotnoOutQty",
						MathLib.round(getMainFooter().getDouble(editFooterIndex, "qty") - ttlQty, getQtyDecimal()));
		}
	}

	/**
	 * Reloads the editor from the main lot table for the selected footer line. If the line has no
	 * lots, one blank row is seeded from the `lotno*` variables so the user has a row to type
	 * into.
	 */
	public void resetShowLotnoTable() {
		if (ConvertLib.toBoolean(getVariable("isShowLotnoTable"))) {
			showLotnoTable.clear();
			final String footerKey = getMainFooter().getValueStr(editFooterIndex, "footerKey");
			final SqlTable mainLotno = getMainLotno();
			ITableAppend append = new TableAppendAuto(showLotnoTable, mainLotno) {
				@Override
				public boolean condition() {
					return mainLotno.getValueStr(incRow, "footerKey").equals(footerKey);
				}
			};
			append.action();

			if (showLotnoTable.size() == 0) {
				int rowIndex = showLotnoTable.addRow();
				showLotnoTable.setValue(rowIndex, "proId", ConvertLib.toLong(getVariable("lotnoProId")));
				showLotnoTable.setValue(rowIndex, "locId", ConvertLib.toLong(getVariable("lotnoLocId")));
				showLotnoTable.setValue(rowIndex, "unitId", ConvertLib.toLong(getVariable("lotnoUnitId")));
				showLotnoTable.setValue(rowIndex, "footerKey", ConvertLib.toString(getVariable("lotnoFooterKey")));
				showLotnoTable.setValue(rowIndex, "soleLotno", ConvertLib.toBoolean(getVariable("lotnoSoleLotno")));

				showLotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());

				for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
					showLotnoTable.setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
				}
			}
		}
	}

	/**
	 * Totals the lot editor's valid rows in the unit `unitId` of product `proId`. Each row is
	 * converted to a common base as qty × ratioN / ratioD using its own unit's ratio, then the
	 * total is converted back with ratioD / ratioN of the target unit. For example, a box of 12
	 * (12/1) as target, with lots of 2 boxes and 6 pieces (1/1), gives 24 + 6 = 30, and 30 × 1 /
	 * 12 = 2.5 boxes.
	 */
	public double calcTtlQty(long proId, long unitId) {
		SqlTable myTable = new SqlTable();
		myTable.addField(new SqlTableField("proId", Long.class));
		myTable.addRow();
		myTable.setValue(myTable.size(), "proId", proId);
		SqlTable myPriceTable = ErpQueryUtil.getProRatioList(myTable, getBeId());
		ITableStaticIndex myPriceIndex = new TableStaticIndexAdapter(myPriceTable) {
			@Override
			public String getIndexKey() {
				// The index key joins product and unit (`priceId`) with `^v^`, e.g. `5^v^9`.
				return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "priceId");
			}
		};
		myPriceIndex.action();

		// An unknown target unit falls back to ratio 1/1, so the base total is returned unchanged.
		int ratio_n = 1;
		int ratio_d = 1;

		// conversion ratio of the requested unit
		int row = myPriceIndex.seek(proId + "^v^" + unitId);

		if (row > 0) {
			ratio_n = myPriceTable.getInteger(row, "ratioN");
			ratio_d = myPriceTable.getInteger(row, "ratioD");
		}

		ITableSum sum = new TableSumAdapter(showLotnoTable) {
			@Override
			public boolean condition() {
				// Counted rows have a lot number or define a new lot, the same rows
				// `updateLotnoTable` keeps.
				return (!StringLib.isEmpty(src.getValueStr(srcRow, "lotno")))
						|| src.getInteger(srcRow, "newLotno") == 1;
			}

			@Override
			public double sumExpr() {
				int row = myPriceIndex.seek(proId + "^v^" + src.getValueStr(srcRow, "unitId"));
				double mqty = 0;
				// A row whose unit has no ratio contributes 0.
				if (row > 0)
					mqty = MathLib.round(src.getDouble(srcRow, "qty") * myPriceTable.getInteger(row, "ratioN")
							/ myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());

				return mqty;
			}
		};
		double havelotqty = sum.action();
		havelotqty = MathLib.round(havelotqty * ratio_d / ratio_n, getQtyDecimal());

		return havelotqty;
	}

	/**
	 * Returns the catch-weight table name, or null when none is configured.
	 */
	public String getCwName() {
		if (!StringLib.isEmpty(ConvertLib.toString(getVariable("mainCwName")))) {
			return ConvertLib.toString(getVariable("mainCwName"));
		}
		return null;
	}

	/**
	 * Returns null when no catch-weight table is configured; the catch-weight action checks for
	 * that null.
	 */
	public SqlTable getMainCw() {
		if (!StringLib.isEmpty(getCwName())) {
			return getEntity().getData(getCwName());
		}
		return null;
	}

}
