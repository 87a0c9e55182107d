package com.zaldator.erp.ac.share.server.mappingfield;

import java.util.List;

public interface MappingHandler {

    /**
     * get the mapping field list
     * @return a list which is created by the method createMappingRightField.
     */
    default List<MappingRightField> getMappingFieldList() {
        // Returning null adds nothing, because MappingHandlerLib.addMappingField ignores a null
        // list.
        return null;
    }

    /**
     * check whether dd field is included in the module option
     * @param beId set option of beId, 0 will be read the default parameter
     * @param field Dd Field
     */
    boolean isFieldInclude(Long beId, MappingRightField field);
}
