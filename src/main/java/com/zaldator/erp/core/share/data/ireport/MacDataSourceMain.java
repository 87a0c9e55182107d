/*
 * Report data source that fills one gap left by the base lookup: a null value for a String field
 * marked hidden in the data set's field-right map comes back as an empty string, and every other
 * value passes through unchanged.
 */
package com.zaldator.erp.core.share.data.ireport;

import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.DataSourceMain;
import com.zaldator.core.share.dto.FieldRight;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class MacDataSourceMain extends DataSourceMain {
	public MacDataSourceMain(CawReportDataSet dataSet, String progressKey) {
		super(dataSet, progressKey);
	}

	@Override
	public Object getFieldValue(JRField jrf) throws JRException {
		Object value = super.getFieldValue(jrf);
		if (value == null) {
			FieldRight fr = dataSet.getFieldRightMap().get(jrf.getName());
			// Only String fields get the substitute, because an empty string cannot stand in for
			// any other value class.
			if (fr != null && FieldRight.hidden.equals(fr) && String.class.equals(jrf.getValueClass())) {
				return "";
			}
		}
		return value;
	}
}
