/*
 * Catalogue of trade-module error messages, exposed through the ICawMsg contract. Each enum
 * constant bundles a numeric errorId, a JAX-RS HTTP status, a short English info text and a
 * message key, mess. getMsgKey derives a second key from the shared errorKey prefix and the
 * errorId, so that key depends on the id alone, while mess is returned separately by getMess.
 * Every constant shown uses BAD_REQUEST, and the ids are grouped by leading digits as the section
 * comments mark.
 */
package com.zaldator.erp.trdg.share.message;

import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.core.Response;

public enum TrdgError implements ICawMsg {

    /**
     * BARCODEDUP and BARCODEEXISTS share the same info text, so callers telling them apart must
     * use errorId or mess.
     */
    BARCODEDUP(120001, Response.Status.BAD_REQUEST, "probarcodet.barCode is dup","ce01_trdg.barCodeIsDup"),
    BARCODEEXISTS(120002, Response.Status.BAD_REQUEST, "probarcodet.barCode is dup","ce01_trdg.barCodeIsExists"),

    /**
     * For NEGATIVESTOCK, getMsgKey gives "ce01_trdg_" + 130001, that is "ce01_trdg_130001".
     */
    NEGATIVESTOCK(130001,Response.Status.BAD_REQUEST, "negative stock","ce01_core.negativeStock"),
    /**
     * This id has seven digits, so its derived key is "ce01_trdg_1300012". It stays distinct from
     * DUP_ST's 130012.
     */
    DUALUNINEGATIVESTOCK(1300012,Response.Status.BAD_REQUEST, "negative stock", "ce01_core.dualUnitNegativeStock"),
    NULL_PARAM(130002, Response.Status.BAD_REQUEST, "null param","ce01_trdg.mainFooterEmpError"),
    BSRULE(130003, Response.Status.BAD_REQUEST, "bsrule","ce01_core.bsrule"),
    DUP_ACCPERIOD(130004, Response.Status.BAD_REQUEST, "Stock On-Hand Error", "ce01_trdg.dupAccPeriod"),
    INV_CONFIG(130005, Response.Status.BAD_REQUEST, "Inventory Configuration Error", "ce01_trdg.inventoryConfigError"),
    LESSTHANLATESTSTKDATE(130006, Response.Status.BAD_REQUEST, "Stock On-Hand Error", "ce01_trdg.stockOnInputError"),
    NOTCOREACCARAPINDISC(130007, Response.Status.BAD_REQUEST, "Account Error", "ce01_trdg.onlyCoreAccARAPinDisc"),
    /**
     * This id has five digits, giving the key "ce01_trdg_13008", distinct from GEN_LOTCOST_TABLE's
     * 130009.
     */
    NOTGROUPACC(13008, Response.Status.BAD_REQUEST, "Account Error", "ce01_core.cannotBeGroupAcc"),
    GEN_LOTCOST_TABLE(130009, Response.Status.BAD_REQUEST, "Generate Lot Cost Table", "ce01_trdg.genLotCostTable"),
    INV_CONFIG_CHG(130010, Response.Status.BAD_REQUEST, "Inventory Effect Changed", "ce01_trdg.invConfCheckerError"),
    INV_COST_CONFIG_CHG(130011, Response.Status.BAD_REQUEST, "Inventory Effect Changed", "ce01_trdg.invConfCostCheckerError"),
    DUP_ST(130012, Response.Status.BAD_REQUEST, "Stock Take Error", "ce01_trdg.dupSt"),
    LOTNO_CONFIG_CHG(130013, Response.Status.BAD_REQUEST, "Lotno Configuration Changed", "ce01_trdg.lotnoConfCheckerError"),
    LOTNO_CONFIG_ERROR(130014, Response.Status.BAD_REQUEST, "Lotno Configuration Error", "ce01_trdg.cannotUseLotnoTable"),
    LOTNOFORMAT_NULL(130015, Response.Status.BAD_REQUEST, "Lot No. Formatting Error", "ce01_trdg.lotnoFormattingNull"),
    DUP_LOTNO(130016, Response.Status.BAD_REQUEST, "Lot No. Error", "ce01_trdg.duplicated_lotno"),
    AVAIL_CONFIG_CHG(130017, Response.Status.BAD_REQUEST, "Avail Effect Changed", "ce01_trdg.availConfCheckerError"),
    AVAIL_LOC_ERROR(130018, Response.Status.BAD_REQUEST, "Avail Type Error", "ce01_trdg.locTypeListError"),
    AVAIL_FM_ERROR(130019, Response.Status.BAD_REQUEST, "FM Error", "ce01_trdg.availConfFMError"),

