package com.zaldator.ireport.provider;

import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;

import java.util.Map;

public class ModuleProvider {

    public CawReportDataSet reportDataSet;

    public Map<String,Object> getParaMap() {
        throw new UnsupportedOperationException();
    }

    public UserDto getUser() {
        throw new UnsupportedOperationException();
    }

    public void finReportData(CawReportDataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public void setReportDataSet(CawReportDataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public void handleI18nField(CawReportDataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public void setReportDto(IreportParam arg0) {
        throw new UnsupportedOperationException();
    }

    public void handleFieldRight(CawReportDataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public IreportParam getReportDto() {
        throw new UnsupportedOperationException();
    }

    public String getProgressKey() {
        throw new UnsupportedOperationException();
    }

    public void handleFieldPattern(CawReportDataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public CawReportDataSet fillAndAdjustData(MacQuery arg0) {
        throw new UnsupportedOperationException();
    }

    public void initReportStru(CawReportDataSet arg0) {
        throw new UnsupportedOperationException();
    }

    public void addParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
