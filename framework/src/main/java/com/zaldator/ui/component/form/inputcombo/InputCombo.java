/*
 * JSF input that renders its dataOption collection, held in the state helper, as an HTML select
 * with the current value preselected. With no options it falls back to the inherited UIInput
 * encoding. Label and info are kept in the same state, and a non-empty info is written in a span
 * after the select.
 */
package com.zaldator.ui.component.form.inputcombo;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.CawGlobal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.faces.component.FacesComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * A combo box; its options are the "dataOption" attribute, which the beans set. Without options it is a
 * text box.
 */
@FacesComponent(value = "com.zaldator.ui.InputCombo", createTag = true, tagName = "inputCombo",
        namespace = "http://www.zaldator.com/caw")
public class InputCombo extends UIInput {

    @SuppressWarnings("unchecked")
    public Collection<ComboOption> getDataOption() {
        Object options = getStateHelper().eval("dataOption");
        // Never returns null: with no stored options it returns a fresh empty list, so callers can
        // iterate it or test isEmpty directly.
        return options == null ? new ArrayList<>() : (Collection<ComboOption>) options;
    }

    public void setDataOption(ArrayList<ComboOption> options) {
        getStateHelper().put("dataOption", options);
    }

    public void setLabel(String label) {
        getStateHelper().put("label", label);
    }

    /** A note shown beside the box. */
    public void setInfo(String info) {
        getStateHelper().put("info", info);
    }

    /** A select of the options, the current value selected; a text box (the input's renderer) without options. */
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        // Without options, encoding is left to the inherited encodeEnd, which gives the plain
        // input.
        if (getDataOption().isEmpty()) {
            super.encodeEnd(context);
            return;
        }
        ResponseWriter writer = context.getResponseWriter();
        String clientId = getClientId(context);
        Object submitted = getSubmittedValue();
        // A submitted value wins; otherwise the model value is turned into a string through the
        // converter if one is set, else through ConvertLib.toString.
        String current = submitted != null ? submitted.toString()
                : getConverter() != null ? getConverter().getAsString(context, this, getValue()) : ConvertLib.toString(getValue());
        writer.startElement("select", this);
        writer.writeAttribute("id", clientId, null);
        writer.writeAttribute("name", clientId, null);
        // Either disabled or readonly, converted with ConvertLib.toBoolean, writes the disabled
        // attribute.
        if (ConvertLib.toBoolean(getAttributes().get("disabled")) || ConvertLib.toBoolean(getAttributes().get("readonly"))) {
            writer.writeAttribute("disabled", "disabled", null);
        }
        Object onchange = getAttributes().get("onchange");
        if (onchange != null) {
            writer.writeAttribute("onchange", onchange, null);
        }
        for (ComboOption option : getDataOption()) {
            if (!option.isRendered()) {
                continue;
            }
            writer.startElement("option", this);
            writer.writeAttribute("value", option.getValue() == null ? "" : option.getValue(), null);
            // An option is selected when its value's string form equals the current string, so
            // value 3 and current "3" match. A null value writes an empty value and is never
            // selected.
            if (current != null && option.getValue() != null && current.equals(option.getValue().toString())) {
                writer.writeAttribute("selected", "selected", null);
            }
            // A non-null label is treated as a message key and resolved with CawGlobal.getMess
            // before it is written.
            writer.writeText(option.getLabel() == null ? "" : CawGlobal.getMess(option.getLabel()), null);
            writer.endElement("option");
        }
        writer.endElement("select");
        Object info = getStateHelper().eval("info");
        if (info != null && !info.toString().isEmpty()) {
            writer.startElement("span", this);
            writer.writeText(info, null);
            writer.endElement("span");
        }
    }
}
