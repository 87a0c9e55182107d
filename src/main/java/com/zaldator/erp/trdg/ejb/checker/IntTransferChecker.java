/*
 * Guards internal-transfer documents. Saving or deleting is refused once any "maink" record refers
 * to the transfer by moveFoId or moveToId. On save, the header and each "movet" row must not use
 * one location for both alocId and locId. Two different locations must also agree on whether their
 * location type calculates cost. Location data comes from the search bean, indexed by id, and the
 * first failing check's message is returned.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.message.CoreError;

public class IntTransferChecker {
    @EntityCheck(type=CheckType.SAVE,range=CheckRange.BEFORE,checkOrder=210)
    public CheckMsg checkGenK_Save(SeSaveParam param){
        // The type string only chooses the FAILED_SAVE or FAILED_DELETE error code for the shared
        // check.
        return checkGenK("SAVE",param.getEntityId());
    }

    @EntityCheck(type=CheckType.DELETE,range=CheckRange.BEFORE,checkOrder=230)
    public CheckMsg checkGenK_Del(SeDeleteParam param){
        return checkGenK("DEL",param.getEntityId());
    }
	
	private CheckMsg checkGenK(String type,Long id){
		// A document with id 0 has not been saved yet, so nothing can refer to it.
		if (id == 0) {
			return null;
		}
		
		boolean genK = false;
		// Any maink row that names this id as source or target blocks the action.
		SqlTable k = MacCheckerUtil.excuteQuery("maink", " moveFoId = " + id + " or moveToId = " + id);
		if(k != null && k.size()>0)
		{
			genK = true;
		}

		if(genK){
			CheckMsg msg = CheckMsgLib.createMsg(type.equals("SAVE") ? CawError.FAILED_SAVE:CawError.FAILED_DELETE, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.moveWarning"));
			return msg;
		}
		
		return null;
	}
	
	
    @EntityCheck(type=CheckType.SAVE,range=CheckRange.BEFORE,checkOrder=220)
	public CheckMsg checkLoc(SeSaveParam param){
        MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
        if(search == null) {
            // Unlike the lookup of locations, a missing search bean fails the save.
            return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "MacSearchLocal is can not access");
        }



        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        SqlTable movet = entity.getData("movet");

        // Loads every location of the business entity, indexed by id as a string, so each location
        // pair can be looked up.
        SqlTable locTable = search.searchData(main.getLong(1, "beId"),"loc");
        if(locTable != null && locTable.size() > 0){
            TableStaticIndexAdapter locTableIndex = new TableStaticIndexAdapter(locTable){
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            locTableIndex.action();

            // The header is checked first; the first failing table returns at once, so later rows
            // are not checked.
            CheckMsg msg = checkLoc(locTable, locTableIndex, main.getLong(1, "alocId"), main.getLong(1, "locId"),
                    entity.getMainTableName());
            if(msg != null){
                return msg;
            }

            for(int i = 1; i <= movet.size(); i++){
                msg = checkLoc(locTable, locTableIndex, movet.getLong(i, "alocId"), movet.getLong(i, "locId"),
                        "movet");
                if(msg != null){
                    return msg;
                }
            }
        }

		return null;
	}

	private CheckMsg checkLoc(SqlTable locTable, TableStaticIndexAdapter locTableIndex ,long alocId, long dlocId,
							  String tableName){
        // A pair where either location is 0 is not checked.
        if(alocId != 0 && dlocId != 0){
            if(alocId == dlocId){
                // Both locator fields are flagged so the user sees the pair.
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.locError"));
                msg.getLocators().add(new MsgLocator(tableName, "alocId"));
                msg.getLocators().add(new MsgLocator(tableName, "locId"));
                return msg;
            }else {
                // A location missing from the table seeks to 0 or less, which skips the cost-type
                // compare below.
                int alocIndex = locTableIndex.seek(String.valueOf(alocId));
                int dlocIndex = locTableIndex.seek(String.valueOf(dlocId));
                // both locations must agree on whether their location type calculates cost
                if(alocIndex > 0 && dlocIndex > 0 &&
                        locTable.getBoolean(alocIndex, "loc.locTypeId.loctype.calcCost") !=
                                locTable.getBoolean(dlocIndex, "loc.locTypeId.loctype.calcCost")){
                    CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.loctypeError"));
                    msg.getLocators().add(new MsgLocator(tableName, "alocId"));
                    msg.getLocators().add(new MsgLocator(tableName, "locId"));
                    return msg;
                }
            }
        }
        return null;
	}

}
