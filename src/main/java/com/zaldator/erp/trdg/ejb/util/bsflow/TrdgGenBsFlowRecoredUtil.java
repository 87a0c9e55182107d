/*
 * Fills and recomputes the data of a trading document held in a SqlEntity: a main table read and
 * written at row 1, footer lines, lot tables, and remark and discount tables. fillinSourceInfo
 * loads source lines for the rows given, through the sales, purchase or QC EJB chosen by the
 * flow's lookup type. assignedData then copies header fields and, row by row, footer fields
 * matched on a source-id, product and lot key: quantities and price, QC, packing, module links and
 * lots, in that order. reloadProPrice groups footer rows by what must be re-pulled and fetches
 * prices in batches. It writes prices, line amounts and descriptions, then recomputes totals
 * through calc_invamt, calc_adisc and calc_deposit. Most copying goes through assignField, which
 * writes only into a target field that is still empty or zero; replaceField and direct setValue
 * calls overwrite.
 */
package com.zaldator.erp.trdg.ejb.util.bsflow;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeLotnoUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.local.ProPriceLocal;
import com.zaldator.erp.trdg.share.interfaces.local.PurchaseLocal;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.interfaces.local.SalesLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.LotnoUtil;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.trdg.stCodeHandler.TrdgHandlerLib;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 交易流生成记录工具类
 */
public class TrdgGenBsFlowRecoredUtil {

    /**
     * 补充批号类型(离散)
     * @param myEntity 表模型
     */
    public static void appendLotnoField(SqlEntity myEntity) {
        //主料
        Module module = CawGlobal.getModule(myEntity.getModuleType());
        // The material footer and lot table names come from the module's params. A missing key
        // leaves a name empty, and the three-argument overload then does nothing for that pair.
        // The finished-product pair below is handled the same way.
        String matFooterName = "";
        String matLotnoName = "";
        if (module.getParam().containsKey("matFooter")) {
            matFooterName = module.getParam().get("matFooter");
        }
        if (module.getParam().containsKey("matLotno")) {
            matLotnoName = module.getParam().get("matLotno");
        }
        appendLotnoField(myEntity, matFooterName, matLotnoName);

        //成品
        String mainFooterName = "";
        String mainLotnoName = "";
        if (module.getParam().containsKey("mainFooter")) {
            mainFooterName = module.getParam().get("mainFooter");
        }
        if (module.getParam().containsKey("mainLotno")) {
            mainLotnoName = module.getParam().get("mainLotno");
        }
        appendLotnoField(myEntity, mainFooterName, mainLotnoName);
    }

    /**
     * 补充批号类型(离散)
     * @param myEntity 表模型
     * @param footerName 表身名称
     * @param lotnoName 批处理表名称
     */
    public static void appendLotnoField(SqlEntity myEntity, String footerName, String lotnoName) {
        // Both names are needed. If either is empty, neither table gets columns, even when the
        // other table exists.
        if (StringLib.isEmpty(footerName) || StringLib.isEmpty(lotnoName)) {
            return;
        }

        //离散:补充主表身proId
        SqlTable matFooter = myEntity.getData(footerName);
        // A name that matches no table in the entity is skipped. The footer gets the product flag
        // columns and the lot columns; the lot table gets only the lot columns.
        if(matFooter != null){
            //添加产品信息
            addProInfoField(matFooter);
            //添加批号信息
            addLotnoInfoFields(matFooter);
        }

        SqlTable matLotno = myEntity.getData(lotnoName);
        if (matLotno != null) {
            //添加批号信息
            addLotnoInfoFields(matLotno);
        }
    }

    /**
     * 数量1&数量2重新设置
     * @param mainTable 主表
     * @param mainFooter 表身
     */
    public static void resetBuyXGetY(String moduleName, SqlTable mainTable, SqlTable mainFooter) {
        //是否启用买x送y
        long beId = mainTable.getLong(1, "beId");
        // When buy-x-get-y is off for this beId, no row is touched.
        boolean enableBuyXGetY = BuyXGetYUtil.enableBuyXGetY(beId);
        if(!enableBuyXGetY){
            return;
        }
        // Each row carries three (quantity, unit) pairs: qty is the total, and qty1 and qty2 are
        // its parts. A unit id of 0 marks the pair that has to be derived from the others.
        for(int rec : mainFooter) {
            //id
            long proId = mainFooter.getLong(rec,"proId");
            //数量&单位
            double qty = mainFooter.getDouble(rec, "qty");
            long unitId = mainFooter.getLong(rec, "unitId");
            //数量1&单位
            double qty1 = mainFooter.getDouble(rec,"qty1");
            long unit1Id = mainFooter.getLong(rec, "unit1Id");
            //数量2&单位
            double qty2 = mainFooter.getDouble(rec,"qty2");
            long unit2Id = mainFooter.getLong(rec, "unit2Id");
            //检查2
            if(unit2Id == 0) {
                if (unit1Id == 0){
                    //根据: 数量、单位
                    qty1 = qty;
                    unit1Id = unitId;
                }
                else if (unitId == 0){
                    //根据: 数量1、单位1
                    qty = qty1;
                    unitId = unit1Id;
                }
                qty2 = 0;
                unit2Id = unitId;
            }
            else {
                // A second unit is present but unit1 is missing. unit1 takes the main unit, and
                // qty1 is what remains of qty after qty2. With equal units this is a plain
                // subtraction, e.g. qty 10 and qty2 3 give qty1 7. With qty2 0, qty1 is qty.
                // Otherwise calcQty1 converts through the price ratios.
                if(unit1Id == 0){
                    //根据: 数量、数量2
                    unit1Id = unitId;
                    if(unit1Id == unit2Id){
                        qty1 = MathLib.round(qty - qty2, 8);
                    }
                    else {
                        if (qty2 == 0){
                            qty1 = qty;
                        }
                        else {
                            qty1 = calcQty1(moduleName, beId, proId, qty, unitId, qty2, unit2Id);
                        }
                    }
                }
                else if(unitId == 0) {
                    //根据: 数量1、数量2
                    unitId = unit1Id;
                    // The mirror case: the total is rebuilt as qty1 + qty2, e.g. 7 + 3 = 10 when
                    // both parts share a unit. With different units calcQty converts them. When
                    // unit1Id and unitId are both set, nothing here is derived.
                    if(unit1Id == unit2Id){
                        qty = MathLib.round(qty1 + qty2, 8);
                    }
                    else {
                        if (qty2 == 0){
                            qty = qty1;
                        }
                        else {
                            qty = calcQty(moduleName, beId, proId, qty1, unit1Id, qty2, unit2Id);
                        }
                    }
                }
            }
            // All six values are written back, even when none of them changed.
            mainFooter.setValue(rec,"qty2",qty2);
            mainFooter.setValue(rec,"unit2Id",unit2Id);
            mainFooter.setValue(rec,"qty1",qty1);
            mainFooter.setValue(rec,"unit1Id",unit1Id);
            mainFooter.setValue(rec,"qty",qty);
            mainFooter.setValue(rec,"unitId",unitId);
        }
    }

    /**
     * 计算数量1
     * @param moduleName
     * @param beId 公司/场所
     * @param proId 产品
     * @param qty 数量
     * @param unitId 单位
     * @param qty2 数量2
     * @param unit2Id 单位2
     * @return 数量1
     */
    public static double calcQty1(String moduleName, long beId, long proId, double qty, long unitId, double qty2, long unit2Id) {
        // qty comes back unchanged when the self-join below does not return exactly one row.
        double qty1 = qty;
        //根据: 数量、数量2
        //从prcie中获取转换率
        StringBuilder sb = new StringBuilder();
        // The price table is joined to itself: a is the row with id unitId and b the row with id
        // unit2Id. Both must belong to product proId.
        sb.append(" select a.ratioN, a.ratioD, b.ratioN as ratioN2, b.ratioD as ratioD2");
        sb.append(" from price a, price b");
        sb.append(" where a.id = " + unitId);
        sb.append(" and b.id = " + unit2Id);
        sb.append(" and a.hId = b.hId");
        sb.append(" and a.hId = " + proId);
        SqlTable myTable = CawDs.getResult(sb.toString());
        if(myTable ==null || myTable.size()!=1){
            return qty1;
        }
        int ratioN = myTable.getInteger(1, "ratioN");
        int ratioD = myTable.getInteger(1, "ratioD");
        int ratioN2 = myTable.getInteger(1, "ratioN2");
        int ratioD2 = myTable.getInteger(1, "ratioD2");
        // Both quantities go to base units with ratioN/ratioD, qty2 is subtracted, and the result
        // goes back into unitId. E.g. unitId ratio 12/1, unit2Id ratio 1/1, qty 2, qty2 6: (24 -
        // 6) * 1 / 12 = 1.5, rounded to the module's qty decimals.
        qty1 = MathLib.round((qty * ratioN / ratioD - qty2 * ratioN2 / ratioD2) * ratioD / ratioN, TradeUtil.getQtyDecimal(beId, moduleName));
        return qty1;
    }

    /**
     * 计算数量
     * @param moduleName
     * @param beId 公司/场所
     * @param proId 产品
     * @param qty1 数量1
     * @param unit1Id 单位1
     * @param qty2 数量2
     * @param unit2Id 单位2
     * @return 数量
     */
    public static double calcQty(String moduleName, long beId, long proId, double qty1, long unit1Id, double qty2, long unit2Id) {
        // qty1 comes back unchanged when the two price rows do not resolve to exactly one joined
        // row for the product.
        double qty = qty1;
        //根据: 数量1、数量2
        //从prcie中获取转换率
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.ratioN, a.ratioD, b.ratioN as ratioN2, b.ratioD as ratioD2");
        sb.append(" from price a, price b");
        sb.append(" where a.id = " + unit1Id);
        sb.append(" and b.id = " + unit2Id);
        sb.append(" and a.hId = b.hId");
        sb.append(" and a.hId = " + proId);
        SqlTable myTable = CawDs.getResult(sb.toString());
        if(myTable ==null || myTable.size()!=1){
            return qty;
        }
        int ratioN = myTable.getInteger(1, "ratioN");
        int ratioD = myTable.getInteger(1, "ratioD");
        int ratioN2 = myTable.getInteger(1, "ratioN2");
        int ratioD2 = myTable.getInteger(1, "ratioD2");
        // Both parts are added in base units and the sum is expressed in unit1Id. With ratios 12/1
        // and 1/1, qty1 1 and qty2 6 give (12 + 6) / 12 = 1.5.
        qty = MathLib.round((qty1 * ratioN / ratioD + qty2 * ratioN2 / ratioD2) * ratioD / ratioN, TradeUtil.getQtyDecimal(beId, moduleName));
        return qty;
    }

    /**
     * 重新计算参考单位单价
     * @param moduleName
     * @param beId 公司/场所
     * @param proId 产品ID
     * @param unitId 参考单位ID
     * @param sourceUp 来源单价
     * @param sourceRatioN 来源转换率子
     * @param sourceRatioD 来源转换率母
     * @return
     */
    public static double calcUp(String moduleName, long beId, long proId, long unitId, double sourceUp, int sourceRatioN, int sourceRatioD) {
        //从price中获取转换率
        StringBuilder sb = new StringBuilder();
        // Only the target unit's ratio is looked up; the source ratio comes from the caller.
        sb.append(" select a.ratioN, a.ratioD");
        sb.append(" from price a");
        sb.append(" where a.id = " + unitId);
        sb.append(" and a.hId = " + proId);
        SqlTable myTable = CawDs.getResult(sb.toString());
        // With no single matching price row, sourceUp comes back as given, without rounding.
        if(myTable ==null || myTable.size()!=1){
            return sourceUp;
        }
        int ratioN = myTable.getInteger(1, "ratioN");
        int ratioD = myTable.getInteger(1, "ratioD");
        // The result is sourceUp × target ratio ÷ source ratio. E.g. a source price of 5 at ratio
        // 1/1 moved to a unit of ratio 12/1 gives 60, rounded to the beId's price decimals. The
        // double casts keep the ratios from integer division.
        sourceUp = MathLib.round(sourceUp * ((double) ratioN / ratioD) / ((double) sourceRatioN / sourceRatioD), TradeUtil.getUpDecimal(beId));
        return sourceUp;
    }

