/*
 * Holds one public string constant, vatConfigBeFormula, for use as a cluster event name.
 */
package com.zaldator.erp.vat.share.server.cluster;

public class VatClusterEvent {
    public static final String VATCONFIGBEFORMULA = "vatConfigBeFormula";
}
