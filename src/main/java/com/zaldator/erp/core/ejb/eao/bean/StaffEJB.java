/*
 * Looks up a user's default staff id in useroption and returns it as a staffDesc lookup DTO. When
 * no row exists, it returns an empty StLookupDto.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.share.interfaces.local.StaffLocal;
import com.zaldator.erp.core.share.interfaces.restful.StaffRestful;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name="ce01_core/StaffEJB")
@Local({StaffRestful.class, StaffLocal.class})
public class StaffEJB implements StaffRestful, StaffLocal {
 
  @Override
  public StLookupDto getUserDefStaff(long uId) {
    
    StLookupDto dto = new StLookupDto();
    
    String sql = "select defStaffId from useroption where hId=" + uId;
    
    SqlTable data = CawDs.getSqlResult(sql);
    
    if(data != null && data.size() != 0) {
      // Only the first row's defStaffId is used.
      dto = StLookupLib.getDto("staffDesc", data.getLong(1, "defStaffId"));
    }
    
    return dto;
  }
}
