/*
 * Groups voucher option items for one module and indexes each item by its option value, so a
 * caller adds items and then looks one up by that value.
 */
package com.zaldator.erp.ac.share.meta.voucherOption;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VoucherOption implements Serializable {
    private static final long serialVersionUID = 8359651499344269646L;
    String moduleName = "";
    Map<String, VoucherOptionItem> optionMap = new HashMap<String, VoucherOptionItem>();

    public Map<String, VoucherOptionItem> getOptionMap() {
        return optionMap;
    }

    /**
     * The key comes from getOptionValue, so adding a second item with the same option value
     * replaces the first one in the map.
     */
    public void addOtpion(VoucherOptionItem item){
        optionMap.put(item.getOptionValue(), item);
    }

    public VoucherOptionItem getOption(String value) {
        return optionMap.get(value);
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

}
