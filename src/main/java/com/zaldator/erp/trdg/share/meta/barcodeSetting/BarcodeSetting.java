/*
 * Serializable bean for one barcode setting, keyed by module. BarcodeSettingProcessor fills it
 * from barcodeSetting.xml and stores it in the trdg_barcodeSetting cache under the module name.
 */
package com.zaldator.erp.trdg.share.meta.barcodeSetting;

import java.io.Serializable;

public class BarcodeSetting implements Serializable {

    private static final long serialVersionUID = 6159175024424528642L;

    private String module;
    /**
     * ejbClass and ejbMethod are copied straight from the XML attributes of the same names;
     * nothing here resolves or checks them.
     */
    private String ejbClass;
    private String ejbMethod;
    private String filterSearch;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getEjbClass() {
        return ejbClass;
    }

    public void setEjbClass(String ejbClass) {
        this.ejbClass = ejbClass;
    }

    public String getEjbMethod() {
        return ejbMethod;
    }

    public void setEjbMethod(String ejbMethod) {
        this.ejbMethod = ejbMethod;
    }

    public String getFilterSearch() {
        return filterSearch;
    }

    public void setFilterSearch(String filterSearch) {
        this.filterSearch = filterSearch;
    }
}
