/*
 * Holds one mapping field: its name, an optional match condition, and the handler that decides
 * from both whether the field applies for a beId.
 */
package com.zaldator.erp.ac.share.server.mappingfield;

import java.io.Serializable;

public class MappingRightField implements Serializable {

    private static final long serialVersionUID = -8105770217461234255L;

    /**
     * The field name of right table
     */
    private String fieldName;

    /**
     * The condition under which the field is included; empty means always
     */
    private String matchCond;

    /**
     * The handler that judges the condition; if it is null, MappingHandlerLib treats the field as
     * excluded.
     */
    private MappingHandler handler;

    public MappingRightField(String field, String cond, MappingHandler handler) {
        this.fieldName = field;
        this.matchCond = cond;
        this.handler = handler;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * MappingHandlerLib indexes fields by name when they are registered, so renaming a field
     * afterwards leaves lookups under the old name.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getMatchCond() {
        return matchCond;
    }

    public void setMatchCond(String matchCond) {
        this.matchCond = matchCond;
    }

    public MappingHandler getHandler() {
        return handler;
    }

    public void setHandler(MappingHandler handler) {
        this.handler = handler;
    }
}
