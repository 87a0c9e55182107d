/*
 * Moves every coregensetting row with module jviewLvl into coregensetting2, together with its
 * white-list and black-list rows, then deletes the originals, all in one SQL batch. The column
 * list comes from the data dictionary, so only columns that both tables define are copied.
 */
package com.zaldator.erp.core.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

public class CoreGenSetting2DataFix extends DataFixAdapter {

	@Override
	public int run() {

		final StringBuilder buff = new StringBuilder();

		final DdTable settingdTable = CawGlobal.getDDTable("coregensetting");
		final DdTable settingdTable2 = CawGlobal.getDDTable("coregensetting2");

		// Collects each column found in both tables except id into a backquoted list such as
		// `code`,`beId`. Leaving out id lets coregensetting2 assign its own ids.
		for (final String field : settingdTable.getColKeys()) {
			if (!field.equals("id") && settingdTable2.getColKeys().contains(field)) {
				// A comma goes before every entry except the first.
				if (buff.length() != 0)
					buff.append(",");
				buff.append("`").append(field).append("`");
			}
		}

		final String fields = buff.toString();

		final StringBuilder sb = new StringBuilder();

		sb.append(" insert into coregensetting2 (").append(fields).append(")");
		sb.append(" select ").append(fields).append(" from coregensetting where ce01Module = 'jviewLvl';");

		// Because the ids change, child rows are relinked by matching code, ce01Module and beId
		// between the new and the old parent rows. The parent inserts must therefore run first.
		sb.append(" insert into coregensetting2_white (hId, iRev, roleId, userId)");
		sb.append(" select a.id, b.iRev, b.roleId, b.userId");
		sb.append(" from coregensetting2 a, coregensetting c, coregensetting_white b");
		sb.append(" where a.code = c.code and a.ce01Module = c.ce01Module and a.beId = c.beId and c.id = b.hId;");

		sb.append(" insert into coregensetting2_black (hId, iRev, roleId, userId)");
		sb.append(" select a.id, b.iRev, b.roleId, b.userId");
		sb.append(" from coregensetting2 a, coregensetting c, coregensetting_black b");
		sb.append(" where a.code = c.code and a.ce01Module = c.ce01Module and a.beId = c.beId and c.id = b.hId;");

		// Child rows are deleted before their parents, because these deletes find the children by
		// joining on coregensetting.
		sb.append(" delete b from coregensetting_black b, coregensetting c where c.id = b.hId and c.ce01Module = 'jviewLvl';");
		sb.append(" delete b from coregensetting_white b, coregensetting c where c.id = b.hId and c.ce01Module = 'jviewLvl';");
		sb.append(" delete b from coregensetting b where b.ce01Module = 'jviewLvl';");

		// row_count() covers only the last delete, so the result is the number of jviewLvl parent
		// rows removed.
		sb.append(" select row_count() as ctn;");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		}

		return 0;
	}

}
