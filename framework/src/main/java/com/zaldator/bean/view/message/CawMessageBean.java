package com.zaldator.bean.view.message;

import com.zaldator.web.ViewActionEvent;

public class CawMessageBean {

    public CawMessageBean.Message msg;

    public void setShowInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void showAaalyzeError() {
        throw new UnsupportedOperationException();
    }

    public void actionPerformed(ViewActionEvent arg0) {
        throw new UnsupportedOperationException();
    }

    public static class Message {

        public String getJsonStr() {
            throw new UnsupportedOperationException();
        }
    }
}
