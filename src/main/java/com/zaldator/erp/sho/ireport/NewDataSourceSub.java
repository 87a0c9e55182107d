/*
 * Makes the sub-report data source rewindable for JasperReports by adding moveFirst, which returns
 * the read position to the first record.
 */
package com.zaldator.erp.sho.ireport;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.DataSourceSub;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public class NewDataSourceSub extends DataSourceSub implements JRRewindableDataSource {

    public NewDataSourceSub(CawReportDataSet dataSet, String subName) {
        super(dataSet, subName);
    }

    public void moveFirst() throws JRException {
        int dataCount = dataSet.reccount(tableAlias);
        // With zero records for the alias, the inherited index is left unchanged.
        if (dataCount > 0) {
            index = 0;
        }
    }
}
