package com.zaldator.core.share.message;

import com.zaldator.core.share.entity.SqlEntity;

/** A check result that also carries the entity that was created or loaded. */
public class EntityResult extends CheckResult {

    private static final long serialVersionUID = 1L;

    private SqlEntity entity;

    public SqlEntity getEntity() {
        return entity;
    }

    public void setEntity(SqlEntity entity) {
        this.entity = entity;
    }
}
