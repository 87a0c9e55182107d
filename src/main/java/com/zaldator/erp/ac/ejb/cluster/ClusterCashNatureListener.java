/*
 * Removes the npCashNature lookup DTO of every cashnatureconfigt row whose hId equals the key
 * passed to run.
 */
package com.zaldator.erp.ac.ejb.cluster;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.cluster.CawClusterListenerAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.StLookupLib;

@SuppressWarnings("unused")
public class ClusterCashNatureListener extends CawClusterListenerAdapter {

  @Override
  public void run(String inKey) {
    // The key goes through ConvertLib.toLong before it is placed in the SQL.
    String sql = "select * from cashnatureconfigt where hId = " + ConvertLib.toLong(inKey);
    SqlTable cashnatureconfigt = CawDs.getSqlResult(sql);
    if (cashnatureconfigt != null && cashnatureconfigt.size() > 0) {
      // SqlTable rows are numbered from 1, so the loop runs up to size inclusive.
      for (int i = 1; i<=cashnatureconfigt.size(); i++) {
        StLookupLib.removeDto("npCashNature", cashnatureconfigt.getLong(i, "id"));
      }
    }
  }

}
