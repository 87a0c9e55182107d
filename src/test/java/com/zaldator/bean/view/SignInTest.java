/*
 * Exercises sign-in end to end against a MariaDB database rebuilt from the classpath schema and
 * data scripts. The class setup points CawDs at that database through system properties and binds
 * the two portal beans in TestNaming, which the login handlers look up. The tests then cover
 * LoginBean.signIn, the password the user screen stores, the online-user row a sign-in adds, and
 * LoginFilter for page requests and REST calls. Servlet requests, responses and sessions are
 * dynamic proxies that answer only the methods named in their handlers, recording redirects,
 * status codes and the user CawContext holds inside the filter chain. The CawContext user is
 * cleared after each test so one sign-in does not carry into the next.
 */
package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.module.UserBean;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.cusrnp.ejb.eao.ext.CusrnPortalEJB;
import com.zaldator.erp.cusrnp.share.interfaces.local.CusrnPortalLocal;
import com.zaldator.erp.venrnp.ejb.eao.ext.VenrnPortalEJB;
import com.zaldator.erp.venrnp.share.interfaces.local.VenrnPortalLocal;
import com.zaldator.web.LoginFilter;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The sign-in against a database made from the shipped schema and data (user admin, password
 * admin), with the parts' login handlers, and the filter in front of the pages. The portal beans
 * that two handlers call are bound under the names the server gives them.
 */
public class SignInTest {

    /**
     * The suffix property is empty unless set, so runs that set it get a database of their own.
     */
    private static final String DB = "erp_test_signin" + System.getProperty("erp.test.db.suffix", "");
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    @BeforeClass
    public static void setUp() throws Exception {
        // allowMultiQueries is needed because each script is sent as a single execute holding many
        // statements.
        try (Connection conn = DriverManager.getConnection(SERVER + "?allowMultiQueries=true", "root", "");
             Statement stmt = conn.createStatement()) {
            // Dropping first lets a database left behind by an interrupted run be rebuilt instead
            // of failing the create.
            stmt.execute("drop database if exists " + DB);
            stmt.execute("create database " + DB + " character set utf8mb4");
            stmt.execute("use " + DB);
            stmt.execute(resource("db/schema.sql"));
            stmt.execute(resource("db/data.sql"));
        }
        // These properties direct CawDs to the new database; CawDs.reset follows them and the
        // bindings, so the data source is built from these settings.
        System.setProperty("caw.ds.url", SERVER + DB + "?allowMultiQueries=true");
        System.setProperty("caw.ds.user", "root");
        TestNaming.bind("ce01_cusrnp/cusrnPortalEJB", CusrnPortalLocal.class, new CusrnPortalEJB());
        TestNaming.bind("ce01_venrnp/venrnPortalEJB", VenrnPortalLocal.class, new VenrnPortalEJB());
        CawDs.reset();
    }

