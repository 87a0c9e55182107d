package com.zaldator.erp.core.share.interfaces.restful;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Mobile REST API. Most inputs arrive as HTTP headers rather than query parameters. This includes
 * the whole jsonContact payload of the POST, so clients must set headers.
 */
@Path("erp/merpPhone")
public interface CoreMerpPhoneRestful {

    /**
     * 3.1.	getModuleSetting
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param tranType  模板类型
     * @param deciOnly  是否需要小数点？
     */
    @GET
    @Path("getModuleSetting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetModuleSetting(@HeaderParam("beList") String beList, @HeaderParam("tranType") String tranType, @HeaderParam("deciOnly") boolean deciOnly);

    /**
     * 3.2	getOfflineSetting
     * Http Method: [GET]
     *
     * @param tranType  模板类型
     */
    @GET
    @Path("getOfflineSetting")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetOfflineSetting(@HeaderParam("tranType") String tranType);

    /**
     * 4.1.	getCusList
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param keyword  Customer code or Customer Name
     * @param paging  当前页数, 页尺寸, 例子  “1,15”
     * @param sorting  FieldName “+” Sort “+” FieldName
     * @param tranType  模板类型
     */
    @GET
    @Path("getCustomer")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetCusList (@HeaderParam("beList") String beList, @HeaderParam("keyword") String keyword, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting, @HeaderParam("tranType") String tranType);

    /**
     * 4.2	getCusInfo
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param cusId  Customer Id
     * @param tranType  模板类型
     */
    @GET
    @Path("getCustomer/{cusId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetCusInfo(@HeaderParam("beList") String beList, @PathParam("cusId") long cusId, @HeaderParam("tranType") String tranType);

    /**
     * 5.1	getVenList
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param keyword  Customer code or Customer Name
     * @param paging  当前页数, 页尺寸, 例子  “1,15”
     * @param sorting  FieldName “+” Sort “+” FieldName
     * @param tranType  模板类型
     */
    @GET
    @Path("getVendor")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetVenList (@HeaderParam("beList") String beList, @HeaderParam("keyword") String keyword, @HeaderParam("paging") String paging, @HeaderParam("sorting") String sorting, @HeaderParam("tranType") String tranType);

    /**
     * 5.2	getVenInfo
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param venId  Vendor Id
     * @param tranType  模板类型
     */
    @GET
    @Path("getVendor/{venId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetVenInfo(@HeaderParam("beList") String beList, @PathParam("venId") long venId, @HeaderParam("tranType") String tranType);

    /**
     * 4.7	addCusContact
     * Http Method: [POST]
     *
     * @param beId  客户所属企业编号
     * @param cusId  客户档案ID
     *
     * @param jsonContact  需要添加客户的名字{"code","name","address1","2","3","4","etntitle","title","custpre":"Mr.","phone","fax","email"}
     */
    @POST
    @Path("addCusContact/{cusId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsAddCusContact(@HeaderParam("beId") long beId, @PathParam("cusId") long cusId, @HeaderParam("jsonContact") String jsonContact);
}
