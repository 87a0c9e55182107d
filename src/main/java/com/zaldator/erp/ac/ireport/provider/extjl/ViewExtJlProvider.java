/*
 * Reuses ExtJlProvider unchanged under a separate view provider class name.
 */
package com.zaldator.erp.ac.ireport.provider.extjl;

public class ViewExtJlProvider extends ExtJlProvider {
}
