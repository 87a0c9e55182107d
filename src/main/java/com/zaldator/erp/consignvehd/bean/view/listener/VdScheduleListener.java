/*
 * Drives a vehicle schedule screen that pulls consignCdn source documents into the footer as new
 * rows. Setup attaches a table action listener to the footer table and fetches the shared
 * VdScheduleBean. The loadTran action then runs loadConsignVehd. It searches for source documents
 * that match the header's route, vehicle and flow type, copies their customer, location and
 * address fields into footer rows, and appends those rows to the loadTranResult variable.
 * getLookupHeaderConds supplies the search filters: a date cutoff, a flow-type match and an
 * outstanding-quantity check. controllerInitialized must run first, because it sets controller and
 * sourceBean, which the other methods read.
 */
package com.zaldator.erp.consignvehd.bean.view.listener;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.vehd.bean.view.module.VdScheduleBean;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VdScheduleListener extends MacModuleRecordViewListener implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until controllerInitialized runs; loadConsignVehd and getLookupHeaderConds dereference
     * it.
     */
    VdScheduleBean sourceBean = null;

    @Override
    public void controllerInitialized(ViewController rootController) {
        this.controller = (ModuleController) rootController;
        // getFTName names the footer table; the listener is attached only when that table model
        // exists.
        EditTableModel tableModel = getTableModel(getFTName());
        if (tableModel != null) {
            tableModel.addListener(new VdScheduleActionListener());
        }
        sourceBean = ((VdScheduleBean) MacBeanUtil.getCurrentBeanInstance("vehdVdSchedule"));
        // Pairs the consignCdn source with consignRemcdn on the shared bean before any load runs.
        sourceBean.setSourceRemStInfoName("consignCdn", "consignRemcdn");
    }

    @Override
    protected void initialized() {
        super.initialized();
    }

    /**
     * Value changes are ignored; loading is triggered only by the loadTran action.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        return true;
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        return true;
    }


    /**
     * Declares no members of its own; it is the listener that controllerInitialized attaches to
     * the footer table.
     */
    class VdScheduleActionListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        // Any other command is ignored.
        if (command.equals("loadTran")) {
            loadConsignVehd();
        }
    }


    public void loadConsignVehd() {
        long routeId = getMainData().getLong(1, "routeId");
        long vehicleId = getMainData().getLong(1, "vehicleId");
        // Header values are read from row 1; if route, vehicle or flow type is 0, nothing is
        // loaded and loadTranResult is left untouched.
        if (routeId == 0 || vehicleId == 0 || getMainData().getLong(1, "flowTypeId") == 0) {
            return;
        }
        // Empty table with the footer's columns; it is filled below and appended only if it gains
        // rows.
        final SqlTable myfooter = getMainFooter().genEmptyTable();
        final ArrayList<ComboOption> sourceList = (ArrayList<ComboOption>) getVariable("sourceList");

        final Long flowTypeId = getMainData().getLong(1, "flowTypeId");
        for (ComboOption source : sourceList) {
            final String sourceType = (String) source.getValue();
            // Only the consignCdn source is loaded, and only when the bean enables partial loading
            // for it.
            if (!"consignCdn".equals(sourceType) || !sourceBean.isEnablePartial(sourceType)) {
                continue;
            }
            if (flowTypeId != 0L) {
                String srcModuleNames = MacBeanUtil.getSrcModuleNames(flowTypeId, getModule());
                // The flow's source module list must contain the source followed by the ^v^
                // separator, e.g. consignCdn^v^, or the source is skipped.
                if (!srcModuleNames.contains(sourceType + "^v^")) {
                    continue;
                }
            }
            // Both flags are true, so results are limited to this flow type and to documents that
            // still have outstanding delivery quantity.
            final List<FormatCond> mainConds = getLookupHeaderConds(sourceType, flowTypeId, true, true);
            final List<String> mainExtraFields = sourceBean.getExtraHeaderFieldsList(sourceType);
            String mainlookType = BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);

            final SqlTable mData = ErpQueryUtil.searchWsData(getBeId(), mainlookType, mainExtraFields, mainConds);


            if (mData != null) {
                // SqlTable rows are 1-based, so i runs from 1 to size inclusive.
                for (int i = 1; i <= mData.size(); i++) {
                    int currentIndex = myfooter.addRow();
                    myfooter.setValue(currentIndex, "sourceType", sourceType);
                    myfooter.setValue(currentIndex, "sourceId", mData.getValue(i, "id"));

                    myfooter.setValue(currentIndex, "cusId", mData.getValue(i, "cusId"));
                    myfooter.setValue(currentIndex, "locId", mData.getValue(i, "locId"));
                    if (!"move".equals(sourceType)) {
                        myfooter.setValue(currentIndex, "manId", mData.getValue(i, "manId"));
                        // The extra header field map turns footer column names such as tel into
                        // the source's own column names, and each value is read through that
                        // mapped name.
                        final Map<String, String> fieldMap = sourceBean.getExtraHeaderFieldsMap(sourceType);
                        myfooter.setValue(currentIndex, "tel", mData.getValue(i, fieldMap.get("tel")));
                        myfooter.setValue(currentIndex, "shipAd1", mData.getValue(i, fieldMap.get("shipAd1")));
                        myfooter.setValue(currentIndex, "shipAd2", mData.getValue(i, fieldMap.get("shipAd2")));
                        myfooter.setValue(currentIndex, "shipAd3", mData.getValue(i, fieldMap.get("shipAd3")));
                        myfooter.setValue(currentIndex, "shipAd4", mData.getValue(i, fieldMap.get("shipAd4")));
                    }
                }
            }
        }
        final SqlTable loadTranResult = (SqlTable) getVariable("loadTranResult");
        // Nothing is appended when no rows were found or loadTranResult was never set; setVariable
        // stores the extended table back on the controller.
        if (loadTranResult != null && myfooter != null && myfooter.size() > 0) {
            SqlTableLib.append(loadTranResult, myfooter);
            controller.setVariable("loadTranResult", loadTranResult);
        }
    }


    /**
     * Builds the search filters for one source type; when the bean has vehd disabled for that
     * source, the only condition is 1 = 2, which no row satisfies, so the search returns nothing.
     */
    public List<FormatCond> getLookupHeaderConds(String sourceType, Long flowTypeId, boolean chkFlowType, boolean loadOutQty) {
        List<FormatCond> conds = new ArrayList<>();
        if (!sourceBean.isEnableVehd(sourceType)) {
            conds.add(ErpQueryUtil.simpleCond("1 = 2"));
            return conds;
        }
        Module srcModule = CawGlobal.getModule(sourceType);
        // The source module's mainFooter parameter names its footer table, which the
        // outstanding-quantity subquery reads.
        final String tableFooter = srcModule.getParam().get("mainFooter");
        final BsFlowItem bsflow = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
        final StSearchInfo stSearchMain = CawGlobal.getSearchInfo(bsflow.getModuleLookupType());
        // Source table name, written as #name# inside the SQL below to refer to the main lookup
        // table.
        final String tableMain = stSearchMain.getSrcSt();
        // Only documents dated on or before this schedule's tDate qualify.
        conds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

        // With flowTypeId 0 the clause matches any non-expired flow whose hId equals the
        // document's flow type. With flowTypeId 7 it also accepts flows for the document's flow
        // type that have loadOtherFlowType = 1, and it requires bf.hId = 7.
        if (chkFlowType) {
            // restrict to the flow type, including flows that allow loading other flow types
            conds.add(ErpQueryUtil.simpleCond("exists (select 1 from flowtype ft, bsflow bf where ((bf.hId = #" + tableMain + "#.flowTypeId) "
                    + (flowTypeId == 0 ? " " : " or (bf.flowTypeId = #" + tableMain + "#.flowTypeId and bf.loadOtherFlowType = 1)") + ") and bf.srcModuleName = '" + sourceType
                    + "'  and bf.tarModuleName = '" + getModule() + "'" + (flowTypeId == 0L ? " " : " and bf.hId = " + flowTypeId) + " and ft.id = bf.hId and ft.expired = 0) "));
        }

        // check outstanding qty
        conds.add(ErpQueryUtil.simpleCond("exists( select null from " + tableFooter + " as ft where #" + tableMain + "#.id = ft.hId and ft.deliveryRequire = 1"
                + (loadOutQty ? " and consignvehd_calc_outstand(" + getBeId() + ", '" + getModule() + "', " + getMainData().getLong(1, "id")
                + ", '" + srcModule.getName() + "', ft.hId, ft.proId, ft.lot) > 0" : "") + ")"));

        // The footer subquery always applies and needs at least one line with deliveryRequire = 1;
        // with loadOutQty set, that line must also give consignvehd_calc_outstand above zero for
        // this schedule's id.
        return conds;
    }

}
