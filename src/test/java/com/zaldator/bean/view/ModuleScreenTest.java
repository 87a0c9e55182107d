package com.zaldator.bean.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.ac.bean.view.dialog.AcAskVoidDateBean;
import com.zaldator.erp.core.bean.view.module.dialog.AskIfBean;
import com.zaldator.erp.root.bean.view.module.DrateBean;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.WsFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UICommand;
import javax.faces.component.UIInput;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Drives the exchange rate screen (rootDrate, module drate) as JSF and the browser would: a new
 * record, a value change, a validation that asks the program's REST root, a save, and a question
 * dialog answered through its callback. The server's entity service is a fake, found through
 * JNDI as the program finds the real one, because the real one is not on this branch; the REST
 * root is a small HTTP server on this machine.
 */
public class ModuleScreenTest {

    /** JNDI of the test: the fake entity service and the lookups' SearchEJB under the names the program looks them up by. */
    public static class Naming implements InitialContextFactory {
        static Object entityService;

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup") && args[0].toString().contains("CawEntityCurdAction")) {
                            return entityService;
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("SearchEJB")
                                && !args[0].toString().contains("MacSearchEJB")) {
                            return new SearchEJB();
                        }
                        if (method.getName().equals("lookup") && args[0].toString().contains("AutoGenCodeEJB")) {
                            return new AutoGenCodeEJB();
                        }
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return null;
                    });
        }
    }

    /** The server's entity service for the drate module, keeping saved records in memory. */
    static class EntityService extends CawEntityCurdAction {
        final Map<Long, SqlEntity> saved = new LinkedHashMap<>();
        int created;

        @Override
        public EntityResult createEntity(SeCreateParam param) {
            created++;
            SqlTable drate = new SqlTable();
            drate.setName("drate");
            drate.addField(new SqlTableField("id", Long.class));
            drate.addField(new SqlTableField("code", String.class));
            drate.addField(new SqlTableField("curId", Long.class));
            drate.addField(new SqlTableField("domCurId", Long.class));
            drate.addField(new SqlTableField("createUid", Long.class));
            drate.addRow();
            drate.setValue(1, "id", 0L);
            drate.setValue(1, "curId", 0L);
            drate.setValue(1, "domCurId", 0L);
            drate.setValue(1, "createUid", 0L);
            SqlTable curt = new SqlTable();
            curt.setName("curt");
            curt.addField(new SqlTableField("startDate", Date.class));
            curt.addField(new SqlTableField("endDate", Date.class));
            curt.addField(new SqlTableField("openRate", Double.class));
            curt.addField(new SqlTableField("closeRate", Double.class));
            curt.addField(new SqlTableField("avgRate", Double.class));
            SqlEntity entity = new SqlEntity();
            entity.setMainTableName("drate");
            entity.setMainData(drate);
            Map<String, SqlTable> subs = new LinkedHashMap<>();
            subs.put("curt", curt);
            entity.setSubDatas(subs);
            EntityResult result = new EntityResult();
            result.setEntity(entity);
            return result;
        }

        @Override
        public EntityResult loadEntity(SeReadParam param) {
            EntityResult result = new EntityResult();
            result.setEntity(saved.get(param.getEntityId()));
            return result;
        }

        /** A record needs a code; a new record gets the next id. */
        @Override
        public CheckResult updateEntity(SeSaveParam param) {
            CheckResult result = new CheckResult();
            SqlEntity entity = param.getSqlEntity();
            if (entity.getMainData().getString(1, "code") == null) {
                result.setPass(false);
                return result;
            }
            long id = param.getEntityId() > 0 ? param.getEntityId() : saved.size() + 7;
            entity.getMainData().setValue(1, "id", id);
            saved.put(id, entity);
            result.setPass(true);
            result.setEntityId(id);
            return result;
        }

        @Override
        public CheckResult deleteEntity(SeDeleteParam param) {
            CheckResult result = new CheckResult();
            result.setPass(saved.remove(param.getEntityId()) != null);
            return result;
        }
    }

    private static final String DB = "erp_test_screen";

    private EntityService entityService;
    private HttpServer restRoot;
    /** The id the REST root answers for a code, and the codes it was asked for. */
    private long existingId;
    private final List<String> askedCodes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        entityService = new EntityService();
        Naming.entityService = entityService;
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        StLookupLib.cacheDto("cur", dto(1, "HKD"));
        StLookupLib.cacheDto("cur", dto(2, "USD"));

        restRoot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        restRoot.createContext("/erp/rfws/entity/getIdByCode/drate", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query.split("&")) {
                if (pair.startsWith("code=")) {
                    askedCodes.add(java.net.URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
                }
            }
            byte[] body = ("{\"id\":\"" + existingId + "\",\"withRight\":true}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        restRoot.start();
        System.setProperty(WsFactory.ROOT_SETTING, "http://127.0.0.1:" + restRoot.getAddress().getPort() + "/erp/rfws");
    }

    @After
    public void tearDown() {
        restRoot.stop(0);
        System.clearProperty(WsFactory.ROOT_SETTING);
        CawContext.clearUser();
    }

    /** The currencies that the lookups search, in the tests' database. */
    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into cur (id, code, `desc`) values (1, 'HKD', 'Hong Kong dollar'), (2, 'USD', 'US dollar')");
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    private static StLookupDto dto(long id, String code) {
        StLookupDto dto = new StLookupDto();
        dto.setId(id);
        dto.setCode(code);
        return dto;
    }

    /** An input of the screen, with the client id JSF would give it. */
    private static UIInput input(String id) {
        UIInput input = new UIInput() {
            @Override
            public String getClientId() {
                return "drateForm:" + id;
            }
        };
        input.setId(id);
        return input;
    }

    private static ModuleController openScreen(DrateBean bean) {
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "drate"));
        controller.bind(bean);
        return controller;
    }

    @Test
    public void screenCreatesChangesValidatesAndSavesARecord() {
        DrateBean bean = new DrateBean();
        ModuleController controller = openScreen(bean);
        assertEquals(1, entityService.created);
        assertTrue(bean.getEntity().getData("curt").isFieldExist("endDateDisplay"));
        assertEquals(0, controller.getId());

        // The user picks HKD on both sides: the rates become one row of 1, starting 1980.
        bean.getMainData().setValue(1, "curId", 1L);
        bean.getMainData().setValue(1, "domCurId", 1L);
        controller.triggerChangeEvent(new javax.faces.event.ValueChangeEvent(input("domCurId"), 0L, 1L));
        SqlTable curt = bean.getEntity().getData("curt");
        assertEquals(1, curt.size());
        assertEquals(1.0, curt.getDouble(1, "closeRate"), 0);
        assertEquals(new java.util.GregorianCalendar(1980, 0, 1).getTime(), curt.getValue(1, "startDate"));
        assertEquals(1, bean.getTableModel("curt").getRowCount());

        // USD against HKD: the REST root knows no such record, so the value is taken.
        existingId = 0;
        assertTrue(controller.validateValue(new ValidateEvent(input("curId"), 2L)));
        assertEquals(List.of("USD(HKD)"), askedCodes);
        // Once a USD(HKD) record exists, the value is refused and the user is asked to open it.
        existingId = 5;
        assertFalse(controller.validateValue(new ValidateEvent(input("curId"), 2L)));
        assertTrue(FacesAssistant.getCurrentInstance().getScripts().stream()
                .anyMatch(script -> script.contains("afterCheckExistRecord(5,'drateForm:curId'")));

        // Saving derives the code from the currencies; the saved record is read back.
        bean.getMainData().setValue(1, "curId", 2L);
        ModuleAction save = new ModuleAction(ModuleAction.ActionType.save, null);
        controller.runModuleAction(save);
        assertTrue(save.getDataOrDefault(ModuleAction.ActionParam.status, false));
        assertEquals(7, controller.getId());
        assertEquals("USD(HKD)", entityService.saved.get(7L).getMainData().getString(1, "code"));
        assertNotNull((ToolbarStatus) controller.getVariable("ToolbarStatus"));
    }

    @Test
    public void saveAsStoresTheScreensValuesAsANewRecordWithItsLinesAndKeepsTheFirst() {
        // the unit screen through the program's entity service, on the tests' database
        Naming.entityService = new CawEntityCurdAction();
        ModuleBean bean = new ModuleBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "unit"));
        controller.bind(bean);
        bean.getMainData().setValue(1, "code", "VAPC");
        SqlTable cunit = bean.getEntity().getData("cunit");
        cunit.setValue(cunit.addRow(), "unitId", 5L);
        controller.runModuleAction(new ModuleAction(ModuleAction.ActionType.save, null));
        long first = controller.getId();
        assertTrue(first > 0);

        bean.getMainData().setValue(1, "code", "VAPC2");
        ModuleAction saveAs = new ModuleAction(ModuleAction.ActionType.saveAs, null);
        controller.runModuleAction(saveAs);
        assertTrue(saveAs.getDataOrDefault(ModuleAction.ActionParam.status, false));
        long second = controller.getId();
        assertTrue(second > first);
        assertEquals("VAPC2", bean.getMainData().getString(1, "code"));
        assertEquals("VAPC", CawDs.getSqlResult("select code from unit where id = " + first).getString(1, "code"));
        assertEquals(5L, CawDs.getSqlResult("select unitId from cunit where hId = " + second).getLong(1, "unitId"));
        assertEquals(2, CawDs.getSqlResult("select id from cunit where unitId = 5").size());
    }

    @Test
    public void refusedSaveKeepsTheRecordAndPostsAMessage() {
        DrateBean bean = new DrateBean();
        ModuleController controller = openScreen(bean);
        // A server that refuses: the record stays new and unsaved, and the user is told.
        Naming.entityService = new EntityService() {
            @Override
            public CheckResult updateEntity(SeSaveParam param) {
                CheckResult result = new CheckResult();
                result.setPass(false);
                return result;
            }
        };
        bean.getMainData().setValue(1, "curId", 2L);
        bean.getMainData().setValue(1, "domCurId", 1L);
        ModuleAction save = new ModuleAction(ModuleAction.ActionType.save, null);
        controller.runModuleAction(save);
        assertFalse(save.getDataOrDefault(ModuleAction.ActionParam.status, true));
        assertEquals(0, controller.getId());
        assertEquals(1, FacesAssistant.getCurrentInstance().getMessages().size());
    }

    @Test
    public void aRoleUserIsRefusedTheSaveAndDeleteHisMenuRightLacks() throws Exception {
        // a clerk whose role may open the exchange rates and save a stored one, but neither add nor delete one
        CawDs.runUpdate("insert into user (id, code, admin) values (9, 'clerk', 0);"
                + " insert into userrole (hId, beId, roleId) values (9, 1, 90);"
                + " insert into roleright (hId, menuCode, funcs) values (90, 'drate', 'visit,save')");
        DrateBean bean = new DrateBean();
        ModuleController controller = openScreen(bean);
        bean.getMainData().setValue(1, "curId", 2L);
        bean.getMainData().setValue(1, "domCurId", 1L);
        controller.runModuleAction(new ModuleAction(ModuleAction.ActionType.save, null));
        assertEquals(7, controller.getId());

        UserDto clerk = new UserDto();
        clerk.setUid(9L);
        CawContext.setUser(clerk);
        ModuleAction delete = new ModuleAction(ModuleAction.ActionType.delete, null);
        controller.runModuleAction(delete);
        assertFalse(delete.getDataOrDefault(ModuleAction.ActionParam.status, true));
        assertTrue(entityService.saved.containsKey(7L));
        assertTrue(FacesAssistant.getCurrentInstance().getMessages().stream()
                .anyMatch(message -> CawGlobal.getMess("msg.noRight").equals(message.getValue().getSummary())));
        // the stored rate is another user's: saved with the right on others' records only
        ModuleAction save = new ModuleAction(ModuleAction.ActionType.save, null);
        controller.runModuleAction(save);
        assertFalse(save.getDataOrDefault(ModuleAction.ActionParam.status, true));
        // a menu that offers no rights on others' records (no SAVE_OTHERUSER in its funcs) asks for none
        java.util.List<String> funcs = CawGlobal.getNavMenu("drate").getFuncs();
        funcs.remove("SAVE_OTHERUSER");
        try {
            save = new ModuleAction(ModuleAction.ActionType.save, null);
            controller.runModuleAction(save);
            assertTrue(save.getDataOrDefault(ModuleAction.ActionParam.status, false));
        } finally {
            funcs.add(2, "SAVE_OTHERUSER");
        }
        CawDs.runUpdate("update roleright set funcs = 'visit,save,save_other' where hId = 90");
        save = new ModuleAction(ModuleAction.ActionType.save, null);
        controller.runModuleAction(save);
        assertTrue(save.getDataOrDefault(ModuleAction.ActionParam.status, false));

        controller.createRecord();
        bean.getMainData().setValue(1, "curId", 1L);
        bean.getMainData().setValue(1, "domCurId", 2L);
        ModuleAction saveNew = new ModuleAction(ModuleAction.ActionType.save, null);
        controller.runModuleAction(saveNew);
        assertFalse(saveNew.getDataOrDefault(ModuleAction.ActionParam.status, true));
        assertEquals(1, entityService.saved.size());
    }

    @Test
    public void questionDialogAnswersThroughItsCallback() {
        DrateBean bean = new DrateBean();
        ModuleController screen = openScreen(bean);
        List<DialogObject.DialogStatus> answers = new ArrayList<>();

        // The screen asks; the client opens the question dialog with the key the script names.
        ViewController previous = screen.enter();
        try {
            WebUtil.askif("clearRates", null, "Clear the rates?", "", dialog -> answers.add(dialog.getCloseStatus()));
        } finally {
            ViewController.release(previous);
        }
        String script = FacesAssistant.getCurrentInstance().getScripts().get(
                FacesAssistant.getCurrentInstance().getScripts().size() - 1);
        JSONObject opened = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        String key = opened.getString("id");

        // The dialog's page gets the bean coreAskIf, bound to the dialog the request names.
        AskIfBean askIf = new AskIfBean();
        ViewController dialogController = ViewController.create(askIf, Collections.singletonMap("dialogId", key));
        dialogController.bind(askIf);
        assertEquals("Clear the rates?", dialogController.getVariable("message"));

        // The user answers yes; once the window is closed the client asks the screen to call back.
        UICommand ok = new UICommand();
        ok.setId("btn_ok");
        dialogController.actionPerformed(ok, "btn_ok");
        assertTrue(answers.isEmpty());
        screen.fireDialogCallback(key);
        assertEquals(List.of(DialogObject.DialogStatus.YES), answers);
    }

    /** The grid of a table of the screen, as the page gives it. */
    private static EditTable grid(String tableName) {
        EditTable grid = new EditTable();
        grid.setId(tableName);
        grid.setTableName(tableName);
        return grid;
    }

    @Test
    public void gridCellsTakeTypedValuesThatTheBeanChecksAndFollows() {
        DrateBean bean = new DrateBean();
        ModuleController controller = openScreen(bean);
        bean.getMainData().setValue(1, "curId", 2L);
        bean.getMainData().setValue(1, "domCurId", 1L);
        SqlTable curt = bean.getEntity().getData("curt");
        EditTable grid = grid("curt");
        ViewController previous = controller.enter();
        try {
            // two rates: from 2024-01-01 closing at 7.8, and one not dated yet
            bean.getTableModel("curt").triggerTableEvent(grid, TableAction.ActionType.addRow);
            bean.getTableModel("curt").triggerTableEvent(grid, TableAction.ActionType.addRow);
            grid.setCellRowid(bean.getTableModel("curt").getRowId(1));
            grid.setCellColumnName("startDate");
            assertTrue(grid.changeCell("2024-01-01", false));
            assertTrue(curt.getValue(1, "startDate") instanceof Date);
            grid.setCellColumnName("closeRate");
            assertTrue(grid.changeCell("7.8", false));
            // the bean's value change gives the undated rate the latest closing as its opening
            assertEquals(7.8, curt.getDouble(2, "openRate"), 0);

            // a second rate starting the same day is refused with the bean's message; the cell keeps its value
            grid.setCellRowid(bean.getTableModel("curt").getRowId(2));
            grid.setCellColumnName("startDate");
            int messages = FacesAssistant.getCurrentInstance().getMessages().size();
            assertFalse(grid.changeCell("2024-01-01", false));
            assertTrue(DateLib.isEmptyDate((Date) curt.getValue(2, "startDate")));
            assertEquals(messages + 1, FacesAssistant.getCurrentInstance().getMessages().size());

            // a rate added now starts as the module's view listener (DrateListener) gives it: opening 1, the
            // latest closing as its closing and average
            bean.getTableModel("curt").triggerTableEvent(grid, TableAction.ActionType.addRow);
            assertEquals(1, curt.getDouble(3, "openRate"), 0);
            assertEquals(7.8, curt.getDouble(3, "closeRate"), 0);
            assertEquals(7.8, curt.getDouble(3, "avgRate"), 0);
        } finally {
            ViewController.release(previous);
        }
    }

    @Test
    public void fieldLookupIsDecoratedByTheScreenAndItsPickSetsTheField() {
        DrateBean bean = new DrateBean();
        ModuleController screen = openScreen(bean);
        bean.getMainData().setValue(1, "domCurId", 1L);
        CawDialog lookup = new CawDialog(ScreenView.LOOKUP_URL, "curId");
        lookup.addParam("lookupType", "cur");
        lookup.addParam("sourceId", "curId");
        lookup.addParam("from", "curId");
        lookup.setCallback(new ScreenView.FieldLookupCallback("curId", "drate", "curId"));
        ViewController previous = screen.enter();
        try {
            WebUtil.showDialog(lookup);
        } finally {
            ViewController.release(previous);
        }

        // the lookup dialog lists the currencies; the user picks USD
        LookupDialogBean dialog = new LookupDialogBean();
        ViewController.create(dialog, Collections.singletonMap("dialogId", lookup.getKey())).bind(dialog);
        List<String> codes = new ArrayList<>();
        dialog.getRows().forEach(row -> codes.add(row.getString("code")));
        assertEquals(List.of("HKD", "USD"), codes);
        dialog.pick(2);

        // once its window is closed, the screen takes the currency as the user's change: checked and followed
        existingId = 0;
        screen.fireDialogCallback(lookup.getKey());
        assertEquals(2L, bean.getMainData().getLong(1, "curId"));
        assertEquals(List.of("USD(HKD)"), askedCodes);
    }

    @Test
    public void aFieldOfFixedValuesOffersThemAndAnotherNone() {
        // a fixed asset's depreciation method: the values FixedAssetUtil tests, from its options pattern
        List<ComboOption> methods = ScreenView.options("famainfa", "depreMethod");
        assertEquals(2, methods.size());
        assertEquals("straight", methods.get(0).getValue());
        assertEquals("reducing", methods.get(1).getValue());
        assertNull(ScreenView.options("famainfa", "code"));
    }

    @Test
    public void fieldWithALookupGivesTheBeansTheRecordItShows() {
        // the screen page's field of a column with a lookup, as the project beans ask it for the code they name
        LookupField field = new LookupField();
        field.setId("drate_curId");
        field.setLookupType("cur");
        field.setValue(2L);
        assertEquals("USD", SHOWebUtil.getLookupCode(field));
        field.setValue(1L);
        assertEquals("HKD", SHOWebUtil.getLookupCode(field));
    }

    @Test
    public void fieldWithALookupShowsItsRecordsCodeAndTakesItBackAsItsId() {
        // the header field of a record's currency shows the currency's code, as a grid's cell does; that code posted
        // back unchanged keeps the id, another currency's code gives that one's id
        LookupField field = new LookupField();
        field.setId("drate_curId");
        field.setLookupType("cur");
        field.setValue(2L);
        ScreenView.FieldConverter converter = new ScreenView.FieldConverter();
        assertEquals("USD", converter.getAsString(null, field, 2L));
        assertEquals(2L, converter.getAsObject(null, field, "USD"));
        assertEquals(1L, converter.getAsObject(null, field, "HKD"));
    }

    @Test
    public void dialogOpensWithItsParametersAndAnswersTheScreenThatOpenedIt() {
        DrateBean bean = new DrateBean();
        ModuleController screen = openScreen(bean);
        List<Object> answers = new ArrayList<>();
        Date tDate = DateLib.createDateWithFormat("2099-03-01", "yyyy-MM-dd");
        CawDialog ask = new CawDialog("/view/erp/ac/dialog/acAskVoidDate.faces", "askVoidDate");
        ask.addParam("tDate", tDate);
        ask.addParam("iniDate", null);
        ask.setCallback(dialog -> answers.add(dialog.getCloseStatus() + " " + DateLib.dateToString((Date) dialog.getCloseObject())));
        ViewController previous = screen.enter();
        try {
            WebUtil.showDialog(ask);
        } finally {
            ViewController.release(previous);
        }

        // the dialog proposes the voucher's date; a void date before it is refused and the dialog stays open
        AcAskVoidDateBean voidDate = new AcAskVoidDateBean();
        ViewController dialog = ViewController.create(voidDate, Collections.singletonMap("dialogId", ask.getKey()));
        dialog.bind(voidDate);
        assertEquals(tDate, dialog.getVariable("voidDate"));
        dialog.setVariable("voidDate", DateLib.createDateWithFormat("2099-02-01", "yyyy-MM-dd"));
        UICommand ok = new UICommand();
        ok.setId("ok");
        dialog.actionPerformed(ok, "ok");
        assertNull(ask.getReturn());

        dialog.setVariable("voidDate", DateLib.createDateWithFormat("2099-03-05", "yyyy-MM-dd"));
        dialog.actionPerformed(ok, "ok");
        screen.fireDialogCallback(ask.getKey());
        assertEquals(List.of("OK 2099-03-05"), answers);
    }

    @Test
    public void screenOpenedOnARecordItCannotReadShowsANewOne() {
        DrateBean bean = new DrateBean();
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "drate", "id", "99"));
        controller.bind(bean);
        assertNotNull(bean.getEntity());
        assertEquals(0, controller.getId());
    }

    @Test
    public void screenOpensOnTheBusinessEntityTheUserChoseUnlessItsAddressNamesOne() {
        LoginBean login = new LoginBean();
        login.setBeId(5);
        FacesUtil.getSessionMap().put(LoginBean.NAME, login);
        try {
            assertEquals(5, ((ModuleController) ViewController.create(new DrateBean(), Map.of("menuCode", "drate"))).getBeId());
            assertEquals(3, ((FrameController) ViewController.create(new ViewBean(), Map.of("menuCode", "x", "beId", "3"))).getBeId());
        } finally {
            FacesUtil.getSessionMap().remove(LoginBean.NAME);
        }
    }
}
