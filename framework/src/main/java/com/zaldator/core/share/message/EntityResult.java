package com.zaldator.core.share.message;

import com.zaldator.core.share.entity.SqlEntity;

/** The result of reading or making an entity: the entity, and the checkers' messages. */
public class EntityResult extends CheckResult {

    private SqlEntity entity;

    public SqlEntity getEntity() {
        return entity;
    }

    public void setEntity(SqlEntity entity) {
        this.entity = entity;
    }
}
