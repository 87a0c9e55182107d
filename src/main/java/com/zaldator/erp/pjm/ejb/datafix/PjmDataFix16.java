/*
 * Data fix with range After_Jboss_StartUp that resaves records through CheckerUtil.resaveModule.
 * It handles mainpjchg rows under module pjchg, then mainvochg under vochg, then mainvo under vo,
 * and skips rows with an empty code. Each pass carries on past a failed check, adds the id to its
 * own list and clears ok. Once all three passes are done, any failure prints all three id lists to
 * standard output. Failed checks still return 0, and only an exception returns -1 after logging.
 */
package com.zaldator.erp.pjm.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.erp.sho.ejb.checker.CheckerUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.stream.Collectors;

public class PjmDataFix16 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        try {
            // ok stays true only if every resave in all three passes passes its check.
            boolean ok = true;
            List<Long> pjchgs = ListLib.newList(), vochgs = ListLib.newList(), vos = ListLib.newList();

            SqlTable pjchg = CawDs.getResult("select id, code from mainpjchg where code != ''");
            CawLog.info("start resave -- project change ");
            if (SHOUtil.hasData(pjchg)) {
                // keeps going after a project change fails to resave and records every failed id
                for (int rec: pjchg){
                    long id = pjchg.getLong(rec, "id");
                    CheckResult result = CheckerUtil.resaveModule("pjchg", id);
                    if (!result.isPass()) {
                        pjchgs.add(id);
                        ok = false;
                        continue;
                    }
                }
            }
            CawLog.info("complete resave -- project change ");

            SqlTable vochg = CawDs.getResult("select id, code from mainvochg where code != ''");
            CawLog.info("start resave -- vo change ");
            if (SHOUtil.hasData(vochg)) {
                // Like the project change loop, this loop keeps going after a failure and
                // records every failed id.
                for (int rec: vochg){
                    long id = vochg.getLong(rec, "id");
                    CheckResult result = CheckerUtil.resaveModule("vochg", id);
                    if (!result.isPass()) {
                        vochgs.add(id);
                        ok = false;
                    }
                }
            }
            CawLog.info("complete resave -- vo change ");

            SqlTable vo = CawDs.getResult("select id, code from mainvo where code != ''");
            CawLog.info("start resave -- vo ");
            if (SHOUtil.hasData(vo)) {
                for (int rec: vo){
                    long id = vo.getLong(rec, "id");
                    // Rows from mainvo are resaved through the "vo" module.
                    CheckResult result = CheckerUtil.resaveModule("vo", id);
                    if (!result.isPass()) {
                        vos.add(id);
                        ok = false;
                    }
                }
                // This completion line is logged only when mainvo returned data, unlike the two
                // passes above.
                CawLog.info("complete resave -- vo ");
            }

            // For example, if only vo ids 7 and 9 fail, the output is "error vo: 7,9", then "error
            // vochgs: " and "error pjchgs: " with nothing after them.
            if (!ok) {

                System.out.println("error vo: " + vos.stream().map(item -> item.toString()).collect(Collectors.joining(",")));
                System.out.println("error vochgs: " + vochgs.stream().map(item -> item.toString()).collect(Collectors.joining(",")));
                System.out.println("error pjchgs: " + pjchgs.stream().map(item -> item.toString()).collect(Collectors.joining(",")));
            }
            return 0;
        } catch (Exception e) {
            CawLog.error(e);
            return -1;
        }
    }
}
