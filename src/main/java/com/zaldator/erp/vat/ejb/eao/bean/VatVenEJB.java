package com.zaldator.erp.vat.ejb.eao.bean;

import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The tax settings that VAT documents default from, as tables of taxCodeId and taxRate: a
 * business entity's dated default per VAT type (betaxsetting, a footer of the entity's befile:
 * supTaxCodeId/supTaxRate for "supply", purTaxCodeId/purTaxRate for "purchase"), a vendor's own dated settings per business
 * entity (ventaxsetting), and an account's (actaxsetting, rated by its tax code's taxcodet). A
 * setting is in effect from its effDate to its expDate, both included; no expDate: open-ended.
 * The callers pass the business entity first: (beId, proId, date), (beId, venId, proId, date),
 * (beId, accId, date).
 */
@Stateless(name = "ce01_vat/VatVenEJB")
@Local(VatTaxSettingLocal.class)
public class VatVenEJB implements VatTaxSettingLocal {

    /** The ids of the business entities that use VAT, separated by ','; "" when none does. */
    @Override
    public String getUseVatBe() {
        SqlTable table = CawDs.getSqlResult("select distinct beId from befile where useVat = 1 and beId != 0 order by beId");
        List<String> ids = new ArrayList<>();
        for (int row = 1; table != null && row <= table.size(); row++) {
            ids.add(String.valueOf(table.getLong(row, "beId")));
        }
        return String.join(",", ids);
    }

    /** Every default setting of the business entity for the VAT type, latest first. */
    @Override
    public SqlTable getDefaultBeTaxSetting(Long beId, String vatType) {
        return readBeTaxSetting(beId, vatType, null);
    }

    /** The business entity's default for the VAT type in effect on the date: one row, zeros when there is none. */
    @Override
    public SqlTable getDefaultBeTaxSetting(Long beId, String vatType, Date taxValueDate) {
        Date date = taxValueDate == null ? DateLib.getCurDate() : taxValueDate;
        SqlTable table = readBeTaxSetting(beId, vatType, date);
        return oneRow(table, date);
    }

    /**
     * A product's supply tax: its series' setting (seriestaxsetting, of a series that needs tax) for the business entity
     * (or for every entity, vatBeId 0) in effect on the date, else the business entity's supply default.
     */
    @Override
    public SqlTable getProVatDetails(Long beId, Long proId, Date taxValueDate) {
        Date date = taxValueDate == null ? DateLib.getCurDate() : taxValueDate;
        MacQuery query = new MacQuery("select effDate, expDate, vatBeId, taxCodeId, taxRate from seriestaxsetting"
                + " where hId = (select p.seriesId from pro p, series s where p.id = :proId and s.id = p.seriesId and s.taxNeed = 1)"
                + " and vatBeId in (:beId, 0)" + inEffect() + " order by vatBeId desc, effDate desc");
        query.addParam("proId", ConvertLib.toLong(proId));
        query.addParam("beId", ConvertLib.toLong(beId));
        query.addParam("date", date);
        SqlTable table = CawDs.getSqlResult(query);
        if (table != null && table.size() > 0) {
            return oneRow(table, date);
        }
        return getDefaultBeTaxSetting(beId, "supply", taxValueDate);
    }

    /**
     * A vendor's tax in the business entity on the date: the vendor's own setting for the entity
     * (or for every entity, vatBeId 0) without a condition, else the entity's purchase default. Of the
     * setting's conditions (ventaxcond of its footerKey), the first whose products' filter the
     * product meets gives the tax code and rate instead.
     */
    @Override
    public SqlTable getVenVatDetails(Long beId, Long venId, Long proId, Date taxValueDate) {
        Date date = taxValueDate == null ? DateLib.getCurDate() : taxValueDate;
        MacQuery query = new MacQuery("select effDate, expDate, vatBeId, taxCodeId, taxRate, footerKey from ventaxsetting"
                + " where hId = :venId and vatBeId in (:beId, 0)" + inEffect()
                + " and (condFormula is null or condFormula = '' or condFormula like '%\"criterias\":[]%')"
                + " order by vatBeId desc, effDate desc");
        query.addParam("venId", ConvertLib.toLong(venId));
        query.addParam("beId", ConvertLib.toLong(beId));
        query.addParam("date", date);
        SqlTable table = CawDs.getSqlResult(query);
        if (table != null && table.size() > 0) {
            SqlTable setting = oneRow(table, date);
            applyCondition(setting, venId, proId);
            return setting;
        }
        return getDefaultBeTaxSetting(beId, "purchase", date);
    }

