/*
 * Checks that PayRegBean.calRateInvoiceSettled counts a settled foreign-currency invoice at its
 * converted amount less its converted early discount. The class setup creates a scratch database
 * and registers search and entity-creation services under the names the bean resolves. The one
 * test then opens the payReg module for entity 1 through a ModuleController, adds a settled footer
 * row and compares the bean's total with the hand-worked figure.
 */
package com.zaldator.erp.ac.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.erp.core.ejb.eao.search.MacSearchEJB;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.ui.application.FacesAssistant;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Map;

/**
 * A payment's settled invoices count in the payment's amounts (curDomAmt) less their early discount in the same
 * amounts (curDomEDiscAmt): a foreign invoice's discount in its own currency made the available balance wrong.
 */
public class PayRegSettledAmountTest {

    /**
     * Scratch database, created once before the test and dropped after it.
     */
    private static final String DB = "erp_test_payreg_settled";

    @BeforeClass
    public static void createDatabase() throws Exception {
        TestDatabase.create(DB);
        System.setProperty("caw.ws.root", "http://127.0.0.1:1/erp/rfws");
        TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
        // The anonymous subclass fills MacSearchEJB's search and curdEAO fields in an instance
        // initializer, so the bound instance can run searches without a container injecting them.
        TestNaming.bind("ce01_core/MacSearchEJB", MacSearchLocal.class, new MacSearchEJB() {
            {
                search = new SearchEJB();
                curdEAO = new SqlTableCurdEAO();
            }
        });
        TestNaming.bind("CawEntityCurdAction", CawEntityCurdAction.class, new CawEntityCurdAction() {
            // Entity creation is reduced to building a blank entity from the param with
            // SqlEntityEAO.newEntity, wrapped in an EntityResult.
            @Override
            public EntityResult createEntity(SeCreateParam param) {
                EntityResult result = new EntityResult();
                result.setEntity(new SqlEntityEAO().newEntity(param));
                return result;
            }
        });
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        TestDatabase.drop(DB);
    }

    @Test
    public void aForeignInvoiceCountsLessItsDiscountAtThePaymentRate() {
        FacesAssistant.resetOffRequest();
        UserDto user = new UserDto();
        user.setUid(1L);
        CawContext.setUser(user);
        PayRegBean bean = new PayRegBean();
        // The beId parameter picks entity 1. The cast holds because a module menu code produces a
        // ModuleController.
        ModuleController controller = (ModuleController) ViewController.create(bean, Map.of("menuCode", "payReg", "beId", "1"));
        controller.bind(bean);
        SqlTable payregt = bean.getMainFooter();
        // addRow returns the new row's index, which every following setValue uses.
        int row = payregt.addRow();
        payregt.setValue(row, "settle", true);
        payregt.setValue(row, "curId", 2L);
        // Rate 7.8 ties the row's two currencies: amt 100.0 × 7.8 gives curDomAmt 780.0, and
        // eDiscAmt 2.0 × 7.8 gives curDomEDiscAmt 15.6.
        payregt.setValue(row, "rate", 7.8);
        payregt.setValue(row, "amt", 100.0);
        payregt.setValue(row, "curDomAmt", 780.0);
        payregt.setValue(row, "eDiscAmt", 2.0);
        payregt.setValue(row, "curDomEDiscAmt", 15.6);
        // Expected 780.0 − 15.6 = 764.4. Subtracting the invoice-currency discount 2.0 instead
        // would give 778.0, which fails. The 0.001 delta absorbs double rounding.
        assertEquals(764.4, bean.calRateInvoiceSettled(true), 0.001);
    }
}
