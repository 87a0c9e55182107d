package com.zaldator.erp.trdg.share.meta.originsetting;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The price or desc origin setting of one module in originSetting.xml: its default origin, whether
 * the choice is shown, and its options keyed by origin in the order they are defined.
 */
public class ModuleOrigin implements Serializable {

    private static final long serialVersionUID = 2518826117364093407L;

    private String module;
    private String defValue;
    private boolean display;
    private Map<String, OriginOption> options = new LinkedHashMap<>();

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public Map<String, OriginOption> getOptions() {
        return options;
    }

    /**
     * Keyed by getOrigin(); a second option for the same origin replaces the first.
     */
    public void addOption(OriginOption option) {
        options.put(option.getOrigin(), option);
    }
}
