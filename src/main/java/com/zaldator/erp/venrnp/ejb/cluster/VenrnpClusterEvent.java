/*
 * Holds the string constant used as a cluster event key.
 */
package com.zaldator.erp.venrnp.ejb.cluster;

public class VenrnpClusterEvent {

  public static final String VENRNPUSER = "venrnpUser";

}
