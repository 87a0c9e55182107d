/*
 * Maps product price endpoints under erp/trdg/price. Two Java overloads named wsGetMultiProPrice
 * are routed separately by their paths. multiPro takes entity and client codes as query parameters
 * and is described by CawWsMethod metadata. The deprecated multi/{beId}/{date} takes numeric ids
 * from the path and headers. wsGetPropack reads its product list from a header, and each method
 * returns a Response with the implementation's JSON.
 */
package com.zaldator.erp.trdg.share.interfaces.restful;

import com.zaldator.core.share.annotation.CawWsMethod;
import com.zaldator.core.share.annotation.CawWsParam;
import com.zaldator.core.share.annotation.CawWsReturn;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("erp/trdg/price")
public interface ProPriceRestful {

    /**
     * The CawWsMethod block records inputs and output fields as annotation data only. Binding
     * still comes from the QueryParam annotations, so fields marked Required there are not
     * enforced by binding, and a missing module or beCode arrives as null. proInfo is a JSON array
     * sent as one query value, so the client must URL-encode it.
     */
    @GET
    @Path("multiPro")
    @CawWsMethod(info = "Get Pro Price",
            input = {
                    @CawWsParam(name = "module", type = "String", desc = "Module name.(Required)"),
                    @CawWsParam(name = "beCode", type = "String", desc = "Business Entity Code(Required)"),
                    @CawWsParam(name = "cliCode", type = "String", desc = "Vendor Code or Customer Code or Empty"),
                    @CawWsParam(name = "virDeptCode", type = "String", desc = "Business Unit Code"),
                    @CawWsParam(name = "date", type = "String", desc = "Date(Default Current Date)"),
                    @CawWsParam(name = "upOrigin", type = "String", desc = "Unit Price Origin"),
                    @CawWsParam(name = "descOrigin", type = "String", desc = "Description Origin"),
                    @CawWsParam(name = "proInfo", type = "json", desc = "JSONArray(proCode(Required) & unitCode(Required) & qty) ")
            },
            output = @CawWsReturn(type = "json", desc = "JSONArray(proId,proCode,unitId,unitCode,qty,upCurId,upRate,up," +
                    "ucCurId,ucRate,uc,disc,measUnit,weightUnit,lengthCm,widthCm,heightCm,bmctn,lengthIn,widthIn,heightIn,cuftctn," +
                    "gwkg,nwkg,gwlb,nwlb,packingUnitId,packingUnitCode,innerQty,innerUnitId,perCtn,packingDesc,shipMark,bDesc,dDesc,upOrigin,descOrigin)")
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetMultiProPrice(@QueryParam("module") String module,
                                @QueryParam("beCode") String beCode,
                                @QueryParam("cliCode") String cliCode,
                                @QueryParam("virDeptCode") String virDeptCode,
                                @QueryParam("date") String date,
                                @QueryParam("upOrigin") String upOrigin,
                                @QueryParam("descOrigin") String descOrigin,
                                @QueryParam("proInfo") String proInfo);

    /**
     * This method shares its Java name with the one above but is a separate endpoint. date is a
     * single path segment and so cannot contain a slash. refId and virDeptId are boxed headers
     * that arrive as null when missing.
     */
    @GET
    @Path("multi/{beId}/{date}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    Response wsGetMultiProPrice(@HeaderParam("moduleName") String moduleName, @PathParam("beId") Long beId,
                                @HeaderParam("refId") Long refId, @HeaderParam("virDeptId") Long virDeptId,
                                @PathParam("date") String date, @HeaderParam("upOrigin") String upOrigin,
                                @HeaderParam("descOrigin") String descOrigin, @HeaderParam("proInfo") String proInfo,
                                @HeaderParam("param") String param);

    /**
     * proInfo is read from a header here, not from the query string as in multiPro.
     */
    @GET
    @Path("propack/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response wsGetPropack(@HeaderParam("proInfo") String proInfo);

}
