/*
 * Declares operations that build, delete, check, load and save records, mostly taking SqlEntity,
 * Module or ids. The deleteAsb overloads that accept a Connection let the caller supply the
 * database connection. The single default method, three-argument genAsb, relies on the abstract
 * genAsbInfo and reduces its list to one message.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;

import java.sql.Connection;
import java.util.List;

public interface PapdLocal {

    CheckMsg genAsb(SqlEntity tranEntity, Module irModule);

    CheckMsg deleteAsb(Module sampIssaubModule, long tranId);

    CheckMsg deleteAsb(Module sampIssaubModule, long tranId, Connection conn);

    CheckMsg deleteAsb(long purposeJsonIdInt);

    CheckMsg deleteAsb(long purposeJsonIdInt, Connection conn);

    SqlTable chkAsbData(Long uId,String totalcols);

    SqlTable getProLotnoUc(long beIdLong,String proId);
    SqlEntity getAsbEntity(String be, String id);
    CheckResult saveEntity(String beId, String mod, SqlEntity entity);

    /**
     * Returns the first message whose isPass is false, otherwise the first message in the list; a
     * null or empty list yields null. Example: for [pass P, fail A, fail B] it returns A; for
     * [pass P, pass Q] it returns P.
     */
    default CheckMsg genAsb(SqlEntity fromEntity, Module module, SqlEntity toEntity)
    {
        CheckMsg msgs = null;
        List<CheckMsg> msgckList = genAsbInfo(fromEntity,module,toEntity);
        if (msgckList!=null && msgckList.size()>0)
        {
            for(CheckMsg mg:msgckList)
            {
                if(! mg.isPass())
                {
                    msgs = mg;
                    break;
                }
            }
            if (msgs == null) {
                msgs = msgckList.get(0);
            }
            return msgs;
        }
        else
            return msgs;
    }

    List<CheckMsg> genAsbInfo(SqlEntity tranEntity, Module oldModule, SqlEntity asbEntity);

    List<SqlTable> loadAsbData(Long uId,Long uuId, String proId, String asbId);
    List<SqlTable> loadAsbData(Long uId,String proInfo, String proId, String asbId);



}
