package com.zaldator.core.share.data.ireport;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * The data source of a sub report: the rows of the table tableAlias that belong to one row of its
 * source table, as CawReportDataSet.assignSubReport found them.
 */
public class DataSourceSub implements JRDataSource {

    /** How many rows are read; 0 before the first. */
    public int index = 0;

    public String tableAlias;

    public CawReportDataSet dataSet;

    private List<Integer> subRepIndexs = new ArrayList<>();

    public DataSourceSub(CawReportDataSet dataSet, String tableAlias) {
        this.dataSet = dataSet;
        this.tableAlias = tableAlias;
    }

    public void setSubRepIndexs(List<Integer> subRepIndexs) {
        this.subRepIndexs = subRepIndexs;
    }

    @Override
    public boolean next() throws JRException {
        if (index < subRepIndexs.size()) {
            index++;
            return true;
        }
        return false;
    }

    @Override
    public Object getFieldValue(JRField jrf) throws JRException {
        return DataSourceMain.fieldValue(dataSet, tableAlias, subRepIndexs.get(index - 1), jrf);
    }
}
