package com.zaldator.web.component.edittable;

import com.zaldator.ui.config.Option;

import javax.faces.component.UIComponent;
import javax.faces.view.facelets.FaceletContext;
import javax.faces.view.facelets.TagAttribute;
import javax.faces.view.facelets.TagConfig;
import javax.faces.view.facelets.TagHandler;

/**
 * A column's settings in a grid's page (w:column inside w:grid): the column option "tableColumn" of
 * the grid, with the attributes the beans read from it (lookupType, lookupShowField, multiSelect,
 * allowAnyValue, label, ...); "true" and "false" are booleans.
 */
public class EditTableColumnHandler extends TagHandler {

    public EditTableColumnHandler(TagConfig config) {
        super(config);
    }

    @Override
    public void apply(FaceletContext context, UIComponent parent) {
        if (!(parent instanceof EditTable)) {
            return;
        }
        EditTable grid = (EditTable) parent;
        String name = getRequiredAttribute("name").getValue(context);
        if (grid.getColumn(name) != null) {
            return;
        }
        Option column = new Option("tableColumn");
        column.addAttribute("columnName", name);
        for (TagAttribute attribute : tag.getAttributes().getAll()) {
            if (!"name".equals(attribute.getLocalName())) {
                String value = attribute.getValue(context);
                column.addAttribute(attribute.getLocalName(),
                        "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
            }
        }
        grid.addOption(column);
    }
}
