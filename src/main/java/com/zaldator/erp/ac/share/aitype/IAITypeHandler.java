package com.zaldator.erp.ac.share.aitype;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;

/**
 * This is the extension point for AI type handling. AITypeHandler is a default implementation that
 * does nothing, and subclasses override only the methods they need.
 */
public interface IAITypeHandler {

	/**
	 * get web search format condition, usually use to return condition for "refId2"
	 * This condition is corresponding to it's Finance File(Type)
	 * Input: beId, moduleName
	 * @return List<FormatCond>
	 */
	List<FormatCond> getSearchCond(long beId, String moduleName);

	/**
	 * 
	 * get extra field for web lookup search
	 * These fields will add to lookup table
	 */
	List<String> getExtraFields(String moduleName);

	/**
	  * override function, assign extra data to ac_acTran header
	  * 
	  * @param table
	  * @param hEntity
	  * @param moduleName
	 */
	void assignToHeader(SqlTable table, SqlEntity hEntity, String moduleName);

}
