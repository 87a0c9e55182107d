package com.zaldator.core.share.data.ireport;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class DataSourceMain {

    public CawReportDataSet dataSet;

    public DataSourceMain(CawReportDataSet arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public Object getFieldValue(JRField arg0) throws JRException {
        throw new UnsupportedOperationException();
    }
}
