/*
 * String constants for the consignment module, built by concatenating appName or Consign with a
 * suffix; for example, ConsignmentRESTFUL.consign is "erp/consign/consign".
 */
package com.zaldator.erp.consign.share;

public class ConsignStaticVar {
	public static final String appName =  "ce01_consign";
	public static final String Consign = "erp/consign";
	public static class ConsignmentRESTFUL{
		public static final String consign = Consign+"/consign";
	}
	public static class ConsignmentEJB{
		public static final String ConsignEJB = appName+"/ConsignEJB";
	}
	public static class ConsignmentSLAVE{
		public static final String ConsignSearchSlave = appName+"/ConsignSearchSlave";
	}
}
