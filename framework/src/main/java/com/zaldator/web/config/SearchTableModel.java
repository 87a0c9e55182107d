package com.zaldator.web.config;

import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.meta.search.StParameter;

public class SearchTableModel {

    public SearchTableModel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean deleteFormat() {
        throw new UnsupportedOperationException();
    }

    public FilterGroupDto getFilterData() {
        throw new UnsupportedOperationException();
    }

    public void setFormat(boolean arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }

    public void editFormat(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public StParameter getParam() {
        throw new UnsupportedOperationException();
    }

    public void setFormatId(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public FilterFieldData getFields() {
        throw new UnsupportedOperationException();
    }

    public void setFormatOptions(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public int saveFormat() {
        throw new UnsupportedOperationException();
    }
}
