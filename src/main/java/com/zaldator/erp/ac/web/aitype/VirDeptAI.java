/*
 * Delegates header assignment unchanged to AITypeHandler. For search it returns a list from
 * ListLib.newList() to which no conditions are added, so beId and moduleName have no effect here.
 */
package com.zaldator.erp.ac.web.aitype;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.share.aitype.AITypeHandler;

import java.util.List;

public class VirDeptAI extends AITypeHandler {

	@Override
	public void assignToHeader(SqlTable source, SqlEntity entity, String moduleName) {
		super.assignToHeader(source, entity, moduleName);

	}

	@Override
	public List<FormatCond> getSearchCond(long beId, String moduleName) {
		return ListLib.newList();
	}

}
