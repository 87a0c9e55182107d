/*
 * Reuses JlProvider's jl report behaviour unchanged under a separate provider class.
 */
package com.zaldator.erp.ac.ireport.provider.jl;

public class ViewJlProvider extends JlProvider {

}
