package com.zaldator.erp.fa.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class FaJlDataFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		sb.append(" update fadepret ");
		sb.append(" set footerKey = itemNo ");
		// footerKey has to be filled first, because the next statement concatenates it into
		// sourceMappingKey.
		sb.append(" where footerKey = ''; ");

		sb.append(" update actempvoucher a, fadepret b ");
		// Rows are matched on hId and tDate. For example, footer type D with footerKey 3 gives
		// 'fadepret-D-3'.
		sb.append(" set a.sourceMappingKey = concat('fadepret-', a.faFooterType, '-', b.footerKey) ");
		sb.append(" where a.ce01Module = 'faFixedAsset' ");
		sb.append(" and a.sTranId = b.hId ");
		sb.append(" and a.tDate = b.tDate ");
		sb.append(" and a.faFooterType in ('D', 'I') ");
		sb.append(" and a.sourceMappingKey = ''; ");

		sb.append(" update accdfrule ");
		sb.append(" set sourceMappingKeyFormula = '''fadepret-D-'' + @D_fadepret_footerKey' ");
		sb.append(" where ruleType in ('faFixedAsset_accuDepre', 'faFixedAsset_depreExpense') ");
		sb.append(" and sysUse = 1 ");
		sb.append(" and module = 'faFixedAsset' ");
		sb.append(" and sourceTableName = 'fadepret' ");
		// Only rules whose formula is null or empty are set, so existing formulas stay unchanged.
		sb.append(" and ifnull(sourceMappingKeyFormula, '') = ''; ");

		sb.append(" update accdfrule ");
		sb.append(" set sourceMappingKeyFormula = '''fadepret-I-'' + @D_fadepret_footerKey' ");
		sb.append(" where ruleType in ('faFixedAsset_accuImpair', 'faFixedAsset_impairExpense') ");
		sb.append(" and sysUse = 1 ");
		sb.append(" and module = 'faFixedAsset' ");
		sb.append(" and sourceTableName = 'fadepret' ");
		sb.append(" and ifnull(sourceMappingKeyFormula, '') = ''; ");

		// The copy is taken before the delete, so the removed field maps remain in the backup
		// table.
		sb.append(" create table mx_backup_accdfrulefieldmap_20200731 ");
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
