package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.entity.SqlEntity;

import com.alibaba.fastjson.JSONObject;

public class SeReadParam extends SeCurdParam {

    public SeReadParam(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setJsonParam(JSONObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void setIrev(int arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMenuCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public SqlEntity getSqlEntity() {
        throw new UnsupportedOperationException();
    }
}
