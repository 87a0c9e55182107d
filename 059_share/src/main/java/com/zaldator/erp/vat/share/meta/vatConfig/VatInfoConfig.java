package com.zaldator.erp.vat.share.meta.vatConfig;

import java.util.Map;

public class VatInfoConfig {

    public void setTemplate(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public boolean isTemplate() {
        throw new UnsupportedOperationException();
    }

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setfType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Map<String,String> getVarMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String,String> getTriggerMap() {
        throw new UnsupportedOperationException();
    }

    public Map<String,com.zaldator.erp.vat.share.meta.vatConfig.VatField> getFields() {
        throw new UnsupportedOperationException();
    }

    public String getfType() {
        throw new UnsupportedOperationException();
    }
}
