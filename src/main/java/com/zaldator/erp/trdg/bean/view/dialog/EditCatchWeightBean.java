/*
 * Dialog bean that splits one document line's quantity into catch-weight rows, each with a qty and
 * a dual qty, and keeps totals converted back into the line's own unit and dual unit. initialized
 * copies the opener's parameters, reloads any saved rows from JSON, and builds two ratio lookups
 * for the product. If no rows were loaded, it adds one default row. Editing a row's qty recomputes
 * that row's dual qty, moves any remaining shortfall into the next row, and refreshes both totals.
 * The sign of the line qty decides whether row quantities must be non-positive or non-negative.
 * Confirm returns the totals, the rows and the pass-through parameters.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgEditCatchWeight")
@ViewScoped
public class EditCatchWeightBean extends ViewBean {
	private static final long serialVersionUID = 1L;

	/**
	 * These fields are read once in initialized and handed back unchanged in the confirm payload.
	 */
	private String compId;
	private String footerName;
	private String catchWeightName;
	private String catchWeightUnit;
	private SqlTable table;
	private Long beId;
	private String module;
	private int rowIndex;
	private String footerKey;

	/**
	 * The price ratios are indexed by "proId^v^priceId" and the dual ratios by
	 * "proId^v^dualUnitId". initPriceStru fills them, and every total or dual-qty calculation
	 * seeks into them, so they must exist before any of those calculations run.
	 */
	private SqlTable myPriceTable ;
	private ITableStaticIndex myPriceIndex;
	private SqlTable  myDualTable;
	private ITableStaticIndex myDualIndex;

	public DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	public void initialized() {
		compId = ConvertLib.toString(getController().getParam("compId"));
		footerName = ConvertLib.toString(getController().getParam("footerName"));
		catchWeightName = ConvertLib.toString(getController().getParam("catchWeightName"));
		catchWeightUnit = ConvertLib.toString(getController().getParam("catchWeightUnit"));
		beId = ConvertLib.toLong(getController().getParam("beId"));
		module = ConvertLib.toString(getController().getParam("module"));
		rowIndex = ConvertLib.toInteger(getController().getParam("rowIndex"));
		footerKey = ConvertLib.toString(getController().getParam("footerKey"));

		// Header values are kept as controller variables so the page can show them and later
		// calculations can read them, for example "qty" as the target total and its sign.
		getController().setVariable("proId", ConvertLib.toLong(getController().getParam("proId")));
		getController().setVariable("unitId", ConvertLib.toLong(getController().getParam("unitId")));
		getController().setVariable("unitCode", ConvertLib.toString(getController().getParam("unitCode")));
		getController().setVariable("qty", ConvertLib.toDouble(getController().getParam("qty")));
		getController().setVariable("dualUnitId", ConvertLib.toLong(getController().getParam("dualUnitId")));
		getController().setVariable("dualUnitCode", ConvertLib.toString(getController().getParam("dualUnitCode")));
		getController().setVariable("dualQty", ConvertLib.toDouble(getController().getParam("dualQty")));
		getController().setVariable("tDate", ConvertLib.toString(getController().getParam("tDate")));

		// The saved rows arrive as a JSON SqlTable. Only rows with a positive proId are copied
		// into the freshly built table, which is 1-based here, so rows run from 1 to size.
		SqlTable data = MacJSONUtil.jsonToObject(ConvertLib.toString(getController().getParam("data")),
				SqlTable.class);
		initTableStru();
		if (data != null && data.size() > 0) {
			for (int rec = 1; rec <= data.size(); rec++) {
				if (data.getLong(rec, "proId") > 0) {
					SqlTableLib.copyRow(rec, data, getTable());
				}
			}
		}
		EditTableModel tableModel = getTableModel(catchWeightName);
		if (tableModel != null) {
			tableModel.addListener(new ActionListener());
		}
		// This must come before the default row is added: footerDefault reaches calcTtlQty through
		// afterChangeQty, and calcTtlQty seeks in myPriceIndex.
		initPriceStru();
		// With no saved rows, one row is seeded with the line's product and units and then given
		// the full line qty and dualQty. Any value afterChangeQty wrote during footerDefault is
		// overwritten. The local rowIndex hides the field of the same name.
		if (getTable().size() <= 0) {
			int rowIndex = getTable().addRow();
			footerDefault(catchWeightName, rowIndex);
			getTable().setValue(rowIndex, "qty", getController().getVariable("qty"));
			getTable().setValue(rowIndex, "dualQty", getController().getVariable("dualQty"));
		}
		calcTtlQty();
		calcTtlDualQty();
	}

	/**
	 * Rebuilding the table replaces any rows it held before, so the saved rows are copied only
	 * after this call.
	 */
	public void initTableStru() {
		table = new SqlTable();
		table.addField(new SqlTableField("proId", Long.class));
		table.addField(new SqlTableField("unitId", Long.class));
		table.addField(new SqlTableField("qty", Double.class));
		table.addField(new SqlTableField("dualQty", Double.class));
		table.addField(new SqlTableField("dualUnitId", Long.class));
		table.addField(new SqlTableField("footerKey", String.class));
	}

	public void initPriceStru(){
		// A one-row table holding only the product id serves as the query input, so both ratio
		// lists cover just this product.
		SqlTable myTable = new SqlTable();
		myTable.addField(new SqlTableField("proId", Long.class));

		myTable.addRow();
		myTable.setValue(myTable.size(), "proId", ConvertLib.toLong(getController().getVariable("proId")));

		myPriceTable = ErpQueryUtil.getProRatioList(myTable, beId);
		myPriceIndex = new TableStaticIndexAdapter(myPriceTable) {
			@Override
			public String getIndexKey() {
				return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "priceId");
			}
		}; myPriceIndex.action();

		myDualTable = ErpQueryUtil.getProDualRatioList(myTable, beId);
		myDualIndex = new TableStaticIndexAdapter(myDualTable) {
			@Override
			public String getIndexKey() {
				return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "dualUnitId");
			}
		}; myDualIndex.action();

	}

	public void calcTtlQty() {
		getController().setVariable("ttlQty", getTtlQty());
		WebUtil.update("ttlQty");
	}

	/**
	 * Each counted row's qty is converted by its own unit's ratioN/ratioD and rounded, and the sum
	 * is converted back by the line unit's ratioD/ratioN. For example, with a line unit of ratio
	 * 12/1 and rows of 2 and 3 in that unit, the sum is 24 + 36 = 60 and the total is 60 × 1 / 12
	 * = 5. If the line unit has no ratio row, 1/1 is used. A row whose unit is not found
	 * contributes 0.
	 */
	public double getTtlQty() {
		Long proId = ConvertLib.toLong(getController().getVariable("proId"));
		Long unitId = ConvertLib.toLong(getController().getParam("unitId"));
		int ratio_n = 1, ratio_d = 1;
		// find ratio
		int row = myPriceIndex.seek(proId + "^v^" + unitId);
		if (row > 0) {
			ratio_n = myPriceTable.getInteger(row,"ratioN");
			ratio_d = myPriceTable.getInteger(row,"ratioD");
		}
		//find total qty;
		ITableSum sum = new TableSumAdapter(getTable()) {
			@Override
			public boolean condition() {
				// A row counts only when both its qty and its dualQty are non-zero, so a freshly
				// added all-zero row does not affect the total.
				return src.getValueNum(srcRow, "qty") != 0 && src.getValueNum(srcRow, "dualQty") != 0;
			}
			@Override
			public double sumExpr() {
				int row = myPriceIndex.seek(proId + "^v^" + src.getValueStr(srcRow, "unitId"));
				double mqty = 0;
				if (row > 0) {
					mqty = MathLib.round(src.getDouble(srcRow, "qty") * myPriceTable.getInteger(row, "ratioN")
							/ myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
				}
				return mqty;
			}
		};
		double havelotqty = sum.action();
		havelotqty = MathLib.round(havelotqty * ratio_d / ratio_n, getQtyDecimal());

		return havelotqty;
	}

	public void calcTtlDualQty() {
		getController().setVariable("ttlDualQty", getTtlDualQty());
		WebUtil.update("ttlDualQty");
	}

	/**
	 * This mirrors getTtlQty using the dual ratios and the dual decimal places. As a side effect,
	 * it also refreshes the dualUnitCode variable from the matched ratio row.
	 */
	public double getTtlDualQty() {
		Long proId = ConvertLib.toLong(getController().getVariable("proId"));
		Long unitId = ConvertLib.toLong(getController().getVariable("dualUnitId"));
		int ratio_n = 1, ratio_d = 1;
		// find ratio
		int row = myDualIndex.seek(proId + "^v^" + unitId);
		if (row > 0) {
			ratio_n = myDualTable.getInteger(row,"dualRatioN");
			ratio_d = myDualTable.getInteger(row,"dualRatioD");
			getController().setVariable("dualUnitCode",myDualTable.getValueStr(row,"dualUnitCode"));
		}
		//find total qty;
		ITableSum sum = new TableSumAdapter(getTable()) {
			@Override
			public boolean condition() {
				return src.getValueNum(srcRow, "qty") != 0 && src.getValueNum(srcRow, "dualQty") != 0;
			}
			@Override
			public double sumExpr() {
				int row = myDualIndex.seek(proId + "^v^" + src.getValueStr(srcRow, "dualUnitId"));
				double mqty = 0;
				if (row > 0) {
					mqty = MathLib.round(src.getDouble(srcRow, "dualQty") * myDualTable.getInteger(row, "dualRatioN")
							/ myDualTable.getInteger(row, "dualRatioD"), getDualQtyDecimal());
				}
				return mqty;
			}
		};
		double havelotqty = sum.action();
		havelotqty = MathLib.round(havelotqty * ratio_d / ratio_n, getDualQtyDecimal());

		return havelotqty;
	}

	/**
	 * When the field is empty, for example before initialized has run, the name is taken from the
	 * request parameters instead.
	 */
	public String getCatchWeightName() {
		if (StringLib.isEmpty(catchWeightName)) {
			return ConvertLib.toString(FacesUtil.getRequestParamMap().get("catchWeightName"));
		} else {
			return catchWeightName;
		}
	}

	public void setCatchWeightName(String catchWeightName) {
		this.catchWeightName = catchWeightName;
	}

	public SqlTable getTable() {
		return table;
	}

	public void setTable(SqlTable table) {
		this.table = table;
	}

	public int getQtyDecimal() {
		return TradeUtil.getQtyDecimal(beId, module);
	}

	/**
	 * A null beId falls back to 2 decimal places; otherwise the places are looked up for beId and
	 * module.
	 */
	public int getDualQtyDecimal() {
		if (beId == null) {
			return 2;
		} else {
			return TradeUtil.getDualQtyDecimal(beId.longValue(), module);
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
	}

	/**
	 * In catchWeightTable, qty and dualQty cells must share the sign of the line qty: at most 0
	 * for a negative line and at least 0 otherwise, so 0 is accepted either way. All other cells
	 * go to the default validation.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		String id = component.getId();
		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) ve.getComponent();
			String columnName = eTable.getCellColumnName();
			if ("catchWeightTable".equals(id) && MacUtil.isIn(columnName, "qty", "dualQty")) {
				if (isNegative()) {
					return ConvertLib.toDouble(value) <= 0;
				} else {
					return ConvertLib.toDouble(value) >= 0;
				}
			}
		}
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(final ValueChangeEvent vce) {
		// A qty edit recomputes that row's dual qty, tops up the following row, refreshes both
		// totals and reloads the table so the changed rows show. A dualQty edit only refreshes the
		// totals.
		UIComponent component = vce.getComponent();
		if(component.getId().equals("catchWeightTable")){
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			// The edited cell's row id is turned into a model row index, which is then used as the
			// table row number.
			int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

			if (MacUtil.isIn(columnName, "qty")) {
				refresh_dual_qty_field(getTable(), rowIndex);
				afterChangeQty(rowIndex);
				calcTtlQty();
				calcTtlDualQty();
				MacWebUtil.reloadEditTable("catchWeightTable");
			} else if (MacUtil.isIn(columnName, "dualQty")) {
				calcTtlQty();
				calcTtlDualQty();
			}
		}
	}

	@Override
	public void actionPerformed(final ViewActionEvent vae) {
		final String actionCommand = vae.getActionCommand();

		if ("confirm".equals(actionCommand)) {

			// Both totals are read from the variables last written by calcTtlQty and
			// calcTtlDualQty, so they match the rows as last recalculated.
			final Map<String, Object> obj = new HashMap<>();
			obj.put("compId", compId);
			obj.put("footerName", footerName);
			obj.put("catchWeightName", catchWeightName);
			obj.put("catchWeightUnit", catchWeightUnit);
			obj.put("module", module);
			obj.put("rowIndex", rowIndex);
			obj.put("footerKey", footerKey);
			obj.put("ttlQty", ConvertLib.toDouble(getController().getVariable("ttlQty")));
			obj.put("ttlDualQty", ConvertLib.toDouble(getController().getVariable("ttlDualQty")));
			obj.put("data", getTable());
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);

		} else if ("cancel".equals(actionCommand)) {

			((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
		}
	}

	/**
	 * This listener reacts to row changes in the table model. Added or inserted rows are seeded
	 * through footerDefault, and deleted or duplicated rows only trigger a recount of both totals.
	 */
	class ActionListener implements TableActionListener, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public void afterAction(final TableAction action) {
			final EditTable table = action.getEditTable();
			if (TableAction.ActionType.addRow.equals(action.getActionType()) ||
					TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
				footerDefault(catchWeightName, table.getNewIndex());
				calcTtlQty();
				calcTtlDualQty();
			}else if (TableAction.ActionType.delRow.equals(action.getActionType())) {
				calcTtlQty();
				calcTtlDualQty();
			} else if (TableAction.ActionType.dupRow.equals(action.getActionType())) {
				calcTtlQty();
				calcTtlDualQty();
			}
		}

		/**
		 * In the catch-weight table, the unit columns stay locked to the header's units; every
		 * other cell is editable.
		 */
		@Override
		public boolean isCellEditable(String tableName, int rowIndex, String columnName) {
			if (tableName.equals(catchWeightName)) {
				if(MacUtil.isIn(columnName, "unitId", "dualUnitId")){
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * This finds the price and dual ratio rows for the row's own units and lets TradeUtil
	 * recompute the row's dualQty from its qty. beId is unboxed here, so it must be set.
	 */
	private void refresh_dual_qty_field(SqlTable table, int rec){

		Long proId = table.getLong(rec,"proId");
		Long unitId = table.getLong(rec,"unitId");
		Long dualUnitId = table.getLong(rec,"dualUnitId");

		int priceRec = myPriceIndex.seek(proId + "^v^" + unitId);
		int dualRec = myDualIndex.seek(proId + "^v^" + dualUnitId);

		TradeUtil.refresh_price_dual_qty_field(beId.longValue(), table, rec, "qty", "dualQty", myPriceTable, priceRec, myDualTable, dualRec, true);

	}

	/**
	 * Only the catch-weight table is seeded. The new row copies the header's product, units and
	 * footer key, starts with a qty of 0, and is then offered whatever quantity the other rows
	 * have not yet covered.
	 */
	private void footerDefault(String tableName, int rowIndex) {
		if (tableName.equals(catchWeightName)) {
			getTable().setValue(rowIndex, "proId", getController().getVariable("proId"));
			getTable().setValue(rowIndex, "unitId", getController().getVariable("unitId"));
			getTable().setValue(rowIndex, "dualUnitId", getController().getVariable("dualUnitId"));
			getTable().setValue(rowIndex, "footerKey", footerKey);

			getTable().setValue(rowIndex, "qty", 0.0);
			getTable().setValue(rowIndex, "dualQty", 0.0);
			defaultQty(rowIndex);
		}
	}

	private void defaultQty(int rowIndex) {
		// Because afterChangeQty works on the row after its argument, passing rowIndex - 1 makes
		// it fill the new row itself.
		afterChangeQty(rowIndex - 1);
	}

	/**
	 * This tops up the row after rowIndex, and only when that row exists. If the edited row is the
	 * last one, nothing moves. diff is the line qty minus the current total; it is added only when
	 * it points the same way as the line's sign, and the result is clamped at 0. For example, with
	 * a line qty of 10, a counted row of 6 and a next row of 0, the total is 6, diff is 4, and the
	 * next row becomes 4 before its dual qty is recomputed.
	 */
	private void afterChangeQty(int rowIndex) {
		if (getTable().size() >= rowIndex + 1) {
			calcTtlQty();
			double ttlQty = ConvertLib.toDouble(getController().getVariable("ttlQty"));
			double qty = ConvertLib.toDouble(getController().getVariable("qty"));
			double diff = MathLib.round(qty - ttlQty, getQtyDecimal());
			if ((isNegative() && diff < 0) || (!isNegative() && diff > 0)) {
				double recalcQty = MathLib.round(getTable().getValueNum(rowIndex + 1, "qty") + diff, getQtyDecimal());
				if(isNegative()) {
					recalcQty = recalcQty > 0 ? 0 : recalcQty;
				}else {
					recalcQty = recalcQty < 0 ? 0 : recalcQty;
				}
				getTable().setValue(rowIndex + 1, "qty", recalcQty);
				refresh_dual_qty_field(getTable(), rowIndex + 1);
			}
		}
	}

	/**
	 * A line qty of 0 counts as non-negative.
	 */
	private boolean isNegative() {
		return ConvertLib.toDouble(getController().getVariable("qty")) < 0;
	}
}
