/*
 * Collects the filters for loading invoices: an invoice date range, a due date range, and a start
 * and end staff member, all held as controller variables. initialized sets the ranges wide open
 * and the staff ids to 0. lookupParameter narrows each staff lookup by the other end of the staff
 * range, and validateValue rejects a date that would invert its range. actionPerformed turns the
 * variables into a map that the OK close returns, with staff chosen by id but returned as codes.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acLoadInvoice")
@ViewScoped
public class LoadInvoiceDialogBean extends MacViewBean {

    private static final long serialVersionUID = 1L;

    public DialogController getController() {
        return (DialogController) controller;
    }

    /**
     * The defaults give the widest filter: dates from the empty time to today, due dates from the
     * empty time to the maximum date, and 0 meaning no staff bound. lookupParameter and
     * actionPerformed both treat 0 as unset.
     */
    @Override
    protected void initialized() {
        controller.setVariable("startDate", DateLib.getEmptyTime());
        controller.setVariable("endDate", DateLib.getCurDate());
        controller.setVariable("sDueDate", DateLib.getEmptyTime());
        controller.setVariable("eDueDate", DateLib.getMaxDate());
        controller.setVariable("sStaffId", 0L);
        controller.setVariable("eStaffId", 0L);

    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // Conditions go into the parameter's own list, which is created and attached here if
        // absent, so conditions the superclass call already added are kept.
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
            appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }

        SqlTable staffInfo;
        // The start staff lookup only offers codes at or below the chosen end staff's code, and
        // the eStaff branch mirrors this with at or above, so the two lookups cannot pick an
        // inverted range. If the other end is still 0 or its row is not found, no condition is
        // added.
        if("sStaff".equals(compId)) {
            String eStaffCode;
            if((Long) controller.getVariable("eStaffId") != 0L) {
                staffInfo = ErpQueryUtil.searchData("staffInfo", (Long) controller.getVariable("eStaffId"));
                if (staffInfo != null && staffInfo.size() > 0) {
                    eStaffCode = staffInfo.getString(1, "code");
                    appendConds.add(ErpQueryUtil.simpleCond("code", "<=", eStaffCode + ""));
                }
            }
        } else if("eStaff".equals(compId)) {
            String sStaffCode;
            if((Long) controller.getVariable("sStaffId") != 0L) {
                staffInfo = ErpQueryUtil.searchData("staffInfo", (Long) controller.getVariable("sStaffId"));
                if (staffInfo != null && staffInfo.size() > 0) {
                    sStaffCode = staffInfo.getString(1, "code");
                    appendConds.add(ErpQueryUtil.simpleCond("code", ">=", sStaffCode + ""));
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {

        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String id = component.getId();

        // Each date is compared with the other end of its pair, and equal dates pass; for example,
        // a startDate later than the set endDate returns false. When the other end is null, the
        // check falls through to the superclass.
        if ("startDate".equals(id)) {
            if(controller.getVariable("endDate") != null) {
                return ((Date) value).compareTo((Date) controller.getVariable("endDate")) <= 0 ? true : false;
            }
        } else if ("endDate".equals(id)) {
            if(controller.getVariable("startDate") != null) {
                return ((Date) value).compareTo((Date) controller.getVariable("startDate")) >= 0 ? true : false;
            }
        } else if ("sDueDate".equals(id)) {
            if(controller.getVariable("eDueDate") != null) {
                return ((Date) value).compareTo((Date) controller.getVariable("eDueDate")) <= 0 ? true : false;
            }
        } else if ("eDueDate".equals(id)) {
            if(controller.getVariable("sDueDate") != null) {
                return ((Date) value).compareTo((Date) controller.getVariable("sDueDate")) >= 0 ? true : false;
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // The superclass handles the event first for every button; only btn_ok and btn_quit get
        // extra handling here.
        super.actionPerformed(vae);
        if (vae.getComponent().getId().equals("btn_ok")) {

            Map<String, Object> params = new HashMap<>();
            params.put("startDate", controller.getVariable("startDate"));
            params.put("endDate", controller.getVariable("endDate"));
            params.put("sDueDate", controller.getVariable("sDueDate"));
            params.put("eDueDate", controller.getVariable("eDueDate"));
            // A code stays an empty string in the result when its staff id is 0 or its staffInfo
            // search returns no rows.
            String sStaffCode = "";
            String eStaffCode = "";
            Long sStaffId = (Long) controller.getVariable("sStaffId");
            Long eStaffId = (Long) controller.getVariable("eStaffId");
            SqlTable staffInfo;
            if (sStaffId != 0L) {
                // The code is read from row 1 of the staffInfo result for that id, the same lookup
                // lookupParameter uses.
                staffInfo = ErpQueryUtil.searchData("staffInfo", sStaffId);
                if(staffInfo != null && staffInfo.size() > 0) {
                    sStaffCode = staffInfo.getString(1, "code");
                }
            }
            if (eStaffId != 0L) {
                staffInfo = ErpQueryUtil.searchData("staffInfo", eStaffId);
                if(staffInfo != null && staffInfo.size() > 0) {
                    eStaffCode = staffInfo.getString(1, "code");
                }
            }
            params.put("sStaffCode", sStaffCode);
            params.put("eStaffCode", eStaffCode);

            // The result map holds the four dates as stored plus the two staff codes, not the ids.
            getController().closeDialog(DialogObject.DialogStatus.OK, params);
        } else if (vae.getComponent().getId().equals("btn_quit")) {

            // Quitting closes with CANCEL and no result map.
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }
}
