package com.zaldator.core.ejb.eao.curd;

import com.zaldator.core.share.entity.SqlEntity;

/** The making of a new, unsaved entity of a module. */
public class SeCreateParam extends SeCurdParam {

    private SqlEntity sqlEntity;

    public SeCreateParam(String module) {
        super(module);
    }

    /** The entity made, for the checkers that run after it. */
    public SqlEntity getSqlEntity() {
        return sqlEntity;
    }

    public void setSqlEntity(SqlEntity sqlEntity) {
        this.sqlEntity = sqlEntity;
    }
}