    /** The tax code and rate of the first condition of the vendor's setting whose products' filter the product meets. */
    private static void applyCondition(SqlTable setting, Long venId, Long proId) {
        if (ConvertLib.toLong(proId) == 0) {
            return;
        }
        MacQuery query = new MacQuery("select condFormula, taxCodeId, taxRate from ventaxcond where hId = :venId"
                + " and footerKey = :footerKey order by id");
        query.addParam("venId", ConvertLib.toLong(venId));
        query.addParam("footerKey", setting.getValueStr(1, "footerKey"));
        SqlTable conds = CawDs.getSqlResult(query);
        if (conds == null || conds.size() == 0) {
            return;
        }
        MacQuery proQuery = new MacQuery("select * from pro where id = :proId");
        proQuery.addParam("proId", ConvertLib.toLong(proId));
        SqlEntity product = new SqlEntity();
        product.setMainTableName("pro");
        product.setMainData(CawDs.getSqlResult(proQuery));
        for (int row = 1; row <= conds.size(); row++) {
            FilterGroupDto filter = MacJSONUtil.jsonToObject(conds.getValueStr(row, "condFormula"), FilterGroupDto.class);
            if (filter != null && EntityCalcLib.isConditionPass(product, filter)) {
                setting.setValue(1, "taxCodeId", conds.getValue(row, "taxCodeId"));
                setting.setValue(1, "taxRate", conds.getValue(row, "taxRate"));
                return;
            }
        }
    }

    /** The business entities the user has a role in. */
    @Override
    public SqlTable getUserAccessBe(Long userId) {
        MacQuery query = new MacQuery("select distinct a.beId, a.useVat from befile a, userrole b"
                + " where b.beId = a.beId and b.hId = :userId order by a.beId");
        query.addParam("userId", ConvertLib.toLong(userId));
        return CawDs.getSqlResult(query);
    }

    /**
     * An account's tax in the business entity on the date (its setting for the entity, or for
     * every entity), rated by the tax code on that date; no rows when the account has none.
     */
    @Override
    public SqlTable getAccVatDetails(Long beId, Long accId, Date taxValueDate) {
        Date date = taxValueDate == null ? DateLib.getCurDate() : taxValueDate;
        MacQuery query = new MacQuery("select a.effDate, a.expDate, a.vatBeId, a.taxCodeId,"
                + " ifnull((select t.taxRate from taxcodet t where t.hId = a.taxCodeId and t.effDate <= :date"
                + " and (t.expDate is null or t.expDate >= :date) order by t.effDate desc limit 1), 0) as taxRate"
                + " from actaxsetting a where a.hId = :accId and a.vatBeId in (:beId, 0)"
                + " and a.effDate <= :date and (a.expDate is null or a.expDate >= :date)"
                + " order by a.vatBeId desc, a.effDate desc limit 1");
        query.addParam("accId", ConvertLib.toLong(accId));
        query.addParam("beId", ConvertLib.toLong(beId));
        query.addParam("date", date);
        return CawDs.getSqlResult(query);
    }

    /** The rows carry vatBeId 0: a new vendor copies them as its own rows, and a module separated by business entity shows only those. */
    private static SqlTable readBeTaxSetting(Long beId, String vatType, Date date) {
        String prefix = "purchase".equals(vatType) ? "pur" : "sup";
        MacQuery query = new MacQuery("select effDate, expDate, 0 as vatBeId, " + prefix + "TaxCodeId as taxCodeId, "
                + prefix + "TaxRate as taxRate from betaxsetting where hId in (select id from befile where beId = :beId)"
                + (date == null ? "" : inEffect()) + " order by effDate desc");
        query.addParam("beId", ConvertLib.toLong(beId));
        if (date != null) {
            query.addParam("date", date);
        }
        SqlTable table = CawDs.getSqlResult(query);
        return table == null ? emptySetting() : table;
    }

    private static String inEffect() {
        return " and (effDate is null or effDate <= :date) and (expDate is null or expDate >= :date)";
    }

    /** The first row of the settings; a row of zeros (in effect from the date) when there is none. */
    private static SqlTable oneRow(SqlTable table, Date date) {
        SqlTable result = table == null ? emptySetting() : table.genEmptyTable();
        if (table != null && table.size() > 0) {
            int row = result.addRow();
            for (String name : table.getFieldsName()) {
                result.setValue(row, name, table.getValue(1, name));
            }
            return result;
        }
        int row = result.addRow();
        result.setValue(row, "effDate", date);
        result.setValue(row, "taxCodeId", 0L);
        result.setValue(row, "taxRate", 0D);
        return result;
    }

    private static SqlTable emptySetting() {
        SqlTable table = new SqlTable();
        table.addField(new SqlTableField("effDate", Date.class));
        table.addField(new SqlTableField("expDate", Date.class));
        table.addField(new SqlTableField("vatBeId", Long.class));
        table.addField(new SqlTableField("taxCodeId", Long.class));
        table.addField(new SqlTableField("taxRate", Double.class));
        return table;
    }
}
