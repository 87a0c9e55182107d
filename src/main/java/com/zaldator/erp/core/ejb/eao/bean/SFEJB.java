/*
 * Writes a new sf value to the sftable row whose code is this server's Caw id. When a row changed,
 * it passes the value to SFUtil.decryptByPublicKey and raises a CORESF cluster event with it. The
 * response body is the boolean outcome.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.erp.core.share.interfaces.restful.SFRestful;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.sf.SFUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_core/SFEJB")
@Local(SFRestful.class)
public class SFEJB implements SFRestful {


  public Response wsUpdateSFFlag(String sf) {
    boolean status = false;
    try {
      // Success requires at least one updated row.
      status = CawDs.runUpdate("update sftable set sf = '" + escapeSqlString(sf) + "' where code = '" + escapeSqlString(CawLib.getCawId()) + "'") >= 1;
      if (status) {
        // An exception here or in the cluster call reports false, although the row update has
        // already run.
        SFUtil.decryptByPublicKey(sf, true);
        CawClusterLib.callClusterEvent(ErpClusterEvent.CORESF, sf);
      }
    } catch (Exception ex) {
      status = false;
    }
    return Response.ok(status).build();
  }

  /**
   * A null value becomes the text "null".
   */
  private static String escapeSqlString(Object value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
  }
  
}
