/*
 * Wraps the voucher export's combo-list step. PjmAcEJBUtil may switch an AI code column to
 * "char100" just for the parent call, after which the pattern read at the start is set again if it
 * changed.
 */
package com.zaldator.erp.pjmac.ejb.bean.dataTran.gener;

import com.zaldator.core.ejb.bean.dataTran.gener.ExportColumn;
import com.zaldator.erp.ac.ejb.bean.dataTran.gener.VoucherExcelGender;
import com.zaldator.erp.pjmac.ejb.bean.PjmAcEJBUtil;

import org.apache.poi.ss.usermodel.Sheet;

public class VoucherExcelGenderDecorator extends VoucherExcelGender {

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
