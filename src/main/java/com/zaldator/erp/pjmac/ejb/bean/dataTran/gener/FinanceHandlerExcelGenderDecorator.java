/*
 * Runs the finance-handler export's combo-list step with AI code columns temporarily widened to
 * "char100" by PjmAcEJBUtil, then puts back the column's original pattern, so the change lasts
 * only for the parent's addComboList call.
 */
package com.zaldator.erp.pjmac.ejb.bean.dataTran.gener;

import com.zaldator.core.ejb.bean.dataTran.gener.ExportColumn;
import com.zaldator.erp.ac.ejb.bean.dataTran.gener.FinanceHandlerExcelGender;
import com.zaldator.erp.pjmac.ejb.bean.PjmAcEJBUtil;

import org.apache.poi.ss.usermodel.Sheet;

public class FinanceHandlerExcelGenderDecorator extends FinanceHandlerExcelGender {

    @Override
    protected void addComboList(Sheet curSheet, int colIndex, ExportColumn ec) {
    	String defPatternKey = ec.getCol().getDefPattern();
    	
    	//执行更新扩展 AI01~AI30 标准AI码的内容长度
    	PjmAcEJBUtil.addComboList(curSheet, colIndex, ec);
    	super.addComboList(curSheet, colIndex, ec);
    	
    	if(!defPatternKey.equals(ec.getCol().getDefPattern())) {
    		ec.getCol().setDefPattern(defPatternKey);
    	}
    }
}
