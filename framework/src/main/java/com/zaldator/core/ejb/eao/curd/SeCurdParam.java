package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One read, create, save or delete of an entity of a module: what the checkers and the EAO
 * share. It passes until a failing CheckMsg is appended or setPass(false) is called.
 */
public class SeCurdParam {

    private final String module;
    private String menuCode;
    private long entityId;
    private boolean pass = true;
    private JSONObject jsonParam = new JSONObject();
    private final List<CheckMsg> msgs = new ArrayList<>();
    private Module moduleInfo;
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

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public JSONObject getJsonParam() {
        return jsonParam;
    }

    public void setJsonParam(JSONObject jsonParam) {
        this.jsonParam = jsonParam == null ? new JSONObject() : jsonParam;
    }

    public List<CheckMsg> getMsgs() {
        return msgs;
    }

    /** Adds the message; a message that does not pass fails the operation. */
    public void appendCheckMsg(CheckMsg msg) {
        if (msg == null) {
            return;
        }
        msgs.add(msg);
        if (!msg.isPass()) {
            pass = false;
        }
    }

    /** The checker objects of this operation, one per class, kept from one range to the next. */
    public Map<Class<?>, Object> getCheckers() {
        return checkers;
    }
}
