/*
 * Reuses AcRepProvider's report behaviour unchanged under a second provider name.
 */
package com.zaldator.erp.ac.ireport.provider.acrep;

public class AcRep2Provider extends AcRepProvider{

}
