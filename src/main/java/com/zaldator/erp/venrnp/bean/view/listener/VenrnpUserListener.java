/*
 * Keeps the vendor-user settings of a user record in step with the view: the vendor-user flag, the
 * vendors the user may access, a product filter condition, and a business-entity and role pair.
 * After create, read or refresh, prepareData loads the vendor list from the "uservenrnpright"
 * table and the filter from "venrnpProCond" into view variables. Value changes then edit those
 * variables and the user module bean's BE and role collections. beforeSave writes the role pair,
 * the filter JSON and the vendor rows back into the entity's tables.
 */
package com.zaldator.erp.venrnp.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.module.UserBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class VenrnpUserListener extends MacModuleRecordViewListener {
    /**
     * Looked up by the name "user" in initialized and possibly null; each method that uses it
     * checks for null first, so the BE and role handling is skipped without it.
     */
    private UserBean moduleBean;
    /**
     * Vendors chosen in the view: rebuilt by prepareData from stored rows, extended by
     * valueChange, and written out as rows in beforeSave.
     */
    private ArrayList<StLookupDto> userVendorList = new ArrayList<>();
    FilterGroupDto proFilterData = new FilterGroupDto();
    FilterFieldData proFilterFields = new FilterFieldData();

    @Override
    protected void initialized() {
        super.initialized();
        moduleBean = (UserBean) MacBeanUtil.getCurrentBeanInstance("user");
        setVariable("userVendorList", userVendorList);
        setVariable("venrnpInfoView", false);
        // The default-staff lookup starts as not required; prepareData sets it from the record's
        // vendor-user flag once data is loaded.
        updateRequiredField(false);
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        prepareData();
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData();
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Returns true for every event and does not call super, so no value is rejected by this
        // listener.
        return true;
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        if (moduleBean != null) {
            // Both collections are emptied before loadUserrole, discarding the entries
            // updateAccessibleBE added since the last load.
            moduleBean.getbeRoleMap().clear();
            moduleBean.getUserBeList().clear();
            moduleBean.loadUserrole();
        }
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        if (moduleBean != null) {
            SqlTable user = getEntity().getMainData();
            SqlTable userRole = getEntity().getData("userrole");
            long beId = user.getLong(1, "venrnpBeId");
            long roleId = user.getLong(1, "venrnpRoleId");
            // The role row is added before the save, so it is stored with the user, and only when
            // both a business entity and a role are chosen. A zero or negative id counts as unset.
            if (beId > 0 && roleId > 0) {
                boolean isExist = false;
                // Rows are 1-based and every row is checked. For example, with rows (5,2) and
                // (7,3) and a chosen pair of beId 7 and roleId 3, isExist becomes true and no
                // duplicate row is added.
                for (int i = 1; i <= userRole.size(); i++) {
                    long srcBeId = userRole.getLong(i, "beId");
                    long srcRoleId = userRole.getLong(i, "roleId");
                    if (beId == srcBeId && roleId == srcRoleId) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    int index = userRole.addRow();
                    userRole.setLong(index, "beId", beId);
                    userRole.setLong(index, "roleId", roleId);
                }
            }
        }
        // The filter is serialized from the view variable on every save, whatever the vendor-user
        // flag is.
        getEntity().getMainData().setString(1, "venrnpProCond", MacJSONUtil.objectToJson(getProFilterData()));
        userVendorList = (ArrayList<StLookupDto>) getVariable("userVendorList");
        SqlTable userVenAccessList = getEntity().getData("uservenrnpright");
        // The table is cleared and rebuilt from the list, so vendors removed in the view
        // disappear. List index 0 is written to row 1, hence i + 1, and each row's hId is the main
        // record's id.
        userVenAccessList.clear();
        for (int i = 0; i < userVendorList.size(); i++) {
            userVenAccessList.addRow();
            userVenAccessList.setLong(i + 1, "venrnpVendor", userVendorList.get(i).getId());
            userVenAccessList.setLong(i + 1, "hId", getEntity().getMainData().getLong(1, "id"));
        }
    }

    @SuppressWarnings("unchecked")
    public void prepareData() {
        // The stored flag controls the visibility variable and whether the default staff field is
        // required.
        boolean isVenUser = getMainData().getBoolean(1, "venrnpVenUser");
        setVariable("venrnpInfoView", isVenUser);
        updateRequiredField(isVenUser);
        // The list is cleared first, so repeated reads and refreshes do not accumulate vendors.
        // The vendors panel is refreshed only when stored rows exist.
        userVendorList.clear();
        SqlTable userVenAccessList = getEntity().getData("uservenrnpright");
        if (userVenAccessList != null && userVenAccessList.size() > 0) {
            for (int i = 1; i <= userVenAccessList.size(); i++) {
                StLookupDto st = StLookupLib.getDto("ven", userVenAccessList.getLong(i, "venrnpVendor"));
                userVendorList.add(st);
            }
            WebUtil.update("venrnpVendors");
        }
        // The filter fields are set before the filter data, both as view variables.
        setProFilterFields(initFilterField());
        setProFilterData(getMainData().getString(1, "venrnpProCond"));
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        Object newValue = vce.getNewValue();
        if ("user_venrnpVenUser".equals(compId)) {
            boolean isVenUser = ConvertLib.toBoolean(newValue);
            if (isVenUser) {
                FilterGroupDto currentFilterData = (FilterGroupDto) getVariable("venrnpProFilterData");
                // When the flag is switched on and the current filter has no criteria, a single
                // criterion on "id" with the equal operator and no value is seeded. If the
                // variable is null, nothing is seeded.
                if (currentFilterData != null && currentFilterData.getCriterias().size() <= 0) {
                    FilterGroupDto filterData = new FilterGroupDto();
                    filterData.addCriteria(new FilterCriteriaDto("id", Operators.getOperator("equal"), null));
                    String data = MacJSONUtil.objectToJson(filterData);
                    setProFilterData(data);
                }
                // Vendor users get both table-column setup options and mobile access switched off.
                // Switching the flag off again does not restore them.
                getEntity().getData("useroption").setBoolean(1, "tableColSetup", false);
                getEntity().getData("useroption").setBoolean(1, "tableColSetupLoadOther", false);
                getEntity().getMainData().setBoolean(1, "mobileAccess", false);
                WebUtil.update("tablePanel", "user_mobileAccess");
            }
            setVariable("venrnpInfoView", isVenUser);
            updateRequiredField(isVenUser);
            WebUtil.update("venrnpVenUserGp");
        } else if ("user_venrnpVendor".equals(compId)) {
            // Choosing a vendor resets venrnpVendorCP to 0 and appends the vendor to the list
            // unless contains finds it already there.
            getEntity().getMainData().setLong(1, "venrnpVendorCP", 0);
            WebUtil.update("user_venrnpVendorCP");
            StLookupDto st = StLookupLib.getDto("ven", ConvertLib.toLong(newValue));
            if (!userVendorList.contains(st)) {
                userVendorList.add(st);
            }
            WebUtil.update("venrnpVendors");
        } else if ("user_venrnpBeId".equals(compId)) {
            updateAccessibleBE();
        } else if ("user_venrnpRoleId".equals(compId)) {
            updateAccessibleBE();
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        // The venrnpVen lookup skips the approval check. The venContact lookup is limited to rows
        // whose hId equals the current venrnpVendor; with no vendor chosen the id is 0, giving
        // "hId = '0'".
        if ("venrnpVen".equals(param.getStSearch())) {
            param.setCheckApv(false);
        } else if ("venContact".equals(param.getStSearch())) {
            long venId = getEntity().getMainData().getLong(1, "venrnpVendor");
            FormatCond cond = new FormatCond();
            cond.setCondString(new StringBuilder("hId = '").append(venId).append("'").toString());
            param.getAppendConds().add(cond);
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    public FilterGroupDto getProFilterData() {
        // The variable is serialized to JSON. If that JSON does not parse back as a
        // FilterGroupDto, the variable's string form is parsed instead, which covers a variable
        // that already holds JSON text. An empty result gives a fresh group, and the result is
        // also kept in proFilterData.
        String data = MacJSONUtil.objectToJson(getVariable("venrnpProFilterData"));
        if (!StringLib.isEmpty(data)) {
            if (MacJSONUtil.jsonToObject(data, FilterGroupDto.class) == null) {
                data = ConvertLib.toString(getVariable("venrnpProFilterData"));
            }
            proFilterData = MacJSONUtil.jsonToObject(data, FilterGroupDto.class);
        } else {
            proFilterData = new FilterGroupDto();
        }
        return proFilterData;
    }

    public void setProFilterData(String proCondFormula) {
        // An empty string yields an empty group. The parsed group is stored both in the field and
        // in the "venrnpProFilterData" variable.
        if (!StringLib.isEmpty(proCondFormula)) {
            proFilterData = MacJSONUtil.jsonToObject(proCondFormula, FilterGroupDto.class);
        } else {
            proFilterData = new FilterGroupDto();
        }
        setVariable("venrnpProFilterData", proFilterData);
    }

    public FilterFieldData getProFilterFields() {
        return proFilterFields;
    }

    public void setProFilterFields(FilterFieldData proFilterFields) {
        this.proFilterFields = proFilterFields;
        setVariable("venrnpProFilterFields", proFilterFields);
    }

    private FilterFieldData initFilterField() {
        FilterFieldData fieldInfo = new FilterFieldData();
        // Fields come from the "pro" format source's condition fields: folder entries become
        // groups and the others become fields with their pattern. A missing source or an empty
        // field list leaves the result empty.
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("pro");
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {
                for (SearchField field : fields) {
                    String key = field.getKey();
                    String parentKey = field.getParentKey();
                    String mess = field.getMess();
                    String pattern = field.getPattern();
                    if (field.isFolder()) {
                        fieldInfo.addField(FilterField.createGroup(key, parentKey, mess));
                    } else {
                        fieldInfo.addField(FilterField.createField(key, parentKey, mess, pattern));
                    }
                }
                return fieldInfo;
            }
        }
        return fieldInfo;
    }

    private void updateRequiredField(boolean isVenUser) {
        UIComponent comp = WebUtil.findComponent("useroption_defStaffId");
        // The required flag is changed only when the component exists and is a LookupField.
        if (comp != null && comp instanceof LookupField) {
            LookupField lf = (LookupField) comp;
            lf.setRequired(isVenUser);
            WebUtil.update("useroption_defStaffId");
        }
    }

    /**
     * Adds the chosen BE to the bean's user BE list, gives every listed BE a role list, rebuilds
     * the accessible BE list, records the role under the chosen BE, and prunes default-BE rows.
     * For example, with beId 4, roleId 9 and list [2], the list becomes [2, 4] and the map gains 4
     * -> [9]. A beId of 0 or less returns before anything changes.
     */
    private void updateAccessibleBE() {
        if (moduleBean == null) return;
        SqlTable user = getMainData();
        long beId = user.getLong(1, "venrnpBeId");
        long roleId = user.getLong(1, "venrnpRoleId");
        List<Long> userBeList = moduleBean.getUserBeList();
        Map<Long, List<Long>> beRoleMap = moduleBean.getbeRoleMap();
        if (beId <= 0) return;
        if (userBeList != null) {
            if (!userBeList.contains(beId)) userBeList.add(beId);
        }
        for (Long userBeId : userBeList) {
            if (!beRoleMap.containsKey(userBeId)) {
                beRoleMap.put(userBeId, new ArrayList<>());
            }
        }
        resetBeRightList();
        // With no role chosen, the BE is still added, but its role list stays as it was before
        // pruning runs.
        if (roleId <= 0) {
            verifyUserDefBe();
            WebUtil.update("beIds", "rolePanel");
            return;
        }
        List<Long> roleMap = beRoleMap.get(beId);
        if (roleMap != null && !roleMap.contains(roleId)) roleMap.add(roleId);
        verifyUserDefBe();
        WebUtil.update("beIds", "rolePanel");
    }

    private void resetBeRightList() {
        if (moduleBean == null) return;
        List<Long> userBeList = moduleBean.getUserBeList();
        List<Long> beList = moduleBean.getBeList();
        // beList is emptied first, so it ends empty when the user has no BEs.
        beList.clear();
        if (userBeList.isEmpty()) {
            return;
        }
        List<FormatCond> conds = new ArrayList<>();
        FormatCond idCond = new FormatCond();
        // Builds a clause such as "a.id in(2,4)". The empty list returns earlier, so the clause
        // always holds at least one id.
        StringBuilder sb = new StringBuilder("a.id in(");
        int i = 0;
        for (Long userBeId : userBeList) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(userBeId);
            i++;
        }
        sb.append(")");
        idCond.setCondString(sb.toString());
        conds.add(idCond);
        // Only user BEs present in the search result are kept, in the order of userBeList.
        Map<Long, StLookupDto> haveRightMap = StLookupLib.getSearchDto("beId_all", conds, 0, "user", true);
        for (Long userBeId : userBeList) {
            if (haveRightMap.containsKey(userBeId)) {
                beList.add(userBeId);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void verifyUserDefBe() {
        if (moduleBean == null) return;
        Map<Long, List<Long>> beRoleMap = moduleBean.getbeRoleMap();
        List<Long> userBeList = moduleBean.getUserBeList();
        SqlTable userdefbe = getEntity().getSubDatas().get("userdefbe");
        boolean isRemove;
        boolean inBeList;
        if (userdefbe != null) {
            for (int i = 1; i <= userdefbe.size(); i++) {
                long beId = userdefbe.getLong(i, "beId");
                if (beId > 0) {
                    isRemove = false;
                    inBeList = false;
                    for (Long userBeId : userBeList) {
                        // userBeId is unboxed, so this is a numeric comparison, not a reference
                        // comparison.
                        if (userBeId == beId) {
                            inBeList = true;
                            break;
                        }
                    }
                    if (!inBeList) {
                        userdefbe.deleteRow(i);
                        // After deleting, the next row has moved up into position i, so i is
                        // stepped back to examine it on the next pass.
                        i--;
                        continue;
                    }
                    if (beRoleMap.containsKey(beId)) {
                        List<Long> beRole = beRoleMap.get(beId);
                        isRemove = !(beRole.size() > 0);
                    } else {
                        isRemove = true;
                    }
                    if (isRemove) {
                        userdefbe.deleteRow(i);
                        i--;
                    }
                }
            }
            WebUtil.update("userdefbe");
        } else return;
    }
}