    /**
     * 重新拉取价格记录: 优化代码用
     * @param myEntity 表模型
     * @param mainTable 主表
     * @param mainFooterName 表身名称
     * @param mainFooter 表身
     * @param jsonParam 额外参数
     */
    public static void reloadProPrice(SqlEntity myEntity, SqlTable mainTable, String mainFooterName, SqlTable mainFooter, JSONObject jsonParam) {
        // Header values are read from row 1. tDate is turned into the string form that the price
        // EJB receives.
        String moduleName = myEntity.getModuleType();
        long beId = mainTable.getLong(1, "beId");     //公司
        long flowTypeId = mainTable.getLong(1, "flowTypeId");   //交易代码
        long virDeptId = mainTable.getLong(1, "virDeptId");     //部门
        String tDate = DateLib.dateToString((Date)mainTable.getValue(1, "tDate"));
        //获取单头上默认价格
        SqlTable originTable = getModuleOrigin(beId, mainTable, moduleName);
        if(originTable != null && originTable.size() > 0) {
            if(StringLib.isEmpty(mainTable.getValueStr(1, "upOrigin"))) {
                mainTable.setValue(1, "upOrigin", originTable.getString(1, "defaultPrice"));
            }
            if(StringLib.isEmpty(mainTable.getValueStr(1, "descOrigin"))) {
                mainTable.setValue(1, "descOrigin", originTable.getString(1, "defaultDesc"));
            }
        }
        //价格记录&描述记录
        String upOrigin = mainTable.getValueStr(1, "upOrigin");
        String descOrigin = mainTable.getValueStr(1, "descOrigin");
        //重拉记录分组
        List<Integer> recList = ListLib.newList();
        List<Integer> priceList = ListLib.newList();
        List<Integer> descList = ListLib.newList();
        for(int rec : mainFooter){
            //来源类型
            String sourceType = mainFooter.getValueStr(rec, "sourceType");
            if("pro".equals(sourceType)){
                //手工录入
                recList.add(rec);
                continue;
            }
            //获取重拉模式:  价格模式&描述模式
            boolean usePriceOrigin = TradeUtil.needUsePriceOrigin(moduleName, sourceType, flowTypeId, flowTypeId);
            boolean useDescOrigin = TradeUtil.needUseDescOrigin(moduleName, sourceType, flowTypeId, flowTypeId);
            if(usePriceOrigin && useDescOrigin) {
                //价格&描述都重拉
                recList.add(rec);
                continue;
            }
            if(usePriceOrigin) {
                //只重拉价格
                priceList.add(rec);
                continue;
            }
            if(useDescOrigin) {
                //只重拉描述
                descList.add(rec);
                continue;
            }
            //没有重拉
        }
        // Nothing to re-pull means no price lookup; the totals are still those of the loaded lines.
        if(recList.size() <= 0 && priceList.size() <= 0 && descList.size() <= 0) {
            //没有记录
            calc_invamt(beId, moduleName, myEntity, mainFooter);
            return;
        }
        //非销售单据从uc取价
        boolean fromUc = !TradeUtil.isSalesEditor(moduleName, beId);
        //获取销售或采购方
        long refId = 0;
        if(MacUtil.isIn(moduleName, new String[]{"asi","aso"})) {
            //理货单
            refId = mainTable.getLong(1, "asnRefId");
        }
        else if(TradeUtil.isSalesEditor(moduleName, beId)) {
            //销售
            refId = mainTable.getLong(1, "cusId");
        }
        else if(TradeUtil.isPurchaseEditor(moduleName, beId)) {
            //采购
            refId = mainTable.getLong(1, "venId");
        }
        //拉取产品字段
        String[] proField = new String[]{"proId", "unitId", "qty"};
        //拉取同时拉取价格和描述
        ProPriceLocal local = TrdgEJBLib.getProPriceEJB();
        // Without the price EJB the method returns here, so totals are not recomputed.
        if (local == null) {
            return;
        }
        if (recList.size() > 0) {
            // One call serves every row that needs both. Each row then gets its price, its line
            // amount and its description in that order; the amount has to follow the price, since
            // it is computed from it.
            SqlTable proPriceList = local.getMultiProPriceDesc(moduleName, beId, refId, virDeptId, tDate, upOrigin, descOrigin, genProPriceTable(mainFooter, recList), proField, null);
            for (int rec : recList) {
                //重拉价格
                efe_mainfooter_up(beId, moduleName, mainTable, mainFooter, rec, proPriceList, fromUc, originTable, 1);
                //计算价格相关金额
                efe_calc_a_mainfooter_up(beId, moduleName, mainFooter, rec);
                //重设描述
                efe_mainfooter_desc(beId, moduleName, mainFooterName, mainTable, mainFooter, rec, proPriceList, originTable, 1);
            }
        }
        //拉取价格
        if (priceList.size() > 0) {
            // Price-only lookup: upOrigin fills both origin arguments. Only the price and amount
            // are applied from the result, and descriptions stay as loaded.
            SqlTable proPriceList = local.getMultiProPriceDesc(moduleName, beId, refId, virDeptId, tDate, upOrigin, upOrigin, genProPriceTable(mainFooter, priceList), proField, null);
            for (int rec : priceList) {
                //重拉价格
                efe_mainfooter_up(beId, moduleName, mainTable, mainFooter, rec, proPriceList, fromUc, originTable, 1);
                //计算价格相关金额
                efe_calc_a_mainfooter_up(beId, moduleName, mainFooter, rec);
            }
        }
        //拉取描述
        if (descList.size() > 0) {
            // Description-only lookup: descOrigin fills both origin arguments. Line prices and
            // amounts are left as they were.
            SqlTable proPriceList = local.getMultiProPriceDesc(moduleName, beId, refId, virDeptId, tDate, descOrigin, descOrigin, genProPriceTable(mainFooter, descList), proField, null);
            //重设描述
            for (int rec : descList) {
                efe_mainfooter_desc(beId, moduleName, mainFooterName, mainTable, mainFooter, rec, proPriceList, originTable, 1);
            }
        }
        //重算合计
        calc_invamt(beId, moduleName, myEntity, mainFooter);
    }

    /**
     * 获取精度
     * @param beId
     * @param module
     * @param type
     * @return 精度
     */
    public static int getDeci(long beId, String module, String type) {
        // Callers in this class ask for the 'amt' and 'up' precision types.
        return TrdgHandlerLib.getDeci(beId, module, type);
    }

    /**
     * 获取字段名
     * @param beId
     * @param module
     * @param type
     * @return
     */
    public static String getFieldName(long beId, String module, String type) {
        // Callers in this class pass the keys 'up', 'uc', 'qty', 'curId' and 'rate' and get back
        // the column name that the module uses.
        return TrdgHandlerLib.getFieldName(beId, module, type);
    }

    /****************** 财务金额计算-Start ********************/

    /**
     * 计算单据最终金额
     * @param beId 公司/场所
     * @param moduleName
     * @param entity 单据表模型
     * @param mainFooter
     */
    public static void calc_invamt(long beId, String moduleName, SqlEntity entity, SqlTable mainFooter) {
        //金额精度
        int amtDeci = getDeci(beId,moduleName,"amt");
        // The charge and discount table name comes from module param mainDisc. When the entity has
        // no table of that name, aDisc is null and only line amounts count.
        String mainDiscName= ConvertLib.toString(CawGlobal.getModule(moduleName).getParam().get("mainDisc"));
        SqlTable aDisc = entity.getData(mainDiscName);
        SqlTable mainTable = entity.getMainData();
        //计算总金额
        double totalamt = 0;
        // Each line amt is rounded before it is added. Two lines of 0.333 at two decimals give
        // 0.66, not the 0.67 that rounding the raw sum 0.666 would give.
        for (int i = 1; i <= mainFooter.size(); i++) {
            totalamt += MathLib.round(mainFooter.getDouble(i,"amt"),amtDeci);
        }
        // ttlAmt has to be stored before calc_adisc runs, because percentage rows there are taken
        // from it.
        mainTable.setValue(1, "ttlAmt", totalamt);
        //杂费有值, 计算杂费总金额
        if (aDisc != null && aDisc.size() > 0) {
            calc_adisc(beId, moduleName, entity, aDisc);
        }
        //保存金额(从杂费中获取)
        if(mainTable.isFieldExist("ttlCharge")&&mainTable.isFieldExist("ttlDisc")){
            // When both total columns exist, amt = ttlAmt + ttlCharge - ttlDisc. Without discount
            // rows, the stored ttlCharge and ttlDisc are used as they stand.
            mainTable.setValue(1,"amt",
                    MathLib.round(totalamt + mainTable.getDouble(1,"ttlCharge") - mainTable.getDouble(1,"ttlDisc") ,amtDeci));
        } else {
            mainTable.setValue(1,"amt",MathLib.round(totalamt,amtDeci));
        }
        //计算预收
        if(mainTable.isFieldExist("depoRate")){
            // The deposit is computed last, from the final amt just written.
            calc_deposit(beId,moduleName,mainTable);
        }
    }

    /**
     * 计算杂费总金额
     * @param beId 公司
     * @param moduleName
     * @param entity 表模型
     * @param aDisc 杂费表
     */
    public static void calc_adisc(long beId, String moduleName, SqlEntity entity, SqlTable aDisc) {
        //金额精度:
        int amtDeci = getDeci(beId, moduleName, "amt");
        SqlTable mainTable = entity.getMainData();
        //金额
        double ttlCharge = 0;
        double ttlDiscount = 0;
        // Rows with accId 0 are skipped entirely: they are neither rated nor summed.
        for (int i = 1; i <= aDisc.size(); i++) {
            if (aDisc.getLong(i, "accId") == 0) {
                continue;
            }
            // A positive discRate overwrites the row's amt with that percentage of |ttlAmt|. E.g.
            // ttlAmt -200 at rate 5 gives 10. Otherwise the row's own amt is used.
            if (aDisc.getValueNum(i, "discRate") > 0) {
                //有折扣率的情况
                double amt = MathLib.round(MathLib.abs(mainTable.getDouble(1, "ttlAmt")) * aDisc.getValueNum(i, "discRate")/100, amtDeci);
                aDisc.setDouble(i, "amt", amt);
            }
            // Only c_d 'charge' adds to ttlCharge. Any other value, empty included, counts as a
            // discount.
            if ("charge".equals(aDisc.getString(i, "c_d"))) {
                //额外费用
                ttlCharge += aDisc.getDouble(i, "amt");
            } else {
                ttlDiscount += aDisc.getDouble(i, "amt");
            }
        }
        //跟新总金额
        mainTable.setValue(1, "ttlCharge", ttlCharge);
        mainTable.setValue(1, "ttlDisc", ttlDiscount);
        //更新最终金额
        mainTable.setValue(1, "amt", MathLib.round(mainTable.getDouble(1,"ttlAmt") + ttlCharge - ttlDiscount, amtDeci));
    }

    /**
     * 根据合计金额,比例取预收款(订金)数额
     * @param beId 公司
     * @param moduleName
     * @param mainTable 主表
     */
    public static void calc_deposit(long beId, String moduleName, SqlTable mainTable) {
        //金额精度
        int amtDeci = getDeci(beId,moduleName,"amt");
        //比例
        double depoRate = mainTable.getDouble(1,"depoRate");
        // Only a positive depoRate acts. deposit = amt × rate / 100, e.g. 1000 at 30 gives 300. A
        // rate above 100 leaves deposit as it was, and a negative amt stores 0.
        if(depoRate > 0 ){
            if(depoRate<0 || depoRate>100){
                return;
            }
            double deposit = MathLib.round(mainTable.getDouble(1,"amt")*depoRate/100,amtDeci);
            //预收款额
            mainTable.setValue(1,"deposit", Double.max(deposit,0));
        }
    }

    /****************** 财务金额计算-End ********************/

    /**
     * 单价,描述相关
     */
    /**
     * 重拉: 金额
     *
     * @param beId 公司/场所
     * @param module 主键类型
     * @param mainFooter 表身
     * @param rec 记录
     */
    public static void efe_calc_a_mainfooter_up(long beId, String module, SqlTable mainFooter, int rec) {
        //金额精度
        int amtDeci = getDeci(beId, module, "amt");
        //金额: up*qty
        if(mainFooter.isFieldExist("amt")) {
            // Nothing is written when the footer has no amt column. Without a disc column, amt =
            // price × qty; with one, amt = price × qty × (1 - disc/100). E.g. 10 × 3 with disc 20
            // gives 24. The price and qty columns are the ones getFieldName maps for 'up' and
            // 'qty'.
            if(!mainFooter.isFieldExist("disc")) {
                mainFooter.setDouble(rec,"amt",
                        MathLib.round(mainFooter.getValueNum(rec,getFieldName(beId,module,"up"))
                                * mainFooter.getValueNum(rec,getFieldName(beId,module,"qty")),amtDeci));
            }
            //金额: up*qty*(1-disc/100)
            else{
                mainFooter.setDouble(rec,"amt",
                        MathLib.round(mainFooter.getValueNum(rec,getFieldName(beId,module,"up"))
                                * mainFooter.getValueNum(rec,getFieldName(beId,module,"qty"))
                                * (1-mainFooter.getDouble(rec,"disc")/100),amtDeci));
            }
        }
    }

