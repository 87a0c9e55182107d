/*
 * Runs save and delete checks for chacc account rows; each public method carries an @EntityCheck
 * annotation that names its stage (BEFORE, SAVING or AFTER), its operation and, for some, a
 * checkOrder. Before a save, checks fill derived fields on row 1 of the main data (groupAcc,
 * accLvl, topUpLvlAccId) and return CheckMsg errors for an invalid parent, opening account,
 * adjExAcc or profitLoss setting. Checks pass state through param.getJsonParam(): updatetopParent
 * stores old_topParentAccId and new_topParentAccId, and updateUpLvlAccAfter reads them to queue
 * SQL in getSqlAfter. Helpers collect updateCacheAccIds, which the AFTER checks use to reload the
 * account cache and send a cluster event, and the account tree is then regenerated through an EJB
 * lookup.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.cluster.ErpCacheLib;
import com.zaldator.erp.core.ejb.eao.bean.ChaccFkUtil;
import com.zaldator.erp.core.share.interfaces.local.AccountTreeLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Declares no fields, so checks share state only through the parameter's JSON map, its before and
 * after SQL lists, the entity row and the database.
 */
public class ChaccChecker {

    /**
     * Sets groupAcc before save: a new record (id 0) is forced to false, and an existing record
     * becomes true when any chacc row names it as upLvlAccId. When an existing record has no
     * child, the submitted value is kept.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 20)
    public CheckMsg resetValue(SeSaveParam param) {
        if (param.getSqlEntity() != null) {
            SqlTable mainData = param.getSqlEntity().getMainData();
            if (mainData != null && mainData.size() > 0) {
                // Only the first row of the main data is read; row indices start at 1 here and in
                // every check below.
                long id = mainData.getLong(1, "id");
                if(id == 0) {
                    mainData.setValue(1, "groupAcc", false);
                }else {
                    // Only the row count matters; the selected columns are never read.
                    SqlTable child = CawDs.getResult("select id, code from chacc where upLvlAccId = " + id + ";");
                    if(child != null && child.size() > 0) {
                        mainData.setValue(1, "groupAcc", true);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Rejects a save whose code already exists on another row of the module's main table with the
     * same coaSetId. An empty code, or an entity without a code field, passes; the error locator
     * points at the code field of this record's id.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg checkDupCode(SeCurdParam param) {
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        long id = data.getLong(1, "id");
        if (data.getField("code") != null) {
            String code = data.getString(1, "code");
            if (StringLib.isEmpty(code)) {
                return null;
            }
            boolean dup = false;
            // coaSetId is read as text because isFieldDup quotes every value; for example, code A1
            // and coaSetId 3 match rows where code='A1' and coaSetId='3'.
            String coaSetId = data.getValueStr(1, "coaSetId");
            dup = isFieldDup(param.getModuleInfo(), id, new String[]{"code", "coaSetId"}, new String[]{code, coaSetId});
            if (dup) {
                CheckMsg msg = CheckMsgLib.createMsg(CawError.DUP_CODE, CawGlobal.getMess("codeIsDup"));
                msg.setInfo_desc(CawGlobal.getMess("codeIsDup"));
                MsgLocator locator = new MsgLocator(entity.getMainTableName(), "code");
                locator.setId(id);
                msg.getLocators().add(locator);
                return msg;
            }
        }
        return null;
    }

    /**
     * Keeps the account flags mutually exclusive, testing rules in a fixed order. adjExAcc
     * excludes bankAcc, cashAcc, profitLoss, needReval, both isCorrAcc flags and a non-zero curId;
     * profitLoss excludes the same set, with adjExAcc in place of itself; needReval excludes only
     * the two isCorrAcc flags. A later rule runs only if the earlier ones found nothing, so at
     * most one message comes back.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkAccTypeSetting(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        CheckMsg msg = checkAccTypeSetting(entity, "adjExAcc", new String[] {"bankAcc", "cashAcc", "profitLoss", "needReval", "isCorrAccAP", "isCorrAccAR", "curId"});
        if(msg == null) {
            msg = checkAccTypeSetting(entity, "profitLoss", new String[] {"bankAcc", "cashAcc", "adjExAcc", "needReval", "isCorrAccAP", "isCorrAccAR", "curId"});
        }
        if(msg == null) {
            msg = checkAccTypeSetting(entity, "needReval", new String[] {"isCorrAccAP", "isCorrAccAR"});
        }
        return msg;
    }

    /**
     * Tests one trigger flag against a list of fields and stops at the first conflict. curId
     * counts as set when it is non-zero; other fields are read as booleans. The message has empty
     * text and two locators, trigger first. Example: adjExAcc true, bankAcc false, cashAcc true
     * gives a message located at adjExAcc and cashAcc, and the remaining fields are not checked.
     */
    private CheckMsg checkAccTypeSetting(SqlEntity entity, String triggerField, String[] checkFileds) {
        SqlTable data = entity.getMainData();
        if (data.getBoolean(1, triggerField)) {
            for (int i = 0; i < checkFileds.length; i++) {
                if ((checkFileds[i].equals("curId") && data.getLong(1, "curId") != 0) || data.getBoolean(1, checkFileds[i])) {
                    CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                    msg.getLocators().add(new MsgLocator(entity.getMainTableName(), triggerField));
                    msg.getLocators().add(new MsgLocator(entity.getMainTableName(), checkFileds[i]));
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Validates the parent and the children before save and collects every error instead of
     * stopping at the first. A parent must exist, share coaSetId, be neither profitLoss nor
     * adjExAcc, and have the same accNatureId, and the link must not form a cycle. For an existing
     * account, the first child whose accNatureId differs adds one error.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100)
    public List<CheckMsg> checkUpLvlAccount(SeCurdParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        // Non-save parameters get null rather than an empty list; every other exit returns the
        // list.
        if (!(param instanceof SeSaveParam)) {
            return null;
        }

        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        if (data == null) {
            return msgs;
        }
        long id = data.getLong(1, "id");
        long upLvlAccId = data.getLong(1, "upLvlAccId");
        // The topUpLvlAccId submitted in the row decides which tree checkDeadLoop scans.
        long o_topUpLvlAccId = data.getLong(1, "topUpLvlAccId");
        long coaSetId = data.getLong(1, "coaSetId");
        long accNatureId = data.getLong(1, "accNatureId");
        // An upLvlAccId of 0 marks a top-level account and skips the parent and cycle checks.
        if(data.size() > 0 && upLvlAccId != 0) {
            SqlTable upLvlAccInfo = getAccInfo(upLvlAccId);
            if (upLvlAccInfo != null && upLvlAccInfo.size() > 0) {
                if(upLvlAccInfo.getLong(1, "coaSetId") != coaSetId || upLvlAccInfo.getBoolean(1, "profitLoss") || upLvlAccInfo.getBoolean(1, "adjExAcc")) {
                    CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.pAccInvalid1"));
                    validError.setInfo_desc(CawGlobal.getMess("ce01_core.pAccInvalid1"));
                    validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "upLvlAccId"));
                    msgs.add(validError);
                }
                if(upLvlAccInfo.getLong(1, "accNatureId") != accNatureId) {
                    CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.pAccInvalid5"));
                    validError.setInfo_desc(CawGlobal.getMess("ce01_core.pAccInvalid5"));
                    validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "upLvlAccId"));
                    msgs.add(validError);
                }
            } else {
                CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.pAccInvalid1"));
                validError.setInfo_desc(CawGlobal.getMess("ce01_core.pAccInvalid1"));
                validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "upLvlAccId"));
                msgs.add(validError);
            }

            //deadLoop check
            boolean isDeadLoop = checkDeadLoop(id, upLvlAccId, o_topUpLvlAccId);
            if(isDeadLoop) {
                CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.pAccInvalid6"));
                validError.setInfo_desc(CawGlobal.getMess("ce01_core.pAccInvalid6"));
                validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "upLvlAccId"));
                msgs.add(validError);
            }

        }
        // Child checks need a stored id; a new record with id 0 has no children to compare.
        if(id > 0) {
            SqlTable lowerChacc = CawDs.getResult("select id from chacc where id > 0 and upLvlAccId = " + id + ";");
            if(lowerChacc != null && lowerChacc.size() > 0) {
                // Iterating the SqlTable yields row indices; each child's accNatureId comes from
                // getAccInfo, not from this query.
                for(int i : lowerChacc) {
                    long lowerChaccId = lowerChacc.getLong(i, "id");
                    SqlTable lowerChaccInfo = getAccInfo(lowerChaccId);
                    if(lowerChaccInfo != null && lowerChaccInfo.size() > 0 &&
                            lowerChaccInfo.getLong(1, "accNatureId") != accNatureId) {
                        CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.pAccInvalid5"));
                        validError.setInfo_desc(CawGlobal.getMess("ce01_core.pAccInvalid5"));
                        msgs.add(validError);
                        // Only one nature-mismatch message is added, however many children differ,
                        // and it has no locator.
                        break;
                    }

                }
            }
        }
        return msgs;
    }

    /**
     * Validates openAccId. The referenced account must exist, share coaSetId and be neither
     * profitLoss nor adjExAcc. Separately, the account being saved may set an opening account only
     * when the accnatureconfigt row for its accNatureId has closingStockType, and only if the
     * account itself is neither profitLoss nor adjExAcc.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 110)
    public List<CheckMsg> checkOpenStockAcc(SeCurdParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!(param instanceof SeSaveParam)) {
            return null;
        }

        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        if (data == null) {
            return msgs;
        }
        long openStockAccId = data.getLong(1, "openAccId");
        long coaSetId = data.getLong(1, "coaSetId");
        if(data.size() > 0 && openStockAccId != 0) {
            SqlTable openStockInfo = getAccInfo(openStockAccId);
            if (openStockInfo != null && openStockInfo.size() > 0) {
                if(openStockInfo.getLong(1, "coaSetId") != coaSetId || openStockInfo.getBoolean(1, "profitLoss") || openStockInfo.getBoolean(1, "adjExAcc")) {
                    CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.openStockAccInvalid1"));
                    validError.setInfo_desc(CawGlobal.getMess("ce01_core.openStockAccInvalid1"));
                    validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "openAccId"));
                    msgs.add(validError);
                }
            } else {
                CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.openStockAccInvalid1"));
                validError.setInfo_desc(CawGlobal.getMess("ce01_core.openStockAccInvalid1"));
                validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "openAccId"));
                msgs.add(validError);
            }
        }
        boolean isClosingStockType = false;
        // This lookup runs even when openAccId is 0, but its result is only used when openAccId is
        // set; a missing config row leaves isClosingStockType false.
        SqlTable accNatureDetail = CawDs.getSqlResult("select closingStockType from accnatureconfigt where id =" +
                data.getLong(1, "accNatureId"));

        if(accNatureDetail != null && accNatureDetail.size() > 0) {
            isClosingStockType = accNatureDetail.getBoolean(1, "closingStockType");

        }
        if(openStockAccId != 0) {
            // Example: openAccId 42 on an account whose nature has closingStockType 0 fails here,
            // even if account 42 passed the checks above.
            if (!isClosingStockType || data.getBoolean(1, "profitLoss") || data.getBoolean(1, "adjExAcc")) {
                // This message has empty main text; its wording is only in info_desc.
                CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                validError.setInfo_desc(CawGlobal.getMess("ce01_core.openAccInvalid"));
                validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "openAccId"));
                msgs.add(validError);
            }
        }
        return msgs;
    }

    /**
     * Derives accLvl before save: 1 for a top-level account, otherwise the parent's cached accLvl
     * plus one, so a parent at level 2 gives 3. If the parent is not in the cache, accLvl keeps
     * its submitted value. Never reports an error.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 150)
    public CheckMsg updateAccLvl(SeCurdParam param) {
        CheckMsg msg = null;
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();

        long upLvlAccId = data.getLong(1, "upLvlAccId");
        if (upLvlAccId != 0) {
            SqlTable parentAccLvl = MacUtil.getAccInfoCache(upLvlAccId);
            if (parentAccLvl != null && parentAccLvl.size() > 0) {
                data.setValue(1, "accLvl", parentAccLvl.getInteger(1, "accLvl") + 1);
            }
        }else {
            data.setValue(1, "accLvl", 1);
        }
        return msg;
    }

    /**
     * Returns one error, located at openAccId and carrying this record's id, when
     * checkOpeningAccValid finds the opening account unusable.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkOpeningAccount(SeCurdParam param) {
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        CheckMsg msg = null;
        if (data == null) {
            return msg;
        }
        long id = data.getLong(1, "id");
        long openAccId = data.getLong(1, "openAccId");
        long coaSetId = data.getLong(1, "coaSetId");
        boolean invalid = false;

        //check acc type invalid

        if(data.size() > 0 && openAccId != 0) {
            // True when the opening account has curId above 0, is a group account, or belongs to
            // another coaSetId.
            invalid = checkOpeningAccValid(param.getModuleInfo(), id, openAccId, coaSetId);
            if (invalid) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.openAccInvalid"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.openAccInvalid"));
                MsgLocator locator = new MsgLocator(entity.getMainTableName(), "openAccId");
                locator.setId(id);
                msg.getLocators().add(locator);
                return msg;
            }
        }
        return msg;
    }

    /**
     * Allows at most one adjExAcc account per coaSetId. When the saved row sets adjExAcc, any
     * other row in the same coaSetId with adjExAcc = 1 produces an error whose text has %ACC
     * replaced by that row's code.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> checkadjExAccount(SeCurdParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        if (data == null) {
            return msgs;
        }
        long id = data.getLong(1, "id");
        boolean adjExAcc = data.getBoolean(1, "adjExAcc");
        long coaSetId = data.getLong(1, "coaSetId");
        if(data.size() > 0 && adjExAcc) {
            // An empty result means no other account in the coaSetId holds the flag.
            String code = checkAdjExAccValid(param.getModuleInfo(), id,coaSetId);
            if(!StringLib.isEmpty(code)) {
                String retMsg = CawGlobal.getMess("ce01_core.adjExAccInvalid").replace("%ACC", code);
                CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, retMsg);
                validError.setInfo_desc(retMsg);
                validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "adjExAcc"));
                msgs.add(validError);
            }
        }
        return msgs;
    }

    /**
     * Blocks clearing profitLoss on an existing account when the stored chacc row still has
     * profitLoss = 1 and the account appears in table t under a maint header with yearEndVoucher =
     * 1.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public List<CheckMsg> checkProfitLoss(SeCurdParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable data = entity.getMainData();
        if (data == null) {
            return msgs;
        }
        long id = data.getLong(1, "id");
        boolean profitLoss = data.getBoolean(1, "profitLoss");
        // New records (id 0), and saves that keep profitLoss set, skip the query; limit 1 is
        // enough because only existence is tested.
        if(id > 0 && !profitLoss) {
            SqlTable maint = CawDs.getSqlResult(
                    "select 1 from t a, chacc c, maint b " +
                    "where a.accId = " + id + " and a.accId = c.id and c.profitLoss = 1 and a.hId = b.id and b.yearEndVoucher = 1 limit 1");
            if(maint != null && maint.size() > 0) {
                String retMsg = CawGlobal.getMess("ce01_core.profitLossInvalid2");
                CheckMsg validError = CheckMsgLib.createMsg(CawError.FAILED_SAVE, retMsg);
                validError.setInfo_desc(retMsg);
                validError.getLocators().add(new MsgLocator(entity.getMainTableName(), "profitLoss"));
                msgs.add(validError);
            }
        }
        return msgs;
    }

    /**
     * Delete check that refuses to delete a group account. Otherwise it clears groupAcc on the
     * parent when the deleted account is that parent's only child.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkParent(SeDeleteParam param) {
        if (!(param instanceof SeDeleteParam)) {
            return null;
        }
        CheckMsg msg = null;
        long entityId = param.getEntityId();
        if(entityId == 0) {
            return null;
        }
        SqlTable isGroupAcc = getAccInfo(entityId);
        if(isGroupAcc != null && isGroupAcc.size() > 0) {
            // groupAcc from the cached row is compared numerically with 1.
            if(isGroupAcc.getValueNum(1, "groupAcc") == 1) {
                msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_core.pAccInvalid3"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.pAccInvalid3"));
                return msg;
            }
        }
        //check parent groupAcc Setting
        String mySql = getUpdateUpLvlAccBefore(entityId, 0, param);
        if(!"".equals(mySql)) {
            // The update is executed immediately during the BEFORE delete check, not queued as on
            // the save path.
            CawDs.getSqlResult(mySql);
        }

        return msg;
    }

    /**
     * Builds a select on the module's main table that excludes this row's id and requires each
     * field to equal its value; any returned row means a duplicate. Each value is quoted with
     * backslashes and single quotes doubled, so A'B becomes 'A''B'. Null or mismatched arrays
     * report no duplicate, and for a new record (id 0) every stored row is compared.
     */
    private boolean isFieldDup(Module module, long id, String[] field, String[] value) {
        if (field == null || value == null || field.length != value.length) {
            return false;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("select id from ").append(module.getMainTable());
        sb.append(" where id != ").append(id);
        for (int i = 0; i < field.length; i++) {
            sb.append(" and ").append(field[i]).append("='").append(value[i].replace("\\", "\\\\").replace("'", "''")).append("'");
        }
        SqlTable data = CawDs.getSqlResult(sb.toString());
        if (data != null && data.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides from cached account info whether the opening account is unusable: curId above 0,
     * groupAcc set, or a coaSetId different from the saved account's. An opening account not found
     * in the cache counts as usable.
     */
    private boolean checkOpeningAccValid(Module module, long id, long openAccId, long coaSetId) {
        StringBuffer sb = new StringBuffer();
        sb.append("select id from ").append(module.getMainTable()).append(" as a");
        sb.append(" where a.id = ").append(openAccId);
        sb.append(" and ((a.curId != 0) or (a.groupAcc = 1)or (a.coaSetId != " + coaSetId + " )) ");
        // The verdict comes only from this cached row.
        SqlTable data = getAccInfo(openAccId);

        if (data != null && data.size() > 0) {
            long curId = data.getLong(1, "curId");
            boolean groupAcc = data.getBoolean(1, "groupAcc");
            long openAccCoaSetId = data.getLong(1, "coaSetId");
            if (curId > 0 || groupAcc || openAccCoaSetId != coaSetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every account lookup in this class goes through MacUtil's cache; callers treat null or an
     * empty table as not found.
     */
    private SqlTable getAccInfo(long accId) {

        SqlTable data = MacUtil.getAccInfoCache(accId);

        return data;
    }

    /**
     * Tells whether making upLvlAccId the parent of id would form a cycle. It loads every account
     * whose topUpLvlAccId equals the given top, then builds for each a list of itself plus its
     * descendants, and flags the link when the new parent is in id's list. Example: chain 1←2←3,
     * ordered 3,2,1, gives 1:[1,2,3], so saving account 1 with parent 3 is flagged.
     */
    private boolean checkDeadLoop(long id, long upLvlAccId, long o_topUpLvlAccId) {
        boolean isInvalid = false;
        if(upLvlAccId != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(" select id , upLvlAccId, accLvl");
            sb.append(" from chacc");
            sb.append(" where topUpLvlAccId = ").append(o_topUpLvlAccId);
            SqlTable accountInfo = CawDs.getSqlResult(sb.toString());
            if(accountInfo != null && accountInfo.size() > 0) {
                // Ordering by accLvl is what places a row's children before it, where the inner
                // loop looks for them.
                MacSqlTableLib.changeOrder(accountInfo, new String[]{"accLvl"}, false);
                Map<Long, List<Long>> accountHir = new HashMap<>();
                for(int i = 1; i <= accountInfo.size(); i++) {
                    List<Long> subAccList = new ArrayList<>();
                    long curAccId = accountInfo.getLong(i, "id");
                    subAccList.add(curAccId);
                    for(int j = 1; j < i; j ++) {
                        long checkAccountId = accountInfo.getLong(j, "id");
                        // Rows before i already have lists, so each direct child's collected
                        // descendants are merged into the current list.
                        if(accountInfo.getLong(j, "upLvlAccId") == curAccId && accountHir.containsKey(checkAccountId)) {
                            List<Long> subsubAccList = accountHir.get(checkAccountId);
                            for(long accId : subsubAccList) {
                                subAccList.add(accId);
                            }
                        }
                    }
                    accountHir.put(curAccId, subAccList);
                }
                accountHir.entrySet().forEach(e -> System.out.println(e.getKey() + " : " + e.getValue()));
                // An account is always in its own list, so choosing itself as parent is also
                // flagged.
                if(accountHir.containsKey(id) && accountHir.get(id).contains(upLvlAccId)) {
                    isInvalid = true;
                }
            }
        }

        return isInvalid;
    }

    /**
     * Returns an update that sets groupAcc to 0 and increments irev on the account's stored
     * parent, but only when the parent differs from the new one and no other chacc row points to
     * it. Otherwise it returns an empty string. When an update is built, the old parent is also
     * queued for cache refresh.
     */
    private String getUpdateUpLvlAccBefore(long id, long upLvlAccId, SeCurdParam param) {
        StringBuffer sb = new StringBuffer();
        if(id == 0) {
            return "";
        }
        SqlTable o_upLvlAcc = getAccInfo(id);
        if(o_upLvlAcc != null && o_upLvlAcc.size() > 0) {
            // A stored parent of 0 has nothing to reset, and an unchanged parent still has this
            // account as a child.
            if(o_upLvlAcc.getLong(1, "upLvlAccId") != 0 && o_upLvlAcc.getLong(1, "upLvlAccId") != upLvlAccId) {
                long o_upLvlAccId = o_upLvlAcc.getLong(1, "upLvlAccId");
                // Looks for siblings other than this account still under the old parent; finding
                // none means the parent is left empty.
                SqlTable myTable = CawDs.getSqlResult("select 1 from chacc where chacc.id != " + id + " and chacc.upLvlAccId = " + o_upLvlAccId);
                if(myTable == null || myTable.size() <= 0) {
                    sb = new StringBuffer();
                    sb.append("update chacc ");
                    sb.append(" set chacc.groupAcc = 0 , chacc.irev = chacc.irev + 1");
                    sb.append(" where chacc.id = ").append(o_upLvlAccId);
                    addToReGenCacheParam(param, o_upLvlAccId);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns an update that sets groupAcc to 1 and increments irev on the new parent, unless its
     * cached groupAcc is already true, and queues that parent for cache refresh. The groupAcc != 1
     * condition stops irev from rising when the database row is already a group. A parent missing
     * from the cache is treated as not a group.
     */
    private String getUpdateUpLvlAccAfter(long id, long upLvlAccId, SeCurdParam param) {
        StringBuffer sb = new StringBuffer();

        if(upLvlAccId != 0) {
            boolean isGroupAcc = false;
            SqlTable accInfo = getAccInfo(upLvlAccId);
            if (accInfo != null && accInfo.size() > 0) {
                isGroupAcc = accInfo.getBoolean(1, "groupAcc");
            }
            if (!isGroupAcc) {
                sb = new StringBuffer();
                sb.append("update chacc ");
                sb.append(" set chacc.groupAcc = 1 , chacc.irev = chacc.irev + 1");
                sb.append(" where chacc.id = ").append(upLvlAccId);
                sb.append(" and chacc.groupAcc != 1; ");
                addToReGenCacheParam(param, upLvlAccId);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the code of the first other account in the same coaSetId with adjExAcc = 1, or an
     * empty string when none exists.
     */
    private String checkAdjExAccValid(Module module, long id, long coaSetId) {
        StringBuffer sb = new StringBuffer();
        sb.append("select id, code from ").append(module.getMainTable()).append(" as a");
        sb.append(" where a.id != ").append(id);
        sb.append(" and a.coaSetId = ").append(coaSetId);
        sb.append(" and a.adjExAcc = 1");
        SqlTable data = CawDs.getSqlResult(sb.toString());

        if (data != null && data.size() > 0) {
            return data.getString(1, "code");
        }
        return "";
    }

    /**
     * Same lookup as checkAdjExAccValid, but for accounts with profitLoss = 1.
     */
    private String checkProfitLossValid(Module module, long id, long coaSetId) {
        StringBuffer sb = new StringBuffer();
        sb.append("select id, code from ").append(module.getMainTable()).append(" as a");
        sb.append(" where a.id != ").append(id);
        sb.append(" and a.coaSetId = ").append(coaSetId);
        sb.append(" and a.profitLoss = 1");
        SqlTable data = CawDs.getSqlResult(sb.toString());

        if (data != null && data.size() > 0) {
            return data.getString(1, "code");
        }
        return "";
    }

    /**
     * Sets topUpLvlAccId before save and records the old and new tops in the JSON parameter for
     * updateUpLvlAccAfter. A top-level account is its own top; otherwise the parent's cached
     * topUpLvlAccId is copied. old_topParentAccId is stored only when the account is already
     * cached with a different parent.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg updatetopParent(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable data = entity.getMainData();
        long curAccId = data.getLong(1, "id");
        long upLvlAccId = data.getLong(1, "upLvlAccId");
        //save old account upLvlAcc in JsonParam
        SqlTable oldAccInfo = getAccInfo(curAccId);
        if(oldAccInfo != null && oldAccInfo.size() > 0) {
            if(oldAccInfo.getLong(1, "upLvlAccId") != upLvlAccId) {
                // Only the old top id is recorded; the old parent id is not.
                param.getJsonParam().put("old_topParentAccId", oldAccInfo.getLong(1, "topUpLvlAccId"));
            }
        }
        //get topParent
        if(upLvlAccId > 0) {
            SqlTable upLvlAccInfo = getAccInfo(upLvlAccId);
            // If the parent is not cached, neither the field nor new_topParentAccId is set.
            if (upLvlAccInfo != null && upLvlAccInfo.size() > 0) {
                long topParentAccId = upLvlAccInfo.getLong(1, "topUpLvlAccId");
                data.setValue(1, "topUpLvlAccId", topParentAccId);
                param.getJsonParam().put("new_topParentAccId", topParentAccId);
            }
        }else {
            // For a new top-level record curAccId is 0, so new_topParentAccId becomes 0;
            // updateUpLvlAccAfter later points it at the saved id.
            data.setValue(1, "topUpLvlAccId", curAccId);
            param.getJsonParam().put("new_topParentAccId", curAccId);
        }
        return msg;
    }

    /**
     * SAVING-stage check that queues follow-up statements in getSqlAfter. It marks the new parent
     * as a group, repairs a zero top for a top-level account, and rewrites top and level fields in
     * the old tree when the parent changed. When ChaccFkUtil reports a replacement is needed and
     * finds no conflict, it also queues the replacement SQL. A message from chkChaccReplaceDiff is
     * returned as is.
     */
    @EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg updateUpLvlAccAfter(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable data = entity.getMainData();
        long id = data.getLong(1, "id");
        long upLvlAccId = data.getLong(1, "upLvlAccId");
        long topUpLvlAccId = data.getLong(1, "topUpLvlAccId");
        int accLvl = data.getInteger(1, "accLvl");
        if(upLvlAccId != 0) {
            String mySql = getUpdateUpLvlAccAfter(id, upLvlAccId, param);
            if(!"".equals(mySql)) {
                param.getSqlAfter().add(mySql);
            }
        }
        // A zero new top comes from a new top-level record in updatetopParent; the id read from
        // the main row here makes the account its own top.
        if(param.getJsonParam().containsKey("new_topParentAccId") && param.getJsonParam().getLongValue("new_topParentAccId") == 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(" update chacc ");
            sb.append(" set chacc.topUpLvlAccId = ").append(id);
            sb.append(" where chacc.id = ").append(id);
            param.getSqlAfter().add(sb.toString());
            param.getJsonParam().put("new_topParentAccId", id);
        }

        // The key exists only when the parent of an already cached account changed.
        if(param.getJsonParam().containsKey("old_topParentAccId")) {
            long oldTopUpLvlAccId = param.getJsonParam().getLongValue("old_topParentAccId");
            long newTopUpLvlAccId = param.getJsonParam().getLongValue("new_topParentAccId");
            //update other accounts' top parent id and account level
            List<String> updateTopParentList = updateTopParentAccount(id, oldTopUpLvlAccId, newTopUpLvlAccId, param);
            for(String updateSql : updateTopParentList) {
                param.getSqlAfter().add(updateSql);
            }
            List<String> updateChildAccLvlList = updateChildAccountLvl(id, oldTopUpLvlAccId, accLvl, param);
            for(String updateSql : updateChildAccLvlList) {
                param.getSqlAfter().add(updateSql);
            }
        }

        //check upLvlAcc is changed
        String chkInfo = ChaccFkUtil.chkChaccReplaceNeed(id, upLvlAccId);
        if(!chkInfo.isEmpty()) {
            msg = ChaccFkUtil.chkChaccReplaceDiff(id, upLvlAccId);
            if (msg == null) {
                param.getSqlAfter().add(ChaccFkUtil.getChaccReplaceSql(id, upLvlAccId));
            }
        }
        return msg;
    }

    /**
     * For an existing account, queues in getSqlBefore the statement that clears groupAcc on a
     * parent left without children; new records (id 0) skip it.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg updateUpLvlAccBefore(SeSaveParam param) {
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable data = entity.getMainData();
        long id = data.getLong(1, "id");
        long upLvlAccId = data.getLong(1, "upLvlAccId");
        if(id != 0) {
            String mySql = getUpdateUpLvlAccBefore(id, upLvlAccId, param);
            if (!"".equals(mySql)) {
                param.getSqlBefore().add(mySql);
            }
        }
        return msg;
    }

    /**
     * Builds one update for each account in the given top tree, except accId, that has a parent.
     * Each update sets accLvl to the parent's accLvl plus one and bumps iRev, only where they
     * differ, and queues the account for cache refresh. Example: a child stored at level 4 under a
     * parent at level 2 becomes 3.
     */
    private List<String> updateChildAccountLvl(long accId, long topUpLvlAccId, int accLvl, SeCurdParam param) {
        List<String> updateList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();

        sb.append(" select id, accLvl, upLvlAccId ");
        sb.append(" from chacc");
        sb.append(" where topUpLvlAccId = ").append(topUpLvlAccId);
        sb.append(" and id != ").append(accId);
        SqlTable accountInfo = CawDs.getSqlResult(sb.toString());
        if(accountInfo != null && accountInfo.size() > 0) {
            // Rows are sorted by accLvl so the statements run in level order when getSqlAfter is
            // executed.
            MacSqlTableLib.changeOrder(accountInfo, new String[] {"accLvl"});
            for(int i = 1; i <= accountInfo.size(); i++) {
                if(accountInfo.getLong(i, "upLvlAccId") != 0) {
                    sb = new StringBuffer();
                    sb.append(" update chacc a, chacc b");
                    sb.append(" set a.accLvl = b.accLvl + 1 , a.iRev = a.iRev + 1");
                    sb.append(" where a.id = ").append(accountInfo.getLong(i, "id"));
                    sb.append(" and a.upLvlAccId = b.id ");
                    sb.append(" and a.accLvl != b.accLvl + 1 ");
                    updateList.add(sb.toString());
                    addToReGenCacheParam(param, accountInfo.getLong(i, "id"));
                }
            }
        }

        return updateList;
    }

    /**
     * For each account except accId that still has the old top and has a parent, builds an update
     * copying the parent's topUpLvlAccId where it differs, and queues the account for cache
     * refresh. No update statement is built unless both the old and new tops are positive.
     */
    private List<String> updateTopParentAccount(long accId, long oldTopUpLvlAccId, long newTopUpLvlAccId, SeCurdParam param) {
        List<String> updateList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        updateList.add(sb.toString());

        if(oldTopUpLvlAccId > 0 && newTopUpLvlAccId > 0) {
            //accounts of the old tree take over the top parent of their upper level account
            sb = new StringBuffer();
            sb.append(" select id, accLvl, upLvlAccId ");
            sb.append(" from chacc");
            sb.append(" where topUpLvlAccId = ").append(oldTopUpLvlAccId);
            sb.append(" and id != ").append(accId);
            SqlTable accountInfo = CawDs.getSqlResult(sb.toString());
            if (accountInfo != null && accountInfo.size() > 0) {
                // Sorting by accLvl orders the statements so that parents are grouped by level
                // ahead of the rows that copy from them in the same order.
                MacSqlTableLib.changeOrder(accountInfo, new String[]{"accLvl"});
                for (int i = 1; i <= accountInfo.size(); i++) {
                    if (accountInfo.getLong(i, "upLvlAccId") != 0) {
                        sb = new StringBuffer();
                        sb.append(" update chacc a, chacc b");
                        sb.append(" set a.topUpLvlAccId = b.topUpLvlAccId");
                        sb.append(" where a.id = ").append(accountInfo.getLong(i, "id"));
                        sb.append(" and a.upLvlAccId = b.id ");
                        sb.append(" and a.topUpLvlAccId != b.topUpLvlAccId ");
                        updateList.add(sb.toString());
                        addToReGenCacheParam(param, accountInfo.getLong(i, "id"));
                    }
                }
            }
        }
        return updateList;
    }

    /**
     * After save, reloads this account's cached info, sends COREACCOUNTINFO with its id to the
     * cluster, then does the same for the ids gathered in updateCacheAccIds.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg checkCache(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        long accId = entity.getMainData().getLong(1, "id");
        ErpCacheLib.reInitAccountInfo(accId);
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREACCOUNTINFO, ConvertLib.toString(accId));
        updateOtherCache(param, accId);
        return null;
    }

    /**
     * Delete counterpart of checkCache, keyed by the deleted entity id.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
    public CheckMsg checkAccountCacheDelete(SeDeleteParam param) {
        Long accId = param.getEntityId();
        ErpCacheLib.reInitAccountInfo(accId);
        CawClusterLib.callClusterEvent(ErpClusterEvent.COREACCOUNTINFO, ConvertLib.toString(accId));
        //update other account cache
        updateOtherCache(param, accId);
        return null;
    }

    /**
     * Joins the ids collected by addToReGenCacheParam into a comma-separated string and refreshes
     * them with one reInitAccountInfo call and one cluster event; for example, [5, 9] becomes
     * "5,9".
     */
    private void updateOtherCache(SeCurdParam param, long curAccId) {
        if (param.getJsonParam().containsKey("updateCacheAccIds")) {
            List<Long> cacheIds = (List<Long>) param.getJsonParam().get("updateCacheAccIds");
            if (cacheIds != null) {
                String strIds = "";
                for (long id : cacheIds) {
                    // No comma is added before the first id because strIds is still empty at that
                    // point.
                    strIds += (StringLib.isEmpty(strIds) ? "" : ",") + id;
                }
                if (!StringLib.isEmpty(strIds)) {
                    ErpCacheLib.reInitAccountInfo(strIds);
                    CawClusterLib.callClusterEvent(ErpClusterEvent.COREACCOUNTINFO, ConvertLib.toString(strIds));
                }
            }
        }

    }

    /**
     * Regenerates the account tree after save unless the JSON parameter contains EXTDATE_RUN_CHECK
     * or save_from_accountTree is true.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg resetAccTreeSave(SeSaveParam param) {
        if(!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK") && !ConvertLib.toBoolean(param.getJsonParam().getBooleanValue("save_from_accountTree"))) {
            runUpdateThreed(param.getEntityId());
        }
        return null;
    }

    @EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
    public CheckMsg resetAccTreeDelete(SeDeleteParam param) {
        // Unlike save, delete always regenerates the tree.
        runUpdateThreed(param.getEntityId());
        return null;
    }

    /**
     * Looks up the AccountTreeLocal EJB by JNDI name; when found, calls reGenAccTree and then
     * reGenSubAccDescCn with 0 and the account id. A failed lookup prints the stack trace and
     * skips regeneration without raising an error to the caller.
     */
    private void runUpdateThreed(long accId) {
        AccountTreeLocal ejb = null;
        try {
            ejb = JNDILocator.getInstance().lookupEJB("ce01_core/AccountTreeEJB",
                AccountTreeLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (ejb != null) {
            ejb.reGenAccTree(accId);
            ejb.reGenSubAccDescCn(0, accId);
        }
    }

    /**
     * Adds accId to the updateCacheAccIds list in the JSON parameter, creating the list on first
     * use. Duplicates are skipped, so each account is refreshed once; an existing list is changed
     * in place.
     */
    private void addToReGenCacheParam(SeCurdParam param, long accId) {
        List<Long> ids;
        if (param.getJsonParam().containsKey("updateCacheAccIds")) {
            ids = (List<Long>) param.getJsonParam().get("updateCacheAccIds");
        } else {
            ids = new ArrayList<>();
        }
        if (!ids.contains(accId)) {
            ids.add(accId);
            param.getJsonParam().put("updateCacheAccIds", ids);
        }
    }

    /**
     * Reads descSeparator from the account's coaset row and, for an account with a parent, the
     * full parent chacc row, then passes both with the main row to AccTreeUtil.genDescCn. A
     * missing coaset leaves the separator empty, and a top-level account passes null as parent.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 400)
    public CheckMsg genDescCn(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable chacc = entity.getMainData();
        SqlTable parentChacc = null;
        String separator = "";
        StringBuffer sb = new StringBuffer();

        //get coaSet
        sb.append("select id, descSeparator from coaset a where id = " + chacc.getLong(1, "coaSetId"));
        SqlTable data = CawDs.getSqlResult(sb.toString());
        if (data != null && data.size() > 0) {
            separator = data.getString(1, "descSeparator");
        }

        //get parentChacc
        if (chacc.getLong(1, "upLvlAccId") > 0) {
            sb = new StringBuffer();
            sb.append("select a.* from chacc a where id = " + chacc.getLong(1, "upLvlAccId"));
            parentChacc = CawDs.getSqlResult(sb.toString());
        }

        //do Actual Func
        AccTreeUtil.genDescCn(separator, chacc, parentChacc);
        return null;
    }

    /**
     * edit from ModuleChecker.checkIRevOfSaveData, ignored if import
     * */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 5,
            overrideMethod = "ModuleChecker.checkIRevOfSaveData")
    public CheckMsg checkIRevOfSaveData(SeCurdParam param) {
        // Either flag alone skips the check.
        if (param.getJsonParam().getBooleanValue("import_check") || param.getJsonParam().getBooleanValue("import_save")) {
            return null;
        }
        return MacCheckerUtil.checkIRevOfSaveData(param);
    }
}
