package com.zaldator.ireport.provider;

import com.zaldator.UserDto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;

public class CawJrProvider {

    public void setReportDto(IreportParam arg0) {
        throw new UnsupportedOperationException();
    }

    public CawReportDataSet genData() {
        throw new UnsupportedOperationException();
    }

    public void setUser(UserDto arg0) {
        throw new UnsupportedOperationException();
    }

    public void addParam(String arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }
}
