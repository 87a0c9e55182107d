package com.zaldator.bean.view.message;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.util.FacesUtil;

import java.io.Serializable;

/**
 * The bean of a page that shows the detail of a message: the message's JSON data, which the
 * request posts as "jsonStr", and a line of text about it.
 */
public class CawMessageBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    public CawMessageBean.Message msg = new Message(FacesUtil.getRequestParamMap().get("jsonStr"));
    private String showInfo = "";

    public String getShowInfo() {
        return showInfo;
    }

    public void setShowInfo(String showInfo) {
        this.showInfo = showInfo;
    }

    /** Tells that the message's data could not be read. */
    public void showAaalyzeError() {
        setShowInfo(CawGlobal.getMess("msg.analyzeError"));
    }

    public static class Message implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String jsonStr;

        public Message(String jsonStr) {
            this.jsonStr = jsonStr == null ? "" : jsonStr;
        }

        public String getJsonStr() {
            return jsonStr;
        }
    }
}
