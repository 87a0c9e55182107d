package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.entity.SqlEntity;

/** A read of an entity by id; irev other than 0 asks for that revision. */
public class SeReadParam extends SeCurdParam {

    private int irev;
    private SqlEntity sqlEntity;

    public SeReadParam(String module) {
        super(module);
    }

    public int getIrev() {
        return irev;
    }

    public void setIrev(int irev) {
        this.irev = irev;
    }

    /** The entity read, for the checkers that run after the read. */
    public SqlEntity getSqlEntity() {
        return sqlEntity;
    }

    public void setSqlEntity(SqlEntity sqlEntity) {
        this.sqlEntity = sqlEntity;
    }
}
