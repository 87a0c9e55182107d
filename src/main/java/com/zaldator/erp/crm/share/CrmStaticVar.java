/*
 * Holds string constants for the crm module: EJB and slave lookup names prefixed with appName and
 * a slash, and REST paths built under the Crm base.
 */
package com.zaldator.erp.crm.share;

public class CrmStaticVar {

	public static final String appName = "ce01_crm";	
	
	public static final String Crm = "erp/crm";

	public static class CrmEJB {
		
		public static final String CrmProspectEJB = appName + "/CrmProspectEJB";
		
	}

	public static class CrmSLAVE {
		public static final String ProsSearchSlave = appName + "/ProsSearchSlave";
		
		public static final String SalesActionSearchSlave = appName + "/SalesActionSearchSlave";
	}	

	public static class CrmRESTFUL {

		/**
		 * Resolves to "erp/crm/copyToCus".
		 */
		public static final String copytocus = Crm + "/" + "copyToCus";
		
	}
}
