/*
 * Button-select option that adds display data to the inherited value: a description text, a style
 * and an optional ImageImpl icon naming a library image.
 */
package com.zaldator.ui.config;

import com.zaldator.ui.component.buttonselect.BtnSelectOption;

/**
 * An option of a button select with a description, a style and an icon.
 */
public class BtnSelectItem extends BtnSelectOption {

    private static final long serialVersionUID = 1L;

    private String description;
    private String style;
    /**
     * Stays null until setIcon is called.
     */
    private ImageImpl icon;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public ImageImpl getIcon() {
        return icon;
    }

    public void setIcon(ImageImpl icon) {
        this.icon = icon;
    }
}
