/*
 * Backs a JSF screen for editing one business-flow type. The screen has a header row with seven
 * condition flags and id lists, and a "bsflow" footer of source/target module pairs with option
 * flags. prepareData turns the header's comma-separated id strings into seven StLookupDto lists.
 * Handlers and setters then edit those lists in place, and each change calls
 * updateBusinessProcessOptionInfo to recount the processes. beforeSaveAction writes the lists back
 * into child tables and header strings. Module choices for the footer come from recursive walks of
 * the UDF menu tree, filtered by BsFlow definitions, and valueChange keeps option flags consistent
 * across rows that share a target module.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.menu.UDFMenuTreeNode;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.SelectItem;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as coreBsFlow with view scope, so the condition lists and srcModuleList persist
 * across requests for as long as the page view lives.
 */
@ManagedBean(name = "coreBsFlow")
@ViewScoped
public class BsFlowBean extends MacModuleBean {

    private static final long serialVersionUID = -2909140079012503068L;

    /**
     * Filled once in initialized(); the first entry is always a "--" option with an empty value,
     * and the module options follow in menu order.
     */
    private ArrayList<SelectItem> srcModuleList = new ArrayList<>();

    /**
     * Each of the seven lists holds the lookup rows picked for one condition. prepareData fills
     * them from the header id strings, beforeSaveAction serialises them back, and their sizes
     * drive the process count shown in bpOptionInfo.
     */
    private List<StLookupDto> bfBeList = new ArrayList<>();
    private List<StLookupDto> bfCusList = new ArrayList<>();
    private List<StLookupDto> bfVenList = new ArrayList<>();
    private List<StLookupDto> bfDocTypeList = new ArrayList<>();
    private List<StLookupDto> bfStaffList = new ArrayList<>();
    private List<StLookupDto> bfDeptList = new ArrayList<>();
    private List<StLookupDto> bfVirDeptList = new ArrayList<>();

    private boolean isUsed;

    public BsFlowBean() {
        super();
    }