    /**
     * 重拉: 单价
     * 情况1: 正常拉取价格,如果拉不到则取默认价
     * 情况2: 不重拉价格或者描述时,调用该方法做保底处理
     *
     * @param beId 公司/场所
     * @param moduleName 主键类型
     * @param mainTable 主表
     * @param mainFooter 表身
     * @param rowIndex 表身对应行
     * @param srcTable 价格查询结果表
     * @param fromUc 源单值优先
     */
    public static void efe_mainfooter_up(long beId, String moduleName, SqlTable mainTable, SqlTable mainFooter, int rowIndex, SqlTable srcTable, boolean fromUc, SqlTable moduleOrigin, int moduleOriginRec) {
        //获取结果表
        SqlTable tarTable = genTargetTable(mainFooter, rowIndex, srcTable);
        //从结果表上取值
        if(tarTable != null
                && tarTable.size() > 0
                && tarTable.isFieldExist("upOrigin")
                && tarTable.isFieldExist("descOrigin")
                && !StringLib.isEmpty(tarTable.getValueStr(1, "upOrigin"))
        ) {
            // A matched result row is used only when it has both origin columns and a non-empty
            // upOrigin. Otherwise defaultUp from moduleorigin row moduleOriginRec is written, if
            // that table has rows. When neither applies, the line price is left alone.
            efe_mainfooter_up(beId, moduleName, mainTable, mainFooter, rowIndex, tarTable, 1, fromUc);
        }
        //从单头默认价格表上取值
        else if(moduleOrigin != null && moduleOrigin.size() > 0 && moduleOriginRec > 0) {
            //获取默认单价
            double defaultUp = moduleOrigin.getDouble(moduleOriginRec, "defaultUp");
            //赋值单价
            mainFooter.setValue(rowIndex, getFieldName(beId, moduleName, "up"), MathLib.round(defaultUp, getDeci(beId, moduleName, "up")));
        }
    }
    /**
     * The price column read from result row rec is the one mapped for 'uc' when fromUc is set,
     * else the one mapped for 'up'. Currency and rate are read from ucCurId/ucRate or
     * upCurId/upRate when the result has them, else from curId/rate.
     */
    public static void efe_mainfooter_up(long beId, String moduleName, SqlTable mainTable, SqlTable mainFooter, int rowIndex, SqlTable tarTable, int rec, boolean fromUc) {
        String curField = "curId";
        String rateField = "rate";
        String upField = fromUc ? getFieldName(beId,moduleName,"uc") : getFieldName(beId,moduleName,"up");
        if(fromUc) {
            //如果是从源单上取到单价
            if(tarTable.isFieldExist("ucCurId")) {
                curField = "ucCurId";
                rateField = "ucRate";
            }
        }
        else {
            //如果是从价格表上取到单价
            if(tarTable.isFieldExist("upCurId")) {
                curField = "upCurId";
                rateField = "upRate";
            }
        }
        double rate = 0;
        // rate is the factor from the result's currency to the document's: 1 when the currencies
        // match, else the result rate ÷ the document rate, e.g. 7.8 / 1 = 7.8. A document rate of
        // 0 leaves the factor at 0, and then neither price column is written.
        if(mainTable.getLong(1, getFieldName(beId, moduleName, "curId")) == tarTable.getLong(rec, curField)) {
            //货币相同, 设置汇率为1
            rate = 1;
        }
        else if(mainTable.getDouble(1,getFieldName(beId,moduleName,"rate")) != 0.0) {
            //货币不同要转货币
            rate = tarTable.getDouble(rec, rateField) / mainTable.getDouble(1, getFieldName(beId, moduleName, "rate"));
        }
        //赋值价格: 参考单价
        if(mainFooter.isFieldExist(getFieldName(beId, moduleName, "up")) && tarTable.isFieldExist(upField) && rate != 0) {
            // The value goes into the footer's 'up' column even when it was read from the 'uc'
            // column.
            mainFooter.setValue(rowIndex, getFieldName(beId, moduleName, "up"), MathLib.round(tarTable.getDouble(rec, upField) * rate, getDeci(beId, moduleName, "up")));
        }
        //赋值价格: 转换率单价
        if(mainFooter.isFieldExist("qup") && tarTable.isFieldExist("qup") && rate != 0) {
            // qup is converted with the same currency factor and rounded to the price decimals.
            mainFooter.setValue(rowIndex, "qup", MathLib.round(tarTable.getDouble(rec, "qup") * rate, getDeci(beId, moduleName, "up")));
        }
        //备注处理折扣:销售/采购同一处理
        if(mainFooter.isFieldExist("disc") && tarTable.isFieldExist("disc")) {
            // disc is copied as is, with no currency factor, and even when rate is 0.
            mainFooter.setValue(rowIndex, "disc", tarTable.getDouble(rec, "disc"));
        }
    }

    /**
     * 重设描述
     *
     * @param beId 公司/场所
     * @param moduleName 主键类型
     * @param mainFooterName 表身名称
     * @param mainTable 主表
     * @param mainFooter 表身
     * @param rowIndex 表身对应行
     * @param srcTable 价格查询结果表
     */
    public static void efe_mainfooter_desc(long beId, String moduleName, String mainFooterName, SqlTable mainTable, SqlTable mainFooter, int rowIndex, SqlTable srcTable, SqlTable moduleOrigin, int moduleOriginRec) {
        //获取结果表
        SqlTable tarTable = genTargetTable(mainFooter, rowIndex, srcTable);
        //从结果表上取值:  tarTable.size() > 0 表示有需要拉取描述的,需要外部将不拉取描述的行过滤掉
        if(tarTable != null
                && tarTable.size() > 0
                && (!tarTable.isFieldExist("noOrigin") || !tarTable.getBoolean(1, "noOrigin"))
        ) {
            // The result row is used unless it has noOrigin set true. Otherwise the moduleorigin
            // defaultBDesc replaces bDesc and dDesc is cleared.
            efe_mainfooter_desc(beId, moduleName, mainFooterName, mainTable, mainFooter, rowIndex,tarTable,1);
        }
        //从单头默认描述值上取值
        else if(moduleOrigin != null && moduleOrigin.size() > 0 && moduleOriginRec > 0) {
            String defaultBDesc = moduleOrigin.getValueStr(moduleOriginRec , "defaultBDesc");
            //赋值描述
            mainFooter.setValue(rowIndex, "bDesc", defaultBDesc);
            mainFooter.setValue(rowIndex, "dDesc", "");
            //赋值描述: 多语言
            String thisLang = MessLib.sys_en;
            UserDto user = CawContext.getUser();
            if(user != null) {
                thisLang = user.getLang();
            }
            if(mainFooter.isFieldExist("bDesc_" + thisLang)) {
                mainFooter.setValue(rowIndex, "bDesc_" + thisLang, defaultBDesc);
            }
        }
    }
    /**
     * bDesc and dDesc overwrite whatever the line holds, whenever the result has them. refCode
     * fills only an empty target. Packing fields go through assignField, so only empty ones are
     * filled.
     */
    public static void efe_mainfooter_desc(long beId, String moduleName, String mainFooterName, SqlTable mainTable, SqlTable mainFooter, int rowIndex,SqlTable tarTable,int rec){
        //赋值描述
        if(tarTable.isFieldExist("bDesc")) {
            mainFooter.setValue(rowIndex, "bDesc", tarTable.getValue(rec, "bDesc"));
        }
        if(tarTable.isFieldExist("dDesc")) {
            mainFooter.setValue(rowIndex, "dDesc", tarTable.getValue(rec, "dDesc"));
        }
        if(tarTable.isFieldExist("refCode") && mainFooter.isFieldExist("refCode") && StringLib.isEmpty(mainFooter.getValueStr(rowIndex, "refCode"))) {
            mainFooter.setValue(rowIndex, "refCode", tarTable.getValue(rec, "refCode"));
        }
        assignPackingField(mainFooter, rowIndex, tarTable, rec);	//包装信息
        //赋值描述: 多语言
        TradeUtil.setI18nDescription(mainFooterName, mainFooter, rowIndex, tarTable, rec);
    }
    /**
     * 生成价格结果查询目标表
     *
     * @param mainFooter 表身
     * @param rowIndex 表身对应行
     * @param srcTable 查询结果表
     * @return 表
     */
    public static SqlTable genTargetTable(SqlTable mainFooter, int rowIndex, SqlTable srcTable) {
        // Returns null only for a null srcTable. Otherwise the result has srcTable's columns and
        // holds zero or one row.
        if(srcTable == null) {
            return null;
        }
        //生成空表
        SqlTable tarTable = srcTable.genEmptyTable();
        //寻找价格表行索引
        int incRow = MacSqlTableLib.seek(srcTable, new String[] {"proId","unitId","qty"}, mainFooter, rowIndex);
        if(incRow == -1) {
            //按产品和单位再寻找
            incRow = MacSqlTableLib.seek(srcTable, new String[] {"proId", "unitId"}, mainFooter, rowIndex);
        }
        if(incRow != -1) {
            SqlTableLib.copyRow(incRow, srcTable, tarTable);
        }
        return tarTable;
    }


    /**
     * 获取单头默认拉价设置
     *
     * @param beId 公司/场所
     * @param mainTable 主表
     * @param moduleName 单据名称
     * @return 表格: 可能为空
     */
    public static SqlTable getModuleOrigin(long beId, SqlTable mainTable, String moduleName) {
        SqlTable retTable = null;
        //获取公司/场所拉价设置
        Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
        // Rows under key moduleorigin whose module equals moduleName are copied out. Each match
        // replaces retTable, so with duplicates the last one comes back as a one-row table. The
        // result is null when there is no setting or no match.
        if(setting != null && setting.containsKey("moduleorigin")) {
            //获取拉价表格
            SqlTable moduleOrigin = setting.get("moduleorigin");
            //搜索单据
            for(int moduleRow = 1;moduleRow <= moduleOrigin.size();moduleRow++) {
                if(moduleOrigin.getString(moduleRow,"module").equals(moduleName)) {
                    retTable = moduleOrigin.genEmptyCopy();
                    SqlTableLib.copyRow(moduleRow,moduleOrigin,retTable);
                }
            }
        }
        return retTable;
    }

    /**
     * 补充产品信息
     * @param myEntity 表模型
     * @param setFooter 待赋值表
     * @param rows 待赋值表
     * @param userParam
     */
    public static void fillProInfo(SqlEntity myEntity, SqlTable setFooter, List<Integer> rows, JSONObject userParam) {
        // The price-row flag column used to pick a unit: saleUnit, purUnit or stkUnit according to
        // the editor type, basicUnit otherwise.
        String moduleType = "basicUnit";
        if (TradeUtil.isSalesEditor(myEntity.getModuleType())) {
            moduleType = "saleUnit";
        }
        else if (TradeUtil.isPurchaseEditor(myEntity.getModuleType())) {
            moduleType = "purUnit";
        }
        else if (TradeUtil.isStockEditor(myEntity.getModuleType())) {
            moduleType = "stkUnit";
        }
        fillProInfo(myEntity, setFooter, rows, moduleType, userParam);
    }

    /**
     * 补充产品信息
     * @param myEntity 表模型
     * @param setFooter 待赋值表
     * @param rows 待赋值表
     * @param moduleType 单位类型字段
     * @param userParam
     */
    public static void fillProInfo(SqlEntity myEntity, SqlTable setFooter, List<Integer> rows, String moduleType, JSONObject userParam) {
        //拉取产品信息
        String proIds = "";
        //收集产品
        Map<Long, List<Integer>> proMap = new HashMap<>();
        // proMap groups the given rows by product, so each product is queried once. proIds lists
        // the distinct ids comma-separated for the IN clauses. E.g. rows r1, r2, r3 with products
        // 5, 7, 5 give '5,7' and 5 → [r1, r3].
        for (int rec : rows) {
            long proId = setFooter.getLong(rec, "proId");
            List<Integer> proList = ListLib.newList();
            if (proMap.containsKey(proId)) {
                proList = proMap.get(proId);
            }
            else {
                if (!StringLib.isEmpty(proIds)) {
                    proIds += ",";
                }
                proIds += proId;
            }
            proList.add(rec);
            proMap.put(proId, proList);
        }
        //获取产品照片
        SqlTable proPhoto = null;
        SqlTable photoTable = null;
        Map<Long, List<Integer>> photoMap = new HashMap<>();
        Module module = CawGlobal.getModule(myEntity.getModuleType());
        // Photos are loaded only when the module names a photoTable param and the entity has that
        // table. Only prophoto rows that are not expired and are marked for print are read.
        if (module.getParam().containsKey("photoTable")) {
            photoTable = myEntity.getData(module.getParam().get("photoTable"));
            if (photoTable != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(" select a.hId as proId, a.id as photoId, a.desc");
                sb.append("  from prophoto a");
                sb.append(" where a.hId in (" + proIds + ")");
                sb.append(" and a.expired = 0 and a.print = 1");
                proPhoto = CawDs.getResult(sb.toString());
                if (proPhoto != null && proPhoto.size() > 0) {
                    // photoMap groups the photo result rows by product id.
                    for (int rec : proPhoto) {
                        long proId = proPhoto.getLong(rec, "proId");
                        List<Integer> photoList = ListLib.newList();
                        if (photoMap.containsKey(proId)) {
                            photoList = photoMap.get(proId);
                        }
                        photoList.add(rec);
                        photoMap.put(proId, photoList);
                    }
                }
            }
        }
        //获取产品信息
        String tDate = DateLib.dateToString((Date) myEntity.getMainData().getValue(1, "tDate"));
        //带出字段
        List<String> footerList = ListLib.newList();
        // These columns are copied from the product query into each footer row through
        // assignField, so values already on a row are kept.
        footerList.add("unitId");
        footerList.add("locId");
        footerList.add("useLotno");
        footerList.add("inventoryItem");
        footerList.add("soleLotno");
        footerList.add("qcRequired");
        StringBuilder sb = new StringBuilder();
        // This returns one row per product price row that has the unit flag set and an effective
        // range containing the document date. The price row's id becomes the unitId that is
        // offered.
        sb.append(" select a.id as proId, p.id as unitId, a.beId, c.locId, c.useLotno, c.inventoryItem, c.soleLotno, a.qcRequired");
        sb.append("  from proco c, pro a, price p");
        sb.append(" where a.id in (" + proIds + ")");
        sb.append(" and a.id = c.hId");
        sb.append(" and a.id = p.hId");
        sb.append(" and p." + moduleType + "=1");
        sb.append(" and p.effDate <= '" + tDate + "'");
        sb.append(" and p.endDate >= '" + tDate + "'");
        SqlTable proTable = CawDs.getResult(sb.toString());
        if(proTable != null && proTable.size() > 0) {
            // A header with no beId takes the beId of the first product row.
            if(myEntity.getMainData().getLong(1, "beId") == 0) {
                myEntity.getMainData().setValue(1, "beId", proTable.getLong(1, "beId"));
            }
            for (int rec : proTable) {
                long proId = proTable.getLong(rec, "proId");
                // Products not among the given rows are skipped.
                if (!proMap.containsKey(proId)) {
                    continue;
                }
                List<Integer> photoList = ListLib.newList();
                if (photoMap.containsKey(proId)) {
                    photoList = photoMap.get(proId);
                }
                List<Integer> proList = proMap.get(proId);
                for (int index : proList) {
                    // Every row of a product gets a copy of each of that product's photos, keyed
                    // by the row's footerKey. Photos are appended, not merged with those already
                    // present.
                    String footerKey = setFooter.getString(index,"footerKey");
                    assignBasicField(setFooter, index, proTable, rec, footerList);
                    for (int i : photoList) {
                        int p = photoTable.addRow();
                        photoTable.setString(p, "footerKey", footerKey);
                        photoTable.setLong(p, "photoId", proPhoto.getLong(i, "photoId"));
                        photoTable.setString(p, "desc", proPhoto.getString(i, "desc"));
                    }
                }
            }
        }
    }

