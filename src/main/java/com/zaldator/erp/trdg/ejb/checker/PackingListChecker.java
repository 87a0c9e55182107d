/*
 * Two before-save checks on packing lists, run in checkOrder sequence. checkPackt (210) fails the
 * save when a packt row's "dn" or "siso" source is already used by another packing list of the
 * same beId, marking each clashing row. calcTtlCtn (220) sets the header tctn to the number of
 * distinct carton numbers covered by the valid carton ranges. Other source types are not checked.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class PackingListChecker {

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 210)
    public CheckMsg checkPackt(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable packt = entity.getData("packt");

        // Rows whose hId equals this id are excluded from the query, so the document never clashes
        // with itself.
        long id = mainData.getLong(1, "id");
        long beId = mainData.getLong(1, "beId");

        // Starting with "-1" keeps each IN list non-empty when no row has that source type. Source
        // ids are longs, so the SQL text gets only digits and commas.
        StringBuffer dnList = new StringBuffer("-1");
        StringBuffer siList = new StringBuffer("-1");

        for (int i = 1; i <= packt.size(); i++) {
            if (packt.getString(i, "sourceType").equals("dn")) {
                dnList.append("," + packt.getLong(i, "sourceId"));
            } else if (packt.getString(i, "sourceType").equals("siso")) {
                siList.append("," + packt.getLong(i, "sourceId"));
            }
        }

        StringBuffer sql = new StringBuffer();

        sql.append("select a.sourceType, a.sourceId from packt as a ");
        sql.append("where a.hId != " + id + " and beId = " + beId);

        // AND binds tighter than OR, giving (dn and id in dnList) or (siso and id in siList). The
        // outer parentheses keep the hId and beId filters on both branches.
        sql.append(" and (a.sourceType = 'dn' and a.sourceId in (" + dnList.toString() + ")");
        sql.append(" or a.sourceType = 'siso' and a.sourceId in (" + siList.toString() + "))");

        SqlTable myTable = CawDs.getSqlResult(sql.toString());

        if (myTable != null && myTable.size() > 0) {
            final String[] keys = new String[] { "sourceType", "sourceId" };

            // Keyed on sourceType plus sourceId, the same key built from each packt row below, so
            // the type must match as well as the id.
            TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(myTable) {

                @Override
                public String getIndexKey() {
                    return MacUtil.getKeyStr(src, srcRow, keys);
                }
            };
            myTableIndex.action();

            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.packWarning"));

            for (int i = 1; i <= packt.size(); i ++) {
                int myIndex = myTableIndex.seek(MacUtil.getKeyStr(packt, i, keys));

                // A positive seek means another packing list already uses this source. Only the
                // sourceId cell of that row is marked.
                if (myIndex > 0) {
                    MsgLocator ltor = new MsgLocator("packt", "sourceId");
                    ltor.setRow(i);
                    msg.addLocators(ltor);
                }

            }

            return msg;
        }

        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, checkOrder = 220)
    public CheckMsg calcTtlCtn(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        SqlTable packt = entity.getData("packt");

        List<Integer> ctnList = new ArrayList<>();

        for (int i = 1; i <= packt.size(); i++) {
            int ectn = packt.getInteger(i, "ectn");
            int sctn = packt.getInteger(i, "sctn");

            // Rows with a zero start or end, or with the end before the start, are skipped.
            if (ectn == 0 || sctn == 0 || ectn < sctn) {
                // invalid record
            } else {
                for (int ctnNo = sctn; ctnNo <= ectn; ctnNo++) {
                    // The contains test makes a carton shared by overlapping ranges count once.
                    if (!ctnList.contains(ctnNo))
                        ctnList.add(ctnNo);
                }
            }
        }

        mainData.setValue(1, "tctn", ctnList.size());
        return null;
    }
}
