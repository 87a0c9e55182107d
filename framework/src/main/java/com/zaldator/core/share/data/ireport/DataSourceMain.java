package com.zaldator.core.share.data.ireport;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class DataSourceMain implements JRDataSource {

    public CawReportDataSet dataSet;

    public DataSourceMain(CawReportDataSet arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean next() throws JRException {
        throw new UnsupportedOperationException();
    }

    public Object getFieldValue(JRField arg0) throws JRException {
        throw new UnsupportedOperationException();
    }
}
