/*
 * Data fix run before the structure fix that clears customer links pointing at ids with no row in
 * cus. It loads user, usercusrnpright and cus in one call, indexes cus by id, and collects the ids
 * of user and usercusrnpright rows whose cusrnpCustomer has no match. Both sets are reset to 0 in
 * one batch, and the ctn value read after it is returned. Any failure, including fewer than three
 * result sets, is logged and gives -1.
 */
package com.zaldator.erp.cusrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.logging.CawLog;

import java.util.List;

public class CusrnpCusUserDataFix extends DataFixAdapter{

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.Before_Db_StruFix;
	}

	@Override
	public int run() {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(" select * from user;");
			sb.append(" select * from usercusrnpright;");
			sb.append(" select * from cus;");

			// Results come back in statement order, so index 0 is user, 1 is usercusrnpright and 2
			// is cus.
			List<SqlTable> tables = CawDs.getSqlResults(sb.toString());
			SqlTable user = tables.get(0);
			SqlTable usercusrnpright = tables.get(1);
			SqlTable cus = tables.get(2);
			
			// index customers by id
			TableStaticIndexAdapter cusIndex = new TableStaticIndexAdapter(cus) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "id");
				}
			};
			cusIndex.action();

			List<Long> userId_invalid_cus = ListLib.newList();
			List<Long> cusright_invalid_cus = ListLib.newList();

			if(user != null && user.size() > 0) {
				for(int rec : user) {
					long id = user.getLong(rec, "id");
					long cusrnpCustomer = user.getLong(rec, "cusrnpCustomer");
					int index = cusIndex.seek(cusrnpCustomer+"");
					// A seek result of zero or less counts as no match, so a cusrnpCustomer of 0
					// matches only if cus has a row with id 0.
					if(index <= 0) {
						userId_invalid_cus.add(id);
					}
				}
			}
			
			if(usercusrnpright != null && usercusrnpright.size() > 0) {
				for(int rec : usercusrnpright) {
					long id = usercusrnpright.getLong(rec, "id");
					long cusrnpCustomer = usercusrnpright.getLong(rec, "cusrnpCustomer");
					int index = cusIndex.seek(cusrnpCustomer+"");
					if(index <= 0) {
						cusright_invalid_cus.add(id);
					}
				}
			}
			
			//update
			sb = new StringBuilder();
			if(userId_invalid_cus.size() > 0) {
				StringBuilder idsql		= new StringBuilder();
				for(long id :userId_invalid_cus) {
					// A comma goes before every id except the first, so ids 4 and 9 give in (4,9).
					if(StringLib.isNotEmpty(idsql.toString())) {
						idsql.append(",");
					}
					idsql.append(id);
				}
				String updateSql	= new StringBuilder()
						.append(" update user set cusrnpCustomer = 0 where id in (").append(idsql.toString()).append(");")
						.toString();
				sb.append(updateSql);
			}
			if(cusright_invalid_cus.size() > 0) {
				StringBuilder idsql		= new StringBuilder();
				for(long id :cusright_invalid_cus) {
					if(StringLib.isNotEmpty(idsql.toString())) {
						idsql.append(",");
					}
					idsql.append(id);
				}
				String updateSql	= new StringBuilder()
						.append(" update usercusrnpright set cusrnpCustomer = 0 where id in (").append(idsql.toString()).append(");")
						.toString();
				sb.append(updateSql);
			}
			
			// Empty when neither list has ids; then no statement runs and 0 is returned.
			if(StringLib.isNotEmpty(sb.toString())) {
				sb.append(" select row_count() as ctn;");
				SqlTable chkTable = CawDs.getSqlResult(sb.toString());
				if(chkTable != null && chkTable.size() > 0) {
					count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
				}
			}
			
		}catch(Exception ex) {
			CawLog.error(ex);
			count = -1;
		}
		return count;
	}
	
	
}
