/*
 * Shared constants for the VAT module: the app name, the names of the configuration caches that
 * VatConfigProcessor fills, EJB lookup names built from the app name, the REST base path, and the
 * code values for module type and VAT type.
 */
package com.zaldator.erp.vat.share;

public class VatStaticVar {

	public static final String appName = "ce01_vat";
	public static final String Vat = "erp/vat";
			
	public static final String vatConfigFType = "vat_vatConfigFType";
	public static final String vatConfigVar = "vat_vatConfigVar";
	public static final String vatConfigInfo = "vat_vatConfigInfo";
	public static final String vatConfigDefFormula = "vat_vatConfigDefFormula";
	public static final String vatConfigBeFormula = "vat_vatConfigBeFormula";
	
	public static class VatEJB{
		/**
		 * Each lookup name is appName, a slash and a bean name, for example ce01_vat/VatCommonEJB.
		 */
		public static final String VatCommonEJB = appName + "/VatCommonEJB";
		public static final String VatTaxSettingEJB = appName + "/VatVenEJB";
		public static final String TaxCodeEJB = appName + "/TaxCodeEJB";
	}
	
	public static class VatRESTFUL{
		public static final String vatcommon = "erp/vat/common";
	}
	
	public static class VatModuleType{
		public static final String cus = "cus";
		public static final String ven = "ven";
	}
	
	public static class VatParam{
		public static final String vatType_supply = "supply";
		public static final String vatType_purchase = "purchase";
	}
}
