/*
 * Reuses AcRepcnProvider's report behaviour unchanged under a second provider name.
 */
package com.zaldator.erp.ac.ireport.provider.acrepcn;

public class AcRepcn2Provider extends AcRepcnProvider {

}
