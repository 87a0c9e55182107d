package com.zaldator.core.share.message;

import com.zaldator.core.ejb.eao.curd.SeCurdParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The messages of a run of checks: it passes while none of its messages fails. */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean pass = true;
    private long entityId;
    private List<CheckMsg> msgs = new ArrayList<>();

    public void appendCheckMsg(CheckMsg msg) {
        if (msg == null) {
            return;
        }
        msgs.add(msg);
        if (!msg.isPass()) {
            pass = false;
        }
    }

    /** Takes over the messages and the outcome of another result (a save or delete parameter). */
    public void appendCheckResult(SeCurdParam param) {
        for (CheckMsg msg : param.getMsgs()) {
            appendCheckMsg(msg);
        }
        if (!param.isPass()) {
            pass = false;
        }
        if (entityId == 0) {
            entityId = param.getEntityId();
        }
    }

    /** The texts of the messages, one a line, as the user is shown them. */
    public String getShowInfos() {
        StringBuilder sb = new StringBuilder();
        for (CheckMsg msg : msgs) {
            String text = msg.getInfo_desc() == null || msg.getInfo_desc().isEmpty() ? msg.getInfo() : msg.getInfo_desc();
            if (text == null || text.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(text);
        }
        return sb.toString();
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public List<CheckMsg> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<CheckMsg> msgs) {
        this.msgs = msgs == null ? new ArrayList<>() : msgs;
    }
}
