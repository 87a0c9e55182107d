/*
 * Data fix that wraps nonempty faremdisposal particular text not already starting with <p> in
 * paragraph tags. It then copies three description fields onto each faremdisposal row from the
 * faremdepre row of the disposed asset, reached through famaindisposal. The same copy is repeated
 * inside the i18nfield JSON for every language that MessLib lists, and all statements run as one
 * batch.
 */
package com.zaldator.erp.fa.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;

public class FaDisposalAccDescFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		// The not like '<p>%' guard stops a rerun from wrapping the same text twice.
		sb.append(" update faremdisposal set particular = concat('<p>', particular, '</p>') where particular != '' and particular not like '<p>%'; ");

		sb.append(" update faremdisposal a, famaindisposal b, faremdepre c  ");
		sb.append(" set a.bDescReconFixedAsset = c.bDescReconFixedAsset, a.bDescAccDepre = c.bDescAccDepre, a.bDescAccImpair = c.bDescAccImpair  ");
		sb.append(" where a.hId = b.id and b.faId = c.hId;  ");

		// copy the translated descriptions for every i18n language
		final MessInfo info = MessLib.getMessInfo();
		// Each language adds three JSON updates, one per description field, with the language key
		// appended to the field name.
		for (final MyMessLang lang : info.getI18nLangList()) {

			sb.append(" update faremdisposal a, famaindisposal b, faremdepre c  ");
			// ifnull starts from an empty JSON object when a row has no i18n data, and a missing
			// source translation is written as an empty string, so every key is always set.
			sb.append(" set a.i18nfield = JSON_SET(ifnull(a.i18nField, CAST('{}' as JSON)), '$.\"bDescReconFixedAsset_");
			sb.append(lang.getKey() + "\"', ifnull(c.i18nfield->>'$.\"bDescReconFixedAsset_" + lang.getKey() + "\"', ''))");
			sb.append(" where a.hId = b.id and b.faId = c.hId;  ");

			sb.append(" update faremdisposal a, famaindisposal b, faremdepre c  ");
			sb.append(" set a.i18nfield = JSON_SET(ifnull(a.i18nField, CAST('{}' as JSON)), '$.\"bDescAccDepre_");
			sb.append(lang.getKey() + "\"', ifnull(c.i18nfield->>'$.\"bDescAccDepre_" + lang.getKey() + "\"', ''))");
			sb.append(" where a.hId = b.id and b.faId = c.hId;  ");

			sb.append(" update faremdisposal a, famaindisposal b, faremdepre c  ");
			sb.append(" set a.i18nfield = JSON_SET(ifnull(a.i18nField, CAST('{}' as JSON)), '$.\"bDescAccImpair_");
			sb.append(lang.getKey() + "\"', ifnull(c.i18nfield->>'$.\"bDescAccImpair_" + lang.getKey() + "\"', ''))");
			sb.append(" where a.hId = b.id and b.faId = c.hId;  ");
		}

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		} else {
			return 0;
		}
	}
}
