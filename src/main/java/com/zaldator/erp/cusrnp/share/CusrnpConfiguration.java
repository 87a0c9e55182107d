package com.zaldator.erp.cusrnp.share;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuration of Customer Portal Function
 */
public class CusrnpConfiguration {

  /**
   * Created lazily on the first getInstance call and then shared by every caller.
   */
  private static CusrnpConfiguration instance;

  /**
   * Holds module codes that CusrnpSalesViewFilter compares against the module of a view code.
   */
  private Set<String> salesModules = new HashSet<>();

  private CusrnpConfiguration() {
    salesModules.add("oldqu");
    salesModules.add("oldso");
    salesModules.add("dn");
    salesModules.add("sret");
    salesModules.add("siso");
  }

  /**
   * Get singleton instance
   *
   * @return instance
   */
  public static CusrnpConfiguration getInstance() {
    // Unsynchronized lazy creation: two threads entering together may each build an instance.
    if (instance == null) {
      instance = new CusrnpConfiguration();
    }
    return instance;
  }

  /**
   * Get sales modules code
   *
   * @return modules Set
   */
  public Set<String> getSalesModules() {
    // Returns the live set, so any change a caller makes shows for every later caller.
    return salesModules;
  }
}
