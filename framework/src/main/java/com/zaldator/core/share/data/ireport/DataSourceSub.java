package com.zaldator.core.share.data.ireport;

import java.util.List;

public class DataSourceSub {

    public int index;

    public String tableAlias;

    public CawReportDataSet dataSet;

    public DataSourceSub(CawReportDataSet arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setSubRepIndexs(List<Integer> arg0) {
        throw new UnsupportedOperationException();
    }
}
