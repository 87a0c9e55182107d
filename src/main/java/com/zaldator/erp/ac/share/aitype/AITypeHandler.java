package com.zaldator.erp.ac.share.aitype;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.ArrayList;
import java.util.List;

/**
 * default implement of IAITypeHandler, sample
 * it default return empty object
 * 
 * if application need add extra functionality
 * just override methods
 * 
 * 
 */
public class AITypeHandler implements IAITypeHandler {

	/**
	 * This default does nothing, so the header is left as it was given.
	 */
	@Override
	public void assignToHeader(SqlTable source, SqlEntity entity, String moduleName) {

	}

	/**
	 * This default returns a new, empty, modifiable list, so no search condition is added.
	 */
	@Override
	public List<FormatCond> getSearchCond(long beId, String moduleName) {
		return new ArrayList<FormatCond>();
	}

	/**
	 * This default returns null rather than an empty list, so callers must check for null before
	 * using the result.
	 */
	@Override
	public List<String> getExtraFields(String moduleName) {
		return null;
	}

}
