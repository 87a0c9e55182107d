package com.zaldator.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.PasswordLib;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.config.LookupAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The screen of the user module: besides the user record it keeps the business entities the user
 * may work in and the user's roles in each, from the record's "userrole" rows.
 */
@ManagedBean(name = "user")
@ViewScoped
public class UserBean extends ModuleBean implements ViewListener {

    private static final long serialVersionUID = 1L;

    private final List<Long> userBeList = new ArrayList<>();
    private final List<Long> beList = new ArrayList<>();
    private final Map<Long, List<Long>> beRoleMap = new LinkedHashMap<>();

    @Override
    public void afterCreated(ModuleAction action) {
        loadUserrole();
    }

    @Override
    public void afterRead(ModuleAction action) {
        loadUserrole();
    }

    /** A password typed on the screen is kept salted and hashed (PasswordLib), as the sign-in checks it. */
    @Override
    public void beforeSave(ModuleAction action) {
        SqlTable main = getMainData();
        String password = main == null ? null : main.getString(1, "password");
        if (password != null && !password.isEmpty() && !PasswordLib.isSaved(password)) {
            main.setValue(1, "password", PasswordLib.hash(password));
        }
    }

    /** A "userrole" row's role is looked up (and typed) among the roles of that row's business entity. */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        LookupAction action = event.getLookupAction();
        SqlTable userRole = getEntity() == null ? null : getEntity().getData("userrole");
        if ("userrole".equals(event.getComponentId()) && "roleId".equals(action.getFrom()) && userRole != null
                && action.getRowIndex() >= 1 && action.getRowIndex() <= userRole.size() && userRole.getLong(action.getRowIndex(), "beId") > 0) {
            action.setBeId(userRole.getLong(action.getRowIndex(), "beId"));
        }
    }

    /**
     * Fills the lists with the business entities and roles of the record's "userrole" rows.
     */
    public void loadUserrole() {
        userBeList.clear();
        beRoleMap.clear();
        SqlTable userRole = getEntity() == null ? null : getEntity().getData("userrole");
        for (int i = 1; userRole != null && i <= userRole.size(); i++) {
            long beId = userRole.getLong(i, "beId");
            long roleId = userRole.getLong(i, "roleId");
            if (!userBeList.contains(beId)) {
                userBeList.add(beId);
            }
            List<Long> roles = beRoleMap.computeIfAbsent(beId, key -> new ArrayList<>());
            if (roleId > 0 && !roles.contains(roleId)) {
                roles.add(roleId);
            }
        }
        beList.clear();
        beList.addAll(userBeList);
    }

    /** The business entities the user may work in. */
    public List<Long> getUserBeList() {
        return userBeList;
    }

    /** The business entities shown. */
    public List<Long> getBeList() {
        return beList;
    }

    /** The user's roles in each business entity. */
    public Map<Long, List<Long>> getbeRoleMap() {
        return beRoleMap;
    }
}
