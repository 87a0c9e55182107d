package com.zaldator.core.share.message;

import com.zaldator.core.ejb.eao.curd.SeCurdParam;

import java.util.List;

public class CheckResult {

    public void appendCheckMsg(CheckMsg arg0) {
        throw new UnsupportedOperationException();
    }

    public long getEntityId() {
        throw new UnsupportedOperationException();
    }

    public boolean isPass() {
        throw new UnsupportedOperationException();
    }

    public List<CheckMsg> getMsgs() {
        throw new UnsupportedOperationException();
    }

    public void setMsgs(List<CheckMsg> arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEntityId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void getShowInfos() {
        throw new UnsupportedOperationException();
    }

    public void setPass(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void appendCheckResult(SeCurdParam arg0) {
        throw new UnsupportedOperationException();
    }
}
