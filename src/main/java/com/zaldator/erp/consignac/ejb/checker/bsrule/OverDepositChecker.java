/*
 * Gives the consignment version of over-deposit loading. The inherited origin test picks one of
 * two procedures. One takes only the business entity and order list, and the other also takes the
 * transaction type and id. The origin transaction type is fixed at consignCo.
 */
package com.zaldator.erp.consignac.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.trdgac.ejb.checker.bsrule.TrdgacOverDepositChecker;

import java.util.List;

public class OverDepositChecker extends TrdgacOverDepositChecker {
	public List<SqlTable> loadOverDeposit(BsRuleItem item,SqlEntity entity, long beId, String tranType,
			long tranId, String orderList) {
		String sql = "";
		if (fromOrigin(entity, item)) {
			
			// The order list is inlined inside single quotes without escaping.
			sql = "CALL l_over_deposit (" + beId + ", '" + orderList + "')";
		}else {
			sql = "CALL l_over_rec_deposit (" + beId + ", '" + tranType + "', " + tranId + ", '"
					+ orderList + "')";
		}
		return CawDs.getSqlResults(sql);
	}
	
	public String getOriginTranType(SqlEntity entity, BsRuleItem item) {
		return "consignCo";
	}
}
