package com.zaldator.ui.component.form.inputcombo;

import java.util.ArrayList;
import java.util.Collection;

import javax.faces.component.UIInput;

/**
 * A combo box; its options are the "dataOption" attribute.
 */
public class InputCombo extends UIInput {

    @SuppressWarnings("unchecked")
    public Collection<ComboOption> getDataOption() {
        Object options = getAttributes().get("dataOption");
        return options == null ? new ArrayList<>() : (Collection<ComboOption>) options;
    }

    public void setDataOption(ArrayList<ComboOption> options) {
        getAttributes().put("dataOption", options);
    }

    public void setLabel(String label) {
        getAttributes().put("label", label);
    }

    /** A note shown beside the box. */
    public void setInfo(String info) {
        getAttributes().put("info", info);
    }
}
