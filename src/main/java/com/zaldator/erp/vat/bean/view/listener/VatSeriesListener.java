/*
 * Specialises the shared tax setting view for series records: rows are stored in seriestaxsetting
 * and the VAT type is always supply. When a series is created under per-entity separation with VAT
 * enabled, taxNeed is switched on and the entity's default tax settings are added to the view
 * table. Later toggles of taxNeed either add those defaults again or clear both tables.
 */
package com.zaldator.erp.vat.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import javax.faces.component.UIComponent;

public class VatSeriesListener extends VatTaxSettingListener {

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if (component.getId().equals("series_taxNeed")) {
			// Turning taxNeed on appends the entity defaults (only under separation) to the rows
			// already present, then makes sure at least one row exists so the grid has a line to
			// edit. Turning it off empties both the stored table and the view table.
			if (ConvertLib.toBoolean(vce.getNewValue())) {
				if (isBeSeparate()) {
					SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(getBeId(), getVatType());
					if (beVatTaxSetting != null && beVatTaxSetting.size() > 0) {
						for (int i : beVatTaxSetting) {
							int rec = getV_taxsetting().addRow();
							getV_taxsetting().setValue(rec, "effDate", beVatTaxSetting.getValue(i, "effDate"));
							getV_taxsetting().setValue(rec, "taxCodeId", beVatTaxSetting.getValue(i, "taxCodeId"));
							getV_taxsetting().setValue(rec, "taxRate", beVatTaxSetting.getValue(i, "taxRate"));
						}
					}
				}
				if (getV_taxsetting().size() == 0) {
					getV_taxsetting().addRow();
				}
			} else {
				SqlTable seriestaxsetting = getEntity().getData("seriestaxsetting");
				seriestaxsetting.clear();
				getV_taxsetting().clear();
			}
			MacWebUtil.reloadEditTable("v_taxsetting");
			WebUtil.update("fpTaxNeedOption");
		}
	}
	
	/**
	 * taxRate can be typed by hand only while the row has no tax code (id 0); once a code is set,
	 * the parent fills the rate from that code.
	 */
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if (tableName.equals("v_taxsetting") && columnName.equals("taxRate")) {
			return getV_taxsetting().getLong(rowIndex, "taxCodeId") == 0;
		}
		return true;
	}

	@Override
	public String getTaxSettingTableName() {
		return "seriestaxsetting";
	}
	
	@Override
	protected void prepareData(ModuleAction action) {
		super.prepareData(action);
		// Applies only to create actions. The parent has just rebuilt v_taxsetting, so the
		// defaults are appended after any rows it moved in.
		if (isBeSeparate() && action.getActionType().equals(ModuleAction.ActionType.create) && VatUtil.isVatEnabled(getBeId())) {
			getMainData().setBoolean(1, "taxNeed", true);
			SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(getBeId(), getVatType());
			if (beVatTaxSetting != null && beVatTaxSetting.size() > 0) {
				for (int i : beVatTaxSetting) {
					int rec = getV_taxsetting().addRow();
					getV_taxsetting().setValue(rec, "effDate", beVatTaxSetting.getValue(i, "effDate"));
					getV_taxsetting().setValue(rec, "taxCodeId", beVatTaxSetting.getValue(i, "taxCodeId"));
					getV_taxsetting().setValue(rec, "taxRate", beVatTaxSetting.getValue(i, "taxRate"));
				}
			}
		}
	}

	@Override
	public String getVatType() {
		return "supply";
	}

}