    /*------------------------------- Override Methods ----------------------------*/
    @Override
    protected void initialized() {
        super.initialized();
        // Built once per view, because walking the whole menu tree and loading BsFlow definitions
        // on every request would repeat identical work.
        this.srcModuleList = this.createSourceModuleList(); // create source module list to select up stream module
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new record gets today's date as effDate. The null check only guards this line;
        // prepareData below reads getMainData() without one.
        if (this.getMainData() != null)
            this.getMainData().setValue(1, "effDate", DateLib.getCurDate());
        // Called after super so the header row exists. It clears lists left over from a previously
        // shown record and applies read-only states matching the new record's flags.
        this.prepareData();
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        this.prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Lists are rebuilt only when the read action reports a true status; otherwise the lists
        // and read-only states from the previous record are kept.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            this.prepareData();
        }
    }

    /**
     * Rebuilds all view state derived from the header row: read-only states of the id pickers,
     * page variables, the condition tab state, the seven lookup lists and the process count.
     * Create, refresh and successful read all route through here.
     */
    public void prepareData() {
        // Clearing first makes repeated calls idempotent; without it each refresh would append
        // duplicate entries.
        this.bfBeList.clear();
        this.bfCusList.clear();
        this.bfVenList.clear();
        this.bfDocTypeList.clear();
        this.bfStaffList.clear();
        this.bfDeptList.clear();
        this.bfVirDeptList.clear();

        SqlTable flowtype = this.getMainData();

        // Each value is a comma-separated id string such as "3,7", as written by beforeSaveAction.
        String beList = flowtype.getString(1, "beList");
        String cusList = flowtype.getString(1, "cusList");
        String venList = flowtype.getString(1, "venList");
        String docTypeList = flowtype.getString(1, "docTypeList");
        String staffList = flowtype.getString(1, "staffList");
        String deptList = flowtype.getString(1, "deptList");
        String virDeptList = flowtype.getString(1, "virDeptList");

        // A picker is editable only while its matching chk flag is set; the same mapping is
        // reapplied after isStandard changes in valueChange.
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkBe"), "beIds");
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkCus"), "cusIds");
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkVen"), "venIds");
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkDocType"), "docTypeIds");
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkStaff"), "staffIds");
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkDept"), "deptIds");
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkVirDept"), "virDeptIds");

        // Applied after the flag reads so the chkCus/chkVen checkboxes reflect the loaded record's
        // mutual exclusion.
        this.setFieldsReadonly();

        this.setVariable("isShared", !MacUtil.isBESeparate(this.getModule()));
        // The sf variable is true for a super user or when SF flag "a" is enabled; getNbacInfo
        // uses the same flag.
        this.setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("a"));

        this.refreshBsFlowCondTab();

        // The isEmpty guard matters because "".split(",") yields one empty element. For "3,7", ids
        // 3 and 7 are each converted with ConvertLib.toLong and looked up; an id with no lookup
        // row is dropped silently, so it also disappears from the string on the next save.
        if (!beList.isEmpty()) {
            String[] beIds = beList.split(",");
            for (String beId : beIds) {
                StLookupDto thisbeDto = StLookupLib.getDto("beId", ConvertLib.toLong(beId));
                if (thisbeDto != null) {
                    this.bfBeList.add(thisbeDto);
                }
            }
        }
        if (!cusList.isEmpty()) {
            String[] cusIds = cusList.split(",");
            for (String cusId : cusIds) {
                StLookupDto thisCusDto = StLookupLib.getDto("cus", ConvertLib.toLong(cusId));
                if (thisCusDto != null) {
                    this.bfCusList.add(thisCusDto);
                }
            }
        }
        if (!venList.isEmpty()) {
            String[] venIds = venList.split(",");
            for (String venId : venIds) {
                StLookupDto thisVenDto = StLookupLib.getDto("ven", ConvertLib.toLong(venId));
                if (thisVenDto != null) {
                    this.bfVenList.add(thisVenDto);
                }
            }
        }
        if (!docTypeList.isEmpty()) {
            String[] docTypeIds = docTypeList.split(",");
            for (String docTypeId : docTypeIds) {
                StLookupDto thisDocTypeDto = StLookupLib.getDto("doctype", ConvertLib.toLong(docTypeId));
                if (thisDocTypeDto != null) {
                    this.bfDocTypeList.add(thisDocTypeDto);
                }
            }
        }
        if (!staffList.isEmpty()) {
            String[] staffIds = staffList.split(",");
            for (String staffId : staffIds) {
                StLookupDto thisStaffDto = StLookupLib.getDto("staff", ConvertLib.toLong(staffId));
                if (thisStaffDto != null) {
                    this.bfStaffList.add(thisStaffDto);
                }
            }
        }
        if (!deptList.isEmpty()) {
            String[] deptIds = deptList.split(",");
            for (String deptId : deptIds) {
                StLookupDto thisDeptDto = StLookupLib.getDto("cnDept", ConvertLib.toLong(deptId));
                if (thisDeptDto != null) {
                    this.bfDeptList.add(thisDeptDto);
                }
            }
        }
        if (!virDeptList.isEmpty()) {
            String[] virDeptIds = virDeptList.split(",");
            for (String virDeptId : virDeptIds) {
                StLookupDto thisVirDeptDto = StLookupLib.getDto("core_virDept", ConvertLib.toLong(virDeptId));
                if (thisVirDeptDto != null) {
                    this.bfVirDeptList.add(thisVirDeptDto);
                }
            }
        }

        // Runs last because the count is the product of the list sizes filled above.
        this.updateBusinessProcessOptionInfo();
    }

    /**
     * Serialises the seven lists into the entity before the save proceeds: each list becomes rows
     * of its child table and a comma-separated string in the header.
     */
    @Override
    public boolean beforeSaveAction(ModuleAction action) {

        SqlTable flowtype = this.getMainData();
        SqlTable flowtypeBe = this.getEntity().getData("flowtypebe");
        SqlTable flowtypeCus = this.getEntity().getData("flowtypecus");
        SqlTable flowtypeVen = this.getEntity().getData("flowtypeven");
        SqlTable flowtypeDoctype = this.getEntity().getData("flowtypedoctype");
        SqlTable flowtypeStaff = this.getEntity().getData("flowtypestaff");
        SqlTable flowtypeDept = this.getEntity().getData("flowtypedept");
        SqlTable flowtypeVirDept = this.getEntity().getData("flowtypevirdept");

        // Child tables are emptied and rebuilt from scratch, so entries removed from a list are
        // removed from the table too, and list order decides row order.
        flowtypeBe.clear();
        flowtypeCus.clear();
        flowtypeVen.clear();
        flowtypeDoctype.clear();
        flowtypeStaff.clear();
        flowtypeDept.clear();
        flowtypeVirDept.clear();

        String beList = "";
        String cusList = "";
        String venList = "";
        String docTypeList = "";
        String staffList = "";
        String deptList = "";
        String virDeptList = "";

        for (StLookupDto thisbe : this.bfBeList) {
            // Joins ids without a trailing comma: for ids 3 then 7, the string goes "" to "3" to
            // "3,7". This is the exact format prepareData splits.
            beList = beList.isEmpty() ? thisbe.getId() + "" : beList + "," + thisbe.getId();

            // addRow returns the index of the new row, which the next call uses to store the id.
            int i = flowtypeBe.addRow();
            flowtypeBe.setLong(i, "flowBeId", thisbe.getId());
        }
        for (StLookupDto thiscus : this.bfCusList) {
            cusList = cusList.isEmpty() ? thiscus.getId() + "" : cusList + "," + thiscus.getId();

            int i = flowtypeCus.addRow();
            flowtypeCus.setLong(i, "cusId", thiscus.getId());
        }
        for (StLookupDto thisven : this.bfVenList) {
            venList = venList.isEmpty() ? thisven.getId() + "" : venList + "," + thisven.getId();

            int i = flowtypeVen.addRow();
            flowtypeVen.setLong(i, "venId", thisven.getId());
        }
        for (StLookupDto thisdocType : this.bfDocTypeList) {
            docTypeList = docTypeList.isEmpty() ? thisdocType.getId() + "" : docTypeList + "," + thisdocType.getId();

            int i = flowtypeDoctype.addRow();
            flowtypeDoctype.setLong(i, "doctypeId", thisdocType.getId());
        }
        for (StLookupDto thisstaff : this.bfStaffList) {
            staffList = staffList.isEmpty() ? thisstaff.getId() + "" : staffList + "," + thisstaff.getId();

            int i = flowtypeStaff.addRow();
            flowtypeStaff.setLong(i, "staffId", thisstaff.getId());
        }
        for (StLookupDto thisdept : this.bfDeptList) {
            deptList = deptList.isEmpty() ? thisdept.getId() + "" : deptList + "," + thisdept.getId();

            int i = flowtypeDept.addRow();
            flowtypeDept.setLong(i, "deptId", thisdept.getId());
        }
        for (StLookupDto thisVirDept : this.bfVirDeptList) {
            virDeptList = virDeptList.isEmpty() ? thisVirDept.getId() + "" : virDeptList + "," + thisVirDept.getId();

            int i = flowtypeVirDept.addRow();
            flowtypeVirDept.setLong(i, "virDeptId", thisVirDept.getId());
        }

        // Written after the loops so an empty list stores "", which prepareData's isEmpty guard
        // then skips on reload.
        flowtype.setValue(1, "beList", beList);
        flowtype.setValue(1, "cusList", cusList);
        flowtype.setValue(1, "venList", venList);
        flowtype.setValue(1, "docTypeList", docTypeList);
        flowtype.setValue(1, "staffList", staffList);
        flowtype.setValue(1, "deptList", deptList);
        flowtype.setValue(1, "virDeptList", virDeptList);

        // The child tables and strings are already modified when super runs, so if super vetoes
        // the save, the in-memory entity still carries the rebuilt values.
        return super.beforeSaveAction(action);
    }

    /** The flows of the type (bsflow) are its footer. */
    @Override
    public String getFTName() {
        return "bsflow";
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // Super handles shared commands first; only the two commands below are specific to this
        // screen.
        super.actionPerformed(vae);

        String command = vae.getActionCommand();
        if ("langChanged".equals(command)) {
            // The count message text comes from CawGlobal.getMess, so it is rebuilt when the
            // language changes.
            this.updateBusinessProcessOptionInfo();
        } else if ("btn_assignAllFlow".equals(command)) {
            // Replaces every footer row with the generated full set. Both the table and the button
            // are then re-rendered.
            this.assignAllFlow();
            WebUtil.update("bsflow", "btn_assignAllFlow");
        }

    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        // Footer edits are handled only for the EditTable with id "bsflow". The branches below
        // compare against component ids formed from the main table name plus a field suffix.
        if (component instanceof EditTable && component.getId().equals("bsflow")) { // bsflow control
            EditTable eTable = (EditTable) vce.getComponent();

            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = this.getTableModel(tableName);
            // Converts the client-side row id of the edited cell to the 1-based row index used by
            // getMainFooter().
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if (MacUtil.isIn(columnName, "allowPro", "usePriceOrigin", "useDescOrigin", "loadOSOnly")) {
                // An option change is copied to related rows, so rows with the same target keep
                // the same flag; see syncOptionField for which rows qualify.
                this.syncOptionField(eTable, rowIndex, ConvertLib.toBoolean(vce.getNewValue()), columnName);
            } else if ("srcModuleName".equals(columnName)) {
                // The target choices depend on the source (getFooterComboOption), so a source
                // change blanks the target and resets three option flags. loadOSOnly is not reset
                // here.
                this.getMainFooter().setValue(rowIndex, "tarModuleName", "");
                this.getMainFooter().setValue(rowIndex, "allowPro", false);
                this.getMainFooter().setValue(rowIndex, "usePriceOrigin", false);
                this.getMainFooter().setValue(rowIndex, "useDescOrigin", false);
                WebUtil.update("btn_assignAllFlow");
            } else if ("tarModuleName".equals(columnName)) {
                String tarModuleName = ConvertLib.toString(vce.getNewValue());
                // A target that disables processing forces allowPro false. Otherwise the value is
                // copied from another row with the same target, or defaults to true when no such
                // row exists.
                if (BsFlowCoreUtil.getBsFlowTargetDisablePro(tarModuleName)) {
                    this.getMainFooter().setValue(rowIndex, "allowPro", false);
                } else {
                    this.getMainFooter().setValue(rowIndex, "allowPro", this.getAllowPro(rowIndex));
                }
                // Origin flags come from another row with the same source and target pair, or else
                // from the flow definition's defaults.
                this.getMainFooter().setValue(rowIndex, "usePriceOrigin", this.getFlowOptionValue(rowIndex, "usePriceOrigin"));
                this.getMainFooter().setValue(rowIndex, "useDescOrigin", this.getFlowOptionValue(rowIndex, "useDescOrigin"));
                WebUtil.update("btn_assignAllFlow");
            } else if ("loadOtherFlowType".equals(columnName)) {
                // Toggling loadOtherFlowType clears any chosen flow type id; footerCellEditable
                // ties the editability of flowTypeId to this flag.
                this.getMainFooter().setValue(rowIndex, "flowTypeId", 0L);
            }
        } else if ((this.getMTName() + "_isStandard").equals(component.getId())) {
            SqlTable flowtype = this.getMainData();
            boolean isStandard = ConvertLib.toBoolean(vce.getNewValue());
            // Switching to standard clears every condition flag and list. Switching back leaves
            // them cleared, so the user must pick conditions again; only the tab and the picker
            // states change.
            if (isStandard) {
                flowtype.setValue(1, "chkBe", false);
                flowtype.setValue(1, "chkCus", false);
                flowtype.setValue(1, "chkVen", false);
                flowtype.setValue(1, "chkDocType", false);
                flowtype.setValue(1, "chkStaff", false);
                flowtype.setValue(1, "chkDept", false);
                flowtype.setValue(1, "chkVirDept", false);

                this.bfBeList.clear();
                this.bfCusList.clear();
                this.bfVenList.clear();
                this.bfDocTypeList.clear();
                this.bfStaffList.clear();
                this.bfDeptList.clear();
                this.bfVirDeptList.clear();

                this.updateBusinessProcessOptionInfo();
            }
            // Runs for both values so the condition tab is disabled for standard types and
            // re-enabled otherwise.
            this.refreshBsFlowCondTab();

            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkBe"), "beIds");
            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkCus"), "cusIds");
            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkVen"), "venIds");
            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkDocType"), "docTypeIds");
            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkStaff"), "staffIds");
            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkDept"), "deptIds");
            WebUtil.setReadonly(!flowtype.getBoolean(1, "chkVirDept"), "virDeptIds");

            // Re-renders all checkboxes and pickers, because any of them may have changed state
            // above.
            WebUtil.update("flowtype_chkBe", "flowtype_chkCus", "flowtype_chkVen", "flowtype_chkDocType", "flowtype_chkStaff", "flowtype_chkDept",
                    "flowtype_chkVirDept", "beIds", "cusIds", "venIds", "docTypeIds", "staffIds", "deptIds", "virDeptIds");
        } else if ((this.getMTName() + "_chkBe").equals(component.getId())) {
            // Checking only unlocks the picker, which stays empty until the user picks entries.
            // Unchecking locks it and discards the selection so a hidden condition is not saved.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "beIds");
            } else {
                WebUtil.setReadonly(true, "beIds");
                this.bfBeList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            WebUtil.update("beIds");

        } else if ((this.getMTName() + "_chkCus").equals(component.getId())) {
            // chkCus and chkVen are mutually exclusive: checking chkCus unchecks chkVen, locks its
            // picker and clears the vendor-side list.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "cusIds");
                this.getMainData().setValue(1, "chkVen", false);
                WebUtil.setReadonly(true, "venIds");
                this.bfVenList.clear();
                this.updateBusinessProcessOptionInfo();
            } else {
                WebUtil.setReadonly(true, "cusIds");
                this.bfCusList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            // Re-evaluated after the flag changes so the opposite checkbox is locked or unlocked
            // to match.
            this.setFieldsReadonly();
            // Both the customer-side and vendor-side controls are re-rendered, because either side
            // may have changed.
            WebUtil.update("cusIds", this.getMTName() + "_chkVen", "venIds");

        } else if ((this.getMTName() + "_chkVen").equals(component.getId())) {
            // Mirror of the chkCus branch: checking chkVen unchecks chkCus and clears its list.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "venIds");
                this.getMainData().setValue(1, "chkCus", false);
                WebUtil.setReadonly(true, "cusIds");
                this.bfCusList.clear();
                this.updateBusinessProcessOptionInfo();
            } else {
                WebUtil.setReadonly(true, "venIds");
                this.bfVenList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            this.setFieldsReadonly();
            WebUtil.update("venIds", this.getMTName() + "_chkCus", "cusIds");

        } else if ((this.getMTName() + "_chkDocType").equals(component.getId())) {
            // Same pattern as chkBe: checking unlocks the picker, and unchecking locks it, clears
            // the list and recounts.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "docTypeIds");
            } else {
                WebUtil.setReadonly(true, "docTypeIds");
                this.bfDocTypeList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            WebUtil.update("docTypeIds");

        } else if ((this.getMTName() + "_chkStaff").equals(component.getId())) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "staffIds");
            } else {
                WebUtil.setReadonly(true, "staffIds");
                this.bfStaffList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            WebUtil.update("staffIds");

        } else if ((this.getMTName() + "_chkDept").equals(component.getId())) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "deptIds");
            } else {
                WebUtil.setReadonly(true, "deptIds");
                this.bfDeptList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            WebUtil.update("deptIds");

        } else if ((this.getMTName() + "_chkVirDept").equals(component.getId())) {
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                WebUtil.setReadonly(false, "virDeptIds");
            } else {
                WebUtil.setReadonly(true, "virDeptIds");
                this.bfVirDeptList.clear();
                this.updateBusinessProcessOptionInfo();
            }
            WebUtil.update("virDeptIds");

        }


    }

    /**
     * Sync option field of the same flow
     *
     * @param eTable
     * @param rec
     * @param value
     * @param fieldName
     */
    private void syncOptionField(EditTable eTable, int rec, boolean value, String fieldName) {
        // Footer rows are 1-based, so the loop runs from 1 to size inclusive. The edited row
        // itself is included and receives the same value again.
        for (int index = 1; index <= this.getMainFooter().size(); index++) {
            // The test depends only on the edited row, so when its target is empty the first
            // iteration breaks out and nothing is synced.
            if (!StringLib.isEmpty(this.getMainFooter().getValueStr(rec, "tarModuleName"))) {
                // allowPro is shared by every row with the same target, whatever the source. The
                // other flags are shared only by rows with the same source and target. Example:
                // with rows A→B and C→B, changing allowPro on A→B also sets C→B, but changing
                // usePriceOrigin does not.
                if (this.getMainFooter().getValueStr(index, "tarModuleName").equals(this.getMainFooter().getValueStr(rec, "tarModuleName")) &&
                        (fieldName.equals("allowPro") || this.getMainFooter().getValueStr(index, "srcModuleName").equals(this.getMainFooter().getValueStr(rec, "srcModuleName")))) {
                    this.getMainFooter().setValue(index, fieldName, value);
                    // Each changed row is pushed to the client individually so the re-rendered
                    // table shows the synced values.
                    eTable.fireTableRowUpdate(eTable.getModel().getRowId(index));
                }
            } else {
                break;
            }
        }
    }

    /**
     * Get process action option - allowPro
     *
     * @param rec
     * @return
     */
    private boolean getAllowPro(int rec) {
        // A row without a target defaults to true, matching the allowPro default set in
        // footerDefault.
        if (StringLib.isEmpty(this.getMainFooter().getValueStr(rec, "tarModuleName"))) {
            return true;
        } else {
            boolean flag = true;
            // The first other row with the same target supplies the value, and the loop stops
            // there; with no such row the result stays true.
            for (int index = 1; index <= this.getMainFooter().size(); index++) {
                if (index != rec && !StringLib.isEmpty(this.getMainFooter().getValueStr(index, "tarModuleName")) &&
                        this.getMainFooter().getValueStr(index, "tarModuleName").equals(this.getMainFooter().getValueStr(rec, "tarModuleName"))) {
                    flag = this.getMainFooter().getBoolean(index, "allowPro");
                    break;
                }
            }
            return flag;
        }
    }

    /**
     * Get flow option value
     *
     * @param rec
     * @param fieldName
     * @return
     */
    private boolean getFlowOptionValue(int rec, String fieldName) {
        // Without a target there is no pair to match, so every option is false.
        if (StringLib.isEmpty(this.getMainFooter().getValueStr(rec, "tarModuleName"))) {
            return false;
        }

        String srcModuleName = this.getMainFooter().getValueStr(rec, "srcModuleName");
        String tarModuleName = this.getMainFooter().getValueStr(rec, "tarModuleName");
        boolean flag = true;
        boolean match = false;

        // The first other row with the identical source/target pair wins, so options stay
        // consistent across duplicate pairs.
        for (int index = 1; index <= this.getMainFooter().size(); index++) {
            if (index != rec && !StringLib.isEmpty(this.getMainFooter().getValueStr(index, "tarModuleName")) &&
                    this.getMainFooter().getValueStr(index, "tarModuleName").equals(tarModuleName) &&
                    this.getMainFooter().getValueStr(index, "srcModuleName").equals(srcModuleName)) {
                flag = this.getMainFooter().getBoolean(index, fieldName);
                match = true;
                break;
            }
        }

        // With no matching row, the flow definition supplies the default: both origin fields use
        // isUseOrigin and loadOSOnly uses isLoadOutstanding. If no item is found, or the field is
        // another one, the result stays true.
        if (!match) {
            BsFlowItem item = BsFlowCoreUtil.getBsFlowItem(tarModuleName, srcModuleName);
            if (item != null) {
                if (MacUtil.isIn(fieldName, "usePriceOrigin", "useDescOrigin")) {
                    flag = item.isUseOrigin();
                } else if (fieldName.equals("loadOSOnly")) {
                    flag = item.isLoadOutstanding();
                }
            }
        }
        return flag;
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (tableName.equals("bsflow")) {
            // New footer rows start with no source or target and with allowPro true, which is the
            // same default getAllowPro returns for an empty target.
            this.getMainFooter().setValue(rowIndex, "srcModuleName", "");
            this.getMainFooter().setValue(rowIndex, "tarModuleName", "");
            this.getMainFooter().setValue(rowIndex, "allowPro", true);
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if (tableName.equals("bsflow")) {
            // Re-renders the button after rows are removed, as is also done after a source or
            // target change.
            WebUtil.update("btn_assignAllFlow");
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("bsflow")) {
            // flowTypeId can be edited only on rows where loadOtherFlowType is checked.
            if (columnName.equals("flowTypeId")) {
                return this.getMainFooter().getBoolean(rowIndex, "loadOtherFlowType");
            } else if (columnName.equals("loadOSOnly")) {
                // loadOSOnly editability is decided per row from its target and source pair.
                return BsFlowCoreUtil.loadOutstanding(this.getMainFooter().getString(rowIndex, "tarModuleName"),
                        this.getMainFooter().getString(rowIndex, "srcModuleName"));
            } else if (columnName.equals("allowPro")) {
                // allowPro is locked on rows whose target disables processing, where valueChange
                // has already forced it to false.
                return !BsFlowCoreUtil.getBsFlowTargetDisablePro(this.getMainFooter().getString(rowIndex, "tarModuleName"));
            }
        }
        // All other columns and tables use the inherited editability rules.
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public List<OptionItem> getFooterComboOption(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("bsflow") && columnName.equals("tarModuleName")) {
            // Target choices are computed per row from that row's current source, so rows with
            // different sources offer different lists.
            return this.createRefModuleList(this.getMainFooter().getValueStr(rowIndex, "srcModuleName"));
        }
        return super.getFooterComboOption(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        // For flow-type lookups opened from the bsflow table, a condition excluding the current
        // record's id is appended, so a flow type cannot be chosen to load itself.
        if (event.getLookupAction().getLookupType().equals("bsFLowType") && event.getComponentId() != null && event.getComponentId().equals("bsflow")) {
            appendConds.add(ErpQueryUtil.simpleCond("id", "!=", this.getMainData().getValueStr(1, "id")));
        }
    }

    /*------------------------------ Getter / Setter -------------------------------*/
    public ArrayList<SelectItem> getSrcModuleList() {
        return srcModuleList;
    }

    public void setSrcModuleList(ArrayList<SelectItem> srcModuleList) {
        this.srcModuleList = srcModuleList;
    }

    /**
     * Create source module list from UDF menu
     *
     * @return
     */
    public ArrayList<SelectItem> createSourceModuleList() {
        ArrayList<SelectItem> sourceList = new ArrayList<>();
        SelectItem option = new SelectItem();
        option.setLabel("--");
        option.setValue("");
        sourceList.add(option);

        // A module can appear under several menu nodes; moduleMap ensures each module is offered
        // only once.
        Map<String, String> moduleMap = new HashMap<>();
        UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();

        this.appendSourceModule(sourceList, umTreeNode, moduleMap);

        return sourceList;
    }

    private void appendSourceModule(List<SelectItem> sourceList, UDFMenuTreeNode menu, Map<String, String> moduleMap) {

        // Nodes without a related module yield an empty name and are skipped, but their children
        // are still visited below.
        String moduleName = MacUtil.getModuleName(menu.getRelateModule());
        if (!StringLib.isEmpty(moduleName) && !moduleMap.containsKey(moduleName)) {
            BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
            // A module is offered only if it has a BsFlow definition and checkRefSize passes for
            // the current getBeId().
            if (flow != null && !moduleMap.containsKey(moduleName) && BsFlowCoreUtil.checkRefSize(this.getBeId(), flow)) {
                Module module = CawGlobal.getModule(moduleName);
                if (module != null) {
                    SelectItem option = new SelectItem();
                    option.setLabel(module.getMess());
                    option.setValue(moduleName);
                    sourceList.add(option);
                    // The name is recorded only when an option is actually added, so a module
                    // whose Module lookup returns null can be tried again at another node.
                    moduleMap.put(moduleName, moduleName);
                }
            }
        }

        // The walk is depth-first in pre-order, so options appear in the order the menu lists
        // them.
        if (menu.getChildren() != null) {
            for (UDFMenuTreeNode subMenu : menu.getChildren()) {
                this.appendSourceModule(sourceList, subMenu, moduleMap);
            }
        }
    }

    /**
     * Create relative target module list for the source module.
     *
     * @param moduleName
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList<OptionItem> createRefModuleList(String moduleName) {
        ArrayList<OptionItem> sourceList = new ArrayList<>();
        SelectItem option = new SelectItem();
        option.setLabel("--");
        option.setValue("");
        ((ArrayList) sourceList).add(option);

        BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
        if (flow != null) {
            // A reference module becomes a target only if all of these hold: its flow exists and
            // is not ref-only, it lists the source in its source types, it does not name the
            // source as its skip module, the source item has flagPass, the Module exists, and the
            // module appears in the menu. assignAllFlow applies the same flow tests without the
            // menu check.
            for (String refModule : flow.getRefModuleList().keySet()) {
                BsFlow refFlow = BsFlowCoreUtil.getBsFlow(refModule);
                if (refFlow != null && !refFlow.isRefOnly() && refFlow.getSourceTypeList().containsKey(moduleName) && !refFlow.getSkipModule().equals(moduleName)) {
                    BsFlowItem item = refFlow.getSourceTypeList().get(moduleName);
                    if (item != null && item.isFlagPass()) {
                        Module module = CawGlobal.getModule(refModule);
                        if (module != null && this.isModuleUsed(refModule)) {
                            option = new SelectItem();
                            option.setLabel(module.getMess());
                            option.setValue(refModule);
                            ((ArrayList) sourceList).add(option);
                        }
                    }
                }
            }
        }

        return sourceList;
    }

    /**
     * Check the module is used.
     *
     * @param moduleName
     * @return
     */
    public boolean isModuleUsed(String moduleName) {
        // Each call walks the whole menu tree from the root; createRefModuleList calls it once per
        // candidate target.
        UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();
        return this.chkTreeMenu(umTreeNode, moduleName);

    }

    public boolean chkTreeMenu(UDFMenuTreeNode menu, String moduleName) {

        String curModule = MacUtil.getModuleName(menu.getRelateModule());
        // A node matches only if CawGlobal has a nav menu for its tree key and its related module
        // name equals the requested one.
        if (CawGlobal.getNavMenu(menu.getTreeNodeKey()) != null && !StringLib.isEmpty(curModule) && curModule.equals(moduleName)) {
            return true;
        }

        // The search is depth-first and returns on the first match; it is false only after every
        // node has been checked.
        if (menu.getChildren() != null) {
            for (UDFMenuTreeNode subMenu : menu.getChildren()) {
                if (chkTreeMenu(subMenu, moduleName)) {
                    return true;
                }
            }
        }
        return false;

    }


    public List<StLookupDto> getBfBeList() {
        return bfBeList;
    }

    /**
     * All seven setters follow this pattern: each replaces its list and recounts, so a new
     * selection from the page immediately updates the process count.
     */
    public void setBfBeList(List<StLookupDto> bfBeList) {
        this.bfBeList = bfBeList;
        this.updateBusinessProcessOptionInfo();
    }

    public List<StLookupDto> getBfCusList() {
        return bfCusList;
    }

    public void setBfCusList(List<StLookupDto> bfCusList) {
        this.bfCusList = bfCusList;
        this.updateBusinessProcessOptionInfo();
    }

    public List<StLookupDto> getBfVenList() {
        return bfVenList;
    }

    public void setBfVenList(List<StLookupDto> bfVenList) {
        this.bfVenList = bfVenList;
        this.updateBusinessProcessOptionInfo();
    }

    public List<StLookupDto> getBfDocTypeList() {
        return bfDocTypeList;
    }

    public void setBfDocTypeList(List<StLookupDto> bfDocTypeList) {
        this.bfDocTypeList = bfDocTypeList;
        this.updateBusinessProcessOptionInfo();
    }

    public List<StLookupDto> getBfStaffList() {
        return bfStaffList;
    }

    public void setBfStaffList(List<StLookupDto> bfStaffList) {
        this.bfStaffList = bfStaffList;
        this.updateBusinessProcessOptionInfo();
    }

    public List<StLookupDto> getBfDeptList() {
        return bfDeptList;
    }

    public void setBfDeptList(List<StLookupDto> bfDeptList) {
        this.bfDeptList = bfDeptList;
        this.updateBusinessProcessOptionInfo();
    }

    public List<StLookupDto> getBfVirDeptList() {
        return bfVirDeptList;
    }

    public void setBfVirDeptList(List<StLookupDto> bfVirDeptList) {
        this.bfVirDeptList = bfVirDeptList;
        this.updateBusinessProcessOptionInfo();
    }

    /**
     * Enable/Disable BsFlow Condition tab
     */
    private void refreshBsFlowCondTab() {

        SqlTable flowtype = this.getMainData();
        boolean isStandard = flowtype.getBoolean(1, "isStandard");
        // Runs a jQuery script in the client that adds or removes the "disabled" class on the tab
        // item tagged ce01_core.beFlowCond and on its nav-link child, so the condition tab is
        // blocked while the type is standard.
        if (isStandard) {
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.beFlowCond']\").addClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_core.beFlowCond']\").children(\"a.nav-link\").addClass(\"disabled\");");
        } else {
            FacesAssistant.getCurrentInstance().execute("$(\"li[data-mess='ce01_core.beFlowCond']\").removeClass(\"disabled\");" +
                    "$(\"li[data-mess='ce01_core.beFlowCond']\").children(\"a.nav-link\").removeClass(\"disabled\");");
        }
    }

    /**
     * Set description of the number of business process
     */
    private void updateBusinessProcessOptionInfo() {
        // The count is the product of the list sizes greater than 1; empty or single-entry lists
        // contribute 1. Example: 2 bfBeList entries, 3 bfCusList entries, 1 staff entry and no
        // others gives 2×3 = 6.
        int num = 1;
        if (this.bfBeList.size() > 1) num *= this.bfBeList.size();
        if (this.bfCusList.size() > 1) num *= this.bfCusList.size();
        if (this.bfVenList.size() > 1) num *= this.bfVenList.size();
        if (this.bfDocTypeList.size() > 1) num *= this.bfDocTypeList.size();
        if (this.bfStaffList.size() > 1) num *= this.bfStaffList.size();
        if (this.bfDeptList.size() > 1) num *= this.bfDeptList.size();
        if (this.bfVirDeptList.size() > 1) num *= this.bfVirDeptList.size();

        // Fills the %code% and %num% placeholders of the language message with the header code and
        // the computed count.
        String bpOptionInfo = CawGlobal.getMess("ce01_core.bpOptionInfo")
                .replace("%code%", this.getMainData().getValueStr(1, "code")).replace("%num%", (num + ""));

        // Stored as a page variable and re-rendered at once, so every caller sees the new text
        // without a separate update.
        this.setVariable("bpOptionInfo", bpOptionInfo);
        WebUtil.update("bpOptionInfo");
    }

    public boolean getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    /**
     * Check bsFlow status
     *
     * @param id
     * @return
     */
    public boolean checkBsFlowUsed(long id, String tableList) {
        boolean b = false;
        SqlTable chkTable = null;
        // An empty tableList queries references through flowTypeId on flowtype; otherwise the
        // bsflowstatus query runs with tableList sent as a header parameter. A null tableList
        // throws NullPointerException on isEmpty().
        if (tableList.isEmpty()) {
            chkTable = ErpQueryUtil.getWsData("erp/query/fkdatastatus/" + id + "/flowtype/flowTypeId");
        } else {
            Map<String, Object> headerParam = new HashMap<>();
            headerParam.put("tableList", tableList);
            chkTable = ErpQueryUtil.getWsDataWithHeaderParam("erp/query/bsflowstatus/" + id, headerParam);
        }

        // The result is whether the first row's ctn is above zero; a null or empty result gives
        // false.
        if (chkTable != null && chkTable.size() > 0) {
            if (chkTable.getDouble(1, "ctn") > 0) {
                return true;
            } else {
                return false;
            }
        }
        return b;
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);

        UIComponent comp = WebUtil.findComponent(tableName);
        if (comp != null && comp instanceof EditTable) {
            EditTable eTable = (EditTable) comp;
            String columnName = eTable.getCellColumnName();
            SqlTable data = this.getEntity().getData(tableName);

            // A select-all on the loadOtherFlowType column clears flowTypeId on every row, the
            // bulk form of the single-cell reset in valueChange. Any select-all change re-renders
            // the whole table.
            if (actionType.equals(TableAction.ActionType.selectAllChange)) {
                if(tableName.equals("bsflow") && "loadOtherFlowType".equals(columnName)){
                    for (int i = 1; i <= data.size(); i++) {
                        data.setValue(i, "flowTypeId", 0L);
                    }
                }
                eTable.fireTableDataChanged();
            }
        }
    }

    public String getNbacInfo() {
        boolean enabled = SFUtil.isFlagEnable("a");
        // Returns an empty string when SF flag "a" is enabled, otherwise the localized
        // ce01_core.nbacInfo message for the page.
        if (enabled) {
            return "";
        } else {
            return CawGlobal.getMess("ce01_core.nbacInfo");
        }
    }

    /**
     * Assign all flow (source + target + options Fields)
     */
    public void assignAllFlow() {
        SqlTable bsflow = this.getEntity().getData("bsflow");
        EditTableModel tableModel = this.getTableModel("bsflow");
        // Every existing pair is discarded, including edited option flags, before the menu walk
        // re-adds rows. The edit table model is cleared when one exists; otherwise the SqlTable is
        // cleared directly.
        if (tableModel != null) {
            tableModel.clear();
        } else {
            bsflow.clear();
        }

        Map<String, String> moduleMap = new HashMap<>();
        UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();
        assignAllFlow(bsflow, umTreeNode, moduleMap);

    }

    /**
     * Enumeration of all source and target modules to assign to bsflow list
     *
     * @param bsflow
     * @param menu
     * @param moduleMap
     */
    public void assignAllFlow(SqlTable bsflow, UDFMenuTreeNode menu, Map<String, String> moduleMap) {
        String moduleName = MacUtil.getModuleName(menu.getRelateModule());
        // Checking moduleMap first means a source already processed at an earlier menu node adds
        // no duplicate rows.
        if (!StringLib.isEmpty(moduleName) && !moduleMap.containsKey(moduleName)) {
            BsFlow flow = BsFlowCoreUtil.getBsFlow(moduleName);
            // Same gate as the source list: the source needs a BsFlow definition and a passing
            // checkRefSize for getBeId().
            if (flow != null && BsFlowCoreUtil.checkRefSize(this.getBeId(), flow)) {

                for (String refModule : flow.getRefModuleList().keySet()) {
                    BsFlow refFlow = BsFlowCoreUtil.getBsFlow(refModule);
                    if (refFlow != null && !refFlow.isRefOnly() && refFlow.getSourceTypeList().containsKey(moduleName) && !refFlow.getSkipModule().equals(moduleName)) {
                        BsFlowItem item = refFlow.getSourceTypeList().get(moduleName);
                        if (item != null && item.isFlagPass()) {
                            // One row is added for each qualifying target. allowPro is the inverse
                            // of the target's disable flag, and both origin flags take
                            // item.isUseOrigin; loadOSOnly and flowTypeId are not set here.
                            int i = bsflow.addRow();
                            bsflow.setValue(i, "srcModuleName", moduleName);
                            bsflow.setValue(i, "tarModuleName", refModule);
                            bsflow.setValue(i, "allowPro", !BsFlowCoreUtil.getBsFlowTargetDisablePro(refModule));
                            bsflow.setValue(i, "usePriceOrigin", item.isUseOrigin());
                            bsflow.setValue(i, "useDescOrigin", item.isUseOrigin());
                            // The source is recorded only once a row is added, so a source with no
                            // qualifying targets is examined again at later menu nodes and again
                            // yields nothing.
                            moduleMap.put(moduleName, moduleName);
                        }
                    }
                }
            }

        }

        // Children are visited after their parent, so rows follow the menu's pre-order.
        if (menu.getChildren() != null) {
            for (UDFMenuTreeNode subMenu : menu.getChildren()) {
                this.assignAllFlow(bsflow, subMenu, moduleMap);
            }
        }

    }

    /**
     * Check flow defined
     * Condition :
     * 1. Flow is defined
     *
     * @return
     */
    public boolean flowDefined() {
        boolean defined = false;
        // Returns true as soon as one row has both a source and a target; with no rows, or only
        // partial rows, the result is false.
        for (int rec = 1; rec <= this.getMainFooter().size(); rec++) {
            String srcModuleName = this.getMainFooter().getValueStr(rec, "srcModuleName");
            String tarModuleName = this.getMainFooter().getValueStr(rec, "tarModuleName");

            if (!StringLib.isEmpty(srcModuleName) && !StringLib.isEmpty(tarModuleName)) {
                defined = true;
                break;
            }
        }
        return defined;
    }

    /*******************************************************************************************
     * Control Field Readonly
     *******************************************************************************************/
    public void setFieldsReadonly(){
        SqlTable flowtype = this.getMainData();

        // Locks chkCus while only chkVen is set, and locks chkVen while only chkCus is set. With
        // both unset, both checkboxes stay editable; valueChange's mutual exclusion keeps both
        // from being set through the checkboxes.
        WebUtil.setReadonly(!flowtype.getBoolean(1, "chkCus") && flowtype.getBoolean(1, "chkVen"), this.getMTName() + "_chkCus");
        WebUtil.setReadonly((flowtype.getBoolean(1, "chkCus") && !flowtype.getBoolean(1, "chkVen")), this.getMTName() + "_chkVen");
    }
}
