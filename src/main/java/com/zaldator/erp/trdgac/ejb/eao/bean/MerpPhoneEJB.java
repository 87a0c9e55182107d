/*
 * Stateless bean, reachable through a local interface and a REST interface, that answers
 * outstanding-invoice queries for receivables (by customer) and payables (by vendor). Each call is
 * passed unchanged to the injected accounting bean, and the JSON object it returns is serialised
 * as the body of an HTTP 200 response. The bean holds no state of its own apart from that
 * delegate.
 */
package com.zaldator.erp.trdgac.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.erp.ac.share.interfaces.local.AcMerpPhoneLocal;
import com.zaldator.erp.trdgac.share.interfaces.local.MerpPhoneLocal;
import com.zaldator.erp.trdgac.share.interfaces.restful.MerpPhoneRestful;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_trdgac/MerpPhoneEJB")
@Local({MerpPhoneLocal.class, MerpPhoneRestful.class})
public class MerpPhoneEJB implements MerpPhoneLocal, MerpPhoneRestful {

  // Injected by the container; both web methods depend on it for all of their data.
  @EJB
  protected AcMerpPhoneLocal acMerpPhoneLocal;

  @Override
  public Response wsGetAROutInv(String beListStr, long cusId, String paging, String sorting, String tDateFrom, String tDateTo, boolean fullSettled) {
    // The paging, sorting and date-range strings are not parsed here. The delegate interprets
    // them, along with the comma-style business-entity list string.
    JSONObject retObj = acMerpPhoneLocal.getAROutInv(beListStr, cusId, paging, sorting, tDateFrom, tDateTo, fullSettled);
    return Response.ok(retObj.toJSONString()).build();
  }

  @Override
  public Response wsGetAPOutInv(String beListStr, long venId, String paging, String sorting, String tDateFrom, String tDateTo, boolean fullSettled) {
    JSONObject retObj = acMerpPhoneLocal.getAPOutInv(beListStr, venId, paging, sorting, tDateFrom, tDateTo, fullSettled);
    return Response.ok(retObj.toJSONString()).build();
  }

}
