/*
 * Validates lot-number format records before save and keeps a per-business-entity cache of all
 * format records in step with saves and deletes. Before save it removes format rows whose
 * components or width is zero, rejects the save when the remaining widths add up to more than 30,
 * and otherwise defers to an empty-table check. After a save, and just before a delete, it
 * re-reads the header and detail format rows for the record's beId from the database. It stores
 * them as a two-element list, header rows first, under "trdg_lotnoFormat" keyed by beId.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;

public class LotnoFormatChecker {
	
	/**
	 * Returns null when the save may go on. Example: widths 10, 12 and 9 add up to 31, so the save
	 * fails with INPUT_INVALID and the lot-number-format message. Widths 10, 12 and 8 add up to 30
	 * and pass.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkSaveRecord(SeSaveParam param) {
		CheckMsg msg = null;
		
		SqlTable ltnformat = param.getSqlEntity().getData("ltnformat");
		
		// Removes the matching rows from the entity's own table, so they are not saved and do not
		// count toward the width total below.
		ITableDelete delete = new TableDeleteAdapter(ltnformat) {
			
			@Override
			public boolean condition() {
				return ltnformat.getInteger(srcRow, "components") == 0 ||
						ltnformat.getInteger(srcRow, "width") == 0;
			}
		};
		// Must run before the sum, because a row with zero components but a nonzero width would
		// otherwise still add to the total.
		delete.action();
		
		int strLength = 0;
		
		// SqlTable rows are numbered from 1, so the loop runs from 1 through size() inclusive.
		for(int rec = 1; rec <= ltnformat.size(); rec++) {
			strLength = strLength + ltnformat.getInteger(rec, "width");
		}
		
		if(strLength > 30) {
			msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.lotnoFormatError"));
			return msg;
		}
		
		// Only reached when the widths fit. It checks the table after the zero rows are gone, so a
		// table whose rows were all removed is seen as empty.
		msg = MacCheckerUtil.checkEmptyTable(ltnformat, "ltnformat");
		
		return msg;
	}
	
	/**
	 * Always returns null, so it never blocks the save. It reads from the database rather than
	 * from the saved entity, so the cache holds every format of the beId, not just this one.
	 */
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg updateCacheAfterSave(SeSaveParam param){
		long beId = param.getSqlEntity().getMainData().getLong(1,"beId");
		StringBuilder sb = new StringBuilder();
		sb.append("select a.*");
		sb.append(" from mainltnformat a");
		// Rows with id 0 are left out, and beId is a long, so only digits go into the SQL text.
		sb.append(" where a.id != 0 and a.beId = ").append(beId);
		// Newest effective date comes first, and descending code breaks ties between rows with the
		// same date.
		sb.append(" order by a.effdate desc, a.code desc");

		SqlTable mainltnformat = CawDs.getSqlResult(sb.toString());
		SqlTable ltnformat = CawDs.getSqlResult("select * from ltnformat where id != 0 and beId = " + beId);

		// Fixed layout: index 0 holds the header rows and index 1 the detail rows, the same layout
		// the delete hook writes.
		List<SqlTable> lotnoFormat = new ArrayList<>();
		lotnoFormat.add(mainltnformat);
		lotnoFormat.add(ltnformat);

		CawCache.putObject("trdg_lotnoFormat", beId, lotnoFormat);
		return null;
	}
	
	/**
	 * Despite its name, it runs before the delete, with checkOrder 100, and always returns null.
	 * The delete parameter only gives the module and entity id, so it loads the entity to learn
	 * its beId and id.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 100)
	public CheckMsg updateCacheAfterDelete(SeDeleteParam param) {
		String moduleName = param.getModule();
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		// Without the EAO, the method logs and leaves the cache as it was.
		if (curdEao == null) {
			CawLog.error("SqlEntityEAOLocal is null");
			return null;
		}

		SeReadParam readParam = new SeReadParam(moduleName);
		readParam.setEntityId(param.getEntityId());

		SqlEntity entity = curdEao.loadEntity(readParam);

		if (entity == null) {
			return null;
		}

		SqlTable mainData = entity.getMainData();
		long beId = mainData.getLong(1, "beId");
		long id = mainData.getLong(1, "id");
		StringBuilder sb = new StringBuilder();
		sb.append("select a.*");
		sb.append(" from mainltnformat a");
		sb.append(" where a.id != 0 and a.beId = ").append(beId);
		// The record is still in the database when this runs, so it is excluded by id here and by
		// hId in the detail query.
		sb.append(" and a.id != ").append(id);
		sb.append(" order by a.effdate desc, a.code desc");
		SqlTable mainltnformat = CawDs.getSqlResult(sb.toString());
		SqlTable ltnformat = CawDs.getSqlResult("select * from ltnformat where id != 0 and beId = " + beId + " and hId != " + id);

		List<SqlTable> lotnoFormat = new ArrayList<>();
		lotnoFormat.add(mainltnformat);
		lotnoFormat.add(ltnformat);

		CawCache.putObject("trdg_lotnoFormat", beId, lotnoFormat);
		return null;
	}
	
}
