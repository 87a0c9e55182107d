package com.zaldator.erp.core.share.interfaces.restful;

import com.alibaba.fastjson.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Bonus REST API. Every call is a POST with a JSON body, so parameters are read from the body and
 * never from the URL. Errors are reported in the body through status, title and message fields,
 * and a request can still return data alongside them.
 */
@Path("erp/bonus")
public interface BonusRestful {
    /**
     * get the available points and call return structure as requirement for such module:
     * @param obj:
     *            {
     *              "beId": 我們的公司例: 112
     *              "cusId":customer Id 例: 123
     *              "orgDate":"開單日期 例:2019-05-21" ,
     *              "refDt":"参考日期 例:2019-05-21" ,
     *              "currency":基準貨幣 例: "HKD",
     *              "moduleName":module Info 提供module的姑爺info 例: "BonA"
     *              "uId":登錄人員例: 123456
     *             }
     * @return {
     *             "names": ["Source No.", "Balance", "Amount"],
     *             "data": [
     *                 ["Spent-So101012", 40, "Amount"],
     *                 ["Spent-So101021", 40, "Amount"],
     *                 ["Spent-So101155", 40, "Amount"]
     *             ],
     *             "status": "error",
     *             "title": "Warn!",
     *             "message": "You do not have sufficient balance!"
     *         }
     */
    @POST
    @Path("getBalance")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Response getBalance(JSONObject obj);

    /**
     * Save the Bonus Point when a transaction listened, and a BonA document will be created
     * @param bonusSaveObj
     * * @return
                {
                    "docId": 235
                    "status": "error",
                    "title": "Warn!",
                    "message": "You do not have sufficient balance!"
                }
     */
    @POST
    @Path("save")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response save(JSONObject bonusSaveObj);

    /**
     * BP Point Account Adjustment: ex. To adjust the BP point from 100 to 50 point
     * Create a BonA document
     * The balance of all BPs point will become 50 point or greater (if the BP has the used point)
     * The effective period will not be affected
     * When login and shows the balance
     *
     *   @param jsonObject
     *          {
     *              "beId": 14257221352287894,
     *              "bpId": 12345678,
     *              "point": 50.0,
     *              "remark": "my give to you",
     *              "uId": 151482537786064155,
     *              "bpGroupId": 123456,
     *          }
     */
    @POST
    @Path("pointAdjust")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response saveBpPointAdjust(JSONObject jsonObject);

    /**
     * BP Effective Date Adjustment: ex. To change the effective period of all points that the BP has from today to 1 month later
     * Create a BonA document
     * The balance of all BPs point will not be affected
     * The effective period will become 1 month later
     * When login and shows the balance
     *
     *  @param jsonObject
     *          {
     *              "beId": 14257221352287894,
     *              "bpGroupId": 1234567890,
     *              "bpId": 0,
     *              "fromDate": today,
     *              "toDate": -2,
     *              "remark": "effective for 1 month",
     *              "docNo": "Remark",
     *              "uId": 151482537786064155,
     *          }
     */
    @POST
    @Path("dateAdjust")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    Response saveBpDateAdjust(JSONObject jsonObject);

    /**
     * @param jsonObject
     *          {
     *              "beId": "主公司Id",
     *              "uId": "账户Id",
     *              "bPId": "BP ID",
     *              "currencyId": "currencyId",
     *              "fromDate": "YYYY-mm-dd",
     *              "toDate": "YYYY-mm-dd"
     *          }
     * @return  the structure must be as follow:
                 [“Exp Dt”, “Balance”, “Valid Doc Dt”, “Stop Dt”, “Expiry”, "Group Id", "MCard ID"]
     */
    @POST
    @Path("getBpMove")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getBpMove(JSONObject jsonObject);

    /**
     * @param jsonObject
     *          {
     *              "beId": "主公司Id",
     *              "uId": "账户Id",
     *              "bpGroupId": "BP ID",
     *              "bpId": "currencyId",
     *              "currencyId": "currencyId",
     *              "tranDate": "YYYY-mm-dd",
     *              "onlyPts": "true"
     *          }
     * @return  the structure must be as follow:
                 ["Exp Dt", "Balance", "Valid Doc Dt", "Stop Dt", "Expiry", "Is Valid", "Group Id", "MCard ID", "BPGroup ID"]
     */
    @POST
    @Path("getBpBal")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response getBpBal(JSONObject jsonObject);
}
