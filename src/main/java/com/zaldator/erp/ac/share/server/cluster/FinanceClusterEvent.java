/*
 * Defines seven public string constants, each a fixed key whose text is the constant's name in
 * camel case; the class has no state or logic beyond these shared values.
 */
package com.zaldator.erp.ac.share.server.cluster;

public class FinanceClusterEvent {

    public static final String ACAICODESETTING = "acAiCodeSetting";

    public static final String ACSETTING = "acSetting";

    public static final String ACVOUCHERGENERATION = "acVoucherGeneration";

    public static final String ACVOUCHERGENERATIONDELETE = "acVoucherGenerationDelete";

    public static final String ACFLOWSETTING = "acFlowSetting";

    public static final String ACBATCHJLOPTION = "acBatchJLOption";

    public static final String ACCASHNATURE = "acCashNature";
}
