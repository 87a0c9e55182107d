package com.zaldator.core.ejb.bean.dataTran.gener;

import com.zaldator.core.share.meta.pattern.OptionItem;

import java.util.List;

public class ExportCombo {

    public List<OptionItem> getOptions() {
        throw new UnsupportedOperationException();
    }

    public void setOptions(List<OptionItem> arg0) {
        throw new UnsupportedOperationException();
    }
}
