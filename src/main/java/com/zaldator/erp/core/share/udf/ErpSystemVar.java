/*
 * Formula variables sId, sCode and sName return the staff id, code and name linked to the
 * context's uId, with values cached in context. On a miss, initStaffInfo queries the static,
 * lazily looked-up staff EJB and stores the results.
 */
package com.zaldator.erp.core.share.udf;

import com.zaldator.core.share.annotation.FormulaDef;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.udf.JsLinkObject;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.interfaces.local.StaffLocal;

import javax.naming.NamingException;

public class ErpSystemVar extends JsLinkObject {

	private static StaffLocal staffEJB = null;
	
	private static void initStaffEJB() {
		try {
			staffEJB = JNDILocator.getInstance().lookupEJB("ce01_core/StaffEJB",StaffLocal.class);
		} catch (NamingException e) {
			// A failed JNDI lookup reaches the formula caller as an unchecked exception.
			throw new IllegalStateException("StaffEJB lookup failed", e);
		}
	}

		
	@FormulaDef
	public long sId() {
		if (context.containsKey("sId")) return (Long)context.get("sId");
		
		if (!context.containsKey("uId")) return 0;
		
		initStaffInfo((Long)context.get("uId"));
		
		Long sId = (Long)context.get("sId");
		
		return sId == null ? 0 : sId.longValue();		
	}
	
	@FormulaDef
	public String sCode() {
		if (context.containsKey("sCode")) return (String)context.get("sCode");
		
		if (!context.containsKey("uId")) return "";
		
		initStaffInfo((Long)context.get("uId"));
		
		String sCode = (String)context.get("sCode");
		
		return sCode == null ? "" : sCode;			
	}
	
	@FormulaDef
	public String sName() {
		// A cached null name is returned as "" rather than triggering another lookup.
		if (context.containsKey("sName")) return context.get("sName") == null ? "" : (String)context.get("sName");
		
		if (!context.containsKey("uId")) return "";
		
		initStaffInfo((Long)context.get("uId"));
		
		String sName = (String)context.get("sName");
		
		return sName == null ? "" : sName;			
	}
	
	
	private void initStaffInfo(long uId) {
		
		if (staffEJB == null) ErpSystemVar.initStaffEJB();
		
		// initStaffEJB throws with the lookup cause if the EJB lookup failed.
		StLookupDto dto = staffEJB.getUserDefStaff(uId);
		
		// sId is stored only when positive and sCode only when non-empty, so users without them
		// query the EJB on every call. sName is always stored, even when null.
		if (dto.getId() > 0) context.put("sId", dto.getId());
							
		if (StringLib.isNotEmpty(dto.getCode())) context.put("sCode", dto.getCode());
		
		context.put("sName", dto.getDesc());
			
	}
		
	
}
