/*
 * Maintains the customer-user settings on a user record screen: whether the user is a customer
 * user, which customers they may access, a product filter, and a BE/role pair that feeds the
 * shared user bean. prepareData runs after create, read and refresh, copying stored rows and JSON
 * into view variables. valueChange edits those variables and the bean's BE and role lists as
 * fields change. beforeSave writes the variables back into the entity's sub-tables and main row.
 * afterSaved makes the bean reload its role data.
 */
package com.zaldator.erp.cusrnp.bean.view.listener;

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

/**
 * Listener for the "user" module view, working alongside the UserBean that holds the user's BE
 * list, accessible BE list and BE-to-role map.
 */
public class CusrnpUserListener extends MacModuleRecordViewListener {

    /**
     * Set in initialized; every method that touches BE or role data returns early or skips that
     * work when it is null.
     */
    private UserBean moduleBean;


    /**
     * The same list object is published as the "userCustomerList" view variable, so edits made
     * here and by the view act on one list until beforeSave reads the variable back.
     */
    private ArrayList<StLookupDto> userCustomerList = new ArrayList<StLookupDto>();
    /**
     * Cache of the last parsed product filter; getProFilterData and setProFilterData replace it on
     * each call.
     */
    FilterGroupDto proFilterData = new FilterGroupDto();
    FilterFieldData proFilterFields = new FilterFieldData();

