package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class SeCurdParam {

    public JSONObject getJsonParam() {
        throw new UnsupportedOperationException();
    }

    public void appendCheckMsg(CheckMsg arg0) {
        throw new UnsupportedOperationException();
    }

    public long getEntityId() {
        throw new UnsupportedOperationException();
    }

    public boolean isPass() {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public void setEntityId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public Module getModuleInfo() {
        throw new UnsupportedOperationException();
    }

    public List<CheckMsg> getMsgs() {
        throw new UnsupportedOperationException();
    }

    public void setPass(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