    // bsflow checker
    BSFLOW_DUP(102301, Response.Status.BAD_REQUEST, "Business Flow Duplicate", "dataIsDup"),
    /**
     * The remaining business-flow checks continue the 1023xx block that BSFLOW_DUP opens.
     */
    BSFLOW_ERROR(102302, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.multipleDoctypeWarning"),
    BSFLOW_DELETE(102303, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.bsFlowDeleteError"),
    DESTTRAN_EXISTS(102304, Response.Status.BAD_REQUEST, "Destination Transaction Exists", "ce01_core.destTranExists"),
    BSFLOW_COND_ERROR(102305, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.bsFlowCondError"),

    // stock check 1301xx, genAll&proCheck 1301xx
    STKCHK_FM(130101, Response.Status.BAD_REQUEST, "Stock Check Error", "ce01_trdg.stockCheck"),
    /**
     * Stock check and product check errors continue the 1301xx block that STKCHK_FM opens.
     */
    STKCHK_PRO(130102, Response.Status.BAD_REQUEST, "Stock Check Error", "ce01_trdg.stockCheckProduct"),
    STKCHK_PRICE(130103, Response.Status.BAD_REQUEST, "Stock Check Error", "ce01_trdg.stockCheckPrice"),
    STKCHK_LOCATION(130104, Response.Status.BAD_REQUEST, "Stock Check Error", "ce01_trdg.stockCheckLocation"),
    NEGQTY(130105, Response.Status.BAD_REQUEST, "Negative Qty. is not allowed", "ce01_trdg.negaQty"),
    PROCHK_ERROR(130106, Response.Status.BAD_REQUEST, "Pro Check Error", "ce01_trdg.proCheck"),
    LOTNO_USED(130107, Response.Status.BAD_REQUEST, "Lot No. has been used", "ce01_trdg.lotnoUsed"),
    INV_CONFIG_NOT_EXISTS(130108, Response.Status.BAD_REQUEST, "Inventory Configuration not exists", "ce01_trdg.effectiveInventoryConfNotExists"),
    GEN_ALLSTOCK_DUP(130109, Response.Status.BAD_REQUEST, "Gen Allstock Error", "ce01_trdg.genAllstockDuplicated"),
    PRO_NOT_USE_LOTNO(130110, Response.Status.BAD_REQUEST, "Product does not use Lot No.", "ce01_trdg.proNotUseLotnoError"),
    LOTNO_OUTQTY(130111, Response.Status.BAD_REQUEST, "Quantity without Lot No. assigned is found", "ce01_trdg.lackofLotnoError"),
    STKCHK_DUALUNIT(130112, Response.Status.BAD_REQUEST, "Stock Check Error", "ce01_trdg.stockCheckDual"),

    // closeStock 1401xx
    CLOSECHK_ERROR(140101, Response.Status.BAD_REQUEST, "Discrepancy Checking before Close Stock", "ce01_trdg.chkStockData"),
    /**
     * All five close-stock checks share one info text, so only errorId and mess tell them apart.
     * REVERSECHK_ERROR stays in the same 1401xx block but has its own text.
     */
    CLOSECHK_APV(140102, Response.Status.BAD_REQUEST, "Discrepancy Checking before Close Stock", "ce01_trdg.stkChkApv"),
    CLOSECHK_ZERO(140103, Response.Status.BAD_REQUEST, "Discrepancy Checking before Close Stock", "ce01_trdg.stkChkZero"),
    CLOSECHK_NEG(140104, Response.Status.BAD_REQUEST, "Discrepancy Checking before Close Stock", "ce01_trdg.stkChkNeg"),
    CLOSECHK_LLC(140105, Response.Status.BAD_REQUEST, "Discrepancy Checking before Close Stock", "ce01_trdg.stkChkLLC"),
    REVERSECHK_ERROR(140106, Response.Status.BAD_REQUEST, "Discrepancy Checking before Reversing Stock", "ce01_trdg.beforeReverseCheck"),

    // multi-flow
    MULTIFLOW_MAPPINGERROR(10404, Response.Status.BAD_REQUEST, "field is empty", "ce01_trdg.multiFlowMappingLotNoTableError"),
    /**
     * The multi-flow ids have five digits, giving keys such as "ce01_trdg_10405".
     */
    MULTIFLOW_MAPREF_PRO(10405, Response.Status.BAD_REQUEST, "field is empty", "ce01_trdg.multiFlowRefProNotSet"),

    // over 1500xx
    OVERPHY(150001, Response.Status.BAD_REQUEST, "Over Stock Available", "ce01_trdg.overPhy"),
    OVER_SOURCE_QTY(150002, Response.Status.BAD_REQUEST, "Over Qty. of Source Transaction", "ce01_trdg.overSourceQty"),
    /**
     * The QC constants in the 1600xx block reuse the over-source-quantity info text, so their
     * distinct meaning is carried only by errorId and mess.
     */
    QCSAVE_SOURCE(160001, Response.Status.BAD_REQUEST, "Over Qty. of Source Transaction", "ce01_trdg.qcSaveSource"),
    QCSAVE_TARGET(160002, Response.Status.BAD_REQUEST, "Over Qty. of Source Transaction", "ce01_trdg.qcSaveTarget"),
    QCCHK_SOURCE(160003, Response.Status.BAD_REQUEST, "Over Qty. of Source Transaction", "ce01_trdg.qcCheckSource"),
    QCCHK_TARGET(160004, Response.Status.BAD_REQUEST, "Over Qty. of Source Transaction", "ce01_trdg.qcCheckTarget"),
    QCCHK_REQUIRED(160005, Response.Status.BAD_REQUEST, "Over Qty. of Source Transaction", "ce01_trdg.qcRequiredChanged"),

    // setting 17xxxx
    TRDGSET_NOT_SET(170001, Response.Status.BAD_REQUEST, "Preference Setup (Trade) not set", "ce01_trdg.tradingSettingNotSet"),
    /**
     * Setting errors occupy 1700xx. PAPD_AUTO_ERROR and BSFLOW_EXSTOCK_ERROR reuse
     * PAPD_NOT_ENABLED's info text but have their own mess.
     */
    QC_NOT_ENABLED(170002, Response.Status.BAD_REQUEST, "QC not enabled", "ce01_trdg.beNotEnableQC"),
    LOTNO_NOT_ENABLED(170003, Response.Status.BAD_REQUEST, "Lot No. Needed not enabled", "ce01_trdg.beNotEnableLotno"),
    LOTNOCONF_NOT_SET(170004, Response.Status.BAD_REQUEST, "Lot No. Setup not set", "ce01_trdg.lotnoConfNotSet"),
    STKCONF_NOT_SET(170005, Response.Status.BAD_REQUEST, "Physical Stock Config not set", "ce01_trdg.inventoryConfNotSet"),
    BSFLOW_SOURCE_NOT_SET(170006, Response.Status.BAD_REQUEST, "Business Process (Trade) not set", "ce01_trdg.bsFlowSourceNotSet"),
    PAPD_NOT_ENABLED(170007, Response.Status.BAD_REQUEST, "PAPD not enabled", "ce01_trdg.beNotEnablePapd"),
    PAPD_AUTO_ERROR(170008, Response.Status.BAD_REQUEST, "PAPD not enabled", "ce01_trdg.autoPapdError"),
    BSFLOW_EXSTOCK_ERROR(170009, Response.Status.BAD_REQUEST, "PAPD not enabled", "ce01_trdg.bsFlowSourceExStockError"),
    // asb 18xxxx
    AUTOASB_ERROR(180001, Response.Status.BAD_REQUEST, "ASB error", "ce01_trdg.autoASBError"),
    /**
     * The semicolon ends the constant list. A new constant goes above it with an errorId used by
     * no other constant, since getMsgKey turns equal ids into equal keys.
     */
    ;


    /**
     * The constructor always assigns all four fields, so the "" defaults of info and mess are
     * overwritten by whatever value each constant passes.
     */
    private int errorId;
    private Response.Status status;
    private String info = "";
    private String mess = "";
    /**
     * Static prefix shared by every derived key. It uses an underscore after ce01_trdg, unlike the
     * dotted form in the mess values, so getMsgKey and getMess never return the same string.
     */
    private static String errorKey = "ce01_trdg_";

    TrdgError(int errorId, Response.Status status, String info, String mess){
        this.errorId = errorId;
        this.status = status;
        this.info = info;
        this.mess = mess;
    }

    public int getErrorId() {
        return errorId;
    }

    /**
     * Enum constants are single shared instances, so these setters change the value for every user
     * of that constant in the running JVM. setErrorId also changes what getMsgKey returns.
     */
    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public Response.Status getStatus() {
        return status;
    }

    public void setStatus(Response.Status status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    @Override
    public String getMsgKey() {
        // Concatenates the prefix and the id; for example, OVERPHY yields "ce01_trdg_150001".
        return errorKey + errorId;
    }
}