    /**
     * 代码优化入口
     * @param myEntity 数据模型
     * @param remTableName 备注表名
     * @param remTable 备注表
     * @param mainFooterName 表身名称
     * @param mainFooter 表身
     * @param sourceType 来源类型
     * @param recList 需要填充的表身行
     * @param jsonParam 额外参数
     */
    public static void fillinSourceInfo(SqlEntity myEntity,
                                        String remTableName, SqlTable remTable,
                                        String mainFooterName, SqlTable mainFooter,
                                        String sourceType, List<Integer> recList,
                                        JSONObject jsonParam) {
        //通过单头的beId来重设剩余值
        String tranType = myEntity.getModuleType();
        SqlTable mainTable = myEntity.getMainData();
        //设置beId,tDate
        resetBeId(mainTable, mainFooter, tranType, sourceType, recList);
        long beId = mainTable.getLong(1, "beId");
        if (beId == 0) {
            return;
        }
        //获取流程项
        BsFlowItem bsItem = BsFlowUtil.getBsFlowItem(tranType, sourceType);
        if (bsItem != null) {
            //获取来源表
            SqlTable proTable = genProSourceTable(mainFooter, recList);
            if(proTable == null || proTable.size() == 0) {
                return;
            }

            //未完成数量
            int loadAll = bsItem.isLoadOutstanding() ? 0 : 1;
            //获取公司组
            int loadGpCoData = MacUtil.isDefaultLoadGroupCo(beId) ? 1 : 0;
            //当前用户
            long uId = 0;
            UserDto user = CawContext.getUser();
            if(user != null) {
                uId = user.getUid();
            }
            //当前单据ID
            long tranId = mainTable.getLong(1, "id");
            //货币
            long curId = mainTable.getLong(1, "curId");
            //交易日期
            String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));
            //查询结果(除自身外)
            String lookupType = bsItem.getKeyLookupType();
            List<SqlTable> results = null;
            //来源表
            SqlTable sourceTable = null;
            //来源批号表
            SqlTable sourceLotnoTable = null;

            //表身表
            SqlTable sourceMainTable = null;
            //备注表
            SqlTable sourceRemTable = null;

            // The lookup type picks the EJB. Sales and purchase results hold the lines at index 0,
            // the remarks at 2 and the headers at 3. QC results hold the lines at 0 and the header
            // at 1, with remarks at 3 only for asifooter and asofooter.
            if(MacUtil.isIn(lookupType, new String[]{"qufooter","sofooter","dnfooter","sretfooter","sifooter"})) {
                //销售
                SalesLocal salesEJB = TrdgEJBLib.getSalesEJB();
                if (salesEJB != null) {
                    //客户
                    long cusId = mainTable.getLong(1, "cusId");
                    results = salesEJB.getSalesFooter(beId, uId, lookupType, proTable, cusId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
                    if (results != null && results.size() > 0) {
                        sourceTable = results.get(0);
                        sourceRemTable = results.get(2);
                        sourceMainTable = results.get(3);
                    }
                }
            }

            else if(MacUtil.isIn(lookupType, new String[] {"vqufooter","pofooter","anfooter","pretfooter","pifooter"})) {
                //采购
                PurchaseLocal purchaseEJB = TrdgEJBLib.getPurchaseEJB();
                if (purchaseEJB != null) {
                    long venId = mainTable.getLong(1, "venId");
                    results = purchaseEJB.getPurchaseFooter(beId, uId, lookupType, proTable, venId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
                    if (results != null && results.size() > 0) {
                        sourceTable = results.get(0);
                        sourceRemTable = results.get(2);
                        sourceMainTable = results.get(3);
                    }
                }
            }

            else if(MacUtil.isIn(lookupType, new String[]{
                    "asifooter", "asofooter", "exstkfooter", "qcfooter", "qcfooter2"
                    ,"defstkregfooter"
            })) {
                QcLocal qcEJB = TrdgEJBLib.getQcEJB();
                if (qcEJB != null) {
                    long refId = 0;
                    String refType = "";
                    // The QC counterparty is asnRefId with its stored type when the header has
                    // that column, else cusId as 'cus', else venId as 'ven'.
                    if (mainTable.isFieldExist("asnRefId")) {
                        refId = mainTable.getLong(1, "asnRefId");
                        refType = mainTable.getValueStr(1, "asnRefType");
                    }
                    else if (mainTable.isFieldExist("cusId")) {
                        refId = mainTable.getLong(1, "cusId");
                        refType = "cus";
                    }
                    else if (mainTable.isFieldExist("venId")) {
                        refId = mainTable.getLong(1, "venId");
                        refType = "ven";
                    }
                    results = qcEJB.getQcFooter(beId, uId, lookupType, proTable, tDate
                            , refType, refId, tranId, tranType, loadAll);
                    if (results != null && results.size() > 0) {
                        //自身表
                        sourceTable = results.get(0);
                        //主表
                        sourceMainTable = results.get(1);
                        if (MacUtil.isIn(lookupType, new String[]{"asifooter", "asofooter"})) {
                            sourceRemTable = results.get(3);
                        }
                    }
                }
            }

            //从批号管理里拉取批号
            if(MacUtil.isIn(sourceType, new String[]{
                    "dn","siso","sret","an","pi","pret"
            }
            )){
                // For these source types, the lot rows at index 4 of the results are recalculated
                // into balances using the quantity and dual-quantity decimals before any
                // assignment.
                sourceLotnoTable = LotnoUtil.reCalcLotnoInfo(results.get(4)
                        , TradeUtil.getQtyDecimal(beId), TradeUtil.getDualQtyDecimal(beId));
            }

            //执行赋值操作
            if (sourceTable != null && sourceTable.size() > 0) {
                // Source lines are assigned only when at least one came back.
                assignedData(bsItem, results, sourceMainTable, sourceTable, sourceLotnoTable, myEntity
                        , mainTable, mainFooter, recList, mainFooterName, tranType, sourceType);
            }

            //备注复制
            if (remTable != null && sourceRemTable != null) {
                // Remarks are copied even when no line matched, and only into empty target fields.
                assignRemarks(remTableName, remTable, sourceRemTable);
            }
        }

    }

