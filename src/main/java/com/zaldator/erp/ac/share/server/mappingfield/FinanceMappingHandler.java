/*
 * Supplies a fixed set of mapping fields and decides, per beId, whether each one applies.
 * getMappingFieldList builds the fields through the private factory, which ties each field to this
 * handler, so MappingHandlerLib later routes inclusion checks back to isFieldInclude here. Every
 * field in the list is made with an empty condition, so all of them are included for any beId. The
 * enabledOtherARAP branch only affects a field whose condition has been set to that value.
 */
package com.zaldator.erp.ac.share.server.mappingfield;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;

import java.util.ArrayList;
import java.util.List;

public class FinanceMappingHandler implements MappingHandler {

    @Override
    public List<MappingRightField> getMappingFieldList() {
        // A new list is built on each call: sixteen named fields, then AI1 through AI30, forty-six
        // entries in this order, which MappingHandlerLib keeps as registration order.
        List<MappingRightField> fieldList = new ArrayList<>();
        fieldList.add(createMappingRightField("debtorType"));
        fieldList.add(createMappingRightField("creditorType"));
        fieldList.add(createMappingRightField("payee"));
        fieldList.add(createMappingRightField("chequeDate"));
        fieldList.add(createMappingRightField("chequeNo"));
        fieldList.add(createMappingRightField("refNo"));
        fieldList.add(createMappingRightField("bankSlipNo"));
        fieldList.add(createMappingRightField("monthlyPeriodId"));
        fieldList.add(createMappingRightField("weeklyPeriodId"));
        fieldList.add(createMappingRightField("cusId"));
        fieldList.add(createMappingRightField("venId"));
        fieldList.add(createMappingRightField("proId"));
        fieldList.add(createMappingRightField("staffId"));
        fieldList.add(createMappingRightField("cnDeptId"));
        fieldList.add(createMappingRightField("virDeptId"));
        fieldList.add(createMappingRightField("slmId"));
        fieldList.add(createMappingRightField("AI1"));
        fieldList.add(createMappingRightField("AI2"));
        fieldList.add(createMappingRightField("AI3"));
        fieldList.add(createMappingRightField("AI4"));
        fieldList.add(createMappingRightField("AI5"));
        fieldList.add(createMappingRightField("AI6"));
        fieldList.add(createMappingRightField("AI7"));
        fieldList.add(createMappingRightField("AI8"));
        fieldList.add(createMappingRightField("AI9"));
        fieldList.add(createMappingRightField("AI10"));
        fieldList.add(createMappingRightField("AI11"));
        fieldList.add(createMappingRightField("AI12"));
        fieldList.add(createMappingRightField("AI13"));
        fieldList.add(createMappingRightField("AI14"));
        fieldList.add(createMappingRightField("AI15"));
        fieldList.add(createMappingRightField("AI16"));
        fieldList.add(createMappingRightField("AI17"));
        fieldList.add(createMappingRightField("AI18"));
        fieldList.add(createMappingRightField("AI19"));
        fieldList.add(createMappingRightField("AI20"));
        fieldList.add(createMappingRightField("AI21"));
        fieldList.add(createMappingRightField("AI22"));
        fieldList.add(createMappingRightField("AI23"));
        fieldList.add(createMappingRightField("AI24"));
        fieldList.add(createMappingRightField("AI25"));
        fieldList.add(createMappingRightField("AI26"));
        fieldList.add(createMappingRightField("AI27"));
        fieldList.add(createMappingRightField("AI28"));
        fieldList.add(createMappingRightField("AI29"));
        fieldList.add(createMappingRightField("AI30"));
        return fieldList;
    }

    private MappingRightField createMappingRightField(String fieldName) {
        // An empty condition makes isFieldInclude accept the field for every beId, so fields made
        // this way are never filtered out.
        return createMappingRightField(fieldName, "");
    }

    private MappingRightField createMappingRightField(String fieldName, String matchCond) {
        // Passing this as the handler makes MappingHandlerLib.isFieldInclude dispatch back to this
        // class for the field.
        return new MappingRightField(fieldName, matchCond, this);
    }

    @Override
    public boolean isFieldInclude(Long beId, MappingRightField field) {
        // An empty condition places no restriction, so beId is not consulted.
        if (StringLib.isEmpty(field.getMatchCond())) {
            return true;
        }
        // Only this exact, case-sensitive condition is recognised.
        if (field.getMatchCond().equals("enabledOtherARAP")) {
            // A beId of 0 short-circuits to true without calling FinanceUtil. beId must not be
            // null, since comparing the Long with 0 unboxes it.
            return beId == 0 || FinanceUtil.isEnabledOtherARAP(beId);
        }
        // Any other non-empty condition excludes the field.
        return false;
    }
}