    @After
    public void clearUser() {
        CawContext.clearUser();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The URL names no database because the test database itself is being dropped.
        try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("drop database if exists " + DB);
        }
    }

    private static String resource(String name) throws Exception {
        // The whole script is read into one UTF-8 string so it can be passed to a single execute.
        try (InputStream in = SignInTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signInTakesTheShippedUsersPasswordOnly() {
        LoginBean login = new LoginBean();
        // The password differs from the shipped one only in letter case, so this shows the check
        // is case-sensitive; a failed sign-in leaves getUser null.
        CheckMsg wrong = login.signIn("admin", "Admin", "127.0.0.1");
        assertFalse(wrong.isPass());
        assertEquals("Wrong user code or password", wrong.getInfo_desc());
        assertNull(login.getUser());
        assertFalse(login.signIn("nobody", "admin", "127.0.0.1").isPass());

        assertTrue(login.signIn("admin", "admin", "127.0.0.1").isPass());
        assertEquals(Long.valueOf(1), login.getUser().getUid());
        assertEquals("admin", login.getUser().getUsercode());
        // A successful sign-in puts the same UserDto object into CawContext, not a copy.
        assertSame(login.getUser(), CawContext.getUser());
    }

    @Test
    public void aPasswordSavedOnTheUserScreenIsKeptSaltedAndSignsIn() throws Exception {
        UserBean screen = new UserBean();
        ModuleController controller = new ModuleController("user");
        // The user screen is wired straight to a ModuleController with no view, so beforeSave sees
        // just the one-row table set as the entity's main data.
        screen.controller = controller;
        SqlTable user = new SqlTable();
        user.addField(new SqlTableField("password", String.class));
        user.setValue(user.addRow(), "password", "my secret&1");
        SqlEntity entity = new SqlEntity();
        entity.setMainData(user);
        controller.setEntity(entity);
        screen.beforeSave(null);
        // The value is read back from row 1, the row addRow made in the empty table.
        String saved = user.getString(1, "password");
        // Differing from the plain unsalted SHA-256 hex shows the stored form is not a bare hash
        // of the password.
        assertNotEquals(DigestUtils.sha256Hex("my secret&1"), saved);

        // The saved form is written straight into a new user row with id 7, so the sign-ins below
        // check it the way a real stored password would be checked.
        MacQuery insert = new MacQuery("insert into user (id, code, password) values (7, 'U7', :password)");
        insert.addParam("password", saved);
        CawDs.runUpdate(insert);
        assertTrue(new LoginBean().signIn("U7", "my secret&1", "127.0.0.1").isPass());
        // A password that is only the beginning of the saved one is refused, so the whole text is
        // compared.
        assertFalse(new LoginBean().signIn("U7", "my secret", "127.0.0.1").isPass());
    }

    @Test
    public void aSignedInUserIsOnlineForThePortalsCacheJobsUntilTheSessionEnds() {
        // Only rows for uid 1 of type WEB that are not kicked are counted.
        String online = "select id from onlineuser where uid = 1 and sysType = 'WEB' and kicked = 0";
        // The count is taken first, not assumed to be zero, because other tests sign the same user
        // in without signing out.
        int before = CawDs.getSqlResult(online).size();
        LoginBean login = new LoginBean();
        login.signIn("admin", "admin", "127.0.0.1");
        assertEquals(before + 1, CawDs.getSqlResult(online).size());
        login.signedOut();
        assertEquals(before, CawDs.getSqlResult(online).size());
    }

    @Test
    public void filterSendsAnonymousRequestsToTheLoginPageAndSetsTheSessionsUser() throws Exception {
        LoginFilter filter = new LoginFilter();
        List<String> redirects = new ArrayList<>();
        List<UserDto> chained = new ArrayList<>();
        // The response records each sendRedirect target; every method returns null.
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> {
            if (method.equals("sendRedirect")) {
                redirects.add((String) args[0]);
            }
            return null;
        });
        // The chain records the CawContext user at the moment the filter passes the request on,
        // showing which user the filter installed.
        FilterChain chain = (req, resp) -> chained.add(CawContext.getUser());

        filter.doFilter(request("/index.xhtml", null), response, chain);
        // A page request with no session is redirected to the context path (/erp from the request
        // proxy) plus the login page, and the chain is not called.
        assertEquals("/erp" + LoginBean.LOGIN_PAGE, redirects.get(0));
        assertTrue(chained.isEmpty());

        // the login page answers without a user
        filter.doFilter(request(LoginBean.LOGIN_PAGE, null), response, chain);
        assertEquals(1, chained.size());
        assertEquals(1, redirects.size());

        LoginBean login = new LoginBean();
        login.signIn("admin", "admin", "127.0.0.1");
        // The session answers getAttribute with the signed-in LoginBean only for LoginBean.NAME,
        // and null for anything else.
        HttpSession session = proxy(HttpSession.class,
                (method, args) -> method.equals("getAttribute") && LoginBean.NAME.equals(args[0]) ? login : null);
        filter.doFilter(request("/index.xhtml", session), response, chain);
        assertEquals(1, redirects.size());
        assertSame(login.getUser(), chained.get(1));
        // Once doFilter returns, CawContext holds no user, so the filter clears the user after the
        // chain has run.
        assertNull(CawContext.getUser());
    }

    @Test
    public void restCallsRunAsTheSessionsUserOrAsTheUserThisServersOwnCallsNameElseAreRefused() throws Exception {
        // the REST root stands here as a listener that keeps the headers of this server's call
        Map<String, String> sent = new HashMap<>();
        // Port 0 lets the system choose a free port; getAddress().getPort() below reads the real
        // one.
        HttpServer root = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        root.createContext("/", exchange -> {
            // Header names are lower-cased and only the first value is kept, matching how the
            // request proxy looks headers up.
            exchange.getRequestHeaders().forEach((name, values) -> sent.put(name.toLowerCase(), values.get(0)));
            // Status 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        root.start();
        // WsFactory is pointed at the listener so the headers this server sends on its own call
        // can be captured in sent.
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + root.getAddress().getPort() + "/erp/rfws");
        LoginBean login = new LoginBean();
        try {
            login.signIn("admin", "admin", "127.0.0.1");
            WsFactory.createWS("erp/frozen/saveDate/1/1/2024-03-31", WsType.put).sendRequest();
        } finally {
            // The user, the listener and the root setting are undone even if the call fails, so
            // later tests do not use them.
            CawContext.clearUser();
            root.stop(0);
            System.clearProperty(WsFactory.ROOT_SETTING);
        }

        LoginFilter filter = new LoginFilter();
        List<UserDto> chained = new ArrayList<>();
        List<Integer> refused = new ArrayList<>();
        // setStatus codes are recorded as refusals; getWriter returns a writer onto a StringWriter
        // so the filter can write a refusal body.
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> {
            if (method.equals("setStatus")) {
                refused.add((Integer) args[0]);
            }
            return method.equals("getWriter") ? new PrintWriter(new StringWriter()) : null;
        });
        FilterChain chain = (req, resp) -> chained.add(CawContext.getUser());
        String path = "/rfws/erp/frozen/saveDate/1/1/2024-03-31";

        // With no session, the headers captured from the server's own call are enough to run the
        // request as user 1.
        filter.doFilter(request(path, null, sent), response, chain);
        assertEquals(Long.valueOf(1), chained.get(0).getUid());
        assertEquals("admin", chained.get(0).getUsercode());

        HttpSession session = proxy(HttpSession.class,
                (method, args) -> method.equals("getAttribute") && LoginBean.NAME.equals(args[0]) ? login : null);
        // With a session and no headers, the request runs as the session's user.
        filter.doFilter(request(path, session, new HashMap<>()), response, chain);
        assertSame(login.getUser(), chained.get(1));

        // no user, or a user named with another key than this server's
        Map<String, String> forged = new HashMap<>(sent);
        forged.put(WsFactory.KEY_HEADER, "guessed");
        filter.doFilter(request(path, null, new HashMap<>()), response, chain);
        filter.doFilter(request(path, null, forged), response, chain);
        // Neither refused request reached the chain, and each was answered 401.
        assertEquals(2, chained.size());
        assertEquals(Arrays.asList(HttpServletResponse.SC_UNAUTHORIZED, HttpServletResponse.SC_UNAUTHORIZED), refused);
    }

    private static HttpServletRequest request(String servletPath, HttpSession session) {
        return request(servletPath, session, new HashMap<>());
    }

    /**
     * getHeader lower-cases the asked name before the lookup, so the header map must hold
     * lower-case keys.
     */
    private static HttpServletRequest request(String servletPath, HttpSession session, Map<String, String> headers) {
        return proxy(HttpServletRequest.class, (method, args) -> {
            switch (method) {
                case "getHeader":
                    return headers.get(((String) args[0]).toLowerCase());
                case "getSession":
                    return session;
                case "getServletPath":
                    return servletPath;
                case "getContextPath":
                    return "/erp";
                default:
                    return null;
            }
        });
    }

    /**
     * Only the method name and arguments reach an answer, so overloads of a method are not told
     * apart.
     */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        // The proxy implements just the one interface, and every call is passed on by method name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.answer(method.getName(), args));
    }
}