    @Override
    protected void initialized() {
        // The customer-info section starts hidden and the default staff lookup starts not
        // required; prepareData adjusts both once record data is loaded.
        super.initialized();
        moduleBean = (UserBean) MacBeanUtil.getCurrentBeanInstance("user");
        setVariable("userCustomerList", userCustomerList);
        setVariable("cusrnpInfoView", false);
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
        return true;
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
        if (moduleBean != null) {
            // Clears the bean's cached BE/role state so loadUserrole rebuilds it from the saved
            // data instead of merging with stale entries.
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
            // SqlTable rows are 1-based; row 1 of the main data is the user record being edited.
            long beId = user.getLong(1, "cusrnpBeId");
            long roleId = user.getLong(1, "cusrnpRoleId");

            // add the selected BE/role pair to the user roles if it is not there yet, before the save so
            // that it is stored with the user
            if (beId > 0 && roleId > 0) {
                boolean isExist = false;

                // The loop does not break on a match, so it scans every row; isExist only records
                // whether any row had the same BE and role.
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
        // The product filter is stored on the user as JSON text in cusrnpProCond.
        getEntity().getMainData().setString(1, "cusrnpProCond", MacJSONUtil.objectToJson(getProFilterData()));

        // The customer access table is fully rebuilt from the view list on every save. An empty
        // list leaves the table with no rows.
        userCustomerList = (ArrayList<StLookupDto>) getVariable("userCustomerList");
        SqlTable userCusAccessList = getEntity().getData("usercusrnpright");
        userCusAccessList.clear();
        for (int i = 0; i < userCustomerList.size(); i++) {
            userCusAccessList.addRow();
            // After clear, the i-th appended row has index i + 1. For example, with two customers
            // in the list, they land in rows 1 and 2.
            userCusAccessList.setLong(i + 1, "cusrnpCustomer", userCustomerList.get(i).getId());
            userCusAccessList.setLong(i + 1, "hId", getEntity().getMainData().getLong(1, "id"));
        }
    }

    public void prepareData() {
        // Drives both the visibility variable and whether the default staff lookup is required.
        boolean isCusUser = getMainData().getBoolean(1, "cusrnpCusUser");
        setVariable("cusrnpInfoView", isCusUser);
        updateRequiredField(isCusUser);

        // Cleared before filling so repeated calls after read or refresh do not duplicate
        // customers.
        userCustomerList.clear();

        SqlTable userCusAccessList = getEntity().getData("usercusrnpright");

        if (userCusAccessList != null && userCusAccessList.size() > 0) {
            for (int i = 1; i <= userCusAccessList.size(); i++) {
                // Each stored customer id is turned into a "cus" lookup entry for display.
                StLookupDto st = StLookupLib.getDto("cus", userCusAccessList.getLong(i, "cusrnpCustomer"));
                userCustomerList.add(st);
            }
            WebUtil.update(new String[]{"cusrnpCustomers"});
        }

        // Filter fields are rebuilt before the stored JSON is parsed, so the filter editor has its
        // field tree when the data arrives.
        setProFilterFields(initFilterField());
        setProFilterData(getMainData().getString(1, "cusrnpProCond"));
    }


    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        Object newValue = vce.getNewValue();

        if ("user_cusrnpCusUser".equals(compId)) {
            boolean isCusUser = ConvertLib.toBoolean(newValue);

            if (isCusUser) {
                FilterGroupDto currentFilterData = (FilterGroupDto) getVariable("cusrnpProFilterData");
                // A starter criterion ("id" equal, with no value) is seeded only when a filter
                // variable already exists and has no criteria. A null variable leaves the filter
                // untouched.
                if (currentFilterData != null && currentFilterData.getCriterias().size() <= 0) {
                    FilterGroupDto filterData = new FilterGroupDto();
                    filterData.addCriteria(new FilterCriteriaDto("id", Operators.getOperator("equal"), null));
                    String data = MacJSONUtil.objectToJson(filterData);
                    this.setProFilterData(data);
                }

                // Turning a user into a customer user switches off the table column setup options
                // and mobile access.
                getEntity().getData("useroption").setBoolean(1, "tableColSetup", false);
                getEntity().getData("useroption").setBoolean(1, "tableColSetupLoadOther", false);

                getEntity().getMainData().setBoolean(1, "mobileAccess", false);

                WebUtil.update(new String[]{"tablePanel", "user_mobileAccess"});
            }
            setVariable("cusrnpInfoView", isCusUser);
            updateRequiredField(isCusUser);
            WebUtil.update(new String[]{"cusrnpCusUserGp"});
        } else if ("user_cusrnpCustomer".equals(compId)) {
            // The customer contact depends on the chosen customer, so it is reset whenever the
            // customer changes.
            getEntity().getMainData().setLong(1, "cusrnpCustomerCP", 0);
            WebUtil.update(new String[]{"user_cusrnpCustomerCP"});
            StLookupDto st = StLookupLib.getDto("cus", ConvertLib.toLong(newValue));

            // The selected customer is appended to the access list only if an equal entry is not
            // already present.
            if (!userCustomerList.contains(st)) {
                userCustomerList.add(st);
            }

            WebUtil.update(new String[]{"cusrnpCustomers"});
        } else if ("user_cusrnpBeId".equals(compId)) {
            // Changing either the BE or the role runs the same update of the bean's accessible BEs
            // and roles.
            updateAccessibleBE();
        } else if ("user_cusrnpRoleId".equals(compId)) {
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
        if ("cus".equals(param.getStSearch())) {
            // Customer lookups here are run with the approval check turned off.
            param.setCheckApv(false);
        } else if ("cusContact".equals(param.getStSearch())) {
            long cusId = getEntity().getMainData().getLong(1, "cusrnpCustomer");
            FormatCond cond = new FormatCond();
            // Limits contact lookups to the customer chosen on the record. For example, customer
            // 42 adds the condition hId = '42'.
            cond.setCondString(new StringBuilder("hId = '").append(cusId).append("'").toString());
            param.getAppendConds().add(cond);
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    public FilterGroupDto getProFilterData() {
        // read the filter variable as a FilterGroupDto; if it is held as JSON text, parse that text instead
        String data = MacJSONUtil.objectToJson(getVariable("cusrnpProFilterData"));
        if (!StringLib.isEmpty(data)) {
            // A failed parse of the re-serialized variable means the variable holds JSON text
            // rather than an object.
            if (MacJSONUtil.jsonToObject(data, FilterGroupDto.class) == null) {
                data = ConvertLib.toString(getVariable("cusrnpProFilterData"));
            }
            proFilterData = MacJSONUtil.jsonToObject(data, FilterGroupDto.class);
        } else {
            proFilterData = new FilterGroupDto();
        }
        return proFilterData;
    }

    /**
     * Empty text yields an empty filter group; either way the result is published as the
     * "cusrnpProFilterData" view variable.
     */
    public void setProFilterData(String proCondFormula) {
        if (!StringLib.isEmpty(proCondFormula)) {
            proFilterData = MacJSONUtil.jsonToObject(proCondFormula, FilterGroupDto.class);
        } else {
            proFilterData = new FilterGroupDto();
        }
        setVariable("cusrnpProFilterData", proFilterData);
    }


    public FilterFieldData getProFilterFields() {
        return proFilterFields;
    }

    public void setProFilterFields(FilterFieldData proFilterFields) {
        this.proFilterFields = proFilterFields;
        // Published as a view variable so the filter editor reads the same field set.
        setVariable("cusrnpProFilterFields", proFilterFields);
    }

    /**
     * Builds the filter field tree from the "pro" search format. Folder entries become groups and
     * other entries become fields, each linked to its parent key. A missing format or an empty
     * field list gives an empty tree.
     */
    private FilterFieldData initFilterField() {

        FilterFieldData fieldInfo = new FilterFieldData();
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("pro");
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields == null || fields.isEmpty()) {
                return fieldInfo;
            }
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
        }
        return fieldInfo;
    }

    private void updateRequiredField(boolean isCusUser) {
        // The default staff lookup is only adjusted when it is found as a LookupField in the
        // current view.
        UIComponent comp = WebUtil.findComponent("useroption_defStaffId");
        if (comp != null && comp instanceof LookupField) {
            LookupField lf = (LookupField) comp;
            lf.setRequired(isCusUser);
            WebUtil.update("useroption_defStaffId");
        }
    }

    /**
     * Merges the BE and role chosen on the record into the bean's lists. For example, with BE 5
     * and role 7, BE 5 is added to the user's BE list, gets a role list if it has none, and 7 is
     * added to that list. Without a BE nothing changes. Without a role, only the BE is added
     * before the default-BE check runs.
     */
    private void updateAccessibleBE() {
        if (moduleBean == null) {
            return;
        }
        SqlTable user = getMainData();
        long beId = user.getLong(1, "cusrnpBeId");
        long roleId = user.getLong(1, "cusrnpRoleId");
        List<Long> userBeList = moduleBean.getUserBeList();
        Map<Long, List<Long>> beRoleMap = moduleBean.getbeRoleMap();

        if (beId <= 0) {
            return;
        }

        if (userBeList != null && !userBeList.contains(beId)) {
            userBeList.add(beId);
        }
        // make sure every accessible BE has a role list
        for (Long userBeId : userBeList) {
            if (!beRoleMap.containsKey(userBeId)) {
                beRoleMap.put(userBeId, new ArrayList<>());
            }
        }
        // The accessible BE list is recomputed after the BE list changes, so a newly added BE is
        // checked against the lookup.
        resetBeRightList();

        if (roleId <= 0) {
            verifyUserDefBe();
            WebUtil.update(new String[]{"beIds", "rolePanel"});
            return;
        }

        List<Long> roleMap = beRoleMap.get(beId);
        if (roleMap != null && !roleMap.contains(roleId)) {
            roleMap.add(roleId);
        }
        verifyUserDefBe();
        WebUtil.update(new String[]{"beIds", "rolePanel"});

    }

    /**
     * Rebuilds the bean's accessible BE list as the subset of the user's BEs that the "beId_all"
     * lookup returns, keeping the user list's order. For example, for BEs 3 and 5 it builds the
     * condition "a.id in(3,5)". If only 5 comes back, the list becomes [5]. An empty user BE list
     * leaves it empty without querying.
     */
    private void resetBeRightList() {
        if (moduleBean == null) {
            return;
        }

        List<Long> userBeList = moduleBean.getUserBeList();
        List<Long> beList = moduleBean.getBeList();
        beList.clear();
        if (userBeList.isEmpty()) {
            return;
        }
        List<FormatCond> conds = new ArrayList<>();
        FormatCond idCond = new FormatCond();
        StringBuilder sb = new StringBuilder();
        sb.append("a.id in(");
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
        Map<Long, StLookupDto> haveRightMap = StLookupLib.getSearchDto("beId_all", conds, 0L, "user", true);
        for (Long userBeId : userBeList) {
            if (haveRightMap.containsKey(userBeId)) {
                beList.add(userBeId);
            }
        }
    }

    /**
     * Removes default-BE rows whose BE is no longer among the user's BEs or whose BE has no roles
     * in the map. Rows with no BE set are kept.
     */
    private void verifyUserDefBe() {
        if (moduleBean == null) {
            return;
        }
        Map<Long, List<Long>> beRoleMap = moduleBean.getbeRoleMap();
        List<Long> userBeList = moduleBean.getUserBeList();

        SqlTable userdefbe = getEntity().getSubDatas().get("userdefbe");
        if (userdefbe != null) {
            for (int i = 1; i <= userdefbe.size(); i++) {
                long beId = userdefbe.getLong(i, "beId");
                if (beId > 0) {
                    boolean isRemove = false;
                    boolean inBeList = false;
                    for (Long userBeId : userBeList) {
                        if (userBeId == beId) {
                            inBeList = true;
                            break;
                        }
                    }

                    if (!inBeList) {
                        // Decrementing i after the delete makes the loop re-check the row that
                        // moved up into this position.
                        userdefbe.deleteRow(i);
                        i--;
                        continue;
                    }

                    if (beRoleMap.containsKey(beId)) {
                        List<Long> beRole = beRoleMap.get(beId);
                        isRemove = beRole.size() <= 0;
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
        }
    }
}