    /**
     * 通过源单值带出单据默认交易日期
     *
     * @param mainTable 当前单据主表
     * @param moduleName 当前单据id
     */
    public static void resetTDate(SqlTable mainTable, String moduleName) {
        // The date setting is read per company, so nothing is done without a beId.
        long beId = mainTable.getLong(1, "beId");
        if(beId == 0) {
            return;
        }
        Date tDate =  (Date) mainTable.getValue(1, "tDate");
        // Only an empty date is defaulted. With dateSetting 'lastInput', the tDate of the most
        // recently modified document of this module and beId is used. Otherwise, or when none is
        // found, the current date is used.
        if(DateLib.isEmptyDate(tDate)) {
            Date tranDate = null;
            //获取单据设置: 获取交易日期设定
            SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);
            if( !MacSqlTableLib.isEmptyTable(tradingFile) && tradingFile.getString(1,"dateSetting").equals("lastInput")) {
                //获取主键表名
                String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
                //最后录入
                SqlTable result = MacEJBLib.getMacSearchEJB().searchDataByCond(mainTableName,"ce01Module = '"
                                + moduleName + "' and beId = " + beId + " order by lastModifyDate desc",1);
                if(result != null && result.size() > 0){
                    tranDate =  (Date)result.getValue(1, "tDate");
                }
            }
            if(tranDate == null) {
                //当前日期
                tranDate = DateLib.getCurDate();
            }
            mainTable.setValue(1, "tDate", tranDate);
        }
    }

    /**
     * 通过来源表重设beId
     *
     * @param mainTable 主表
     * @param mainFooter 表身
     * @param moduleName 当前单据名称
     * @param sourceType 来源类型
     * @param recList 需要设置的记录
     */
    public static void resetBeId(SqlTable mainTable, SqlTable mainFooter, String moduleName, String sourceType, List<Integer> recList) {
        // The source type is mapped to its module, whose main table holds the source headers.
        String sourceModule = BsFlowUtil.getBsFlowModule(moduleName, sourceType);
        resetBeId(moduleName, sourceModule, mainTable, mainFooter, recList);
    }
    public static void resetBeId(String moduleName, String sourceModule, SqlTable mainTable, SqlTable mainFooter, List<Integer> recList) {
        long beId = mainTable.getLong(1, "beId");
        // This acts only when the header has no beId. Rows with sourceId 0 are left out of the id
        // list, and the beId of the first source header returned is taken. The transaction date is
        // then defaulted, since it depends on the beId.
        if(beId == 0){
            //获取单据type 对应Module
            Module module = CawGlobal.getModule(sourceModule);
            if (module != null){
                //拼接来源表ID
                String ids = "";
                for (int rec : recList){
                    long sourceId = mainFooter.getLong(rec ,"sourceId");
                    if(sourceId == 0){
                        continue;
                    }
                    if(!StringLib.isEmpty(ids)) {
                        ids += ",";
                    }
                    ids += sourceId;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("select beId ");
                sb.append(" from " + module.getMainTable());
                sb.append(" where id in (" +ids+")");
                SqlTable sourceTable = CawDs.getResult(sb.toString());

                if (sourceTable!=null && sourceTable.size()>0){
                    mainTable.setValue(1 ,"beId" ,sourceTable.getLong(1 ,"beId"));
                    resetTDate(mainTable, moduleName);
                }
            }
        }
    }

    /**
     * 生成来源查询表
     *
     * @param mainFooter 记录表身
     * @param recList 表身行
     * @return 表格
     */
    public static SqlTable genProSourceTable(SqlTable mainFooter, List<Integer> recList) {
        // One lookup row (hId = sourceId, proId, lot = sourceLot) is built per footer row that has
        // all three. An empty result makes fillinSourceInfo return.
        SqlTable proTable = new SqlTable();
        //字段定义
        proTable.addField(new SqlTableField("hId", Long.class));
        proTable.addField(new SqlTableField("proId", Long.class));
        proTable.addField(new SqlTableField("lot", String.class));
        for(int rec : recList){
            long sourceId = mainFooter.getLong(rec, "sourceId");
            long proId = mainFooter.getLong(rec, "proId");
            String sourceLot = mainFooter.getValueStr(rec, "sourceLot");
            if (sourceId == 0 || proId == 0 || StringLib.isEmpty(sourceLot)) {
                continue;
            }
            int i = proTable.addRow();
            proTable.setValue(i, "hId", sourceId);
            proTable.setValue(i, "proId", proId);
            proTable.setValue(i, "lot", sourceLot);
        }
        return proTable;
    }

    /**
     * 生成价格查询表
     *
     * @param mainFooter 记录表身
     * @param recList 表身行
     * @return 表格
     */
    public static SqlTable genProPriceTable(SqlTable mainFooter, List<Integer> recList) {
        // Rows missing a product or a unit, or with qty 0, are left out of the price query.
        SqlTable proTable = new SqlTable();
        //字段定义
        proTable.addField(new SqlTableField("proId", Long.class));
        proTable.addField(new SqlTableField("unitId", Long.class));
        proTable.addField(new SqlTableField("qty", Double.class));
        for(int rec : recList){
            long proId = mainFooter.getLong(rec, "proId");
            long unitId = mainFooter.getLong(rec, "unitId");
            double qty = mainFooter.getValueNum(rec, "qty");
            if (unitId == 0 || proId == 0 || qty == 0) {
                continue;
            }
            int i = proTable.addRow();
            proTable.setValue(i, "proId", proId);
            proTable.setValue(i, "unitId", unitId);
            proTable.setValue(i, "qty", qty);
        }
        return proTable;
    }

    /**
     * 获取源ID,源批号组合键
     *
     * @param sourceTable 来源表
     * @param rec 行记录
     * @return 源ID,源批号组合键
     */
    public static String getSourceKey(SqlTable sourceTable, int rec) {
        // The key of a target footer row is sourceId, proId and sourceLot joined by '^v^', e.g.
        // '12^v^5^v^3'.
        return getSourceKey(sourceTable, rec, "sourceId", "proId", "sourceLot");
    }

    /**
     * A source line's key is built from orderId, proId and lot in the same format. It therefore
     * equals getSourceKey of a footer row that refers to that line.
     */
    public static String getRefKey(SqlTable refTable, int rec) {
        return getSourceKey(refTable, rec, "orderId", "proId", "lot");
    }
    /**
     * 获取源ID,源批号组合键
     *
     * @param sourceTable 来源表
     * @param rec 行记录
     * @param sourceField 源单ID字段名
     * @param proField 产品字段名
     * @param lotField 批号字段名
     * @return 源ID,源批号组合键
     */
    public static String getSourceKey(SqlTable sourceTable, int rec, String sourceField, String proField, String lotField) {
        return sourceTable.getValueStr(rec, sourceField) + "^v^" + sourceTable.getValueStr(rec, proField) + "^v^"	+ sourceTable.getValueStr(rec, lotField) ;
    }

    public static void assignedData(BsFlowItem bsItem, List<SqlTable> results, SqlTable sourceMainTable, SqlTable sourceTable, SqlTable sourceLotnoTable, SqlEntity myEntity
            , SqlTable mainTable, SqlTable mainFooter, List<Integer> recList, String mainFooterName, String moduleName, String sourceType) {

        // Header fields are copied from row 1 of the source header. Sales editors also take cusId,
        // manId and position; purchase editors take venId, manId and position.
        long beId = mainTable.getLong(1, "beId");
        //==== 主从表复制步骤 ====
        //0.表身&单头赋值
        boolean isSales = TradeUtil.isSalesEditor(moduleName, beId);
        boolean isPurchase = TradeUtil.isPurchaseEditor(moduleName, beId);
        //单头赋值
        List<String> headerList = ListLib.newList();
        headerList.add("curId");	//币种
        headerList.add("cnDeptId");	//部门
        headerList.add("staffId");	//员工
        headerList.add("virDeptId");
        headerList.add("flowTypeId");
        headerList.add("locId");	//落货地址
        headerList.add("alocId");	//公仓地址
        if (isSales) {
            headerList.add("cusId");	//客户
            headerList.add("manId");
            headerList.add("position");
        }
        else if (isPurchase) {
            headerList.add("venId");	//供应商
            headerList.add("manId");
            headerList.add("position");
        }
        //表身赋值
        List<String> footerList = ListLib.newList();
        footerList.add("bDesc");
        footerList.add("dDesc");
        footerList.add("refCode");
        footerList.add("cuspono");
        footerList.add("locId");	//落货地址
        footerList.add("alocId");	//公仓地址
        footerList.add("useLotno");
        footerList.add("inventoryItem");
        footerList.add("soleLotno");
        footerList.add("qcRequired");
        footerList.add("pproId");
        //1. 索引源表: Map<String, Integer>
        Map<String, Integer> sourceMap = new HashMap<>();
        // Source lines are indexed by reference key. With duplicate keys, the later line wins.
        for(int rec : sourceTable) {
            sourceMap.put(getRefKey(sourceTable, rec), rec);
        }
        //1. 赋值单头
        assignBasicField(mainTable, 1, sourceMainTable, 1, headerList);
        // Rows whose key matches no source line are left unchanged.
        for(int rec : recList) {
            //5. 赋值表身(需要根据记录行的值 匹配搜索行)
            String sourceKey = getSourceKey(mainFooter, rec);
            if(sourceMap.containsKey(sourceKey)) {
                int sourceRec = sourceMap.get(sourceKey);

                assignBasicField(mainFooter, rec, sourceTable,sourceRec,footerList);
                // a source line without pproId (an order's or a notice's): its product, by which the source's references (fkCheck sourceId;pproId;sourceLot) find this line, as the screens' line lookups set it
                assignField(mainFooter, rec, "pproId", sourceTable, sourceRec, "proId");

                //赋值描述: 多语言
                TradeUtil.setI18nDescription(mainFooterName, mainFooter, rec, sourceTable, sourceRec);
                //源客户/供应商ID
                if(isSales) {
                    // sourceCliId takes the source line's customer or supplier, according to the
                    // editor type.
                    assignField(mainFooter, rec, "sourceCliId", sourceTable, sourceRec, "cusId");
                }
                else if(isPurchase) {
                    assignField(mainFooter, rec, "sourceCliId", sourceTable, sourceRec, "venId");
                }
                //数量&单价: 通过收集字段名来赋值
                assignQtyField(beId, bsItem.isLoadOutstanding(), mainFooter, rec, sourceTable, sourceRec, moduleName, sourceType);
                //质检相关
                assignQcField(beId, mainFooter, rec, sourceTable, sourceRec, moduleName, sourceType);
                //包装信息
                assignPackingField(mainFooter, rec, sourceTable, sourceRec);
                //单据ID,单据行等赋值
                assignModuleField(beId, myEntity, mainFooter, rec, sourceTable, sourceRec, results, moduleName, sourceType);
                //批号信息赋值
                assignedLotnoInfo(beId, myEntity, mainFooter, rec, sourceLotnoTable, sourceTable, sourceRec, sourceType, results);
            }

        }
    }


    /**
     * 单据相关字段赋值
     *
     * @param beId 公司/场所
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param results 其它结果表
     * @param moduleName 当前单据名称
     * @param sourceType 来源单据名称
     */
    public static void assignModuleField(long beId, SqlEntity myEntity, SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, List<SqlTable> results, String moduleName, String sourceType) {
        // Dispatch is by current module: oldso; the sales-side aso, dn, sret and siso; po; the
        // purchase-side asi, an, pret and pi. asb, dsb and any other module get nothing here.
        if ("oldso".equals(moduleName)) {
            assignSOField(beId, myEntity, setTable, setRec, sourceTable, sourceRec, results, moduleName, sourceType);
        }
        else if (MacUtil.isIn(moduleName, new String[] {"aso","dn","sret", "siso"} )) {
            assignSalesField(beId, myEntity, setTable, setRec, sourceTable, sourceRec, results, moduleName, sourceType);
            //cusId赋值到mainTable的asnRefId
            if("aso".equals(moduleName) && myEntity.getMainData().getLong(1, "asnRefId") == 0 && sourceTable.isFieldExist("cusId")) {
                // For aso, an empty asnRefId takes the source line's cusId. asi below does the
                // same with venId.
                myEntity.getMainData().setValue(1, "asnRefId", sourceTable.getValue(sourceRec, "cusId"));
            }
        }
        else if ("po".equals(moduleName)) {
            assignPOField(beId, myEntity, setTable, setRec, sourceTable, sourceRec, results, moduleName, sourceType);
        }
        else if (MacUtil.isIn(moduleName, new String[] {"asi","an","pret", "pi"} )) {
            assignPurchaseField(beId, myEntity, setTable, setRec, sourceTable, sourceRec, results, moduleName, sourceType);
            //venId赋值到mainTable的asnRefId
            if("asi".equals(moduleName) && myEntity.getMainData().getLong(1, "asnRefId") == 0 && sourceTable.isFieldExist("venId")) {
                myEntity.getMainData().setValue(1, "asnRefId", sourceTable.getValue(sourceRec, "venId"));
            }
        }
        else if (MacUtil.isIn(moduleName, new String[] {"asb","dsb"} )) {
        }
    }

    /**
     * 采购赋值
     *
     * @param beId 公司/场所
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param results 其它结果表
     * @param moduleName 当前单据名称
     * @param sourceType 来源单据名称
     */
    public static void assignPurchaseField(long beId, SqlEntity myEntity, SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, List<SqlTable> results, String moduleName, String sourceType) {
        //数量精度
        int qtyDeci = TradeUtil.getQtyDecimal(beId, moduleName);
        // The line amt is recomputed from price, qty and disc first; the branches below may
        // replace it.
        efe_calc_a_mainfooter_up(beId, moduleName, setTable, setRec);
        //非供应商报价带出
        if (!"vqu".equals(sourceType)) {
            // A po source records poId and poLot from the line's orderId and lot. When the source
            // quantity equals its outQty at qty decimals, the stored source amount (poAmt, asiAmt
            // or anAmt) replaces the computed amt. Partial loads keep the computed one. Nothing
            // here applies to vqu sources.
            if ("po".equals(sourceType)) {
                setTable.setValue(setRec, "poId", sourceTable.getValue(sourceRec, "orderId"));
                setTable.setValue(setRec, "poLot", sourceTable.getValue(sourceRec, "lot"));
                //针对PO-采购
                if(MathLib.round(sourceTable.getDouble(sourceRec, "poQty"), qtyDeci)
                        == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    replaceField(setTable, setRec, "amt", sourceTable, sourceRec, "poAmt");
                }
            }
            else if ("asi".equals(sourceType)) {
                setTable.setValue(setRec, "asnId", sourceTable.getValue(sourceRec, "orderId"));
                setTable.setValue(setRec, "asnLot", sourceTable.getValue(sourceRec, "lot"));
                //针对理货单-供应商
                if(MathLib.round(sourceTable.getDouble(sourceRec, "asiQty"), qtyDeci)
                        == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    replaceField(setTable, setRec, "amt", sourceTable, sourceRec, "asiAmt");
                }
            }
            else if ("an".equals(sourceType)) {
                //针对AN
                if(MathLib.round(sourceTable.getDouble(sourceRec, "anQty"), qtyDeci)
                        == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    replaceField(setTable, setRec, "amt", sourceTable, sourceRec, "anAmt");
                }
            }
            else if("pret".equals(sourceType)) {
                //针对退货单
                if(MathLib.round(sourceTable.getDouble(sourceRec, "pretQty"), qtyDeci)==MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    // Return amounts are stored negative. The negated source amount replaces the
                    // computed amt.
                    setTable.setValue(setRec, "amt", -sourceTable.getValueNum(sourceRec, "pretAmt"));
                }
            }
            else if("qc".equals(sourceType)) {
                //针对质检
                if(myEntity.getMainData().getLong(1, "venId") == 0 && sourceTable.isFieldExist("asnRefId")) {
                    // For a qc source, an empty header venId takes the line's asnRefId, which also
                    // becomes the row's sourceCliId.
                    myEntity.getMainData().setValue(1, "venId", sourceTable.getValue(sourceRec, "asnRefId"));
                    setTable.setValue(setRec, "sourceCliId", sourceTable.getValue(sourceRec, "asnRefId"));
                }
            }
        }
        //需补充 原单信息
        if(sourceTable.isFieldExist("sourceType") && sourceTable.isFieldExist("sourceId") && sourceTable.isFieldExist("sourceLot")) {
            //赋值原单信息
            String fromSource = sourceTable.getValueStr(sourceRec, "sourceType");
            // When the source line itself came from po or asi, that document's id and lot are
            // carried, overwriting values set above. For pret and pi coming from po, the po
            // reference is also recorded as the re-delivery origin. Through asi, a po re-delivery
            // on the source passes on.
            if(fromSource.equals("po")) {
                setTable.setValue(setRec, "poId", sourceTable.getValue(sourceRec, "sourceId"));
                setTable.setValue(setRec, "poLot", sourceTable.getValue(sourceRec, "sourceLot"));
                //退货单,发票
                if(MacUtil.isIn(moduleName, new String[] {"pret","pi"})){
                    //赋值重送原单
                    setTable.setValue(setRec, "reDeliveryType", sourceTable.getValue(sourceRec, "sourceType"));
                    setTable.setValue(setRec, "reDeliveryId", sourceTable.getValue(sourceRec, "sourceId"));
                    setTable.setValue(setRec, "reDeliveryLot", sourceTable.getValue(sourceRec, "sourceLot"));
                }
            }
            else if(fromSource.equals("asi")) {
                setTable.setValue(setRec, "asnId", sourceTable.getValue(sourceRec, "sourceId"));
                setTable.setValue(setRec, "asnLot", sourceTable.getValue(sourceRec, "sourceLot"));
                //退货单,发票
                if(MacUtil.isIn(moduleName, new String[] {"pret","pi"})
                        && sourceTable.isFieldExist("reDeliveryType")
                        && sourceTable.isFieldExist("reDeliveryId")
                        && sourceTable.isFieldExist("reDeliveryLot")
                ) {

                    String refSource = sourceTable.getValueStr(sourceRec, "reDeliveryType");
                    if(refSource.equals("po")) {
                        setTable.setValue(setRec, "poId", sourceTable.getValue(sourceRec, "reDeliveryId"));
                        setTable.setValue(setRec, "poLot", sourceTable.getValue(sourceRec, "reDeliveryLot"));
                        setTable.setValue(setRec, "reDeliveryType", sourceTable.getValue(sourceRec, "reDeliveryType"));
                        setTable.setValue(setRec, "reDeliveryId", sourceTable.getValue(sourceRec, "reDeliveryId"));
                        setTable.setValue(setRec, "reDeliveryLot", sourceTable.getValue(sourceRec, "reDeliveryLot"));
                    }
                }

            }
        }
        //补充临时保存的关联(源专用)
        if(sourceTable.isFieldExist("refType") && sourceTable.isFieldExist("refId") && sourceTable.isFieldExist("refLot")) {
            //赋值原单信息
            String refSource = sourceTable.getValueStr(sourceRec, "refType");
            // A po link in refType/refId/refLot is written last, so it overrides poId and poLot
            // set earlier.
            if(refSource.equals("po")) {
                setTable.setValue(setRec, "poId", sourceTable.getValue(sourceRec, "refId"));
                setTable.setValue(setRec, "poLot", sourceTable.getValue(sourceRec, "refLot"));
            }
        }
    }

    /**
     * PO赋值
     *
     * @param beId 公司/场所
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param results 其它结果表
     * @param moduleName 当前单据名称
     * @param sourceType 来源单据名称
     */
    public static void assignPOField(long beId, SqlEntity myEntity, SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, List<SqlTable> results, String moduleName, String sourceType) {
        //从SO带出
        SqlTable sourcePhoto = null;
        // Only oldso sources bring photos, taken from index 7 of the results. refCode is cleared,
        // so the po line does not keep the source's value.
        if ("oldso".equals(sourceType)) {
            sourcePhoto = results.get(7);
            //清空编码
            setTable.setValue(setRec, "refCode", "");
        }
        if (sourcePhoto != null) {
            //自身表
            SqlTable proPhoto = myEntity.getData("pophoto");
            assignProPhoto(setTable, setRec, proPhoto, sourceTable, sourceRec, sourcePhoto);
        }
    }

    /**
     * 销售赋值
     *
     * @param beId 公司/场所
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param results 其它结果表
     * @param moduleName 当前单据名称
     * @param sourceType 来源单据名称
     */
    public static void assignSalesField(long beId, SqlEntity myEntity, SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, List<SqlTable> results, String moduleName, String sourceType) {
        //数量精度
        int qtyDeci = TradeUtil.getQtyDecimal(beId, moduleName);
        // The amount is recomputed first, as in assignPurchaseField. Nothing in the branch below
        // applies to oldqu sources.
        efe_calc_a_mainfooter_up(beId, moduleName, setTable, setRec);
        //非OLDQU带出
        if (!"oldqu".equals(sourceType)) {
            // When the full source quantity is taken (soQty, asoQty or dnQty equals outQty at qty
            // decimals), the stored source amount replaces the computed amt.
            if ("oldso".equals(sourceType)) {
                setTable.setValue(setRec, "soId", sourceTable.getValue(sourceRec, "orderId"));
                setTable.setValue(setRec, "soLot", sourceTable.getValue(sourceRec, "lot"));
                //针对SO-销售(订单数量=出货数量的情况下)
                if (MathLib.round(sourceTable.getDouble(sourceRec, "soQty"), qtyDeci) == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    replaceField(setTable, setRec, "amt", sourceTable, sourceRec, "soAmt");
                }
            } else if ("aso".equals(sourceType)) {
                setTable.setValue(setRec, "asnId", sourceTable.getValue(sourceRec, "orderId"));
                setTable.setValue(setRec, "asnLot", sourceTable.getValue(sourceRec, "lot"));
                //针对理货单-客户
                if (MathLib.round(sourceTable.getDouble(sourceRec, "asoQty"), qtyDeci) == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    replaceField(setTable, setRec, "amt", sourceTable, sourceRec, "asoAmt");
                }
            } else if ("dn".equals(sourceType)) {
                //针对送货单
                if (MathLib.round(sourceTable.getDouble(sourceRec, "dnQty"), qtyDeci) == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    replaceField(setTable, setRec, "amt", sourceTable, sourceRec, "dnAmt");
                }
            } else if ("sret".equals(sourceType)) {
                //针对退货单
                if (MathLib.round(sourceTable.getDouble(sourceRec, "sretQty"), qtyDeci) == MathLib.round(sourceTable.getDouble(sourceRec, "outQty"), qtyDeci)) {
                    // A full sret load stores the negated source amount, e.g. an sretAmt of 50
                    // becomes -50.
                    setTable.setValue(setRec, "amt", -sourceTable.getValueNum(sourceRec, "sretAmt"));
                }
            } else if ("qc".equals(sourceType)) {
                //针对质检
                if (myEntity.getMainData().getLong(1, "cusId") == 0 && sourceTable.isFieldExist("asnRefId")) {
                    // For a qc source, an empty header cusId takes the line's asnRefId, which also
                    // becomes the row's sourceCliId.
                    myEntity.getMainData().setValue(1, "cusId", sourceTable.getValue(sourceRec, "asnRefId"));
                    setTable.setValue(setRec, "sourceCliId", sourceTable.getValue(sourceRec, "asnRefId"));
                }
            }
        }
        //需补充 原单信息
        if (sourceTable.isFieldExist("sourceType") && sourceTable.isFieldExist("sourceId") && sourceTable.isFieldExist("sourceLot")) {
            //赋值原单信息
            String fromSource = sourceTable.getValueStr(sourceRec, "sourceType");
            // When the source line came from oldso or aso, that document's id and lot are carried.
            // For sret and siso, the oldso origin is also recorded as the re-delivery reference.
            if (fromSource.equals("oldso")) {
                setTable.setValue(setRec, "soId", sourceTable.getValue(sourceRec, "sourceId"));
                setTable.setValue(setRec, "soLot", sourceTable.getValue(sourceRec, "sourceLot"));
                //退货单,送货单,时插入重送原单
                if (MacUtil.isIn(moduleName, new String[]{"sret", "siso"})) {
                    setTable.setValue(setRec, "reDeliveryType", sourceTable.getValue(sourceRec, "sourceType"));
                    setTable.setValue(setRec, "reDeliveryId", sourceTable.getValue(sourceRec, "sourceId"));
                    setTable.setValue(setRec, "reDeliveryLot", sourceTable.getValue(sourceRec, "sourceLot"));
                }
            } else if (fromSource.equals("aso")) {
                setTable.setValue(setRec, "asnId", sourceTable.getValue(sourceRec, "sourceId"));
                setTable.setValue(setRec, "asnLot", sourceTable.getValue(sourceRec, "sourceLot"));
                //退货单,发票
                if (MacUtil.isIn(moduleName, new String[]{"sret", "siso"})
                        && sourceTable.isFieldExist("reDeliveryType")
                        && sourceTable.isFieldExist("reDeliveryId")
                        && sourceTable.isFieldExist("reDeliveryLot")
                ) {
                    String refSource = sourceTable.getValueStr(sourceRec, "reDeliveryType");
                    if (refSource.equals("oldso")) {
                        setTable.setValue(setRec, "soId", sourceTable.getValue(sourceRec, "reDeliveryId"));
                        setTable.setValue(setRec, "soLot", sourceTable.getValue(sourceRec, "reDeliveryLot"));
                        setTable.setValue(setRec, "reDeliveryType", sourceTable.getValue(sourceRec, "reDeliveryType"));
                        setTable.setValue(setRec, "reDeliveryId", sourceTable.getValue(sourceRec, "reDeliveryId"));
                        setTable.setValue(setRec, "reDeliveryLot", sourceTable.getValue(sourceRec, "reDeliveryLot"));
                    }
                }
            }
        }
        //补充临时保存的关联(源专用)
        if (sourceTable.isFieldExist("refType") && sourceTable.isFieldExist("refId") && sourceTable.isFieldExist("refLot")) {
            //赋值原单信息
            String refSource = sourceTable.getValueStr(sourceRec, "refType");
            // An oldso link in refType/refId/refLot is written last, so it overrides soId and
            // soLot set earlier.
            if (refSource.equals("oldso")) {
                setTable.setValue(setRec, "soId", sourceTable.getValue(sourceRec, "refId"));
                setTable.setValue(setRec, "soLot", sourceTable.getValue(sourceRec, "refLot"));
            }
        }
    }

    /**
     * SO赋值
     *
     * @param beId 公司/场所
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param results 其它结果表
     * @param moduleName 当前单据名称
     * @param sourceType 来源单据名称
     */
    public static void assignSOField(long beId, SqlEntity myEntity, SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, List<SqlTable> results, String moduleName, String sourceType) {
        //从QU带出
        SqlTable sourcePhoto = null;
        // oldqu sources take photos from index 7 of the results, and po sources from index 5. OEM
        // fields are copied only when the feature is on for this beId, into the sobompt and sobomt
        // tables.
        if ("oldqu".equals(sourceType)) {
            sourcePhoto = results.get(7);
            if (OemIcsUtil.enableOemIcs(beId)) {
                SqlTable processFooter = myEntity.getData("sobompt");
                SqlTable matFooter = myEntity.getData("sobomt");
                assignOemField(setTable, setRec, sourceTable, sourceRec, results, processFooter, matFooter);
            }
        }
        //从PO带出
        else if ("po".equals(sourceType)) {
            sourcePhoto = results.get(5);
            //清空编码
            setTable.setValue(setRec, "refCode", "");
        }
        if (sourcePhoto != null) {
            //自身表
            SqlTable proPhoto = myEntity.getData("sophoto");
            assignProPhoto(setTable, setRec, proPhoto, sourceTable, sourceRec, sourcePhoto);
        }
    }

    /**
     * 产品照片赋值
     *
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param proPhoto 产品照片表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param sourcePhoto 源表
     */
    public static void assignProPhoto(SqlTable setTable, int setRec, SqlTable proPhoto, SqlTable sourceTable, int sourceRec, SqlTable sourcePhoto) {
        // A null photo table means nothing to copy.
        if (sourcePhoto == null) {
            return;
        }
        //主表身行关联键
        String footerKey = setTable.getString(setRec, "footerKey");
        //来源表身行关联键
        String photoKey = sourceTable.getValueStr(sourceRec, "orderId") + "^v^"
                + sourceTable.getValueStr(sourceRec, "footerKey");
        for (int rec : sourcePhoto) {
            String curKey = sourcePhoto.getValueStr(rec, "orderId") + "^v^"
                    + sourcePhoto.getValueStr(rec, "footerKey");
            //符合条件拷贝
            if (photoKey.equals(curKey)) {
                int index = proPhoto.addRow();
                //从源表赋值
                proPhoto.setString(index, "footerKey", footerKey);
                proPhoto.setLong(index, "photoId", sourcePhoto.getLong(rec, "photoId"));
                proPhoto.setString(index, "desc", sourcePhoto.getString(rec, "desc"));
            }
        }
    }

    /**
     * 填入批号信息
     *
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceLotnoTable 批号管理表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param results 其它结果表
     */
    public static void assignedLotnoInfo(long beId, SqlEntity myEntity, SqlTable setTable, int setRec, SqlTable sourceLotnoTable, SqlTable sourceTable, int sourceRec, String sourceType, List<SqlTable> results) {
        //需要启用批号字段
        if(!TradeUtil.getUseLotno(beId)) {
            return;
        }
        //该单据不需要进行批号拉取
        if(!TradeUtil.checkInventoryModule(beId, myEntity.getModuleType())) {
            return;
        }
        //有批处理集合
        if(sourceLotnoTable==null || sourceLotnoTable.size()<=0) {
            return;
        }
        assignedLotnoInfo(beId, myEntity, setTable, setRec, sourceTable, sourceRec, sourceType, sourceLotnoTable);
    }
    /**
     * 填入批号信息
     *
     * @param myEntity 表模型
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param sourceType 来源单据类型
     * @param sourceLotnoTable 批处理源表
     */
    public static void assignedLotnoInfo(long beId
            , SqlEntity myEntity
            , SqlTable setTable
            , int setRec
            , SqlTable sourceTable
            , int sourceRec
            , String sourceType
            , SqlTable sourceLotnoTable) {
        //离散批号表
        Module module = CawGlobal.getModule(myEntity.getModuleType());
        // The target lot table comes from module param mainLotno and may stay null, in which case
        // only the footer-field path below can act.
        SqlTable setLotnoTable = null;
        if(module.getParam().containsKey("mainLotno")) {
            String mainLotnoName = module.getParam().get("mainLotno");
            setLotnoTable = myEntity.getData(mainLotnoName);
        }
        //数量精度
        int qtyDeci = TradeUtil.getQtyDecimal(beId, myEntity.getModuleType());
        //是否支持多批号
        boolean useLotnoTable = TradeUtil.checkUseLotnoTable(beId, myEntity.getModuleType());
        //源表身键
        String oldFooterKey = sourceTable.getValueStr(sourceRec, "footerKey");
        //源表身隶属单据id
        Long sourceId = sourceTable.getLong(sourceRec, "orderId");
        //源表转换率: 子/母
        int ratioN = sourceTable.getInteger(sourceRec, "ratioN");
        int ratioD = sourceTable.getInteger(sourceRec, "ratioD");
        //主表产品
        Long proId = setTable.getLong(setRec,"proId");
        //主表配货仓
        Long locId = setTable.getLong(setRec,"locId");
        //主表公仓
        Long alocId = setTable.isFieldExist("alocId") ? setTable.getLong(setRec,"alocId") : 0L;
        //数量
        double qty = setTable.getDouble(setRec,"qty");
        //合计基本数量
        double outBasicQty = MathLib.abs(MathLib.round(qty * ratioN / ratioD, qtyDeci));
        //数量正负
        int c_d = qty < 0 ? -1 : 1;
        //不使用批号表: 直接更新表身批号
        if(!useLotnoTable) {
            //遍历源批号表
            for(int rec = 1;rec<=sourceLotnoTable.size();rec++) {
                if(sourceLotnoTable.getValue(rec,"orderId").equals(sourceId) //源表身隶属单据id
                        && sourceLotnoTable.getValue(rec,"footerKey").equals(oldFooterKey)	//源表身键
                        && sourceLotnoTable.getValue(rec,"proId").equals(proId)  //产品
                ) {
                    //只更新第一条匹配行
                    LotnoUtil.assignedLotnoFieldValue(setTable, setRec, sourceLotnoTable, rec);
                    return;
                }
            }
            return;
        }
        if(setLotnoTable != null) {
            //新表身键
            String newFooterKey = setTable.getValueStr(setRec, "footerKey");
            //分配基本数量直到用完
            for(int rec = 1;rec<=sourceLotnoTable.size() && outBasicQty != 0;rec++) {
                if(sourceLotnoTable.getValue(rec, "orderId").equals(sourceId)//源表身隶属单据id
                        && sourceLotnoTable.getValue(rec, "footerKey").equals(oldFooterKey) //源表身键
                        && sourceLotnoTable.getValue(rec, "proId").equals(proId)//产品
                ) {
                    int row = setLotnoTable.addRow();
                    setLotnoTable.setValue(row, "proId", proId);
                    setLotnoTable.setValue(row, "locId", locId);
                    setLotnoTable.setValue(row, "alocId", alocId);
                    setLotnoTable.setValue(row, "footerKey", newFooterKey);
                    //和源表一样,使用源表中的基本单位
                    setLotnoTable.setValue(row, "unitId", sourceLotnoTable.getValue(rec, "unitId"));
                    //源批号基本数量余额
                    double qty_basic_bal = sourceLotnoTable.getDouble(rec, "qty_basic_bal");
                    // A lot whose balance fits is taken whole: its qty_bal, or, when unitChanged,
                    // its base balance converted back by ratioD/ratioN. The need then drops by
                    // that balance. Otherwise only the remainder is converted and allocation
                    // stops. E.g. a need of 24 against balances 10 and 20 at ratio 1/1 gives rows
                    // of 10 and 14. Any need left after the last match is not allocated.
                    if(outBasicQty >= qty_basic_bal){
                        if(sourceLotnoTable.getBoolean(rec, "unitChanged")){
                            //用源表的 基本单位余额转成单位来分配
                            setLotnoTable.setValue(row, "qty",
                                    MathLib.round(c_d * sourceLotnoTable.getDouble(rec, "qty_basic_bal") * sourceLotnoTable.getInteger(rec, "ratioD") / sourceLotnoTable.getInteger(rec, "ratioN"), qtyDeci));
                        }
                        else{
                            setLotnoTable.setValue(row, "qty", c_d * sourceLotnoTable.getDouble(rec, "qty_bal"));
                        }
                        //记录该次使用了多少基本数量
                        outBasicQty = MathLib.round(outBasicQty - qty_basic_bal, qtyDeci);
                    }
                    else{
                        setLotnoTable.setValue(row, "qty", MathLib.round(c_d * outBasicQty * sourceLotnoTable.getInteger(rec, "ratioD") / sourceLotnoTable.getInteger(rec, "ratioN"), qtyDeci));
                        outBasicQty = 0;
                    }
                    //记录批号信息
                    LotnoUtil.assignedLotnoFieldValue(setLotnoTable, row, sourceLotnoTable, rec);
                }
            }
        }
    }

    /**
     * 加工料件
     *
     * @param setTable 设置表
     * @param setRec 设置表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param processFooter 加工表
     * @param matFooter 物料表
     */
    public static void assignOemField(SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, List<SqlTable> results, SqlTable processFooter, SqlTable matFooter) {
        //待拷贝的字段: 外发加工拉取单价
        String[] fields = new String[]{"oemSourceType", "pc", "oemRate", "oemCurId", "markup", "matUc", "uc", "profit"};
        // The OEM pricing fields fill only when empty. Process and material rows from results 5
        // and 6 go to OemIcsUtil with the source footerKey, only when both are present.
        for (String name : fields) {
            assignField(setTable, setRec, sourceTable, sourceRec, name);
        }
        SqlTable processFooterData = results.get(5);
        SqlTable matFooterData = results.get(6);
        if (processFooterData != null && matFooterData != null) {
            OemIcsUtil.assign_flow_oem_data(setTable, setRec, sourceTable.getValueStr(sourceRec, "footerKey")
                    , processFooter, matFooter, processFooterData, matFooterData);
        }
    }

    /**
     * 包装信息赋值
     *
     * @param setTable 设置表
     * @param setRec 设置表
     * @param sourceTable 源表
     * @param sourceRec 源表
     */
    public static void assignPackingField(SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec) {
        //待拷贝的字段
        String[] fields = new String[]{"packingUnitId", "innerQty", "innerUnitId", "perCtn", "ctn"
                , "packingDesc", "shipMark", "gw", "nw", "length", "width", "height", "volume"};
        // Each packing field is filled only when the target is empty and the source has the
        // column.
        for (String name : fields) {
            assignField(setTable, setRec, sourceTable, sourceRec, name);
        }
    }

    /**
     * 质检信息赋值
     *
     * @param setTable 设置表
     * @param setRec 设置表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param moduleName 当前模块
     * @param sourceType 来源模块
     */
    public static void assignQcField(long beId, SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, String moduleName, String sourceType) {
        //不是QC生成
        if(!"qc".equals(sourceType)) {
            // This applies only when the line was loaded from a qc source.
            return;
        }
        //数量精度
        int qtyDeci = TradeUtil.getQtyDecimal(beId, moduleName);
        //计算报废数量, 合格数量
        double outPassQty = sourceTable.getValueNum(sourceRec, "outPassQty");
        double outScrapQty = sourceTable.getValueNum(sourceRec, "outScrapQty");
        int ratioD1 = sourceTable.getInteger(sourceRec, "ratioD1");
        int ratioN1 = sourceTable.getInteger(sourceRec, "ratioN1");
        // A zero ratio becomes 1, so the conversions below never divide by zero.
        ratioD1 = ratioD1 == 0 ? 1 : ratioD1;
        ratioN1 = ratioN1 == 0 ? 1 : ratioN1;
        //必须是行新增
        if(setTable.getValueNum(setRec, "passQty") == 0 && setTable.getValueNum(setRec, "scrapQty") == 0) {
            setTable.setValue(setRec, "passQty", MathLib.round(outPassQty * ratioD1 / ratioN1, qtyDeci));
            setTable.setValue(setRec, "scrapQty", MathLib.round(outScrapQty * ratioD1 / ratioN1, qtyDeci));
        }
        //买x送y
        if(BuyXGetYUtil.enableBuyXGetY(beId)) {
            // Scrap is taken from the available qty2 first and the rest from qty1. Pass then fills
            // what remains of qty2 and overflows into qty1.
            double setPassQty1 = 0;
            double setScrapQty1 = 0;
            double setPassQty2 = 0;
            double setScrapQty2 = 0;
            double basicOutQty2 = sourceTable.getDouble(sourceRec, "basicOutQty2");
            double sourceQty2 = sourceTable.getDouble(sourceRec, "sourceQty2");
            int ratioD2 = sourceTable.getInteger(sourceRec, "ratioD2");
            int ratioN2 = sourceTable.getInteger(sourceRec, "ratioN2");
            //1.可用数量2
            if(sourceQty2 > 0 && MathLib.round(sourceQty2 + basicOutQty2, qtyDeci) >= 0) {
                sourceQty2 = MathLib.round(sourceQty2 + basicOutQty2, qtyDeci);
            }
            //2. 可用数量2 > 0
            if(sourceQty2 > 0) {
                //2.1 报废数量<=可用数量2
                if(MathLib.round(sourceQty2 - outScrapQty, qtyDeci) >= 0) {
                    //报废数量全部记入数量2
                    setScrapQty2 = MathLib.round(outScrapQty * ratioD2 / ratioN2, qtyDeci);
                    sourceQty2 = MathLib.round(sourceQty2 - outScrapQty, qtyDeci);
                    outScrapQty = 0;
                }
                //2.2 报废数量>可用数量2
                else {
                    //可用数量2全部记入报废
                    setScrapQty2 = MathLib.round(sourceQty2 * ratioD2 / ratioN2, qtyDeci);
                    //剩余报废数量记入数量1
                    outScrapQty = MathLib.round(outScrapQty - sourceQty2, qtyDeci);
                    //可用数量2已用完
                    sourceQty2 = 0;
                }
            }
            //3. 数量1:
            //3.1 仍有报废数量
            if(outScrapQty > 0) {
                // If scrap is left after qty2, it and the whole pass quantity go to qty1, and qty2
                // gets no pass quantity.
                setScrapQty1 = MathLib.round(outScrapQty * ratioD1 / ratioN1, qtyDeci);

                setPassQty1 = MathLib.round(outPassQty * ratioD1 / ratioN1, qtyDeci);
            }
            //3.2 合格数量:
            else {
                //3.2.1 可用数量2>0:
                if(sourceQty2 > 0) {
                    //合格数量<=可用数量2
                    if(MathLib.round(sourceQty2 - outPassQty, qtyDeci) >= 0) {
                        //合格数量全部记入数量2
                        setPassQty2 = MathLib.round(outPassQty * ratioD2 / ratioN2, qtyDeci);

                    }
                    //合格数量>可用数量2
                    else {
                        //可用数量2全部记入合格
                        setPassQty2 = MathLib.round(sourceQty2 * ratioD2 / ratioN2, qtyDeci);
                        //剩余合格数量记入数量1
                        setPassQty1 = MathLib.round((outPassQty - sourceQty2) * ratioD1 / ratioN1, qtyDeci);
                    }
                }
                //3.2.2 可用数量2<=0: 合格数量1
                else if(outPassQty > 0) {
                    setPassQty1 = MathLib.round(outPassQty * ratioD1 / ratioN1, qtyDeci);
                }
            }
            //4.必须是行新增
            if(setTable.getValueNum(setRec, "passQty1") == 0
                    && setTable.getValueNum(setRec, "scrapQty1") == 0
                    && setTable.getValueNum(setRec, "passQty2") == 0
                    && setTable.getValueNum(setRec, "scrapQty2") == 0
            ){
                // Only when all four split fields are still zero are they written. qty1 and qty2
                // are then rebuilt as pass plus scrap.
                setTable.setValue(setRec, "passQty1", setPassQty1);
                setTable.setValue(setRec, "scrapQty1", setScrapQty1);
                setTable.setValue(setRec, "passQty2", setPassQty2);
                setTable.setValue(setRec, "scrapQty2", setScrapQty2);
                //合格数量1+报废数量1
                setTable.setValue(setRec, "qty1",
                        MathLib.round(setTable.getDouble(setRec, "passQty1")
                                + setTable.getDouble(setRec, "scrapQty1")
                                ,qtyDeci
                        )
                );
                //合格数量2+报废数量2
                setTable.setValue(setRec, "qty2",
                        MathLib.round(setTable.getDouble(setRec, "passQty2")
                                + setTable.getDouble(setRec, "scrapQty2")
                                ,qtyDeci
                        )
                );
            }
        }
    }

    /**
     * 数量与出货相关赋值
     * 拉取数量,单位,单价,买x送y数量
     *
     * @param beId 公司/场所
     * @param outOnly 是否只拉取有效核销数量(未完成单据中使用)
     * @param setTable 设置表
     * @param setRec 设置表
     * @param sourceTable 源表
     * @param sourceRec 源表
     * @param moduleName 当前单据名称
     * @param sourceType 来源单据类型
     */
    public static void assignQtyField(long beId, boolean outOnly
            , SqlTable setTable, int setRec
            , SqlTable sourceTable, int sourceRec
            , String moduleName, String sourceType) {
        //是否为退货:
        //如果是退货,数量都变负
        boolean isReturn = ("siso".equals(moduleName) && "sret".equals(sourceType))
                || ("pi".equals(moduleName) && "pret".equals(sourceType));
        //数量设置
        double sourceQty = sourceTable.getValueNum(sourceRec, "qty");
        // With outOnly the source's outQty is taken instead of its qty.
        if (outOnly) {
            sourceQty = sourceTable.getValueNum(sourceRec, "outQty");
        }
        //退货数量为负
        if(isReturn) {
            // siso loaded from sret and pi loaded from pret are returns, so the source quantity is
            // negated, e.g. 5 becomes -5.
            sourceQty = -sourceQty;
        }
        // qty fills only a row whose qty is still 0. unitId and disc below likewise fill only when
        // empty.
        if(setTable.getValueNum(setRec, "qty") == 0) {
            setTable.setValue(setRec, "qty", sourceQty);
        }
        //单位
        assignField(setTable, setRec, sourceTable, sourceRec, "unitId");
        //折扣
        assignField(setTable, setRec, sourceTable, sourceRec, "disc");
        //单价
        double sourceUp = sourceTable.getValueNum(sourceRec, "up");
        // The price fills only an empty target, from a non-zero source price. If the row's unit is
        // set and differs from the source line's unit, calcUp converts the price into it. E.g. 5
        // at ratio 1/1 becomes 60 for a unit of ratio 12/1.
        if(setTable.getValueNum(setRec, "up") == 0 && sourceUp != 0) {
            long setProId = setTable.getLong(setRec, "proId");
            long setUnitId = setTable.getLong(setRec, "unitId");
            if (setUnitId != 0 && setUnitId != sourceTable.getLong(sourceRec, "unitId")) {
                int sourceRatioN = sourceTable.getInteger(sourceRec, "ratioN");
                int sourceRatioD = sourceTable.getInteger(sourceRec, "ratioD");
                sourceUp = calcUp(moduleName, beId, setProId, setUnitId, sourceUp, sourceRatioN, sourceRatioD);
            }
            setTable.setValue(setRec, "up", sourceUp);
        }
        //买x送y相关
        if(BuyXGetYUtil.enableBuyXGetY(beId) && MacUtil.isIn(moduleName, BuyXGetYUtil.getBgxyTran())) {
            // Buy-x-get-y units and parts are copied only when the feature is on and the module is
            // one of the transactions listed by BuyXGetYUtil.getBgxyTran.
            assignField(setTable, setRec, sourceTable, sourceRec, "unit1Id");
            assignField(setTable, setRec, sourceTable, sourceRec, "unit2Id");
            //数量1
            if(sourceTable.isFieldExist("outQty1") && sourceTable.isFieldExist("outQty2")) {
                double sourceQty1 = sourceTable.getValueNum(sourceRec, "outQty1");
                double sourceQty2 = sourceTable.getValueNum(sourceRec, "outQty2");
                //退货数量为负
                if(isReturn) {
                    sourceQty1 = -sourceQty1;
                    sourceQty2 = -sourceQty2;
                }
                // qty1 and qty2 are written together, only when both are still zero, so a split
                // already entered is never half-replaced.
                if(setTable.getValueNum(setRec, "qty1") == 0 && setTable.getValueNum(setRec, "qty2") == 0) {
                    setTable.setValue(setRec, "qty1", sourceQty1);
                    setTable.setValue(setRec, "qty2", sourceQty2);
                }
            }
        }
    }

    /**
     * 赋值表身基本字段
     *
     * @param setFooter 赋值表
     * @param setRec 赋值表行
     * @param sourceFooter 数据来源表
     * @param sourceRec 数据来源表行
     * @param fieldList 字段列表
     */
    public static void assignBasicField(SqlTable setFooter, int setRec, SqlTable sourceFooter, int sourceRec, List<String> fieldList) {

        // Each listed field goes through assignField, so only the empty target fields change.
        for (String name : fieldList) {
            assignField(setFooter, setRec, sourceFooter, sourceRec, name);
        }
    }

    /**
     * 赋值单一字段
     *
     * @param setTable 赋值表
     * @param setRec 赋值表
     * @param sourceTable 数据来源表
     * @param sourceRec 数据来源表行
     * @param fieldName 字段名
     */
    public static void assignField(SqlTable setTable, int setRec, SqlTable sourceTable, int sourceRec, String fieldName) {
        assignField(setTable, setRec, fieldName, sourceTable, sourceRec, fieldName);
    }
    public static void assignField(SqlTable setTable, int setRec, String setName, SqlTable sourceTable, int sourceRec, String fieldName) {
        // A source without the column leaves the target unchanged.
        if (sourceTable.isFieldExist(fieldName)) {
            Object sourceValue = sourceTable.getValue(sourceRec, fieldName);
            assignField(setTable, setRec, setName, sourceValue);
        }
    }
    public static void assignField(SqlTable setTable, int setRec, String setName, Object sourceValue) {
        //判断赋值表字段赋值为空
        if (setTable.isFieldExist(setName)) {
            String fieldClassName = setTable.getField(setName).getFieldClassName();
            // A target counts as empty when a numeric or boolean column reads 0, a date column
            // holds an empty date, or any column reads as an empty string. Only then is the source
            // value written, so values already entered are kept. A missing target column is
            // skipped.
            if((MacUtil.isIn(fieldClassName, new String[] {"Integer", "Long", "Double", "Boolean"})
                    && setTable.getValueNum(setRec, setName) == 0
            )
                    || (MacUtil.isIn(fieldClassName, new String[] {"Date", "Datetime"})
                    && DateLib.isEmptyDate((Date)setTable.getValue(setRec, setName))
            )
                    || StringLib.isEmpty(setTable.getValueStr(setRec, setName))
            ){
                setTable.setValue(setRec, setName, sourceValue);
            }
        }
    }

    /**
     * Unlike assignField, this overwrites the target whenever the source column exists.
     */
    private static void replaceField(SqlTable setTable, int setRec, String setName, SqlTable sourceTable, int sourceRec, String fieldName) {
        if (sourceTable.isFieldExist(fieldName)) {
            setTable.setValue(setRec, setName, sourceTable.getValue(sourceRec, fieldName));
        }
    }

    /**
     * 仓库赋值
     *
     * @param mainTable 主表
     * @param mainFooter 表身
     */
    public static void assignLoc(SqlTable mainTable, SqlTable mainFooter) {
        // The header's locId and alocId fill only the footer rows that have none; a zero header
        // value is not pushed.
        long locId = mainTable.getLong(1, "locId");
        if (locId != 0) {
            for(int rec : mainFooter) {
                assignField(mainFooter, rec, "locId", locId);
            }
        }
        long alocId = mainTable.getLong(1, "alocId");
        if(alocId != 0) {
            for(int rec : mainFooter) {
                assignField(mainFooter, rec, "alocId", alocId);
            }
        }
    }

    /**
     * 批号赋值
     * 新增行时 带出单头批号
     *
     * @param myEntity 表模型
     * @param mainFooter 源表
     */
    public static void assignLotno(SqlEntity myEntity, SqlTable mainFooter) {
        // New footer rows take the header's lot data into the lot table; the lot-table gate below
        // has to pass first.
        String moduleName = myEntity.getModuleType();
        SqlTable mainTable = myEntity.getMainData();
        long beId = mainTable.getLong(1, "beId");
        //需要启用批号字段
        if(!TradeUtil.getUseLotno(beId)) {
            return;
        }
        //该单据不需要进行批号拉取
        if(!TradeUtil.checkUseLotnoTable(beId, moduleName)) {
            return;
        }
        //离散批号表
        Module module = CawGlobal.getModule(myEntity.getModuleType());
        SqlTable setLotnoTable = null;
        if(module.getParam().containsKey("mainLotno")) {
            String mainLotnoName = module.getParam().get("mainLotno");
            setLotnoTable = myEntity.getData(mainLotnoName);
        }
        if(setLotnoTable == null) {
            return;
        }
        //生成批号表: 有则不管
        List<String> keyList = ListLib.newList();
        // footerKeys already present in the lot table are collected, so those rows get no second
        // lot row.
        for(int rec : setLotnoTable) {
            String footerKey = setLotnoTable.getValueStr(rec, "footerKey");
            if(!keyList.contains(footerKey)) {
                keyList.add(footerKey);
            }
        }
        for(int rec : mainFooter) {
            String footerKey = mainFooter.getValueStr(rec, "footerKey");
            long lotNoId = mainFooter.getLong(rec, "lotNoId");
            String lotno = mainFooter.getValueStr(rec, "lotno");
            //lotno没有就不插入了
            if(keyList.contains(footerKey) || lotNoId == 0 && StringLib.isEmpty(lotno)) {
                continue;
            }
            int row = setLotnoTable.addRow();
            //设置基础字段
            setLotnoTable.setValue(row, "proId", mainFooter.getValue(rec, "proId"));
            setLotnoTable.setValue(row, "locId", mainFooter.getValue(rec, "locId"));
            // A footer without an alocId column gives 0L.
            setLotnoTable.setValue(row, "alocId", mainFooter.isFieldExist("alocId") ? mainFooter.getValue(rec, "alocId") : 0L);
            setLotnoTable.setValue(row, "footerKey", footerKey);
            setLotnoTable.setValue(row, "unitId", mainFooter.getValue(rec, "unitId"));
            setLotnoTable.setValue(row, "qty", mainFooter.getDouble(rec, "qty"));
            //记录批号信息
            LotnoUtil.assignedLotnoFieldValue(setLotnoTable, row, mainFooter, rec);
        }
        // Lot rows that give only their lot id take its number from lotcost, as the screen's lot lookup fills it.
        TradeLotnoUtil.restoreLotnoInfoFields(beId, setLotnoTable, "lotNoId");
    }

    /**
     * 处理 离散: 补充主表身产品信息字段
     *
     * @param footerTable 表格
     */
    public static void addProInfoField(SqlTable footerTable) {
        // These three flag columns receive values later through fillProInfo and assignedData.
        footerTable.addField(new SqlTableField("useLotno", Boolean.class));
        footerTable.addField(new SqlTableField("inventoryItem", Boolean.class));
        footerTable.addField(new SqlTableField("soleLotno", Boolean.class));
    }

    /**
     * 补充批号管理信息
     * 包括批号,批号行,有效期及扩展属性字段
     *
     * @param lotnoTable 表格
     */
    public static void addLotnoInfoFields(SqlTable lotnoTable) {
        //添加批号字段
        lotnoTable.addField(new SqlTableField("lotno", String.class));
        //批号
        lotnoTable.addField(new SqlTableField("lotnoLot", String.class));
        //有效期
        lotnoTable.addField(new SqlTableField("lotnoExpDate", Date.class));
        //扩展批号字段
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i ++) {
            // TradeStaticVar.numLotnoAttr sets of four attribute columns are added, numbered from
            // 1. E.g. a value of 2 adds eight columns, lotnoTextAttr1 through lotnoLookupAttr2.
            lotnoTable.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            lotnoTable.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            lotnoTable.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            lotnoTable.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }
    }

    /**
     * 汇率拉取
     * @param mainTable 表模型
     */
    public static void assignRate(SqlTable mainTable) {
        //获取当前汇率
        long beId = mainTable.getLong(1, "beId");
        long curId = mainTable.getLong(1, "curId");
        // Without a currency nothing is done. The domestic currency always gets rate 1. Any other
        // currency gets a rate fetched only when none is set, for tDate when the table has that
        // column, else for today, using openRate of the first row. A logged-in user is required
        // for that lookup.
        if (curId != 0) {
            //主币种为当前币种
            if (curId == MacUtil.getDomCurId(beId)) {
                //设置当前币种为汇率
                mainTable.setValue(1, "rate", 1);
            }
            else if (mainTable.getValueNum(1, "rate") == 0) {
                //获取当前日期 : 有交易日期时使用交易日期获取汇率
                Date tDate = DateLib.getCurDate();
                if(mainTable.isFieldExist("tDate")) {
                    tDate = (Date)mainTable.getValue(1, "tDate");
                }
                //获取汇率表
                SqlTable rateInfo = MacEJBLib.getQueryEJB().getRate(CawContext.getUser().getUid(), curId, MacUtil.getDomCurId(beId), DateLib.dateToString(tDate));
                if (rateInfo != null && rateInfo.size() > 0) {
                    mainTable.setValue(1, "rate", rateInfo.getValue(1, "openRate"));
                }
            }
        }
    }

    /**
     * 供应商赋值
     *
     * @param mainTable 主表
     */
    public static void assignVen(SqlTable mainTable) {
        // The default contact comes from the venContact lookup, and staff from the supplier
        // record; both fill only empty fields.
        long venId = mainTable.getLong(1, "venId");
        if (venId != 0) {
            //联系人
            assignContact(mainTable, "venContact", venId);
            //赋值员工
            assignStaff(mainTable, venId, false);
        }
    }

    /**
     * 客户赋值
     *
     * @param myEntity 表模型
     */
    public static void assignCus(SqlEntity myEntity) {

        // The remark table is found through module param remTable. When the entity has none,
        // assignShipCode returns without changes.
        long cusId = myEntity.getMainData().getLong(1,"cusId");
        if (cusId != 0) {
            Module module = CawGlobal.getModule(myEntity.getModuleType());
            String remTableName = "";
            if (module.getParam().containsKey("remTable")) {
                remTableName = module.getParam().get("remTable");
            }
            //备注表表
            SqlTable remTable = null;
            if (myEntity.getSubDatas().containsKey(remTableName)) {
                remTable = myEntity.getData(remTableName);
            }
            //联系人
            assignContact(myEntity.getMainData(), "salesMan", cusId);
            //送货地址
            assignShipCode(remTableName, remTable, cusId);
            //赋值员工
            assignStaff(myEntity.getMainData(), cusId, true);
        }
    }
    /**
     * 赋值负责人
     *
     * @param mainTable 单据表格
     * @param refId 客户/供应商主键
     * @param isSales 是否为销售
     */
    public static void assignStaff(SqlTable mainTable, long refId, boolean isSales) {
        // Headers without a staffId column are left alone.
        if(!mainTable.isFieldExist("staffId")) {
            return;
        }
        String lookupType = "staff";
        //关联表
        String refTable = isSales ? "cus" : "ven";
        //获取负责人
        List<String> extraFieldList = ListLib.newList();
        List<FormatCond> appendConds = ListLib.newList();
        // The lookup is restricted to the staff id stored on the customer or supplier record. Its
        // id fills staffId only if that is empty.
        appendConds.add(MacUtil.simpleCond(" a.id in (select x.staffId from " + refTable + " x where x.id = " + refId + ")"));
        SqlTable staff = MacEJBLib.getMacSearchEJB().searchData(0L, lookupType, extraFieldList, appendConds);
        if (staff != null && staff.size() > 0) {
            assignField(mainTable, 1, "staffId", staff, 1, "id");
        }
    }

    /**
     * 赋值联系人
     *
     * @param mainTable 单据表格
     * @param lookupType 要从哪剪获取联系人
     * @param id 供应商/客户主键
     */
    public static void assignContact(SqlTable mainTable, String lookupType, long id) {
        // Headers without a manId column get no contact.
        if(!mainTable.isFieldExist("manId")) {
            return;
        }
        //获取默认联系人
        List<String> extraFieldList = ListLib.newList();
        extraFieldList.add("position");
        List<FormatCond> appendConds = ListLib.newList();
        appendConds.add(MacUtil.simpleCond("hId", "=", id+""));
        // The contact marked default = 1 for the counterparty gives manId and position, each
        // filled only when empty.
        appendConds.add(MacUtil.simpleCond("default", "=", "1"));
        SqlTable contact = MacEJBLib.getMacSearchEJB().searchData(0L, lookupType, extraFieldList, appendConds);
        if (contact != null && contact.size() > 0) {
            assignField(mainTable, 1, "manId", contact, 1, "id");
            assignField(mainTable, 1, "position", contact, 1, "position");
        }
    }

    /**
     * 赋值送货地址
     *
     * @param remTableName 表名
     * @param remTable 备注表
     * @param id 客户主键
     */
    public static void assignShipCode(String remTableName, SqlTable remTable, long id) {
        // This needs a remark table with a shipCodeId column; row 1 is the only row filled.
        if(remTable == null || !remTable.isFieldExist("shipCodeId")) {
            return;
        }
        String[] shipFields = new String[] {"shipAd1","shipAd2","shipAd3","shipAd4",
                "telCountry","telArea","tel","fax","country","province","city","zipcode"
                ,"email","gpsLong","gpsLat","recipient"};
        //获取默认送货地址
        List<String> extraFieldList = ListLib.newList();
        for(String field:shipFields) {
            extraFieldList.add(field);
        }
        List<FormatCond> appendConds = ListLib.newList();
        appendConds.add(MacUtil.simpleCond("hId", "=", id+""));
        appendConds.add(MacUtil.simpleCond("default", "=", "1"));
        // The counterparty's default shipping address gives shipCodeId and each address field that
        // the remark table has, filled only where empty.
        SqlTable shipInfo = MacEJBLib.getMacSearchEJB().searchData(0L, "salesShipCode", extraFieldList, appendConds);
        if (shipInfo != null && shipInfo.size() > 0) {
            //送货地址编号
            assignField(remTable, 1, "shipCodeId", shipInfo, 1, "id");
            //地址其它信息
            for (String field:shipFields) {
                if (remTable.isFieldExist(field)) {
                    assignField(remTable, 1, shipInfo, 1, field);
                }
            }
        }
    }

    /**
     * 备注复制
     *
     * @param remTableName 表名
     * @param remTable 备注表
     * @param sourceRemTable 源备注表
     */
    public static void assignRemarks(String remTableName, SqlTable remTable, SqlTable sourceRemTable) {

        for(SqlTableField field : sourceRemTable.getFields()) {
            String fieldName = field.getName();
            // Key and revision columns are skipped, so the target keeps its own identity. Other
            // shared columns fill row 1 only where empty.
            if(MacUtil.isIn(fieldName, new String[] {"id","hId","rev","iRev"})) {
                continue;
            }
            if(remTable.isFieldExist(fieldName)) {
                assignField(remTable, 1, sourceRemTable, 1, fieldName);
            }
        }
    }
}
