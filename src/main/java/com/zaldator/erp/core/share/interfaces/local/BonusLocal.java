package com.zaldator.erp.core.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.share.entity.BonusSaveObj;

import java.util.Date;
import java.util.List;

/**
 * Bonus point service. The getExpiryDetails results must keep the documented column order, because
 * callers read them by position. A bpId of zero or less means all BPs. Adjustments create a BonA
 * document. A null return from an adjustment means success; any other value carries the error. A
 * null SqlTable means there is no data.
 */
public interface BonusLocal {

    /**
     * get the available points and call return structure as requirement for such module:
     * @param beId: the id of the Business Entity
     * @param bpGroupId: the id of the BP Category Group
     * @param bpId: the id of the BP
     * @param currencyId: the id of the Currency
     * @param moduleName: the module name that request such function
     * @param uId: the id of the current user
     * @return {
     *      'names': 'Account+|+Balance',
     *      'data':  [
     *          ['Account Name A',1200.0],
     *          ['Account Name B',800.0],
     *          ['Account Name C',400.0],
     *      ]
     *  }
     */
    JSONObject getBalance(long beId, long bpGroupId, long bpId, long currencyId, String moduleName, String uId);

    /**
     * Save the Bonus Point when a transaction listened, and a BonA document will be created
     * @param bonusSaveObj
     * @return: a jsonObject that has been listened
     */
    JSONObject save(BonusSaveObj bonusSaveObj);

    /**
     * BP Point Account Adjustment: ex. To adjust the BP point from 100 to 50 point
     * Create a BonA document
     * The balance of all BPs point will become 50 point or greater (if the BP has the used point)
     * The effective period will not be affected
     * When login and shows the balance
     *
     * @param beId: the id of the Business Entity
     * @param bpId: the id of the BP
     * @param point: the difference of point ((-) means reduce while (+) means add)
     * @param docNo: the number of the new BonA document
     * @return: return null if save successfully, otherwise return the error message, or the error json
     */
    JSONObject saveBpPointAdjust(long beId, long bpId, double point, String docNo, long uId, long bpGroupId);

    /**
     * BP Effective Date Adjustment: ex. To change the effective period of all points that the BP has from today to 1 month later
     * Create a BonA document
     * The balance of all BPs point will not be affected
     * The effective period will become 1 month later
     * When login and shows the balance
     *
     * @param beId: the id of the Business Entity
     * @param bpId: the id of the BP
     * @param fromDate: the from date for the BP adjustment (if null, use the earliest date)
     * @param toDate: the to date for the BP adjustment (if null, use the latest date)
     * @param remark: ex. effective for 1 month
     * @param docNo: the value of the other doc which can be stored
     * @return: return null if save successfully, otherwise return the error msg or error json
     */
    JSONObject saveBpDateAdjust(long beId, long bpId, Date fromDate, Date toDate, String remark, String docNo, long uId, long bpGroupId);

    /**
     *  the structure must be as follow:
     *  ["Exp Dt", "Balance", "Valid Doc Dt", "Stop Dt", "Expiry", "Is Valid", "Group Id", "MCard ID", "BPGroup ID"]
     *  if the function listened ok, just return a SqlTable which includes the data which is same with the return structure above,
     *  if it can not return any data here, just return null
     *
     * @param beId: the id of the Business Entity
     * @param bpIdList: the ids of the BPs
     * @param date: the date for checking the value of bonus
     * @param bpGroupId: the id of the BP Category Group
     * @return a SqlTable which includes the data which has the structure above
     */
    SqlTable getExpiryDetails(long beId, List<Long> bpIdList, Date date, long bpGroupId);

    /**
     *  the structure must be as follow:
     *  ["Exp Dt", "Balance", "Valid Doc Dt", "Stop Dt", "Expiry", "Is Valid", "Group Id", "MCard ID", "BPGroup ID"]
     *  if the function listened ok, just return a SqlTable which includes the data which is same with the return structure above,
     *  if it can not return any data here, just return null
     *
     * @param beId: the id of the Business Entity
     * @param bpId: the id of the BP (if <= 0, will get all the BPs)
     * @param date: the date for checking the value of bonus
     * @param bpGroupId: the id of the BP Category Group
     * @return a SqlTable which includes the data which has the structure above
     */
    SqlTable getExpiryDetails(long beId, long bpId, Date date, long bpGroupId);

    /**
     * @param beId: the id of the Business Entity
     * @param bpId: the id of the BP (if <= 0, will get all the BPs)
     * @param date: the date for checking the value of bonus
     * @param bpGroupId: the id of the BP Category Group
     * @return the sum of the bonus
     */
    double getSum(long beId, long bpId, Date date, long bpGroupId);
}
