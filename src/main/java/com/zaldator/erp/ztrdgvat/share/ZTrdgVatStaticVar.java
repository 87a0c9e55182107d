/*
 * Holds the string constants the VAT module shares: the application name, which prefixes both EJB
 * lookup names; the base path, which prefixes both REST paths; and origin identifiers in two
 * forms.
 */
package com.zaldator.erp.ztrdgvat.share;

public class ZTrdgVatStaticVar {

    public static final String appName = "ce01_ztrdgvat";
    public static final String ZTrdgVat = "erp/ztrdgvat";
    public static final String vatOrigin = "vat_vatOrigin";
    public static final String vatProdOrigin = "vat_vatProdOrigin";
    public static final String vatAccOrigin = "vat_vatAccOrigin";

    public static class ZTrdgVatEJB{
        public static final String SalesEJB = appName + "/SalesZTrdgVatEJB";
        public static final String PurchaseEJB = appName + "/PurZTrdgVatYEJB";
    }

    public static class ZTrdgVatRESTFUL{
        public static final String sales = ZTrdgVat + "/sales";
        public static final String purchase = ZTrdgVat + "/purchase";
    }

    /**
     * These lowercase table names share field names with the "vat_"-prefixed constants above but
     * hold different values, so say which one is meant.
     */
    public static class ZTrdgVatTableName{
        public static final String vatOrigin = "vatorigin";
        public static final String vatProdOrigin = "vatprodorigin";
        public static final String vatAccOrigin = "vataccorigin";
    }

}
