/*
 * Combo-box option that adds to OptionItem a type, description, style class, disabled and rendered
 * flags, and a free-form data map. The label and the rendered state can each be overridden by a
 * MessAttributeDecorator stored under "label" or "rendered". Each read consults the decorator
 * first, so once one is set it takes precedence over setLabel or setRendered.
 */
package com.zaldator.ui.component.form.inputcombo;

import com.zaldator.ui.component.OptionItem;
import com.zaldator.web.MessAttributeDecorator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An option of a combo box. Its label and its rendered state may be given as decorators that are
 * resolved when the option is shown.
 */
public class ComboOption extends OptionItem {

    private static final long serialVersionUID = 1L;

    private String type;
    private String description;
    private String styleClass = "";
    private boolean disabled;
    private boolean rendered = true;
    private Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, MessAttributeDecorator> valueExpressions = new HashMap<>();

    @Override
    public String getLabel() {
        // A "label" decorator wins over the plain label, and its value goes through
        // String.valueOf, so a null value becomes the text "null".
        MessAttributeDecorator label = valueExpressions.get("label");
        return label == null ? super.getLabel() : String.valueOf(label.getValue());
    }

    /** Sets an attribute ("label", "rendered") to be resolved when the option is shown. */
    public void setValueExpression(String name, MessAttributeDecorator decorator) {
        valueExpressions.put(name, decorator);
    }

    public boolean isRendered() {
        MessAttributeDecorator expression = valueExpressions.get("rendered");
        // With a decorator, only a value equal to Boolean.TRUE renders the option; null or any
        // other value hides it, and the stored flag is ignored.
        return expression == null ? rendered : Boolean.TRUE.equals(expression.getValue());
    }

    public void setRendered(boolean rendered) {
        this.rendered = rendered;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        // Null is stored as an empty string, so getStyleClass never returns null.
        this.styleClass = styleClass == null ? "" : styleClass;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
