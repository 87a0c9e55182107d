package com.zaldator.ui.component.buttonselect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.faces.component.UIInput;

/**
 * A choice shown as buttons; its options are the "options" attribute.
 */
public class ButtonSelect extends UIInput {

    @SuppressWarnings("unchecked")
    public List<BtnSelectOption> getAllOptions() {
        Object options = getAttributes().get("options");
        return options instanceof Collection ? new ArrayList<>((Collection<BtnSelectOption>) options)
                : new ArrayList<>();
    }
}
