/*
 * Caches, per user id, that user's row from the user table and their rows from usercusrnpright,
 * loaded together by one batched query the first time the user is asked for.
 * getCachedCusrnpUserInfo is the entry point: on a miss it calls initCustomerUser and then reads
 * the shared static map again. Each value in the map links "userMain" and "userCusrnpRight" to the
 * two result tables.
 */
package com.zaldator.erp.cusrnp.ejb;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CusrnpCacheLib {
    
    private static Map<Long, Map<String, SqlTable>> cache = new ConcurrentHashMap<Long, Map<String, SqlTable>>();

    public static void initCustomerUser(long myId) {

        StringBuffer mainsql = new StringBuffer();        
        // Both statements go in one string, and the code below reads result 0 as the user table
        // and result 1 as the rights table.
        mainsql.append("select * from user where id = " + myId + ";");
        
        mainsql.append("select * from usercusrnpright where hId = " + myId + ";");     
        
        List<SqlTable> results = CawDs.getResults(mainsql.toString());
        if (results != null && results.size() > 0) {
            SqlTable userTable = results.get(0);  
            SqlTable cusrnprightTable = results.get(1);
            Map<String, SqlTable> cusrnpUserConfig = new HashMap<String, SqlTable>();
            cusrnpUserConfig.put("userMain", userTable);
            cusrnpUserConfig.put("userCusrnpRight", cusrnprightTable);
            // Nothing here removes entries, and a later load for the same id replaces its map.
            cache.put(myId, cusrnpUserConfig);
        }
    }
    
    @SuppressWarnings("unchecked")
    public static Map<String, SqlTable> getCachedCusrnpUserInfo(long uId) {
        // Ids of zero or below return null and never reach the cache or the database.
        if (uId > 0) {
            Object myCachedUser = cache.get(uId);

            if (myCachedUser == null) {
                synchronized (CusrnpCacheLib.class) {
                    if (myCachedUser == null) {
                        initCustomerUser(uId);
                        myCachedUser = cache.get(uId);
                    }
                }
            }

            if (myCachedUser != null) {
                return (Map<String, SqlTable>)myCachedUser;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }   
}
