/*
 * Groups string constants used by the customer portal code: an application name, a customer user
 * name, two table names and one schedule job code.
 */
package com.zaldator.erp.cusrnp.share;

public class CusrnpStaticVar {
	public static final String appName = "ce01_cusrnp";
	public static final String CusrnpCustomerUser = "CusrnpCustomerUser";

	public static class TableName{
		public static final String userMain = "userMain";
		public static final String userCusrnpRight = "userCusrnpRight";
	}

	public static class ScheduleJob{
		public static final String accessibleProCache = "cusrnpAccessibleProCache";
	}

}
