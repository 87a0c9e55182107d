/*
 * Entity checks for the finance settings record, run around save and delete through their
 * @EntityCheck annotations. Before a save it refuses a second new record for the same beId,
 * requires a reverse code suffix when the reverse code rule is "suffix" (blanking it otherwise),
 * and hands the BE uniqueness check to MacCheckerUtil. After a save it caches the main and
 * "finfooter" tables under the beId and raises a cluster event. A delete always gets back an error
 * message.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;

import java.util.ArrayList;
import java.util.List;

public class FinanceFileChecker {
	
	@EntityCheck( range = CheckRange.BEFORE, type = CheckType.SAVE )
    public CheckMsg checkData( SeSaveParam param ) {	    
    	SqlEntity entity = param.getSqlEntity();
    	SqlTable mainTable = entity.getMainData();
    	// Looks up stored financefile rows with the same beId as the record being saved.
    	SqlTable existingTable = MacCheckerUtil.excuteQuery("financefile", "beId = " + mainTable.getLong( 1, "beId" ) );
    	// Only a new record (id 0) is rejected, so saving an existing record still passes even
    	// though its own row matches; e.g. beId 5 already stored, saving id 0 fails while saving
    	// id 12 passes.
    	if(existingTable != null && existingTable.size() > 0 && mainTable.getLong( 1, "id" ) == 0l)
    	{
    		CheckMsg msg = new CheckMsg();
			msg.setPass(false);
			msg.setId(CawError.DATATRAN_EXISTALREADY.getErrorId());
			msg.setInfo_desc( CawGlobal.getMess("msg.dataTran.existAlready") + "! " + CawGlobal.getMess("msg.cannotNewRecord"));
			return msg;
    	}
    	return null;
    }
    
    
    @EntityCheck( range = CheckRange.BEFORE, type = CheckType.SAVE )
    public CheckMsg checkRequiredField( SeSaveParam param ) {
    	CheckMsg msg = null;

        SqlEntity entity = param.getSqlEntity();
        SqlTable mainTable = entity.getMainData();
    	// With no main row there is nothing to check, so the result is null (pass).
    	if(mainTable == null || mainTable.size() <= 0) return msg;
    	
    	String reverseOption = mainTable.getString(1, "reverseCodeRule");
    	if("suffix".equals(reverseOption)){
    		if(StringLib.isEmpty(mainTable.getString(1, "reverseCodeSuffix"))){
    			msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, CawGlobal.getMess("ce01_ac.reverseCodeSuffix"));
        		MsgLocator locator = new MsgLocator("financefile", "reverseCodeSuffix");
    			// The locator points the message at the reverseCodeSuffix field of the first
    			// financefile row.
    			locator.setRow(1);
    			msg.getLocators().add(locator);
    		}
    	}else{
    		// For any rule other than "suffix", including a null rule, the suffix is blanked
    		// before saving so a leftover value is not stored.
    		mainTable.setString(1, "reverseCodeSuffix", "");
    	}

        return msg;
    }
    
    @EntityCheck( range = CheckRange.AFTER, type = CheckType.SAVE )
    public CheckMsg checkCache( SeSaveParam param ) {
    	
    	SqlEntity entity = param.getSqlEntity();
    	// The cached list holds the main table first and the "finfooter" table second.
    	List<SqlTable> setting = new ArrayList<SqlTable>();
    	setting.add(entity.getMainData());
    	setting.add(entity.getData("finfooter"));

    	CawCache.putObject("ac_financeSetting", entity.getMainData().getLong( 1, "beId" ), setting);

    	// Other cluster nodes are told of the change through the "acSetting" event, passing the
    	// record id as text.
    	CawClusterLib.callClusterEvent("acSetting", entity.getMainData().getValueStr( 1, "id" ));

    	return null;

        }
    
    @EntityCheck( range = CheckRange.BEFORE, type = CheckType.DELETE )
    public CheckMsg forbidDelete( SeDeleteParam param ) {
        // The message is the module's display name followed by the not-allowed text, and the same
        // text is also set as the description.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, CawGlobal.getMess(param.getModuleInfo().getMess()) + 
        CawGlobal.getMess( "core.notAllowDelete" ));
        msg.setInfo_desc(CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess( "core.notAllowDelete" ));

        return msg;
    }
    
    /**
	 * Check that the BE configuration is unique
	 * @param param entity parameter
	 * @return checking msg
	 */
	@EntityCheck( range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000 )
    public CheckMsg chkBeConfigUnique( SeSaveParam param ) {
		return MacCheckerUtil.chkBeConfigUnique(param);
	}

}
