/*
 * Data fix run after the structure fix that removes duplicate cus_black rows for users with a
 * non-zero cusrnpCusUser in user or user_v. It first checks information_schema for columns of
 * those tables in the configured database, and does nothing if none are found. It then groups
 * duplicates by hId and userId, keeps the lowest id in each group and deletes the rest in batched
 * statements. It returns the summed ctn values, 0 when there is nothing to delete, or -1 after
 * logging an error.
 */
package com.zaldator.erp.cusrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.CawDsInfo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.logging.CawLog;

public class CusrnpCusDataGuardDataFix extends DataFixAdapter{

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.After_Db_StruFix;
	}

	@Override
	public int run() {
		int count = 0;
		try {
			String sql	= new StringBuilder()
					.append(" select a.TABLE_NAME, a.COLUMN_NAME ")
					.append(" from information_schema.COLUMNS a ")
					.append(" where a.TABLE_SCHEMA = '").append(CawDsInfo.dbName).append("' ")
					.append(" and a.TABLE_NAME in ('cus_black', 'user', 'user_v');")
					.toString();
			SqlTable myTable = CawDs.getSqlResult(sql);
			if(myTable != null && myTable.size() > 0) {
				// Example: a group with hId 7 and userId 3 and ids 12, 15 and 20 gives correctId
				// 12, so the delete below removes 15 and 20.
				String mysql = "select a.hId, a.userId, min(a.id) as correctId from cus_black as a where a.userId in (select d.userId from (select b.id as userId from user as b where b.cusrnpCusUser != 0 union all select c.id as userId from user_v as c where c.cusrnpCusUser != 0) as d group by d.userId) group by a.hId, a.userId having count(a.id) > 1";
				myTable = CawDs.getSqlResult(mysql);
				if(myTable != null && myTable.size() > 0) {
					// delete duplicate rows (keeping the lowest id), executed in batches of 100 statements
					StringBuilder sb = new StringBuilder();
					int temp = 0;
					for(int i = 1; i <= myTable.size(); i++) {
						long hId = myTable.getLong(i, "hId");
						long userId = myTable.getLong(i, "userId");
						long correctId = myTable.getLong(i, "correctId");
						String delSql	= new StringBuilder()
								.append(" delete from cus_black where hId = ").append(hId)
								.append(" and userId = ").append(userId)
								.append(" and id != ").append(correctId)
								.append("; ")
								.toString();
						sb.append(delSql);
						temp++;
						// Flushes after every 100 statements or at the last row, so with 250 rows
						// the batches run at i = 100, 200 and 250.
						if((temp >= 100 || i + 1 > myTable.size()) && StringLib.isNotEmpty(sb.toString())) {
							sb.append(" select row_count() as ctn; ");
							SqlTable chkTable = CawDs.getSqlResult(sb.toString());
							if(chkTable != null && chkTable.size() > 0) {
								count += ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
							}
							sb = new StringBuilder();
							temp = 0;
						}
					}
					return count;
				}
			}
		} catch (Exception e) {
			CawLog.error(e);
			count = -1;
		}
		return count;
	}
	
	
}
