/*
 * A fixed-asset MappingHandler that offers no mapping fields of its own and includes a field only
 * when its match condition is empty.
 */
package com.zaldator.erp.fa.share.server.mappingfield;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandler;
import com.zaldator.erp.ac.share.server.mappingfield.MappingRightField;

import java.util.ArrayList;
import java.util.List;

public class FaMappingHandler implements MappingHandler {

  @Override
  public List<MappingRightField> getMappingFieldList() {
    // A new empty list is returned on every call.
    return new ArrayList<MappingRightField>();
  }

  @Override
  public boolean isFieldInclude(Long beId, MappingRightField field) {
    // beId is not consulted; a field is excluded whenever StringLib.isEmpty reports its match
    // condition as non-empty.
    if (StringLib.isEmpty(field.getMatchCond())) {
      return true;
    }
    return false;
  }

}
