package com.zaldator.web.handler;

import com.zaldator.cordchat.SyncConfig;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

public class M18CordchatHander {

    public void initCordchatCfg(SyncConfig arg0) {
        throw new UnsupportedOperationException();
    }

    public Object storeCordchatCfg() {
        throw new UnsupportedOperationException();
    }

    public void setCordchatCfg(SyncConfig arg0) {
        throw new UnsupportedOperationException();
    }

    public FilterFieldData getFilterField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void handleBtnClick(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void handleDialogCallback(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public void setFields(FilterFieldData arg0) {
        throw new UnsupportedOperationException();
    }
}
