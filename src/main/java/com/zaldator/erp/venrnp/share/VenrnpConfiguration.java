/*
 * Holds one lazily created set of module codes that the purchase view filter matches module names
 * against. getInstance builds the object on its first call and returns that same object on later
 * calls.
 */
package com.zaldator.erp.venrnp.share;

import java.util.HashSet;
import java.util.Set;

public class VenrnpConfiguration {

  private static VenrnpConfiguration instance;

  private Set<String> purchaseModules;

  /**
   * The set is filled only here, so every caller of getPurchaseModules sees the same six codes.
   */
  private VenrnpConfiguration() {
    purchaseModules = new HashSet<String>();
    purchaseModules.add("vqu"); // VQ
    purchaseModules.add("po"); // PO
    purchaseModules.add("pi"); // PI
    purchaseModules.add("asi"); // ASI
    purchaseModules.add("an"); // AN
    purchaseModules.add("pret"); // PRET
  }

  public static VenrnpConfiguration getInstance() {
    if (instance == null) {
      instance = new VenrnpConfiguration();
    }
    return instance;
  }

  public Set<String> getPurchaseModules() {
    return purchaseModules;
  }

}
