/*
 * Checks that a new BsRuleCond has status -1, and that clone gives a copy with the same name whose
 * status can change without touching the original.
 */
package com.zaldator.erp.core.share.meta.bsrule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BsRuleCondTest {

    @Test
    public void eachCheckRowJudgesItsOwnCopyOfACondition() {
        BsRuleCond cond = new BsRuleCond();
        cond.setName("cus");
        assertEquals(-1, cond.getStatus());
        BsRuleCond row1 = cond.clone();
        row1.setStatus(1);
        assertEquals(1, row1.getStatus());
        assertEquals(-1, cond.clone().getStatus());
        assertEquals("cus", row1.getName());
    }
}
