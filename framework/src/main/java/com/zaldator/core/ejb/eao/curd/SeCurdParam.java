package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One read, create, save or delete of an entity of a module: what the checkers and the EAO
 * share. As a CheckResult it passes until a failing CheckMsg is appended or setPass(false) is
 * called.
 */
public class SeCurdParam extends CheckResult {

    private static final long serialVersionUID = 1L;

    private final String module;
    private String menuCode;
    private JSONObject jsonParam = new JSONObject();
    private transient Module moduleInfo;
    /** The checker objects of this operation, one per class, kept from one range to the next. */
    private final transient Map<Class<?>, Object> checkers = new HashMap<>();

    public SeCurdParam(String module) {
        this.module = module;
        this.menuCode = module;
    }

    public String getModule() {
        return module;
    }

    /** The module's definition (CawGlobal.getModule), or null when the module is unknown. */
    public Module getModuleInfo() {
        if (moduleInfo == null) {
            moduleInfo = CawGlobal.getModule(module);
        }
        return moduleInfo;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public JSONObject getJsonParam() {
        return jsonParam;
    }

    public void setJsonParam(JSONObject jsonParam) {
        this.jsonParam = jsonParam == null ? new JSONObject() : jsonParam;
    }

    public Map<Class<?>, Object> getCheckers() {
        return checkers;
    }
}
