package com.zaldator.core.ejb.bean.dataTran.gener;

import com.zaldator.core.share.meta.pattern.OptionItem;

import java.util.ArrayList;
import java.util.List;

/** The options that an exported column of an options pattern offers. */
public class ExportCombo {

    private List<OptionItem> options = new ArrayList<>();

    public List<OptionItem> getOptions() {
        return options;
    }

    public void setOptions(List<OptionItem> options) {
        this.options = options;
    }
}
