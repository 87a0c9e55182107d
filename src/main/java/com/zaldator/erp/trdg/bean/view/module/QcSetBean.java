/*
 * A view-scoped JSF bean for a module whose entity holds a "qcsett" edit table. After a create or
 * a refresh, and after a read that carries a true status flag, it passes that table to
 * TradeBeanUtil to add QC plan fields. When the qcTypeId or qcPlanId cell takes a lookup result,
 * it fills the edited row from the first record and adds one new row for each further record. The
 * sample type and AQL cells are editable only when the row's QC method is "sample".
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgQcSet")
@ViewScoped
public class QcSetBean extends MacModuleBean {

	private static final long serialVersionUID = 1L;

	public QcSetBean() {
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The status flag defaults to false, so a read without it leaves the plan fields
		// unappended.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	private void prepareData(ModuleAction action) {
		// The entity may carry no "qcsett" table, in which case nothing is added.
		SqlTable qcsett = getEntity().getData("qcsett");
		if (qcsett != null) {
			TradeBeanUtil.appendQcPlanFields(qcsett);
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		StParameter param = (StParameter) event.getSource();
		param.getAppendConds();
		if (event.getComponentId().equals("qcsett")) {
			String columnName = event.getLookupAction().getFrom();
			if (columnName.equals("qcPlanId")) {
				if (MacUtil.isBESeparate(getModule())) {
				}
			}
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if (component.getId().equals("qcsett")) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = eTable.getModel();
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			SqlTable qcsett = getEntity().getData("qcsett");
			int currentIndex;
			// A lookup can return several QC types. Say three records are picked on row 2: row 2
			// takes record 1, and two added rows take records 2 and 3.
			if (columnName.equals("qcTypeId")) {
				SqlTable searchList = eTable.getLookupResult();
				if (searchList != null && searchList.size() > 0) {
					currentIndex = rowIndex;
					// Lookup records are read from index 1 up to size, so the result table is
					// 1-based here.
					for (int rec = 1; rec <= searchList.size(); rec++) {
						if (rec != 1) {
							boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
							// When addRow fails, that lookup record is dropped rather than written
							// over an existing row.
							if (!flag) {  // new row not added, skip.
								continue;
							}
							currentIndex = eTable.getNewIndex();
						}
						qcsett.setValue(currentIndex, "qcTypeId", searchList.getValue(rec, "id"));
						qcsett.setValue(currentIndex, "qcTypeDesc", MacUtil.getI18nValueStr(searchList, "qctype", rec, "desc"));
						// copy other fields
						qcsett.setValue(currentIndex, "qcPlanId", qcsett.getValue(rowIndex, "qcPlanId"));
						// The source is always rowIndex, the row the user edited, so every added
						// row inherits that row's plan settings rather than blank values.
						qcsett.setValue(currentIndex, "qcPlanDesc", qcsett.getValue(rowIndex, "qcPlanDesc"));
						qcsett.setValue(currentIndex, "qcMth", qcsett.getValue(rowIndex, "qcMth"));
						qcsett.setValue(currentIndex, "samplePlan", qcsett.getValue(rowIndex, "samplePlan"));
						qcsett.setValue(currentIndex, "qcStandard", qcsett.getValue(rowIndex, "qcStandard"));
						qcsett.setValue(currentIndex, "qcClass", qcsett.getValue(rowIndex, "qcClass"));
						qcsett.setValue(currentIndex, "qcLevel", qcsett.getValue(rowIndex, "qcLevel"));
						qcsett.setValue(currentIndex, "qcSampleType", qcsett.getValue(rowIndex, "qcSampleType"));
						qcsett.setValue(currentIndex, "defectClass", qcsett.getValue(rowIndex, "defectClass"));
						qcsett.setValue(currentIndex, "aql", qcsett.getValue(rowIndex, "aql"));
					}
				} else {
					// With an empty lookup only the description is cleared, and the typed qcTypeId
					// stays in the cell.
					qcsett.setValue(rowIndex, "qcTypeDesc", "");
				}
			} else if (columnName.equals("qcPlanId")) {
				// Unlike the QC type branch, the plan fields here come from each lookup record
				// itself, not from the edited row.
				SqlTable searchList = eTable.getLookupResult();
				if (searchList != null && searchList.size() > 0) {
					currentIndex = rowIndex;
					for (int rec = 1; rec <= searchList.size(); rec++) {
						if (rec != 1) {
							boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
							if (!flag) {  // new row not added, skip.
								continue;
							}
							currentIndex = eTable.getNewIndex();
						}
						qcsett.setValue(currentIndex, "qcPlanId", searchList.getValue(rec, "id"));
						qcsett.setValue(currentIndex, "qcPlanDesc", MacUtil.getI18nValueStr(searchList, "qcPlan", rec, "desc"));
						qcsett.setValue(currentIndex, "qcMth", searchList.getValue(rec, "qcMth"));
						qcsett.setValue(currentIndex, "samplePlan", searchList.getValue(rec, "samplePlan"));
						qcsett.setValue(currentIndex, "qcStandard", searchList.getValue(rec, "qcStandard"));
						qcsett.setValue(currentIndex, "qcClass", searchList.getValue(rec, "qcClass"));
						qcsett.setValue(currentIndex, "qcLevel", searchList.getValue(rec, "qcLevel"));
						// AQL and sample type are reset on each plan change. Sample type is then
						// given "normal" only for the "sample" method, the same case in which
						// footerCellEditable unlocks these two cells.
						qcsett.setValue(currentIndex, "aql", 0);
						qcsett.setValue(currentIndex, "qcSampleType", "");
						if (searchList.getValueStr(rec, "qcMth").equals("sample")) {
							qcsett.setValue(currentIndex, "qcSampleType", "normal");
						}
					}
				} else {
					// With no lookup match every plan-derived field is blanked and AQL is set to
					// 0, but the typed qcPlanId itself is kept.
					qcsett.setValue(rowIndex, "qcPlanDesc", "");
					qcsett.setValue(rowIndex, "qcMth", "");
					qcsett.setValue(rowIndex, "samplePlan", "");
					qcsett.setValue(rowIndex, "qcStandard", "");
					qcsett.setValue(rowIndex, "qcClass", "");
					qcsett.setValue(rowIndex, "qcLevel", "");
					qcsett.setValue(rowIndex, "qcSampleType", "");
					qcsett.setValue(rowIndex, "aql", 0);
				}
			}
		}
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// Only qcSampleType and aql on "qcsett" are gated, and they are read-only unless the row's
		// qcMth is "sample". Every other cell gets the superclass answer.
		if (tableName.equals("qcsett")) {
			if (MacUtil.isIn(columnName, new String[]{"qcSampleType", "aql"})) {
				return getEntity().getData("qcsett").getValueStr(rowIndex, "qcMth").equals("sample");
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
}
