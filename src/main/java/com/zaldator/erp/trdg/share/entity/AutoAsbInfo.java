/*
 * Carries a SqlEntity together with a list of CheckMsg entries as one serializable result. Both
 * fields start null, and the setters store and the getters return the very same references, so a
 * caller that changes the returned list changes the list held here.
 */
package com.zaldator.erp.trdg.share.entity;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.io.Serializable;
import java.util.List;

public class AutoAsbInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private SqlEntity myEntity;
    private List<CheckMsg> msgList;

    public SqlEntity getMyEntity() {
        return myEntity;
    }

    public void setMyEntity(SqlEntity myEntity) {
        this.myEntity = myEntity;
    }

    public List<CheckMsg> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<CheckMsg> msgList) {
        this.msgList = msgList;
    }
}
