/*
 * Runs the footer key steps of FaJlDataFix except the actempvoucher update. Its accdfrule updates
 * also drop the sysUse = 1 filter, so every matching rule with an empty formula is set, not only
 * system rules. The field-map backup and delete follow in the same batch.
 */
package com.zaldator.erp.fa.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class FaJlDataFix2 extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		sb.append(" update fadepret ");
		sb.append(" set footerKey = itemNo ");
		sb.append(" where footerKey = ''; ");

		sb.append(" update accdfrule ");
		// Single quotes are doubled inside the SQL literal, so the stored formula reads
		// 'fadepret-D-' + @D_fadepret_footerKey.
		sb.append(" set sourceMappingKeyFormula = '''fadepret-D-'' + @D_fadepret_footerKey' ");
		sb.append(" where ruleType in ('faFixedAsset_accuDepre', 'faFixedAsset_depreExpense') ");
		sb.append(" and module = 'faFixedAsset' ");
		sb.append(" and sourceTableName = 'fadepret' ");
		sb.append(" and ifnull(sourceMappingKeyFormula, '') = ''; ");

		sb.append(" update accdfrule ");
		sb.append(" set sourceMappingKeyFormula = '''fadepret-I-'' + @D_fadepret_footerKey' ");
		sb.append(" where ruleType in ('faFixedAsset_accuImpair', 'faFixedAsset_impairExpense') ");
		sb.append(" and module = 'faFixedAsset' ");
		sb.append(" and sourceTableName = 'fadepret' ");
		sb.append(" and ifnull(sourceMappingKeyFormula, '') = ''; ");

		// if not exists lets a rerun keep the first backup instead of failing on an existing
		// table.
		sb.append(" create table if not exists mx_backup_accdfrulefieldmap_20200731_2 ");
		sb.append(" select * from accdfrulefieldmap; ");

		sb.append(" delete from accdfrulefieldmap where module = 'faFixedAsset' and fieldName = 'faFooterType'; ");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		} else {
			return 0;
		}
	}
}
