/*
 * Runs VatUtil.triggerVatFormula against a local HTTP server on a free port. The server's
 * /erp/rfws/formula/exec context passes each request body to FormulaEJB.wsExec and writes back its
 * status and entity. WsFactory.ROOT_SETTING points at that server. The cache is seeded with a
 * befile setting, a per-entity formula and a table's VAT info, all for entity 97. The formula uses
 * vatRate, which the info's variable map lacks. The test expects the service's error text as the
 * exception message, with the target cell unchanged. The finally block stops the server and clears
 * the property and each cache entry added.
 */
package com.zaldator.erp.vat.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zaldator.core.ejb.bean.general.formula.FormulaEJB;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.util.TestResponses;
import com.zaldator.erp.vat.share.meta.vatConfig.VatFormula;
import com.zaldator.erp.vat.share.meta.vatConfig.VatInfoConfig;
import com.zaldator.web.rfws.WsFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Test;

/** A line's VAT worked out by its formulas at formula/exec: a formula the service rejects fails with the service's error. */
public class VatUtilTest {

    @Test
    public void aFormulaTheServiceRejectsFailsWithItsError() throws Exception {
        TestResponses.install();
        // Port 0 lets the system pick a free port; the port actually bound is read back from
        // getAddress when the root URL is built.
        HttpServer restRoot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        restRoot.createContext("/erp/rfws/formula/exec", exchange -> {
            // The body is read whole as UTF-8 and passed to wsExec unchanged, so the formula
            // service gets exactly what VatUtil sent.
            Response res = new FormulaEJB().wsExec(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = String.valueOf(res.getEntity()).getBytes(StandardCharsets.UTF_8);
            // Status and length come from the service's Response, so an error status from wsExec
            // is what the client receives.
            exchange.sendResponseHeaders(res.getStatus(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        restRoot.start();
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + restRoot.getAddress().getPort() + "/erp/rfws");
        SqlTable befile = new SqlTable();
        befile.addField(new SqlTableField("useVat", Boolean.class));
        befile.setValue(befile.addRow(), "useVat", true);
        // Row 1 of the cached befile for entity 97 has useVat true.
        CawCache.putObject("erp_beGlobalSetting", 97L, befile);
        // the tax of a line whose formula names a variable that is not mapped (vatRate)
        VatFormula formula = new VatFormula();
        formula.setfType("ac");
        formula.setsField("amt");
        formula.seteField("taxAmt");
        formula.setEnabled(true);
        formula.setStrFormula("amt * vatRate / 100");
        // Per-entity formulas are a map keyed fType~^~sField~^~eField, here ac~^~amt~^~taxAmt, the
        // same key form the start-up copy uses.
        CawCache.putObject("vat_vatConfigBeFormula", 97L, Map.of("ac~^~amt~^~taxAmt", formula));
        VatInfoConfig info = new VatInfoConfig();
        info.setfType("ac");
        // Only amt and taxAmt are mapped, so vatRate in the formula has no column behind it.
        info.getVarMap().put("amt", "amt");
        info.getVarMap().put("taxAmt", "taxAmt");
        CawCache.putObject("vat_vatConfigInfo", "vatUtilTestLine", info);
        SqlTable line = new SqlTable();
        line.addField(new SqlTableField("amt", Double.class));
        line.addField(new SqlTableField("taxAmt", Double.class));
        line.setValue(line.addRow(), "amt", 100d);
        // taxAmt starts at 7 so the test can tell whether the failed run wrote over it.
        line.setValue(1, "taxAmt", 7d);
        try {
            // Row 1's amt is passed as the changed field, which is also the formula's source
            // field.
            VatUtil.triggerVatFormula(97L, "vatUtilTestLine", line, 1, "amt", true, null);
            fail("a rejected formula gives no value");
        } catch (RuntimeException e) {
            // The message is trimmed before comparing, so whitespace around the service's error
            // text does not matter; taxAmt must still be 7.
            assertEquals("invalid param", e.getMessage().trim());
            assertEquals(7d, line.getDouble(1, "taxAmt"), 0);
        } finally {
            restRoot.stop(0);
            System.clearProperty(WsFactory.ROOT_SETTING);
            CawCache.remove("erp_beGlobalSetting", 97L);
            CawCache.remove("vat_vatConfigBeFormula", 97L);
            CawCache.remove("vat_vatConfigInfo", "vatUtilTestLine");
        }
    }
}
