/*
 * Holds string constants for the sggst code, grouped into nested classes: the app name and a path
 * prefix, component names built from the app name, a parameter key, and the column keys and key
 * prefixes used for IAF generation. Nothing here is computed beyond string concatenation done once
 * at class load.
 */
package com.zaldator.erp.sggst.share;

public class SgGstStaticVar {

	public static final String appName = "ce01_sggst";
	public static final String SgGst = "erp/sggst";

	/**
	 * Each name is appName, a slash and the component name, for example "ce01_sggst/IafGenEJB", so
	 * changing appName changes all four and the slave name below.
	 */
	public static class SgGstEJB {
		public static final String IafGenEJB = appName + "/IafGenEJB";
		public static final String IafExportEJB = appName + "/IafExportEJB";
		public static final String SgGstTaxCodeEJB = appName + "/SgGstTaxCodeEJB";
		public static final String SgGstCommonEJB = appName + "/SgGstCommonEJB";
	}

	public static class SgGstSLAVE {
		public static final String GstReturnDataSrcSlave = appName + "/GstReturnDataSrcSlave";
	}

	public static class SgGstParam {
		public static final String linkKey = "linkKey";
	}

	/**
	 * Each column key's value is spelled exactly like its constant name, so the constant and the
	 * string it holds can be used interchangeably as a field name.
	 */
	public static class IafGenParam {

		public static final String TransactionDate = "TransactionDate";
		public static final String AccountID = "AccountID";
		public static final String AccountName = "AccountName";
		public static final String TransactionDescription = "TransactionDescription";
		public static final String Debit = "Debit";
		public static final String Credit = "Credit";
		public static final String Balance = "Balance";
		public static final String CustomerName = "CustomerName";
		public static final String CustomerUEN = "CustomerUEN";
		public static final String InvoiceDate = "InvoiceDate";
		public static final String InvoiceNo = "InvoiceNo";
		public static final String ProductDescription = "ProductDescription";
		public static final String LineNo = "LineNo";
		public static final String SupplyValueSGD = "SupplyValueSGD";
		public static final String GSTValueSGD = "GSTValueSGD";
		public static final String TaxCode = "TaxCode";
		public static final String FCYCode = "FCYCode";
		public static final String SupplyFCY = "SupplyFCY";
		public static final String GSTFCY = "GSTFCY";
		public static final String SupplierName = "SupplierName";
		public static final String SupplierUEN = "SupplierUEN";
		public static final String PurchaseValueSGD = "PurchaseValueSGD";
		public static final String PurchaseFCY = "PurchaseFCY";
		/**
		 * Unlike the keys above, these three end with an underscore and are prefixes rather than
		 * whole keys.
		 */
		public static final String FIELD_LINKKEY_PREFIX = "field_linkKey_";
		public static final String MAP_LINKKEY_PREFIX = "map_linkKey_";
		public static final String UDF_LINKKEY_PREFIX = "udf_linkKey_";

	}


}
