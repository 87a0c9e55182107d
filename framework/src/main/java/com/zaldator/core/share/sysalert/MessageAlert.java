package com.zaldator.core.share.sysalert;

/** An alert that shows a message and its detail, drawn by the renderer its renderType names. */
public class MessageAlert extends SysAlertObj {

    private static final long serialVersionUID = 1L;

    private String renderType = "";

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }
}
