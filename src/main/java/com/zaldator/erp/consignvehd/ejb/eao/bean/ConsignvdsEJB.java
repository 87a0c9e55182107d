package com.zaldator.erp.consignvehd.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.consignvehd.share.interfaces.local.ConsignvdsLocal;
import com.zaldator.erp.consignvehd.share.interfaces.restful.ConsignvdsRestful;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The consignment side of the vehicle delivery schedule: the consignment delivery note lines
 * (lookup consignCdnfooter) that a schedule may load, as the delivery schedule's own lines are
 * loaded (VdsEJB, vds_get_footer), through the procedure vds_get_footer in mode 'consigncdn'.
 */
@Stateless(name = "ce01_consignvehd/ConsignvdsEJB")
@Local({ConsignvdsLocal.class, ConsignvdsRestful.class})
public class ConsignvdsEJB implements ConsignvdsLocal, ConsignvdsRestful {

    /**
     * The lines of the notes (proTable: hId, proId, lot) for the schedule vdsId; all of them when
     * loadAll is 1, the outstanding ones when 0. Null for another lookup or without those columns.
     */
    @Override
    public List<SqlTable> getConsignvdsFooter(long beId, long uId, String lookupType, SqlTable proTable, String tranType,
            long vdsId, int loadAll) {
        if (!"consignCdnfooter".equals(lookupType) || !proTable.isFieldExist("hId") || !proTable.isFieldExist("proId")
                || !proTable.isFieldExist("lot")) {
            return null;
        }
        String proInfo = MacXMLUtil.buildXmlString(proTable, new String[]{"hId", "proId", "lot"},
                new String[]{"orderId", "proId", "lot"}).replace("'", "''");
        return CawDs.getSqlResults("CALL vds_get_footer (" + beId + ", " + uId + ", '" + proInfo + "', 'consigncdn', "
                + vdsId + ", " + loadAll + ")");
    }
}
