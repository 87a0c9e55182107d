/*
 * Asks the print EJB to render a DTO as a PDF and returns the response body parsed as JSON. A
 * non-OK response gives null without logging, and any exception, whether from lookup, printing or
 * parsing, is logged and also gives null.
 */
package com.zaldator.erp.root.share.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.lib.RestFulLib;
import com.zaldator.core.share.restful.CawJrPrintRestful;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import javax.ws.rs.core.Response;

public class RootReportUtil {

	public static JSONObject printPdf(String dtoJson, String dtoClass, String menuCode) {
		try {
			CawJrPrintRestful jrPrintEJB = JNDILocator.getInstance().lookupEJB("CawJrPrintEJB", CawJrPrintRestful.class);
			
			Response res = jrPrintEJB.printPdf(dtoJson, dtoClass, menuCode, true);
		
			if(!RestFulLib.isResponseOK(res))
				return null;
			
			return JSONObject.parseObject(RestFulLib.resolveResponse(res));
		}catch(Exception e) {
			CawLog.logException(e);
			return null;
		}
	}

}
