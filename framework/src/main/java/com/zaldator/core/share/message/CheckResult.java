package com.zaldator.core.share.message;

import com.zaldator.core.ejb.eao.curd.SeCurdParam;

import java.util.List;

public class CheckResult {

    private long entityId;
    private boolean pass = true;
    private List<CheckMsg> msgs = new java.util.ArrayList<>();

    public void appendCheckMsg(CheckMsg arg0) {
        if (arg0 != null) {
            msgs.add(arg0);
            pass = pass && arg0.isPass();
        }
    }

    public long getEntityId() {
        return entityId;
    }

    public boolean isPass() {
        return pass;
    }

    public List<CheckMsg> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<CheckMsg> arg0) {
        this.msgs = arg0;
    }

    public void setEntityId(long arg0) {
        this.entityId = arg0;
    }

    public void getShowInfos() {
        throw new UnsupportedOperationException();
    }

    public void setPass(boolean arg0) {
        this.pass = arg0;
    }

    public void appendCheckResult(SeCurdParam arg0) {
        msgs.addAll(arg0.getMsgs());
        pass = pass && arg0.isPass();
        entityId = arg0.getEntityId();
    }
}
