/*
 * Number input whose setLabel stores the label in the component's attribute map.
 */
package com.zaldator.ui.component.form.inputnum;

import javax.faces.component.UIInput;

/**
 * A number field.
 */
public class InputNum extends UIInput {

    public void setLabel(String label) {
        getAttributes().put("label", label);
    }
}
