/*
 * Declares entity-check hooks an implementer can override, each tagged with an EntityCheck
 * annotation that gives its check type (delete or save), its range (deleting, before save or
 * saving) and its order, 1 or 99999. Every default body returns null, so an implementer only
 * overrides the stages it needs. The save hooks set actionBreaker to true, while the delete hooks
 * leave it unset. The deleting and saving hooks receive a Connection; the before-save hooks get
 * only the save parameters.
 */
package com.zaldator.erp.sho.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.message.CheckMsg;

import java.sql.Connection;
import java.util.List;

public interface CheckerTemplate {


    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 1)
    default CheckMsg deleteOperation(SeDeleteParam param, Connection conn){
        return null;
    }

    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 1)
    default List<CheckMsg> deleting_order_1(SeDeleteParam param, Connection conn){
        return null;
    }

    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 99999)
    default List<CheckMsg> deleting_order_99999(SeDeleteParam param, Connection conn){
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 1)
    default List<CheckMsg> beforeSaveOperation(SeSaveParam param){
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 1)
    default List<CheckMsg> before_save_order_1(SeSaveParam param){
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 99999)
    default List<CheckMsg> before_save_order_999999(SeSaveParam param){
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING, actionBreaker = true, checkOrder = 1)
    default List<CheckMsg> saving_order_1(SeSaveParam param, Connection connection){
        return null;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING, actionBreaker = true, checkOrder = 99999)
    default List<CheckMsg> saving_order_99999(SeSaveParam param, Connection connection){
        return null;
    }

    /**
     * Same range and order as saving_order_1 but returns a single message instead of a list.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING, actionBreaker = true, checkOrder = 1)
    default CheckMsg beforeSavingOperation(SeSaveParam param, Connection connection){
        return null;
    }

}
