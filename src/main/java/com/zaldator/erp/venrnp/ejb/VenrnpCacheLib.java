/*
 * Caches, per user id, two result tables: that user's row from user and the user's rows from
 * uservenrnpright. Both queries go in one batched call and are stored together in a static
 * concurrent map. getCachedVenrnpUserInfo is the read path: on a miss it locks the class, checks
 * again, loads through initVendorUser, then reads the map once more.
 */
package com.zaldator.erp.venrnp.ejb;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VenrnpCacheLib {
    private static Map<Long, Map<String, SqlTable>> cache = new ConcurrentHashMap<>();
    public static void initVendorUser(long myId){
        StringBuffer mainsql = new StringBuffer();
        // Both statements go in one string, so the returned list is taken in statement order:
        // index 0 is the user and index 1 is the rights.
        mainsql.append("select * from user where id = " + myId + ";");
        mainsql.append("select * from uservenrnpright where hId = " + myId + ";");

        List<SqlTable> results = CawDs.getResults(mainsql.toString());
        if(results != null && results.size() >0){
            SqlTable userTable = results.get(0);
            SqlTable venrnprightTable = results.get(1);
            Map<String, SqlTable> venrnpUserConfig = new HashMap<>();
            venrnpUserConfig.put("userMain", userTable);
            venrnpUserConfig.put("userVenrnpRight", venrnprightTable);
            // When nothing comes back, nothing is cached, so later lookups return null and query
            // again.
            cache.put(myId, venrnpUserConfig);
        }
    }
    public static Map<String, SqlTable> getCachedVenrnpUserInfo(long uId){
      // Ids of zero or less return null without touching the database.
      if(uId > 0){
          Object myCachedUser = cache.get(uId);
          if(myCachedUser == null){
              synchronized (VenrnpCacheLib.class) {
                  // re-check under the lock so only one thread loads the user
                  myCachedUser = cache.get(uId);
                  if (myCachedUser == null) {
                      initVendorUser(uId);
                      myCachedUser = cache.get(uId);
                  }
              }
          }
          if(myCachedUser != null){
              return (Map<String, SqlTable>)myCachedUser;
          }else{
              return null;
          }
      }else {
          return null;
      }
    }


}
