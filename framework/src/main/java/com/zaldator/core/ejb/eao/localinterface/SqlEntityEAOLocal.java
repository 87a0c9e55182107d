package com.zaldator.core.ejb.eao.localinterface;

import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.entity.SqlEntity;

import java.sql.Connection;

public class SqlEntityEAOLocal {

    public SqlEntity loadEntity(SeReadParam arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteEntity(SeDeleteParam arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteEntity(SeDeleteParam arg0, Connection arg1) {
        throw new UnsupportedOperationException();
    }

    public SqlEntity newEntity(SeCreateParam arg0) {
        throw new UnsupportedOperationException();
    }

    public long saveEntity(SeSaveParam arg0, Connection arg1) {
        throw new UnsupportedOperationException();
    }

    public long saveEntity(SeSaveParam arg0) {
        throw new UnsupportedOperationException();
    }
}
