/*
 * Serves the vehicle view: a header row with unit-bearing maxWeight and maxVol values, and a
 * "vehroute" table of the vehicle's routes. After create, read or refresh it records the header
 * units in view variables and fills each vehroute row's derived "routeDesc" from one route query.
 * When a header unit changes, the refresh actions convert the stored figure into the new unit. The
 * route lookup excludes routes already listed, and picking several routes fills the edited row and
 * adds a row for each further one.
 */
package com.zaldator.erp.vehd.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "vehdVehicle")
@ViewScoped
public class VehicleBean extends MacModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * <b> afterCreated </b> <br/>
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // An empty unit type records both header units, giving the baseline that actionPerformed
        // compares against.
        assign_weight_meas_unit("");
        prepareData(action);
    }

    /**
     * <b> afterRead </b> <br/>
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        assign_weight_meas_unit("");
        prepareData(action);
    }

    /**
     * <b> afterRefresh </b> <br/>
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        assign_weight_meas_unit("");
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        prepareUIData(action);
    }

    private void prepareUIData(ModuleAction action) {
        SqlTable vehroute = getEntity().getData("vehroute");
        if (vehroute != null) {
            //<editor-fold defaultstate="collapsed" desc="route desc">
            vehroute.addField(new SqlTableField("routeDesc", String.class));
            // route
            SqlTable routeInfo = getRouteInfo(vehroute, "routeId");
            // Indexes the queried routes by their "id" so each vehroute row finds its route by
            // seek instead of a scan.
            TableStaticIndexAdapter routeStaticIndex = new TableStaticIndexAdapter(routeInfo) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            routeStaticIndex.action();

            for (int i = 1; i <= vehroute.size(); i++) {
                int rec = routeStaticIndex.seek(vehroute.getValueStr(i, "routeId"));
                // seek returns a positive row for a found route; rows whose route is not returned
                // keep routeDesc empty.
                if (rec > 0) {
                    vehroute.setValue(i, "routeDesc", MacBeanUtil.getI18nValueStr("route", routeInfo, rec, "desc"));
                }
            }
            //</editor-fold>
        }
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        String compId = event.getComponentId();
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        if (compId.equals("vehroute")) {
            String columnName = event.getLookupAction().getFrom();
            if (columnName.equals("routeId")) {
                // Starting with "0" keeps the list non-empty, so an empty vehroute table still
                // yields "not in (0)".
                String routeList = "0";
                SqlTable vehroute = getEntity().getData("vehroute");
                for (int i = 1; i <= vehroute.size(); i++) {
                    routeList += ", " + vehroute.getLong(i, "routeId");
                }
                // Hides routes already on the vehicle from the routeId lookup, e.g. rows 5 and 7
                // give "not in (0, 5, 7)".
                appendConds.add(ErpQueryUtil.simpleCond("#route#.id not in (" + routeList + ")"));
            }
        }
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if (component.getId().equals("vehroute")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            String tableName = eTable.getTableName();
            int rowIndex = getTableModel(tableName).getRowIndex(eTable.getCellRowid());
            if (columnName.equals("routeId")) {
                SqlTable vehroute = getEntity().getData(tableName);
                SqlTable routeInfo = eTable.getLookupResult();
                // The first chosen route fills the edited row, and each further one goes into a
                // newly added row; a result whose row cannot be added is skipped.
                if (routeInfo != null && routeInfo.size() > 0) {
                    int currentIndex = rowIndex;
                    for (int i = 1; i <= routeInfo.size(); i++) {
                        if (i != 1) { //add a new row
                            boolean flag = getTableModel("vehroute").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if (!flag) {
                                continue; // addRow failed
                            }
                            currentIndex = eTable.getNewIndex();
                        }
                        vehroute.setValue(currentIndex, "routeId", routeInfo.getLong(i, "id"));
                        vehroute.setValue(currentIndex, "routeDesc", MacBeanUtil.getI18nValueStr("route", routeInfo, i, "desc"));
                        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, routeInfo, i);
                    }
                } else {
                    // An empty lookup result clears the description so it does not show the
                    // previous route.
                    vehroute.setValue(rowIndex, "routeDesc", "");
                }

            }
        }

    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("refresh_weightUnit") || command.equals("refresh_measUnit")) {
            // The command suffix names the header column, e.g. "refresh_measUnit" gives
            // "measUnit".
            String[] splits = command.split("_");
            String headUnit = getMainData().getString(1, splits[1]);
            // Converts only when the header unit differs from the one last recorded, then records
            // the new unit so repeating the action does not convert twice.
            if (!headUnit.equals(getVariable(splits[1]))) {
                assign_weight_meas_unit(splits[1]);
                changeHeadUnit(getMainData(), headUnit, splits[1]);
                // Redraws just the converted figure's component, named after the main table plus
                // "_maxWeight" or "_maxVol".
                WebUtil.update(getMTName() + "_" + (splits[1].equals("weightUnit") ? "maxWeight" : "maxVol"));
            }
        }
    }

    private void assign_weight_meas_unit(String unitType) {
        // "weightUnit" or "measUnit" records only that unit; any other value records both.
        if (unitType.equals("weightUnit")) {
            setVariable("weightUnit", getMainData().getString(1, "weightUnit"));
            return;
        }
        if (unitType.equals("measUnit")) {
            setVariable("measUnit", getMainData().getString(1, "measUnit"));
            return;
        }
        setVariable("weightUnit", getMainData().getString(1, "weightUnit"));
        setVariable("measUnit", getMainData().getString(1, "measUnit"));
    }

    /**
     * Works on header row 1; any unit type other than "weightUnit" is treated as the volume unit.
     */
    public static void changeHeadUnit(SqlTable table, String unitValue, String unitType) {
        if (unitType.equals("weightUnit")) {
            changeWeightUnit(table, 1, unitValue);
        } else {
            changeMeasUnit(table, 1, unitValue);
        }
    }

    private static void changeWeightUnit(SqlTable table, int rowIndex, String weightUnit) {
        // Converting to "kg" divides by 2.2, any other unit multiplies, rounded to 2 places, e.g.
        // 100 becomes 45.45 in kg, and 100 becomes 220.0 otherwise.
        if ("kg".equals(weightUnit)) {
            table.setValue(rowIndex, "maxWeight", MathLib.round(table.getDouble(rowIndex, "maxWeight") / 2.2, 2));
        } else {
            table.setValue(rowIndex, "maxWeight", MathLib.round(table.getDouble(rowIndex, "maxWeight") * 2.2, 2));
        }
    }

    private static void changeMeasUnit(SqlTable footer, int rowIndex, String measUnit) {
        // For "cbm" the value is multiplied by 28316.846592 and divided by 1000000, rounded to 3
        // places, e.g. 1000 becomes 28.317; otherwise 1 becomes 35.315.
        if ("cbm".equals(measUnit)) {
            footer.setValue(rowIndex, "maxVol", MathLib.round(footer.getDouble(rowIndex, "maxVol") * 28316.846591999998 / (double) 1000000, 3));
        } else {
            footer.setValue(rowIndex, "maxVol", MathLib.round(footer.getDouble(rowIndex, "maxVol") * (double) 1000000 / 28316.846591999998, 3));
        }
    }

    public static SqlTable getRouteInfo(SqlTable srcTable, String routeIdField) {
        // Gathers the non-zero route ids as a comma list, e.g. ids 5, 0, 7 give "5, 7"; with none
        // it returns null instead of querying.
        String routeIdList = "";
        for (int i = 1; i <= srcTable.size(); i++) {
            if (srcTable.getLong(i, routeIdField) != 0) {
                routeIdList += (StringLib.isEmpty(routeIdList) ? "" : ", ") + srcTable.getLong(i, routeIdField);
            }
        }
        if (StringLib.isEmpty(routeIdList)) {
            return null;
        }

        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(ErpQueryUtil.simpleCond("id", "in", routeIdList));

        return ErpQueryUtil.searchWsData("route", null, appendConds);
    }
}
