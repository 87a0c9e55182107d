/*
 * Returns the neighbours of an attribute type in the attType hierarchy. One statement batch holds
 * two queries: the first gives the id and code of the type's parent, and the second gives every
 * type whose parent is the given type. `CawDs.getResults` returns one table per query.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.interfaces.local.AttLocal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/AttributeEJB")
@Local(value = {AttLocal.class})
public class AttributeEJB implements AttLocal {

  @Override
  public List<SqlTable> getAttTypeList(long attTypeId) {
    StringBuilder sb = new StringBuilder();
    sb.append(" select b.id as supAttTypeId, b.`code` as supAttTypeCode");
    sb.append(" from attType a, attType b");
    sb.append(" where a.supAttType = b.id");
    sb.append(" and a.id = " + attTypeId);
    sb.append(" ;");
    sb.append(" select a.id as subAttTypeId, a.`code` as subAttTypeCode");
    sb.append(" from attType a, attType b");
    sb.append(" where a.supAttType = b.id");
    sb.append(" and b.id = " + attTypeId);
    return CawDs.getResults(sb.toString());
  }

}
