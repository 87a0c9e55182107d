/*
 * Exposes a single initConfig call for setting up root configuration.
 */
package com.zaldator.erp.root.share.interfaces.local;

public interface RootConfigLocal {

  void initConfig();

}
