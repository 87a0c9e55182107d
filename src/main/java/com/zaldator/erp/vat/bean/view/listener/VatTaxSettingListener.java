/*
 * Abstract base for record views that edit VAT tax settings through a separate view table;
 * subclasses name the stored table and the VAT type. prepareData runs after create, a successful
 * read, a refresh and a save whose status is false. It moves rows from the stored table into a
 * fresh v_taxsetting published to the page, and beforeSave copies the view rows back. Edits in the
 * view fill the tax code and rate from an entity's default setting, or from the rate of a tax code
 * at the row's effective date. beSeparate, read once from the module, decides which rows the view
 * holds and whether the entity column is shown.
 */
package com.zaldator.erp.vat.bean.view.listener;

import com.zaldator.CawContext;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.vat.share.interfaces.local.TaxCodeLocal;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;

import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

public abstract class VatTaxSettingListener extends MacModuleRecordViewListener {

	private boolean beSeparate = true;
	private boolean showTaxCodeId = true;
	/**
	 * Replaced by each prepareData call and null before the first one, which is why beforeSave
	 * checks for null.
	 */
	private SqlTable v_taxsetting = null;
	private VatTaxSettingLocal vatTaxEJB = null;
	private TaxCodeLocal taxCodeEJB = null;
	
	@Override
	protected void initialized() {
		super.initialized();
		beSeparate = VatUtil.isBESeparate(getModule());
		try {
			vatTaxEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
			taxCodeEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/TaxCodeEJB", TaxCodeLocal.class);
		} catch (Exception e) {
			CawLog.error(e);
		}
		setVariable("beSeparate", beSeparate);
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false).booleanValue()) {
			prepareData(action);
		}
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
		SqlTable taxsetting = getEntity().getData(getTaxSettingTableName());
		// Writes the rows that prepareData moved out for editing back into the stored table before
		// the save goes ahead.
		if (v_taxsetting != null && v_taxsetting.size() > 0) {
			for (int i : v_taxsetting) {
				SqlTableLib.copyRow(i, v_taxsetting, taxsetting);
			}
		}
	}
	
	@Override
	public void afterSaved(ModuleAction action) {
		super.afterSaved(action);
		// The status defaults to true here, so the view is rebuilt only when the save explicitly
		// reports false.
		if (!ConvertLib.toBoolean(action.getDataOrDefault(ModuleAction.ActionParam.status, true))) {
			prepareData(action);
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		// In the view grid, tax code lookups are limited to the subclass's VAT type, and entity
		// lookups to the ids returned by getUseVatBe; an empty id string adds no condition.
		if ("v_taxsetting".equals(event.getComponentId())) {
			String columnName = event.getLookupAction().getFrom();
			if (columnName.equals("taxCodeId"))
				appendConds.add(ErpQueryUtil.simpleCond("vatType", "=", "" + getVatType()));
			else if (columnName.equals("vatBeId")) {
				String idStr = vatTaxEJB.getUseVatBe();
				if (StringLib.isNotEmpty(idStr)) {
					appendConds.add(ErpQueryUtil.simpleCond("a.id in (" + idStr + ")"));
				}
			}
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
			if (component.getId().equals("v_taxsetting")) {
				if (columnName.equals("vatBeId")) {
					// Choosing an entity fills the code and rate from its default setting, always
					// taking row 1 of the result. With no effective date, today's default is used
					// and its date is copied too; with a date, the date is kept and the default
					// for that date is used. If no default is found, or the entity is cleared to
					// 0, the code and rate are reset to 0.
					if (ConvertLib.toLong(vce.getNewValue()) != 0) {
						if (DateLib.isEmptyDate((Date) getV_taxsetting().getObject(rowIndex, "effDate"))) {
							SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(ConvertLib.toLong(vce.getNewValue()), getVatType(), DateLib.getCurDate());
							if (beVatTaxSetting != null && beVatTaxSetting.size() > 0) {
								getV_taxsetting().setValue(rowIndex, "effDate", beVatTaxSetting.getValue(1, "effDate"));
								getV_taxsetting().setValue(rowIndex, "taxCodeId", beVatTaxSetting.getValue(1, "taxCodeId"));
								getV_taxsetting().setValue(rowIndex, "taxRate", beVatTaxSetting.getValue(1, "taxRate"));
							} else {
								getV_taxsetting().setValue(rowIndex, "taxCodeId", 0L);
								getV_taxsetting().setValue(rowIndex, "taxRate", 0);
							}
						} else {
							SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(ConvertLib.toLong(vce.getNewValue()), getVatType(),
									(Date) getV_taxsetting().getObject(rowIndex, "effDate"));
							if (beVatTaxSetting != null && beVatTaxSetting.size() > 0) {
								getV_taxsetting().setValue(rowIndex, "taxCodeId", beVatTaxSetting.getValue(1, "taxCodeId"));
								getV_taxsetting().setValue(rowIndex, "taxRate", beVatTaxSetting.getValue(1, "taxRate"));
							} else {
								getV_taxsetting().setValue(rowIndex, "taxCodeId", 0L);
								getV_taxsetting().setValue(rowIndex, "taxRate", 0);
							}
						}
					} else {
						getV_taxsetting().setValue(rowIndex, "taxCodeId", 0L);
						getV_taxsetting().setValue(rowIndex, "taxRate", 0);
					}
					MacWebUtil.reloadEditTable("v_taxsetting");
				} else if (columnName.equals("effDate")) {
					// A new date re-reads the entity default only when the row has an entity, so a
					// date on a row with no entity leaves the code and rate unchanged. A cleared
					// date resets both.
					if (vce.getNewValue() != null) {
						if (getV_taxsetting().getLong(rowIndex, "vatBeId") != 0) {
							SqlTable beVatTaxSetting = getVatTaxSettingLocal().getDefaultBeTaxSetting(getV_taxsetting().getLong(rowIndex, "vatBeId"), getVatType(), (Date) vce.getNewValue());
							if (beVatTaxSetting != null && beVatTaxSetting.size() > 0) {
								getV_taxsetting().setValue(rowIndex, "taxCodeId", beVatTaxSetting.getValue(1, "taxCodeId"));
								getV_taxsetting().setValue(rowIndex, "taxRate", beVatTaxSetting.getValue(1, "taxRate"));
							} else {
								getV_taxsetting().setValue(rowIndex, "taxCodeId", 0L);
								getV_taxsetting().setValue(rowIndex, "taxRate", 0);
							}
						}
					} else {
						getV_taxsetting().setValue(rowIndex, "taxCodeId", 0L);
						getV_taxsetting().setValue(rowIndex, "taxRate", 0);
					}
					MacWebUtil.reloadEditTable("v_taxsetting");
				} else if (columnName.equals("taxCodeId")) {
					// The rate comes from the tax code at the row's effective date; a zero code or
					// an empty date gives a rate of 0.
					if (ConvertLib.toLong(vce.getNewValue()) != 0 && !DateLib.isEmptyDate((Date) v_taxsetting.getObject(rowIndex, "effDate"))) {
						v_taxsetting.setValue(rowIndex, "taxRate",
								taxCodeEJB.getTaxRate(ConvertLib.toLong(vce.getNewValue()), (Date) v_taxsetting.getObject(rowIndex, "effDate")));
					} else {
						v_taxsetting.setValue(rowIndex, "taxRate", 0);
					}
					MacWebUtil.reloadEditTable("v_taxsetting");
				}
			}
		}
	}

	protected void prepareData(ModuleAction action) {
		// Under separation the tax code column follows the entity's require-tax-code setting;
		// otherwise it is always shown.
		if (beSeparate) {
			showTaxCodeId = VatUtil.isRequireTaxCode(getBeId());
		} else {
			showTaxCodeId = true;
		}
		setVariable("showTaxCodeId", showTaxCodeId);
		SqlEntity entity = getEntity();
		SqlTable taxsetting = entity.getData(getTaxSettingTableName());
		// Starts a new, row-less view table built from the stored table, replacing any previous
		// view.
		v_taxsetting = taxsetting.genEmptyTable();
		// After a successful action the view takes only matching rows, and the rest stay in the
		// stored table. Under separation these are rows with vatBeId 0; otherwise they are rows
		// whose vatBeId is among the user's accessible entities. Example without separation:
		// access to entities 5 and 7, stored vatBeIds 5, 9, 7; the rows for 5 and 7 move and the
		// row for 9 stays.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false).booleanValue()) {
			// When no user is logged in, uid 0 is used.
			SqlTable beTable = vatTaxEJB.getUserAccessBe(CawContext.getUser() == null ? 0 : CawContext.getUser().getUid());
			// Keys the index by beId as text, the same form used when the row's vatBeId is passed
			// to seek below.
			ITableStaticIndex beIndex = new TableStaticIndexAdapter(beTable) {
				public String getIndexKey() {
					return ConvertLib.toString(src.getLong(srcRow, "beId"));
				}
			};
			beIndex.action();
			// Move the rows to show into the view table, walking backwards so deletion keeps indexes valid
			for (int i = taxsetting.size(); i > 0; i--) {
				if ((beSeparate && taxsetting.getLong(i, "vatBeId") == 0) || (!beSeparate && beIndex.seek(ConvertLib.toString(taxsetting.getLong(i, "vatBeId"))) > 0)) {
					// Each moved row is inserted at row 1 while i counts down, so the view keeps
					// the stored order: stored A,B,C gives C, then B,C, then A,B,C.
					v_taxsetting.addRow(1);
					SqlTableLib.copyRow(i, taxsetting, 1, v_taxsetting);
					taxsetting.deleteRow(i);
				}

			}
			setVariable("v_taxsetting", v_taxsetting);
		} else {
			// Without a true status, every stored row moves into the view in the same order.
			for (int i = taxsetting.size(); i > 0; i--) {
				v_taxsetting.addRow(1);
				SqlTableLib.copyRow(i, taxsetting, 1, v_taxsetting);
				taxsetting.deleteRow(i);
			}
			setVariable("v_taxsetting", v_taxsetting);
		}
	}
	
	/**
	 * The entity column is shown only when entities are not separated.
	 */
	public boolean footerCellVisible(String tableName, String columnName) {
		if (tableName.equals("v_taxsetting") && columnName.equals("vatBeId")) {
			return !beSeparate;
		}
		return true;
	}
	

	public abstract String getTaxSettingTableName();

	public abstract String getVatType();

	public boolean isBeSeparate() {
		return beSeparate;
	}

	public SqlTable getV_taxsetting() {
		return v_taxsetting;
	}

	public VatTaxSettingLocal getVatTaxSettingLocal() {
		return vatTaxEJB;
	}

	public TaxCodeLocal getTaxCodeLocal() {
		return taxCodeEJB;
	}
}
