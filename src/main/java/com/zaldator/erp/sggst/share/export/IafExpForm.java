/*
 * Turns a data table into a fixed-column export table using a row template. Format rows are read
 * one by one into expGridContent, each becoming a template grid with its name, type, value and
 * formatting settings. getExpSqlTable then makes String columns FIELD_1 to FIELD_n for the n
 * template grids, clones the template once per dataSrc row, fills each clone whose name is a
 * dataSrc column with that row's value, and writes the grids' string values into the table in
 * template order. The template must be built and dataSrc set before getExpSqlTable is called.
 */
package com.zaldator.erp.sggst.share.export;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;

import java.util.ArrayList;

public class IafExpForm {
	/**
	 * expGrid - single Column
	 * expGridContent - single Object
	 * expGridList - many Object
	 **/
	public ArrayList<ArrayList<IafExpGrid>> expGridList;
	/**
	 * Template grids in column order; while null, getExpSqlTable returns a table with no columns
	 * and no rows.
	 */
	public ArrayList<IafExpGrid> expGridContent;
	public SqlTable expSqlTable;
	public SqlTable dataSrc;
	public boolean showTitle;
	protected boolean showGridMess = false;
	/**
	 * Format-table column holding a field grid's name; unlike the other column names below, a
	 * setter can change it.
	 */
	private String nameField = "fieldName";

	public IafExpForm() {
		init();
	}

	protected void init() {
		expGridList = new ArrayList<>();
		this.setShowTitle(true);
	}

	// create table header
	public void createExpGridForm(SqlTable formatTb, int curRec, boolean parCr) {
		// Created lazily, so repeated calls append in call order, and that order decides which
		// FIELD_ column each grid fills.
		if (expGridContent == null) {
			expGridContent = new ArrayList<>();
		}
		// Extract from formatTb
		IafExpGrid newContentGrid = this.createExpContentGrid(formatTb, curRec);

		expGridContent.add(newContentGrid);

	}

	// ContentGrid, extract format from formatTb
	public IafExpGrid createExpContentGrid(SqlTable formatTb, int curRec) {
		IafExpGrid newContentGrid = null;
		if (formatTb != null) {
			// The "component" column picks the grid name: a "field" row takes it from the
			// nameField column, a "udfString" row from the udfString column, and an "addNewRow"
			// row uses the literal "addNewRow". A null formatTb returns null.
			if (formatTb.getString(curRec, "component").equals("field")) {
				newContentGrid = new IafExpGrid(formatTb.getString(curRec, this.getNameField()));
			} else if (formatTb.getString(curRec, "component").equals("udfString")) {
				newContentGrid = new IafExpGrid(formatTb.getString(curRec, this.getValueField()));
			} else if (formatTb.getString(curRec, "component").equals("addNewRow")) {
				newContentGrid = new IafExpGrid("addNewRow");
			}

			if (formatTb.isFieldExist(this.getTypeField())) {
				String grType = formatTb.getString(curRec, this.getTypeField());
				newContentGrid.setGridType(grType);
			}

			// A udfString grid also gets that text as its value, so it carries fixed text into
			// every export row unless dataSrc has a column with the same name, which overwrites
			// it.
			if (formatTb.getString(curRec, "component").equals("udfString")) {
				if (formatTb.isFieldExist(this.getValueField())) {
					String value = formatTb.getString(curRec, this.getValueField());
					newContentGrid.setGridValue(value);
				}

			}

			setDefProperty(newContentGrid, formatTb, curRec);
		}

		return newContentGrid;
	}

	// copy the format properties of the row in formatTb onto the grid
	public void setDefProperty(IafExpGrid gridContent, SqlTable formatTb, int curRec) {
		// Each setting is copied only when its column exists in formatTb, so a missing column
		// leaves whatever the grid already holds.
		if (formatTb.isFieldExist(this.getLengthField())) {
			Integer gLength = formatTb.getInteger(curRec, this.getLengthField());
			gridContent.setGridLength(gLength);
		}

		if (formatTb.isFieldExist(this.getPadMethodField())) {
			String padMethod = formatTb.getString(curRec, this.getPadMethodField());
			gridContent.setGridPadMethod(padMethod);
		}

		if (formatTb.isFieldExist(this.getDatePatternField())) {
			String datePattern = formatTb.getString(curRec, this.getDatePatternField());
			gridContent.setDatePattern(datePattern);
		}

		if (formatTb.isFieldExist(this.getCommaPlacePatternField())) {
			gridContent.setCommaPlacePattern(
					ConvertLib.toInteger(formatTb.getValueNum(curRec, this.getCommaPlacePatternField())));
		}

		if (formatTb.isFieldExist(this.getDecimalPlacePatternField())) {
			gridContent.setDecimalPlacePattern(
					ConvertLib.toInteger(formatTb.getValueNum(curRec, this.getDecimalPlacePatternField())));
		}

		if (formatTb.isFieldExist(this.getDecimalField())) {
			gridContent.setDecimal(ConvertLib.toInteger(formatTb.getValueNum(curRec, this.getDecimalField())));
		}

		if (formatTb.isFieldExist(this.getTrimWhenOverflowField())) {
			gridContent.setTrimWhenOverflow(
					ConvertLib.toInteger(formatTb.getValueNum(curRec, this.getTrimWhenOverflowField())));
		}

		if (formatTb.isFieldExist(this.getRemoveHtmlTagField())) {
			gridContent.setRemoveHtmlTag(
					ConvertLib.toInteger(formatTb.getValueNum(curRec, this.getRemoveHtmlTagField())));
		}
	}

