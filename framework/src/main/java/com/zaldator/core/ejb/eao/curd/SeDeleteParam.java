package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.message.CheckMsg;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class SeDeleteParam extends SeCurdParam {

    public SeDeleteParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setJsonParam(JSONObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMenuCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<CheckMsg> getMsgs() {
        throw new UnsupportedOperationException();
    }

    public List getSqlAfterDtos() {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }

    public List getSqlAfter() {
        throw new UnsupportedOperationException();
    }

    public void setInsertMir(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
