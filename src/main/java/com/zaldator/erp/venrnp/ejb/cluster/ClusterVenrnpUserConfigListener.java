/*
 * Receives a cluster notification whose key carries a user id, converts it to a long, and reloads
 * the cached vendor-user data for that id.
 */
package com.zaldator.erp.venrnp.ejb.cluster;

import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.venrnp.ejb.VenrnpCacheLib;

public class ClusterVenrnpUserConfigListener extends CawClusterListenerAdapter {

  @Override
  public void run(String key) {
    long myId = ConvertLib.toLong(key);
    // Zero and negative ids are skipped, so a key that converts to 0 triggers no cache reload.
    if(myId <= 0) {
      return;
    }

    VenrnpCacheLib.initVendorUser(myId);
  }
}