	public SqlTable getExpSqlTable() {
		// Rebuilt on every call, and expGridList is reset, so any list given through
		// setExpGridList is replaced.
		expSqlTable = initExpSqlTable();
		expGridList = new ArrayList<>();
		infuseDataToArrayList();
		if (expGridContent != null) {
			infuseDataToSqlTable();
		}

		return expSqlTable;
	}

	public void infuseDataToArrayList() {
		if (dataSrc != null) {
			if (expGridContent != null) {
				// Example: a template of an InvoiceNo field grid, a udfString grid and an
				// addNewRow grid, with a two-row dataSrc that has an InvoiceNo column, yields two
				// lists of three grids, the first grid holding that row's InvoiceNo.
				for (int curRec : dataSrc) {
					ArrayList<IafExpGrid> gridContent = getArrayListDeepCopy(expGridContent);
					for (IafExpGrid gr : gridContent) {
						if (dataSrc.isFieldExist(gr.getGridName())) {
							gr.setGridValue(dataSrc.getValue(curRec, gr.getGridName()));
						}
					}
					expGridList.add(gridContent);
				}
			}
		}
	}

	public SqlTable initExpSqlTable() {
		SqlTable expSqlTable = new SqlTable();

		if (expGridContent != null) {

			// Columns are numbered from 1, one String column per template grid, so three grids
			// give FIELD_1, FIELD_2 and FIELD_3.
			for (int i = 1; i <= expGridContent.size(); i++) {
				expSqlTable.addField(new SqlTableField("FIELD_" + i, String.class));
			}
		}

		return expSqlTable;
	}

	protected void infuseDataToSqlTable() {
		int rowCnt = expGridList.size();
		// Happens when dataSrc was null or had no rows.
		if (rowCnt <= 0) {
			return;
		}
		for (int row = 0; row < rowCnt; row++) {
			ArrayList<IafExpGrid> expGrids = expGridList.get(row);

			int rec = this.expSqlTable.addRow();
			int col = 0;
			for (IafExpGrid eg : expGrids) {
				col += 1;
				// Grids map to columns by position, col - 1 being the zero-based field index; this
				// lines up because every row list is a copy of the template that also sized the
				// columns.
				expSqlTable.setValue(rec, expSqlTable.getFields().get(col - 1).getName(), eg.getGridValueToString());

			}

		}
	}

	// deep copy, so each data row gets its own grids
	public ArrayList<IafExpGrid> getArrayListDeepCopy(ArrayList<IafExpGrid> in_arrayList) {
		ArrayList<IafExpGrid> out_arrayList = new ArrayList<>();
		for (IafExpGrid eg : in_arrayList) {
			out_arrayList.add(eg.clone());

		}
		return out_arrayList;
	}

	public void setExpGridList(ArrayList<ArrayList<IafExpGrid>> expGridList) {
		this.expGridList = expGridList;
	}

	public ArrayList<ArrayList<IafExpGrid>> getExpGridList() {
		return expGridList;
	}

	public void setExpGridContent(ArrayList<IafExpGrid> expGridContent) {
		this.expGridContent = expGridContent;
	}

	public ArrayList<IafExpGrid> getExpGridContent() {
		return expGridContent;
	}

	public void setDataSrc(SqlTable dataSrc) {
		this.dataSrc = dataSrc;
	}

	public SqlTable getDataSrc() {
		return dataSrc;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isShowTitle() {
		return this.showTitle;
	}

	public void setShowGridMess(boolean showGridMess) {
		this.showGridMess = showGridMess;
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public String getNameField() {
		return this.nameField;
	}

	public String getMessField() {
		return "fieldMess";
	}

	public String getUdfTitleField() {
		return "udfFieldName";
	}

	public String getTypeField() {
		return "fieldType";
	}

	public String getValueField() {
		return "udfString";
	}

	public String getLengthField() {
		return "length";
	}

	public String getPadMethodField() {
		return "padMethod";
	}

	public String getTrimWhenOverflowField() {
		return "trimWhenOverflow";
	}

	public String getRemoveHtmlTagField() {
		return "removeHtmlTag";
	}

	public String getDatePatternField() {
		return "datePattern";
	}

	public String getCommaPlacePatternField() {
		return "commaPlacePattern";
	}

	public String getDecimalPlacePatternField() {
		return "decimalPlacePattern";
	}

	public String getDecimalField() {
		return "decPlaceSetting";
	}

}
