package com.zaldator.erp.core.share.interfaces.restful.util;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("erp/query")
public interface ErpQueryRestful {

    /**
     * check m_Table by searchName & id (unit, dpt, pos, loc, cli, sup)
     * @return 0:正常 1:不存在 2:已無效
     */
    @GET
    @Path("blackstatus/{searchName}")
    @Produces("application/json")
    @Consumes("application/json")
    Response efe_check_cli_status (@PathParam("searchName") String searchName,
                                   @QueryParam("id") long id);

    /**
     * check m_Be.status
     * @return 0:正常 1:不存在 2:已停用
     */
    @Deprecated
    @GET
    @Path("bestatus/{beId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response efe_check_be_status (@PathParam("beId") long beId);

    /**
     * check m_Loc.status
     * @param id: m_Loc id
     * @return 0:正常 1:不存在 2:已停用
     */
    @Deprecated
    @GET
    @Path("locstatus/{id}")
    @Produces("application/json")
    @Consumes("application/json")
    Response efe_check_loc_status (@PathParam("id") long id);

    /**
     * check m_TranType.status
     * @param id: m_TranType id
     * @return 0:正常 1:不存在 2:已停用
     */
    @Deprecated
    @GET
    @Path("loctypestatus/{id}")
    @Produces("application/json")
    @Consumes("application/json")
    Response efe_check_loctype_status (@PathParam("id") long id);

    /**
     * get exchange rate for specified localCurrency,foreignCurrency and specified date
     * @param id: m_Ex id
     * @param localCurrencyId:  local currencyId
     * @param foreignCurrencyId: foreign currencyId
     * @param tDate: yyyyMMdd date
     * @return exchange rate
     */
    @GET
    @Path("getRate")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetRate(@HeaderParam("uId") long id, @HeaderParam("curId") long localCurrencyId,
                       @HeaderParam("domCurId") long foreignCurrencyId, @HeaderParam("tDate") String tDate);

    /**
     * get exchange rates for several currencies, foreignCurrency and specified date
     * @param id: m_Ex id
     * @param curIdsStr: currency ids
     * @param foreignCurrencyId: foreign currencyId
     * @param tDate: yyyyMMdd date
     * @return exchange rate
     */
    @Deprecated
    @GET
    @Path("getRateMulti")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetRateMulti(@HeaderParam("uId") long id, @HeaderParam("curIds") String curIdsStr,
                            @HeaderParam("domCurId") long foreignCurrencyId, @HeaderParam("tDate") String tDate);

    /**
     * 押金取得
     * @param AIId：cliId | supId | empId
     * @param AIType: "CLI" or "SUP" or "EMP"
     * @param  beId
     * @param  uId
     * @param  sourceId: 來源單據transaction type
     * @param  moduleFrom: 來源單據moduleName
     * @param  tDate
     * @param  orderList
     * @param  loadGroupCo
     * @param  arapAlloType
     */
    @Deprecated
    @GET
    @Path("/getDepositReceipt/{beId}/{uId}/{AIId}/{sourceId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetDepositReceipt(@PathParam("beId") long beId,
                                 @PathParam("uId") long uId,
                                 @HeaderParam("AIType") String AIType,
                                 @PathParam("AIId") long AIId,
                                 @PathParam("sourceId") long sourceId,
                                 @HeaderParam("tDate") String tDate,
                                 @HeaderParam("orderList") String orderList,
                                 @HeaderParam("moduleFrom") String moduleFrom,
                                 @HeaderParam("loadGroupCo") boolean loadGroupCo,
                                 @HeaderParam("arapAlloType") String arapAlloType);

    /**
     * 取餘額
     * @param AIId：cliId | supId | empId
     * @param AIType: "CLI" or "SUP" or "EMP"
     * @param uId: 動態對應物件 "rpt_arap_alloc_post_tran_2"
     * @param sTranId: 動態對應物件 當前transaction type
     * @param  beId
     * @param moduleFrom: 來源單據moduleName
     * @param  tDate
     * @param  loadGroupCo
     * @return result with balance
     */
    @Deprecated
    @GET
    @Path("/getDepositLeft/{beId}/{uId}/{AIId}/{sTranId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsGetDepositLeft(@PathParam("beId") long beId,
                              @PathParam("uId") long uId,
                              @HeaderParam("AIType") String AIType,
                              @PathParam("AIId") long AIId,
                              @PathParam("sTranId") long sTranId,
                              @HeaderParam("moduleFrom") String moduleFrom,
                              @HeaderParam("tDate") String tDate,
                              @HeaderParam("loadGroupCo") boolean loadGroupCo);

    /**
     * check Doc Type status
     * @param doctypeId
     * @return 0:正常 2:不存在 1:已停用
     */
    @Deprecated
    @GET
    @Path("doctypestatus/{doctypeId}")
    @Produces("application/json")
    @Consumes("application/json")
    Response efe_check_doctype_status (@PathParam("doctypeId") long doctypeId);

    /**
     * get group company data list
     * @param id: cliId or supId
     * @param loadGpCoData: -1 OFF(重載公司), 0 DEFAULT, 1 ON(無father就退回自己)
     * @return result with group company data list
     */
    @GET
    @Path("getGroupCli")
    @Produces("application/json")
    @Consumes("application/json")
    Response efe_get_group_cli (@HeaderParam("cliType") String cliType,
                                @HeaderParam("cliId") long id,
                                @HeaderParam("loadGpCoData") int loadGpCoData);

    /**
     * 相關表資料的狀態(updatable)
     * @param id : tableName's id
     * @param refTable : tableName(to be checked)
     * @param column : column in tableName(to be checked)
     * @return : -1 無設定column, 0 正常, 1已缺失, 2大於單據日期數據已變更
     */
    @Deprecated
    @GET
    @Path("/fkdatastatus/{id}/{refTable}/{column}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsCheckFkdata(@PathParam("id") long id,
                           @PathParam("refTable") String refTable,
                           @PathParam("column") String column);

    /**
     * 單據流水數據的狀態
     * @param id : tableName's id
     * @param tableList : bstables($)'s String
     * @return : true 不存在 false正常
     */
    @Deprecated
    @GET
    @Path("/bsflowstatus/{id}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsCheckBsFlow(@PathParam("id") long id,
                           @HeaderParam("tableList") String tableList);

    /**
     * cliId comes in as a header string, not as a long like in efe_get_group_cli.
     */
    @Deprecated
    @GET
    @Path("checkChildCompanyUse/{cliType}")
    @Produces("application/json")
    @Consumes("application/json")
    Response wsCheckChildCompanyUse(@PathParam("cliType") String cliType,
                                    @HeaderParam("cliId") String cliIdStr);

}
