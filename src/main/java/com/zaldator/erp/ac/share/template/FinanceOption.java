/*
 * Holds options parsed from a module's JSON back-end info; only the attachment-support flag
 * exists, and it drives the module's attachment setting.
 */
package com.zaldator.erp.ac.share.template;

import java.io.Serializable;

public class FinanceOption implements Serializable {

    private static final long serialVersionUID = -3632937020183853106L;

    private boolean supportAttachment;

    public boolean isSupportAttachment() {
        return supportAttachment;
    }

    public void setSupportAttachment(boolean supportAttachment) {
        this.supportAttachment = supportAttachment;
    }
}
