/*
 * Drives the VAT settings view of a business entity. After create, a successful read or a refresh,
 * it recomputes page flags (whether tax codes are required, whether the free-text VAT label field
 * is shown, whether the rounding "nearest" field is shown) and re-renders those fields. Read and
 * refresh also set whether useVat is read-only from the entity's VAT status. A tax code service,
 * looked up once in initialized(), supplies rates when a code or effective date changes in the
 * betaxsetting grid. Before save, tax codes are cleared when the main record does not require
 * them.
 */
package com.zaldator.erp.vat.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.vat.share.interfaces.local.TaxCodeLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

public class VatBeFileListener extends MacModuleRecordViewListener {
	/**
	 * Stays null when the lookup in initialized() fails, since that failure is only logged.
	 */
	TaxCodeLocal taxCodeEJB = null;
	
	@Override
	protected void initialized() {
		super.initialized();
		try {
			taxCodeEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/TaxCodeEJB", TaxCodeLocal.class);
		} catch (Exception e) {
			CawLog.error(e);
		}
	}
	
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}
	
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Flags are refreshed only when the read reports a true status; a missing status counts as
		// false.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false).booleanValue()) {
			prepareData(action);
			chkBeStatus();
		}	
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
		chkBeStatus();
	}
		
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
		// The main record is read at row 1; when tax codes are not required, each betaxsetting row
		// has both code ids reset to 0 so no codes are saved with it.
		if (!getMainData().getBoolean(1, "requireTaxCode")) {
			SqlTable betaxsetting = getEntity().getData("betaxsetting");
			for (int i : betaxsetting) {
				betaxsetting.setLong(i, "supTaxCodeId", 0);
				betaxsetting.setLong(i, "purTaxCodeId", 0);
			}
		}
	}
	
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		// Tax code lookups in the grid are filtered by column: the supply column sees only supply
		// codes and the purchase column only purchase codes, while other columns get no extra
		// condition.
		if ("betaxsetting".equals(event.getComponentId())) {
			String columnName = event.getLookupAction().getFrom();
			if (columnName.equals("supTaxCodeId"))
				appendConds.add(ErpQueryUtil.simpleCond("vatType", "=", "supply"));
			else if (columnName.equals("purTaxCodeId"))
				appendConds.add(ErpQueryUtil.simpleCond("vatType", "=", "purchase"));
		}
	}
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		String id = component.getId();
		if ("befile_defVatPer".equals(id)) {
			// The default VAT percentage must lie in the inclusive range 0 to 100, so 100 passes
			// and 100.5 fails; other components use the parent's validation.
			return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
		}
		return super.validateValue(ve);
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		SqlTable mainData = getEntity().getMainData();
		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			// Converts the edited cell's row id into the model row index that the SqlTable writes
			// below use.
			int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
			if (component.getId().equals("betaxsetting")) {
				SqlTable betaxsetting = getEntity().getData("betaxsetting");
				if (columnName.equals("supTaxCodeId")) {
					// A new code is rated at the row's stored effective date; the effDate branch
					// does the reverse and re-rates both stored codes at the new date.
					betaxsetting.setValue(rowIndex, "supTaxRate", taxCodeEJB.getTaxRate(ConvertLib.toLong(vce.getNewValue()), (Date) betaxsetting.getObject(rowIndex, "effDate")));
				} else if (columnName.equals("purTaxCodeId")) {
					betaxsetting.setValue(rowIndex, "purTaxRate", taxCodeEJB.getTaxRate(ConvertLib.toLong(vce.getNewValue()), (Date) betaxsetting.getObject(rowIndex, "effDate")));
				} else if (columnName.equals("effDate")) {
					betaxsetting.setValue(rowIndex, "supTaxRate", taxCodeEJB.getTaxRate(betaxsetting.getLong(rowIndex, "supTaxCodeId"), (Date) vce.getNewValue()));
					betaxsetting.setValue(rowIndex, "purTaxRate", taxCodeEJB.getTaxRate(betaxsetting.getLong(rowIndex, "purTaxCodeId"), (Date) vce.getNewValue()));
				}
			}
		} else if (component.getId().equals("befile_vatFieldLabel")) {
			// "other" shows the free-text label field; any other choice hides it and blanks both
			// the plain value and the i18n value, so no hidden text is kept.
			if (ConvertLib.toString(vce.getNewValue()).equals("other")) {
				setVariable("showVatSpecify", true);
			} else {
				mainData.setString(1, "vatFieldLabelSpecify", "");
				MacUtil.setI18nValueStr(mainData, "befile", 1, "vatFieldLabelSpecify", "");
				setVariable("showVatSpecify", false);
			}
			WebUtil.update("befile_vatFieldLabelSpecify");
		} else if (component.getId().equals("befile_vatRoundTtlAmt")) {
			// "na" means no rounding, so the nearest value is reset to "0" and the field is
			// hidden.
			if (ConvertLib.toString(vce.getNewValue()).equals("na")) {
				mainData.setString(1, "vatToTheNearest", "0");
				setVariable("showVatNearest", false);
			} else {
				setVariable("showVatNearest", true);
			}
			WebUtil.update("befile_vatToTheNearest");
		} else if (component.getId().equals("befile_requireTaxCode")) {
			setVariable("requireTaxCode", ConvertLib.toBoolean(vce.getNewValue()));
			WebUtil.update("fpBeTaxSetting");
		} else if (component.getId().equals("beSelect")) {
			chkBeStatus();
		}
	}
	
	 /**
	  * vatToTheNearest in betaxsetting is editable unless that row's vatRoundTtlAmt is "na"; an
	  * empty or null grid, or any other table or column, stays editable.
	  */
	 public boolean footerCellEditable(String tableName, int rowIndex,
			 String columnName) {
		 if (tableName.equals("betaxsetting") && columnName.equals("vatToTheNearest")) {
			 SqlTable beTaxSetting = getEntity().getData("betaxsetting");
			 if (beTaxSetting == null || beTaxSetting.size() <= 0) {
				 return true;
			 }
			 return !beTaxSetting.getString(rowIndex, "vatRoundTtlAmt").equals("na");
		 }
		 return true;
	 }
	
	/**
	 * useVat starts editable. For a record with a non-zero id it becomes read-only when the
	 * bestatus service reports vatStatus true for the current entity, and stays editable when no
	 * status rows come back.
	 */
	private void chkBeStatus() {
		WebUtil.setReadonly(false, "befile_useVat");
		if(controller.getId() != 0) {
			SqlTable bestatus = ErpQueryUtil.getWsData("erp/vat/common/bestatus/" + controller.getBeId());
			if(bestatus != null && bestatus.size() > 0) {
				WebUtil.setReadonly(bestatus.getBoolean(1, "vatStatus"), "befile_useVat");
				
			}else {
				WebUtil.setReadonly(false, "befile_useVat");
			}
		}
	}

	private void prepareData(ModuleAction action) {
		SqlTable mainData = getEntity().getMainData();
		// Rebuilds the same visibility variables that valueChange sets, so a read or refresh shows
		// the page in line with the stored values.
		setVariable("requireTaxCode", VatUtil.isRequireTaxCode(getBeId()));
		if (mainData.getString(1, "vatFieldLabel").equals("other")) {
			setVariable("showVatSpecify", true);
		} else {
			setVariable("showVatSpecify", false);
		}
		WebUtil.update("befile_vatFieldLabelSpecify");
		// A null rounding value is not equal to "na", so the field is shown.
		setVariable("showVatNearest", !"na".equals(mainData.getString(1, "vatRoundTtlAmt")));
		WebUtil.update("befile_vatToTheNearest");
	}
}
