/*
 * Keeps an editable working copy of the entity's "actaxsetting" rows in the view variable
 * "v_taxsetting". prepareData runs after a create, after a refresh, after a read whose status is
 * true, and after a save whose status is false. It moves every row out of the entity table into a
 * fresh table of the same shape and publishes that table. beforeSave copies the working rows back
 * into the entity table. When the "chacc_taxNeed" checkbox is set to false, both tables are
 * emptied and the affected panels are redrawn.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.CawContext;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.logging.CawLog;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import javax.faces.component.UIComponent;

public class SgGstAcListener extends MacModuleRecordViewListener {
    /**
     * Holds the working rows. It is null until the first prepareData, and each later prepareData
     * replaces it with a new table.
     */
    private SqlTable v_taxsetting = null;
    /**
     * Looked up once in initialized. When the lookup throws, the error is only logged and the
     * field stays null.
     */
    private VatTaxSettingLocal vatTaxEJB = null;

    @Override
    protected void initialized() {
        super.initialized();
        try {
            vatTaxEJB = JNDILocator.getInstance()
                    .lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
        } catch (Exception ex) {
            CawLog.error(ex);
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
        // The status defaults to false, so the working copy is rebuilt only when the read reports
        // a true status.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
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

        // Each working row is copied back into the entity's table with SqlTableLib.copyRow, so the
        // save sees the edits made in v_taxsetting.
        final SqlTable taxsetting = getEntity().getData("actaxsetting");

        // Nothing is copied when prepareData has not run yet (field still null) or when the
        // working table has no rows.
        if (v_taxsetting != null && v_taxsetting.size() > 0) {
            for (final int i : v_taxsetting) {
                SqlTableLib.copyRow(i, v_taxsetting, taxsetting);
            }
        }
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        // Here the status defaults to true, so a save that carries no status does not rebuild the
        // working copy.
        if (!ConvertLib.toBoolean(action.getDataOrDefault(
                ModuleAction.ActionParam.status, true))) {
            prepareData(action);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        final UIComponent component = vce.getComponent();

        if (component.getId().equals("chacc_taxNeed")) {
            // Only a new value that converts to false clears both the entity table and the working
            // table. The edit table and the option panel are redrawn on every change of this
            // checkbox.
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                final SqlTable actaxsetting = getEntity().getData("actaxsetting");
                actaxsetting.clear();
                this.getV_taxsetting().clear();
            }
            MacWebUtil.reloadEditTable("v_taxsetting");
            WebUtil.update("fpTaxNeedOption");
        }
    }

    protected void prepareData(final ModuleAction action) {
        final SqlEntity entity = this.getEntity();
        final SqlTable taxsetting = entity.getData("actaxsetting");
        // Starts from an empty table with the same structure as the entity's table. Rows are then
        // moved into it, not shared with it.
        this.v_taxsetting = taxsetting.genEmptyTable();

        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            // With a true status, the business entities the current user can access are fetched
            // (user id 0 when there is no user) and indexed by "beId" before the rows are moved.
            final SqlTable beTable = vatTaxEJB.getUserAccessBe(CawContext.getUser() == null ? 0L : CawContext.getUser().getUid());

            final ITableStaticIndex beIndex = new TableStaticIndexAdapter(beTable) {
                @Override
                public String getIndexKey() {
                    return ConvertLib.toString(this.src.getLong(this.srcRow, "beId"));
                }
            };

            beIndex.action();
            // Walking from the last row down lets deleteRow(i) drop row i without shifting the
            // indices still to be read. For example, with 3 rows i takes 3, 2, 1 and the entity
            // table ends empty.
            for (int i = taxsetting.size(); i > 0; i--) {
                this.v_taxsetting.addRow(1);
                SqlTableLib.copyRow(i, taxsetting, 1, this.v_taxsetting);

                taxsetting.deleteRow(i);
            }

            this.setVariable("v_taxsetting", this.v_taxsetting);
        } else {
            // Same move as the branch above, only without fetching the business entities.
            for (int i = taxsetting.size(); i > 0; i--) {
                this.v_taxsetting.addRow(1);
                SqlTableLib.copyRow(i, taxsetting, 1, this.v_taxsetting);
                taxsetting.deleteRow(i);
            }
            this.setVariable("v_taxsetting", this.v_taxsetting);
        }
    }

    /**
     * Lets valueChange clear the working table alongside the entity's table.
     */
    public SqlTable getV_taxsetting() {
        return v_taxsetting;
    }
}
