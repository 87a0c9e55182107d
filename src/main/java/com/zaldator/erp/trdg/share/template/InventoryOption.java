/*
 * Serializable holder of three boolean flags, each false until set; InventoryTemplateHelper builds
 * it by parsing a row's backEndInfo JSON with fastjson, which fills the flags through these
 * setters, then reads them to configure a module.
 */
package com.zaldator.erp.trdg.share.template;

import java.io.Serializable;

public class InventoryOption implements Serializable {

    private static final long serialVersionUID = -3632937020183853106L;

    private boolean supportAttachment;
    private boolean postingModule;
    private boolean incADisc;

    public boolean isSupportAttachment() {
        return supportAttachment;
    }

    public void setSupportAttachment(boolean supportAttachment) {
        this.supportAttachment = supportAttachment;
    }

    public boolean isPostingModule() {
        return postingModule;
    }

    public void setPostingModule(boolean postingModule) {
        this.postingModule = postingModule;
    }

    public boolean isIncADisc() {
        return incADisc;
    }

    public void setIncADisc(boolean incADisc) {
        this.incADisc = incADisc;
    }
}
