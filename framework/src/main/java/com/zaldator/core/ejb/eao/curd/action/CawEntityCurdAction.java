package com.zaldator.core.ejb.eao.curd.action;

import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;

public class CawEntityCurdAction {

    public EntityResult createEntity(SeCreateParam arg0) {
        throw new UnsupportedOperationException();
    }

    public EntityResult loadEntity(SeReadParam arg0) {
        throw new UnsupportedOperationException();
    }

    public CheckResult deleteEntity(SeDeleteParam arg0) {
        throw new UnsupportedOperationException();
    }

    public CheckResult updateEntity(SeSaveParam arg0) {
        throw new UnsupportedOperationException();
    }
}
