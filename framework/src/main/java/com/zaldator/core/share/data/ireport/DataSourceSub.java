package com.zaldator.core.share.data.ireport;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import java.util.List;

public class DataSourceSub implements JRDataSource {

    public int index;

    public String tableAlias;

    public CawReportDataSet dataSet;

    public DataSourceSub(CawReportDataSet arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setSubRepIndexs(List<Integer> arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean next() throws JRException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getFieldValue(JRField arg0) throws JRException {
        throw new UnsupportedOperationException();
    }
}
