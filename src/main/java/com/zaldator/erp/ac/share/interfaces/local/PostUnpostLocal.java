/*
 * Declares a check and a post step over SqlTable data. Each has a deprecated overload and a
 * current overload that also takes idcNo.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;
import java.util.Map;

public interface PostUnpostLocal {
	
	@Deprecated
	Map<String, List<String>> checkVoucherInfo(SqlTable data);
	
	Map<String, List<String>> checkVoucherInfo(SqlTable data, String idcNo);
  	
  	@Deprecated
  	SqlTable doPost(long beId, boolean reverse, SqlTable data);
  	
  	SqlTable doPost(long beId, boolean reverse, SqlTable data, String idcNo);
	
}
