/*
 * Registers RefusingChecks as the only checker of a module cached under refusingChecks.
 * CheckerLib.runChecker then runs that module's DELETE checks for the BEFORE range. The three
 * checks are ordered by checkOrder: a plain refusal, a refusal marked actionBreaker, and a check
 * that only records that it ran. The test expects both refusals to be reported and the third check
 * to be skipped. An earlier failure does not stop the run; the failing action breaker does.
 */
package com.zaldator.core.ejb.checker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.MdChecker;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;

import org.junit.Test;

/** The checkers of a module, run by CheckerLib in their checkOrder. */
public class CheckerLibTest {

    /** Refuses, then refuses as an action breaker, then notes that it ran. */
    public static class RefusingChecks {
        /**
         * Static so that the test can see whether follow ran; nothing in the test sets it back.
         */
        static boolean lastRan;

        @EntityCheck(type = CheckType.DELETE, checkOrder = 1)
        public CheckMsg refuse(SeDeleteParam param) {
            return CheckMsgLib.createMsg(CawError.FAILED_DELETE, "refused");
        }

        /**
         * Fails like refuse does, but with actionBreaker set, so no check after it is expected to
         * run.
         */
        @EntityCheck(type = CheckType.DELETE, checkOrder = 2, actionBreaker = true)
        public CheckMsg refuseAndBreak(SeDeleteParam param) {
            return CheckMsgLib.createMsg(CawError.FAILED_DELETE, "refused");
        }

        @EntityCheck(type = CheckType.DELETE, checkOrder = 3)
        public CheckMsg follow(SeDeleteParam param) {
            lastRan = true;
            return null;
        }
    }

    @Test
    public void aFailingActionBreakerStopsTheCheckersAfterItThoughAnEarlierOneFailed() {
        Module module = new Module();
        module.setName("refusingChecks");
        // The checker is registered by the class's name with an empty MdChecker; the methods are
        // found through their @EntityCheck annotations.
        module.getChecker().put(RefusingChecks.class.getName(), new MdChecker());
        CawCache.putObject(CawGlobal.MODULE_CACHE, "refusingChecks", module);
        SeDeleteParam param = new SeDeleteParam("refusingChecks");

        CheckerLib.runChecker(param, CheckType.DELETE, CheckRange.BEFORE);

        assertFalse(param.isPass());
        // Two messages, one from each refusal; follow returns null and never adds one.
        assertEquals(2, param.getMsgs().size());
        assertFalse(RefusingChecks.lastRan);
    }
}
