/*
 * Hooks a trade screen implements to ask how source data is loaded. The defaults give a dialog
 * path and name, no callback and accept false, so an implementation must override accept to claim
 * a source type. The abstract methods add dialog options, load discounts and remarks for a type,
 * and update the main footer.
 */
package com.zaldator.erp.trdg.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;

public interface LoadingOption {
    default String getDialogPath() {
        return "/view/erp/trdg/dialog/askLoadingOption.faces";
    }

    default String getDialogName() {
        return "_sourceId_lookupType";
    }

    default DialogCallback getDialogCallback() {
        return null;
    }

    default boolean accept(String sType) {
        return false;
    }

    void additionOption(CawDialog cawDialog);

    void handleLoadingDisc(String sType, SqlTable checkBoxTable);

    void handleLoadingRemarks(String sType, SqlTable checkBoxTable);

    void updateMainFooterBySourceId(EditTable mainFooter, boolean newRow);
}
