/*
 * Recomputes invup on the apt, prett and ant line tables in one SQL batch. It then loads each AN,
 * PRET and PI document by id through the entity service and runs two of the statements the stock
 * checker builds for it. Last, it marks allstock rows up to each entity's stkClosed date as
 * frozen. The entity service is looked up before any SQL, and the system user is set on the
 * context between the batch and the loads. run returns the ctn read back from the batch, or -1
 * when a later step throws.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.naming.NamingException;

/**
 * Recalculates invup for AN, PRET and PI lines and refreshes their stock records.
 */
public class InvupDataFix5 extends DataFixAdapter {

    @Override
    public DataFix.RangeType getRange() {
        return DataFix.RangeType.After_Jboss_StartUp;
    }

    @Override
    public int run() {
        // The stock rows are refreshed through the entity service. Without it the fix stops before
        // it changes anything and fails, so that it is run again at the next start.
        CawEntityCurdAction curdEJB;
        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
        int count = 0;
        try {
            // Collects three updates and a row count query into one string that is sent as a
            // single batch.
            StringBuilder sb = new StringBuilder();
            DdTable ddt = CawGlobal.getDDTable("ant");
            // The statements read preTaxUp only when the ant table's dictionary lists it, and then
            // take preTaxUp over up where the entity has useVat = 1. Otherwise up is used whatever
            // useVat is. The check looks at ant alone but decides the form for all three tables.
            if (ddt != null && ddt.getColumn().containsKey("preTaxUp")) {
                // Example with useVat = 1, enableBuyXGetY = 1, preTaxUp 10, qty1 12, qty 10, disc
                // 5 and ucDeci 2: 10 * 12 * 0.95 / 10 = 11.40. With enableBuyXGetY = 0, qty1 is
                // replaced by qty, so invup is just the price less discount. The qty != 0 filter
                // keeps the division off zero quantities, and those rows keep their old invup.
                sb.append(" update apt a, mainstkconf b, befile c set a.invup = round(if(c.useVat = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
                sb.append(" update prett a, mainstkconf b, befile c set a.invup = round(if(c.useVat = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
                sb.append(" update ant a, mainstkconf b, befile c set a.invup = round(if(c.useVat = 1, a.preTaxUp, a.up) * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
            } else {
                // Same formula without preTaxUp; for example, up 8, qty 4 and disc 25 give 8 * 4 *
                // 0.75 / 4 = 6.00 at two decimals.
                sb.append(" update apt a, mainstkconf b, befile c set a.invup = round(a.up * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
                sb.append(" update prett a, mainstkconf b, befile c set a.invup = round(a.up * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
                sb.append(" update ant a, mainstkconf b, befile c set a.invup = round(a.up * if(c.enableBuyXGetY = 1, a.qty1, a.qty) * (1 - a.disc / 100) / a.qty, b.ucDeci) where a.beId = b.beId and a.beId = c.beId and a.qty != 0;");
            }
            // ROW_COUNT() reports the rows changed by the statement just before it, here the ant
            // update, so ctn does not include the apt or prett changes.
            sb.append(" select row_count() as ctn");

            // The batch runs here, before the document loops. Its result is held until the end, so
            // the count is only read once every later step has finished without an exception.
            SqlTable chkTable = CawDs.getSqlResult(sb.toString());

            UserDto sysUser = CawGlobal.getSysUser();
            // Sets the system user on the context before the entity loads, which run under the
            // current user.
            CawContext.setUser(sysUser);
            // When the lookup returned null, the stock refresh is skipped, but the frozen update
            // below still runs.
            if (curdEJB != null) {
                //do AN
                SqlTable mainan = CawDs.getSqlResult("select a.id from mainan a where id > 0;");
                if (mainan != null && mainan.size() > 0) {
                    // Iterating a SqlTable yields row numbers, which getLong then reads by column
                    // name.
                    for(int i:mainan){
                        String moduleName = "an";
                        SeReadParam readParam = new SeReadParam(moduleName);
                        readParam.setEntityId(mainan.getLong(i, "id"));
                        // A null result, or a result without an entity, skips the document without
                        // a message.
                        EntityResult entityResult = curdEJB.loadEntity(readParam);
                        SqlEntity entity = null;
                        if (entityResult != null) {
                            entity = entityResult.getEntity();
                        }
                        if(entity != null){
                            // beId comes from row 1 of the main data and picks the module's
                            // inventory configuration, which getEffectiveConf combines with the
                            // entity.
                            long beId = entity.getMainData().getLong(1, "beId");
                            SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(beId, moduleName));
                            // upallstk returns an Object. Only a List of at least six SQL strings
                            // is used, and only entries 0 and 3 of it run, each as its own update.
                            // For any other result, nothing runs here for this document.
                            Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
                            if(object instanceof List){
                                List<String> sqlList = (List<String>)object;
                                if(sqlList.size() >= 6){
                                    CawDs.runUpdate(sqlList.get(0));
                                    CawDs.runUpdate(sqlList.get(3));
                                }
                            }
                        }
                    }
                }

                //do PRET
                SqlTable mainpret = CawDs.getSqlResult("select a.id from mainpret a where id > 0;");
                if (mainpret != null && mainpret.size() > 0) {
                    for(int i:mainpret){
                        String moduleName = "pret";
                        SeReadParam readParam = new SeReadParam(moduleName);
                        readParam.setEntityId(mainpret.getLong(i, "id"));
                        EntityResult entityResult = curdEJB.loadEntity(readParam);
                        SqlEntity entity = null;
                        if (entityResult != null) {
                            entity = entityResult.getEntity();
                        }
                        if(entity != null){
                            long beId = entity.getMainData().getLong(1, "beId");
                            SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(beId, moduleName));
                            Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
                            if(object instanceof List){
                                List<String> sqlList = (List<String>)object;
                                if(sqlList.size() >= 6){
                                    CawDs.runUpdate(sqlList.get(0));
                                    CawDs.runUpdate(sqlList.get(3));
                                }
                            }
                        }
                    }
                }

                //do PI
                SqlTable maintap = CawDs.getSqlResult("select a.id from maintap a where id > 0;");
                if (maintap != null && maintap.size() > 0) {
                    for(int i:maintap){
                        String moduleName = "pi";
                        SeReadParam readParam = new SeReadParam(moduleName);
                        readParam.setEntityId(maintap.getLong(i, "id"));
                        EntityResult entityResult = curdEJB.loadEntity(readParam);
                        SqlEntity entity = null;
                        if (entityResult != null) {
                            entity = entityResult.getEntity();
                        }
                        if(entity != null){
                            long beId = entity.getMainData().getLong(1, "beId");
                            SqlTable stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(beId, moduleName));
                            Object object = StockCheckerUtil.upallstk(moduleName, entity, stockconf);
                            if(object instanceof List){
                                List<String> sqlList = (List<String>)object;
                                if(sqlList.size() >= 6){
                                    CawDs.runUpdate(sqlList.get(0));
                                    CawDs.runUpdate(sqlList.get(3));
                                }
                            }
                        }
                    }
                }
            }
            // Runs after the loops whether or not the stock refresh happened. It sets frozen = 1
            // on every an, pret and pi allstock row dated on or before its entity's stkClosed.
            CawDs.getSqlResult(" update allstock a, befile b set a.frozen = 1 where a.beId = b.beId and a.tDate <= b.stkClosed and a.tranType in ('an', 'pret', 'pi'); ");
            // An empty or null result leaves count at 0.
            if (chkTable != null && chkTable.size() > 0) {
                count = ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
            }
        } catch (Exception e) {
            CawLog.error(e);
            count = -1;
        }
        return count;
    }
}
