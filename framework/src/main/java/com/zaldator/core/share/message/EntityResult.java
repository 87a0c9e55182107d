package com.zaldator.core.share.message;

import com.zaldator.core.share.entity.SqlEntity;

public class EntityResult {

    public SqlEntity getEntity() {
        throw new UnsupportedOperationException();
    }

    public boolean isPass() {
        throw new UnsupportedOperationException();
    }
}
