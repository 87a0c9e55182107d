package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeSaveParam extends SeCurdParam {

    public SeSaveParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setJsonParam(JSONObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void setSqlEntity(SqlEntity arg0) {
        throw new UnsupportedOperationException();
    }

    public List getSqlBefore() {
        throw new UnsupportedOperationException();
    }

    public List<SeRunSqlDto> getSqlAfterDtos() {
        throw new UnsupportedOperationException();
    }

    public List getSqlAfter() {
        throw new UnsupportedOperationException();
    }

    public void setInsertMir(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMenuCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public List<CheckMsg> getMsgs() {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getSqlEntity() {
        throw new UnsupportedOperationException();
    }

    public void setSkip_checkerMethod(Map<String,Set<String>> arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMenuCode() {
        throw new UnsupportedOperationException();
    }

    public void setSqlAfter(List<String> arg0) {
        throw new UnsupportedOperationException();
    }
}
