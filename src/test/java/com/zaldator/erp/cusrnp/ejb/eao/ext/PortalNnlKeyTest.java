/*
 * Runs both portal logins against a local HTTP listener that stands in for the web root. setUp
 * seeds a customer portal user and a vendor portal user with the same hashed password and a login
 * list keyed by email. The listener records each request and answers it with NnlKeyServlet, called
 * through proxy servlet objects, and the web service root setting points at it. The test logs each
 * user in, checks that both recorded requests are form posts with the user code and password, and
 * checks that each returned key is stored for the right user.
 */
package com.zaldator.erp.cusrnp.ejb.eao.ext;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.erp.venrnp.ejb.eao.ext.VenrnPortalEJB;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.servlet.NnlKeyServlet;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A portal user's login (getPortalNnlKey of the customer and the vendor portal) asks the key servlet at the web root
 * (NnlKeyServlet) for a key with the user's code and password, posted as a form, so that the password is in no
 * address; the servlet issues the key for them.
 */
public class PortalNnlKeyTest {

    private static final String DB = "erp_test_portal_nnlkey";
    /**
     * Holds one string per request, in arrival order: method, URI, Content-Type and body joined by
     * spaces.
     */
    private static final List<String> asked = new ArrayList<>();
    private static HttpServer webRoot;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // User 4 is a customer portal user and user 5 a vendor portal user, both with beId 1.
        // rnptloginqlist makes email the login field of list 1.
        CawDs.runUpdate("insert into user (id, code, email, cusrnpCusUser, venrnpVenUser) values"
                + " (4, 'CU1', 'cu1@example.com', 1, 0), (5, 'VU1', 'vu1@example.com', 0, 1);"
                + " update user set password = sha2('my secret&1', 256) where id in (4, 5);"
                + " insert into userrole (hId, beId) values (4, 1), (5, 1);"
                + " insert into rnportalqlist (id, beId) values (1, 1);"
                + " insert into rnptloginqlist (hId, field) values (1, 'email')");
        // the web root stands here as a listener that keeps each call's method, address, form and body, and answers it
        // with the key servlet, given the form's fields as the server reads them
        webRoot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webRoot.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + type + " " + body);
            Map<String, String> fields = new HashMap<>();
            // Query-string fields are read first, and form-body fields with the same name then
            // overwrite them. A body of any other type only appears in the record.
            for (NameValuePair field : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
                fields.put(field.getName(), field.getValue());
            }
            // The null check covers requests sent without a Content-Type header.
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (NameValuePair field : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
                    fields.put(field.getName(), field.getValue());
                }
            }
            StringWriter answer = new StringWriter();
            // A one-element array lets the handler lambda change the status. It starts at 200,
            // sendError's code replaces it, and any exception from the servlet makes it 500.
            int[] status = {200};
            // The request proxy answers getMethod, getProtocol and getParameter from the exchange
            // and the decoded fields, and returns null for every other method.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PortalNnlKeyTest.class.getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getMethod")
                            ? exchange.getRequestMethod() : method.getName().equals("getProtocol") ? "HTTP/1.1"
                            : method.getName().equals("getParameter") ? fields.get(args[0]) : null);
            // getWriter writes into answer and sendError records the status. Every other call
            // returns null.
            HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(PortalNnlKeyTest.class.getClassLoader(),
                    new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                        if (method.getName().equals("sendError")) {
                            status[0] = (Integer) args[0];
                        }
                        return method.getName().equals("getWriter") ? new PrintWriter(answer) : null;
                    });
            try {
                new NnlKeyServlet().service(request, response);
            } catch (Exception e) {
                status[0] = 500;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, used when the servlet wrote
            // nothing. Otherwise the exact byte length is sent.
            exchange.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        webRoot.start();
        // The root ends in /erp/rfws, while the recorded path /erp/nnlKeyServlet shows the key
        // request goes to the servlet under /erp.
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + webRoot.getAddress().getPort() + "/erp/rfws");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the user the logins may have set, stops the listener without delay, removes the
        // root setting and drops the database.
        CawContext.clearUser();
        webRoot.stop(0);
        System.clearProperty(WsFactory.ROOT_SETTING);
        TestDatabase.drop(DB);
    }

    /**
     * Builds the login JSON with the email as the value of the email field and the shared
     * password. The email is spliced into the text as is.
     */
    private static JSONObject login(String email) {
        return JSONObject.parseObject("{\"loginInfo\": {\"email\": {\"value\": \"" + email + "\"},"
                + " \"password\": {\"value\": \"my secret&1\"}}}");
    }

    @Test
    public void portalLoginsPostTheUsersCodeAndPasswordToTheKeyServlet() throws Exception {
        CusrnPortalEJB customers = new CusrnPortalEJB();
        // curdEJB is assigned directly on the customer EJB and through reflection on the vendor
        // EJB, whose field cannot be reached from this package.
        customers.curdEJB = new CawEntityCurdAction();
        VenrnPortalEJB vendors = new VenrnPortalEJB();
        Field curd = VenrnPortalEJB.class.getDeclaredField("curdEJB");
        curd.setAccessible(true);
        curd.set(vendors, new CawEntityCurdAction());

        String customersKey = customers.getPortalNnlKey(1, login("cu1@example.com")).getString("nnlKey");
        String vendorsKey = vendors.getPortalNnlKey(1, login("vu1@example.com")).getString("nnlKey");
        // The Content-Type carries a UTF-8 charset. In the form body a space becomes "+" and "&"
        // becomes "%26", written "%%26" because this string is a format pattern.
        String form = " application/x-www-form-urlencoded; charset=UTF-8 userCode=%s&password=my+secret%%261";
        assertEquals("POST /erp/nnlKeyServlet" + String.format(form, "CU1"), asked.get(0));
        assertEquals("POST /erp/nnlKeyServlet" + String.format(form, "VU1"), asked.get(1));
        // Each returned key must be stored in nnlkey for its own user: 4 for the customer portal,
        // 5 for the vendor portal.
        assertEquals(4, CawDs.getSqlResult("select userId from nnlkey where nnlkey = '" + customersKey + "'").getLong(1, "userId"));
        assertEquals(5, CawDs.getSqlResult("select userId from nnlkey where nnlkey = '" + vendorsKey + "'").getLong(1, "userId"));
    }
}
