/*
 * Stateless bean with one lookup. When the product table has hId, proId and lot columns, it
 * serializes those rows to XML and calls one of three footer stored procedures chosen by
 * lookupType, returning its result sets; otherwise it returns null.
 */
package com.zaldator.erp.consign.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.consign.share.interfaces.local.ConsignLocal;
import com.zaldator.erp.consign.share.interfaces.restful.ConsignRestful;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_consign/ConsignEJB")
@Local({ConsignLocal.class, ConsignRestful.class})
public class ConsignEJB implements ConsignLocal, ConsignRestful {

	@Override
	public List<SqlTable> getConsFooter(long beId, long uId, String lookupType, SqlTable proTable, long cusId,
			long curId, String tDate, long tranId, String tranType, int loadAll, int loadGpCoData) {
		if(proTable.isFieldExist("hId") && proTable.isFieldExist("proId") && proTable.isFieldExist("lot")) {
			// The XML is escaped like the other strings because it is placed inside a quoted
			// argument.
			String proInfo = escapeSql(MacXMLUtil.buildXmlString(proTable, new String[] {"hId", "proId", "lot"}, new String[] {"orderId", "proId", "lot"}));
			String tDateStr = escapeSql(tDate);
			String tranTypeStr = escapeSql(tranType);
			
			String sql = "";
			// lookupType must be non-null, since equals is called on it. The three procedures
			// share one argument order: beId, uId, product XML, cusId, curId, tDate, tranId,
			// tranType, loadAll, loadGpCoData.
			if(lookupType.equals("consignCofooter")) {//call stored procedure
	            sql = "CALL get_consignco (" + beId + ", " + uId + ", '" + proInfo + "', " + cusId + "," + curId
	                    + ", '" + tDateStr + "', " + tranId + ", '" + tranTypeStr + "', " + loadAll + ", " + loadGpCoData + ")";
			}else if(lookupType.equals("consignCdnfooter")) {
	            sql = "CALL get_consigncdn (" + beId + ", " + uId + ", '" + proInfo + "', " + cusId + "," + curId
	                    + ", '" + tDateStr + "', " + tranId + ", '" + tranTypeStr + "', " + loadAll + ", " + loadGpCoData + ")";
			}else if(lookupType.equals("consignCsrfooter")) {
	            sql = "CALL get_consigncsr (" + beId + ", " + uId + ", '" + proInfo + "', " + cusId + "," + curId
	                    + ", '" + tDateStr + "', " + tranId + ", '" + tranTypeStr + "', " + loadAll + ", " + loadGpCoData + ")";
			}
			// An unmatched lookupType leaves sql empty, and that empty string is still passed to
			// getSqlResults.
			return CawDs.getSqlResults(sql);
		}
		return null;
	}

	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
