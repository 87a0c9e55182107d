/*
 * Supplies the mapping fields this module exposes and decides which of them apply:
 * getMappingFieldList builds the fixed set, and isFieldInclude filters fields by their match
 * condition.
 */
package com.zaldator.erp.sggst.share.server.mappingfield;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandler;
import com.zaldator.erp.ac.share.server.mappingfield.MappingRightField;

import java.util.ArrayList;
import java.util.List;

public class SgGstMappingHandler implements MappingHandler {
    @Override
    public List<MappingRightField> getMappingFieldList() {
        // A new list is built on each call with seven fields, each given an empty second argument
        // and this handler as its owner.
        List<MappingRightField> fieldList = new ArrayList<>();
        fieldList.add(new MappingRightField("taxCodeId", "",this));
        fieldList.add(new MappingRightField("iafSrcDocId", "",this));
        fieldList.add(new MappingRightField("vatPer", "",this));
        fieldList.add(new MappingRightField("taxAmt", "",this));
        fieldList.add(new MappingRightField("preTaxAmt", "",this));
        fieldList.add(new MappingRightField("taxDomAmt", "",this));
        fieldList.add(new MappingRightField("preTaxDomAmt", "",this));
        return fieldList;
    }

    @Override
    public boolean isFieldInclude(Long beId, MappingRightField field) {
        // The decision depends only on the field's match condition; beId is not read, so every
        // entity gets the same answer.
        if(StringLib.isEmpty(field.getMatchCond())){
            return true;
        }  else {
            return false;
        }
    }
}
