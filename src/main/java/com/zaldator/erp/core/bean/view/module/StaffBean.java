/*
 * Backs the staff maintenance form, keeping the staff category, the linked employee and the
 * employee-derived fields of main-data row 1 consistent. Every create, refresh and successful read
 * runs resetStaffCatUI, which lets the employee link be edited only for category "emp" and then
 * locks the personal fields instead. Changing the category or the employee first clears the
 * personal fields to defaults. Choosing an employee then fetches that employee's record and copies
 * its details into the row. Component ids are built as the module table name plus "_" plus the
 * field name, so both helpers depend on getMTName() matching the page's component ids.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreStaff")
@ViewScoped
public class StaffBean extends MacModuleBean {
	
	private static final long serialVersionUID = 1L;

	@Override
    protected void initialized() {
        super.initialized();
        // Write code here will be called after loaded variables from query variables and controller.

    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // Write code here will be called after invoked action 'create'

        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Write code here will be called after invoked action 'read'

        boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if(status) {
            prepareData(action);

        }

    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        // Write code here will be called after invoked action 'refresh'
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // Prepare bean variables and web component
        resetStaffCatUI();
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // Write code here will be called before invoked action 'save'

    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        // Write code here will be called before opened lookup popup dialog
        // and you can decorate the parameter of lookup through this event.

    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // Write code here will be called when value changed.

        UIComponent component = vce.getComponent();
        String comId = component.getId();
        // For either trigger the old personal data is cleared before the UI is re-evaluated, so
        // switching category or employee does not keep values copied from the previous employee.
        if((getMTName() + "_staffCat").equals(comId)){
            resetStaffEmpData();
            resetStaffCatUI();
        }else if((getMTName() + "_employeeId").equals(comId)){
            resetStaffEmpData();
            resetStaffCatUI();
            long newEmployeeId = ConvertLib.toLong(vce.getNewValue());
            // Zero or negative ids, as from a cleared lookup, stop here and leave the defaults
            // just written.
            if(newEmployeeId > 0){
                List<FormatCond> appendConds = new ArrayList<>();
                // The id goes in as a string condition, e.g. 42 becomes id = "42", and the extra
                // field list asks the search to return the seven personal columns.
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", newEmployeeId + ""));
                List<String> accExtraFields = new ArrayList<>();
                accExtraFields.add("dept");
                accExtraFields.add("position");
                accExtraFields.add("email");
                accExtraFields.add("sex");
                accExtraFields.add("birthday");
                accExtraFields.add("mobile");
                accExtraFields.add("mobileCountry");
                SqlTable employeeInfo = ErpQueryUtil.searchWsData("employee", accExtraFields, appendConds);
                // No matching employee leaves the cleared defaults in place; otherwise only row 1
                // of the result is read.
                if((employeeInfo != null) && (employeeInfo.size() > 0)){
                    long deptId = employeeInfo.getLong(1, "dept");
                    long positionId = employeeInfo.getLong(1, "position");
                    String email = employeeInfo.getString(1, "email");
                    String sex = employeeInfo.getString(1, "sex");
                    // The birthday column must hold a Date or null here, or the cast throws
                    // ClassCastException.
                    Date birthday = (Date) employeeInfo.getObject(1, "birthday");
                    String mobile = employeeInfo.getString(1, "mobile");
                    String mobileCountry = employeeInfo.getString(1, "mobileCountry");






                    // A department id not found in cnDept is replaced by 0 so the row never points
                    // at an unknown department; an id of 0 skips the lookup.
                    if(deptId != 0){
                        SqlTable cnDept = MacEJBLib.getMacSearchEJB().searchData(0L, "cnDept", deptId);
                        if((cnDept == null) || (cnDept.size() == 0)){
                            deptId = 0;
                        }
                    }
                    getMainData().setValue(1, "email", email);
                    getMainData().setValue(1, "dept", deptId);
                    getMainData().setValue(1, "sex", sex);
                    // The employee's birthday column lands in this form's birth field.
                    getMainData().setValue(1, "birth", birthday);
                    getMainData().setValue(1, "position", positionId);
                    getMainData().setValue(1, "mobile", mobile);
                    getMainData().setValue(1, "mobileCountry", mobileCountry);
                }

            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Write code here will be called when value validated.


        return super.validateValue(ve);
    }

    /**
     * Example: staffCat "emp" makes employeeId editable and the seven personal fields read-only;
     * any other value, null included, forces employeeId to 0, locks it and unlocks the personal
     * fields.
     */
    private void resetStaffCatUI(){
        String staffCat = getMainData().getString(1, "staffCat");
        boolean isEmployeeRelated = "emp".equals(staffCat);
        if(!isEmployeeRelated) {
            getMainData().setValue(1, "employeeId", 0L);
        }
        WebUtil.setReadonly(!isEmployeeRelated, new String[] {
                getMTName() + "_employeeId"
        });

        WebUtil.setReadonly(isEmployeeRelated, new String[]{
                getMTName() + "_email",
                getMTName() + "_dept",
                getMTName() + "_sex",
                getMTName() + "_birth",
                getMTName() + "_mobile",
                getMTName() + "_mobileCountry",
                getMTName() + "_position"
        });

        // Because a non-"emp" category has just zeroed employeeId, this only triggers for
        // employee-linked staff. It disables Save-and-submit and Submit, nothing here re-enables
        // them, and a missing ToolbarStatus variable skips the step.
        long employeeId = getMainData().getLong(1, "employeeId");
        if(employeeId > 0){
            ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
            if(ts != null){
                ts.getSaveAndsubmit().setDisable(true);
                ts.getSubmit().setDisable(true);
            }
        }

        // employeeId is re-rendered along with the personal fields because it may have just been
        // zeroed above.
        WebUtil.update(new String[]{
                getMTName() + "_employeeId",
                getMTName() + "_email",
                getMTName() + "_dept",
                getMTName() + "_sex",
                getMTName() + "_birth",
                getMTName() + "_mobile",
                getMTName() + "_mobileCountry",
                getMTName() + "_position"
        });
    }

    /**
     * Defaults are empty text, zero ids, sex "male" and DateLib's empty time; employeeId itself is
     * neither touched nor re-rendered here.
     */
    private void resetStaffEmpData(){
        getMainData().setValue(1, "email", "");
        getMainData().setValue(1, "dept", 0L);
        getMainData().setValue(1, "sex", "male");
        getMainData().setValue(1, "birth", DateLib.getEmptyTime());
        getMainData().setValue(1, "mobile", "");
        getMainData().setValue(1, "mobileCountry", "");
        getMainData().setValue(1, "position", 0L);
        WebUtil.update(new String[]{
                getMTName() + "_email",
                getMTName() + "_dept",
                getMTName() + "_sex",
                getMTName() + "_birth",
                getMTName() + "_mobile",
                getMTName() + "_mobileCountry",
                getMTName() + "_position"
        });
    }
}
