/*
 * Sets an export column's pattern to "char100" when the column is AI-numbered and is the AI code
 * field that PjmAcUtil maps from pjId, pricepjId, costpjId or voId.
 */
package com.zaldator.erp.pjmac.ejb.bean;

import com.zaldator.core.ejb.bean.dataTran.gener.ExportColumn;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.pjmac.share.PjmAcUtil;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;

public class PjmAcEJBUtil {

	/**
	 * 根据Ai Code的场合,设置扩展 AI01~AI30 标准AI码的内容长度
	 */
	public static void addComboList(Sheet curSheet, int colIndex, ExportColumn ec) {
		String colName = ec.getColName();
		if(colName.startsWith("AI")) {
			String colAiNum = colName.substring(2);
			// The pattern is anchored to a suffix from 1 to 30: "AI7", "AI15" and "AI30" pass, but
			// "AI31" does not. Since find can succeed at most once, the loop body runs once or not
			// at all.
			Pattern ainumPattern = Pattern.compile("^([12][0-9]|30|[1-9])$");
			Matcher match = ainumPattern.matcher(colAiNum);
			while(match !=null && match.find()) {
				List<String> fields = Arrays.asList("pjId","pricepjId","costpjId","voId");
				fields.forEach(fieldName -> {
					String aiField = PjmAcUtil.getAiCodeFieldForPjm(fieldName);
					if(!StringLib.isEmpty(aiField) && aiField.equals(colName)){
						ec.getCol().setDefPattern("char100");
					}
				});
			}
		}
	}
	
}
