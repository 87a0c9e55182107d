-- The program's procedures and functions: the print procedures that the report providers call
-- ("{CALL prtjl('1,2')}"), each taking the ids of the records to print, joined with ',', and
-- returning the result sets that its provider names in initReportStru, in that order; and the
-- functions and procedures that the parts' SQL, EJBs, checkers and data fixes call, grouped by the
-- parts that call them. start.sh and the tests load this file after db/schema.sql, with the mariadb
-- client's DELIMITER.

DELIMITER $$

-- Journal voucher (JlProvider): maint, t, remt, cur, domcur, staff, cus, ven, pro, t_staff, cnDept,
-- t_cur, virDept, siguser (who made the voucher), apvuser (who approved it last), chacc. A period
-- prints as its financial year and period number.
CREATE OR REPLACE PROCEDURE prtjl(IN ids TEXT)
BEGIN
    SELECT m.*, m.id AS jlId,
           IFNULL(CONCAT(mp.finYear, '/', mp.accPeriod), '') AS mon_period,
           IFNULL(CONCAT(wp.finYear, '/', wp.accPeriod), '') AS wee_period,
           IFNULL(d.code, '') AS cnDeptCode, IFNULL(d.`desc`, '') AS cnDeptDesc,
           IFNULL(dt.code, '') AS doctypeCode, IFNULL(dt.`desc`, '') AS doctypeDesc,
           IFNULL(v.code, '') AS virDeptCode, IFNULL(v.`desc`, '') AS virDeptDesc
      FROM maint m
      LEFT JOIN accprd mp ON mp.id = m.monthlyPeriodId
      LEFT JOIN accprd wp ON wp.id = m.weeklyPeriodId
      LEFT JOIN dept d ON d.id = m.cnDeptId
      LEFT JOIN doctype dt ON dt.id = m.doctypeId
      LEFT JOIN virdept v ON v.id = m.virDeptId
     WHERE FIND_IN_SET(m.id, ids)
     ORDER BY FIND_IN_SET(m.id, ids);

    SELECT t.*, t.hId AS jlId, m.code AS jlCode,
           IFNULL(a.code, '') AS accCode, IFNULL(a.`desc`, '') AS accDesc2, a.i18nField AS acci18nField,
           IFNULL(CONCAT(mp.finYear, '/', mp.accPeriod), '') AS mon_period,
           IFNULL(CONCAT(wp.finYear, '/', wp.accPeriod), '') AS wee_period
      FROM t
      JOIN maint m ON m.id = t.hId
      LEFT JOIN chacc a ON a.id = t.accId
      LEFT JOIN accprd mp ON mp.id = t.monthlyPeriodId
      LEFT JOIN accprd wp ON wp.id = t.weeklyPeriodId
     WHERE FIND_IN_SET(t.hId, ids)
     ORDER BY FIND_IN_SET(t.hId, ids), t.itemNo;

    SELECT r.*, r.hId AS jlId FROM remt r WHERE FIND_IN_SET(r.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maint WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS jlId, c.id, c.code, c.`desc`, c.sym
      FROM maint m JOIN cur c ON c.id = m.domCurId
     WHERE FIND_IN_SET(m.id, ids);

    SELECT s.* FROM staff s WHERE s.id IN (SELECT staffId FROM maint WHERE FIND_IN_SET(id, ids));

    SELECT c.*, 'cus' AS AIType FROM cus c WHERE c.id IN (SELECT cusId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT v.*, 'ven' AS AIType FROM ven v WHERE v.id IN (SELECT venId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT p.* FROM pro p WHERE p.id IN (SELECT proId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT s.* FROM staff s WHERE s.id IN (SELECT staffId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT d.* FROM dept d WHERE d.id IN (SELECT cnDeptId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT v.* FROM virdept v WHERE v.id IN (SELECT virDeptId FROM t WHERE FIND_IN_SET(hId, ids));

    SELECT m.id AS jlId, u.id, u.code, u.email
      FROM maint m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS jlId, u.id, u.code, u.email
      FROM maint m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT a.* FROM chacc a WHERE a.id IN (SELECT accId FROM t WHERE FIND_IN_SET(hId, ids));
END$$


-- Left-pads a value with a character to a width, as the item numbers of footers are kept
-- ("3" to width 6 with ' ' gives "     3"); a value already that wide or wider is returned whole.
CREATE OR REPLACE FUNCTION fn_lpad(len INT, val VARCHAR(255), pad VARCHAR(1)) RETURNS VARCHAR(255)
    DETERMINISTIC
BEGIN
    SET val = IFNULL(val, '');
    IF CHAR_LENGTH(val) >= len THEN
        RETURN val;
    END IF;
    RETURN LPAD(val, len, pad);
END$$

-- Business flow data fix (BsFlowDataFix): every record of the named database whose table has a
-- flowTypeId and a beId and that has no flow type yet (0) takes the standard flow type of its
-- business entity (flowtype.isStandard, the entity's own before the shared one of beId 0).
CREATE OR REPLACE PROCEDURE fixBsFlowData(IN dbName VARCHAR(64))
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE tbl VARCHAR(64);
    DECLARE cur CURSOR FOR
        SELECT c.TABLE_NAME FROM information_schema.COLUMNS c
          JOIN information_schema.COLUMNS b ON b.TABLE_SCHEMA = c.TABLE_SCHEMA AND b.TABLE_NAME = c.TABLE_NAME
               AND b.COLUMN_NAME = 'beId'
          JOIN information_schema.TABLES t ON t.TABLE_SCHEMA = c.TABLE_SCHEMA AND t.TABLE_NAME = c.TABLE_NAME
               AND t.TABLE_TYPE = 'BASE TABLE'
         WHERE c.TABLE_SCHEMA = dbName AND c.COLUMN_NAME = 'flowTypeId' AND c.TABLE_NAME != 'flowtype';
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
    OPEN cur;
    flows: LOOP
        FETCH cur INTO tbl;
        IF done THEN
            LEAVE flows;
        END IF;
        SET @fixsql = CONCAT('UPDATE `', tbl, '` a SET a.flowTypeId = IFNULL((SELECT f.id FROM flowtype f',
            ' WHERE f.isStandard = 1 AND f.expired = 0 AND f.id != 0 AND f.beId IN (0, a.beId)',
            ' ORDER BY f.beId DESC, f.id LIMIT 1), 0) WHERE a.flowTypeId = 0 AND a.id != 0');
        PREPARE stmt FROM @fixsql;
        EXECUTE stmt;
        DEALLOCATE PREPARE stmt;
    END LOOP;
    CLOSE cur;
END$$

-- Second business flow data fix: the flows of a flow type (bsflow, its footer) carry the flow
-- type they belong to.
CREATE OR REPLACE PROCEDURE fixBsFlowData2(IN dbName VARCHAR(64))
BEGIN
    IF EXISTS (SELECT 1 FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = dbName
                  AND TABLE_NAME = 'bsflow' AND COLUMN_NAME = 'flowTypeId') THEN
        UPDATE bsflow SET flowTypeId = hId WHERE flowTypeId = 0 AND hId != 0;
    END IF;
END$$

-- Project data fix 20 (PjmDataFix20): the cost and price trees of the projects mark their
-- leaves again; a row is a leaf when no row of the same project has it as parent (parentId is
-- the parent's treeId), and the project's own row (level 0) never is.
CREATE OR REPLACE PROCEDURE datafix20()
BEGIN
    UPDATE costpj a SET a.isLeaf = IF(a.level = 0 OR EXISTS (SELECT 1 FROM (SELECT hId, parentId FROM costpj) c
                                        WHERE c.hId = a.hId AND c.parentId = a.treeId AND a.treeId != 0), 0, 1)
     WHERE a.id != 0;
    UPDATE pricepj a SET a.isLeaf = IF(a.level = 0 OR EXISTS (SELECT 1 FROM (SELECT hId, parentId FROM pricepj) c
                                         WHERE c.hId = a.hId AND c.parentId = a.treeId AND a.treeId != 0), 0, 1)
     WHERE a.id != 0;
END$$

-- The procedures that the accounting and ERP-core parts call.

-- Shared by the procedures that take MacXMLUtil.buildXmlString's "(`a`,`b`) values (..),(..)" text:
-- (re)creates temporary table tname with the columns defCols (e.g. '`proId`') and those named in vals,
-- all VARCHAR, plus rowNo in input order, and inserts vals' rows. A REST caller's JSON array (objects
-- with the defCols keys, or plain values for a single column; [] for none) is read as well.
CREATE OR REPLACE PROCEDURE load_values_tmp(IN tname VARCHAR(64), IN vals LONGTEXT, IN defCols TEXT)
BEGIN
    DECLARE cols TEXT DEFAULT '';
    DECLARE jcols TEXT DEFAULT '';
    DECLARE c VARCHAR(255);
    SET vals = TRIM(IFNULL(vals, ''));
    IF vals LIKE '(%' THEN
        SET cols = SUBSTRING(vals, 2, LOCATE(')', vals) - 2);
    END IF;
    SET @g1sql = CONCAT('DROP TEMPORARY TABLE IF EXISTS `', tname, '`');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    SET @g1sql = CONCAT('CREATE TEMPORARY TABLE `', tname, '` (rowNo INT AUTO_INCREMENT PRIMARY KEY',
                        IF(defCols = '', '', CONCAT(',', REPLACE(defCols, ',', ' VARCHAR(255),'), ' VARCHAR(255)')), ')');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    WHILE cols <> '' DO
        SET c = TRIM(SUBSTRING_INDEX(cols, ',', 1));
        SET cols = IF(LOCATE(',', cols) > 0, SUBSTRING(cols, LOCATE(',', cols) + 1), '');
        SET @g1sql = CONCAT('ALTER TABLE `', tname, '` ADD COLUMN IF NOT EXISTS ', c, ' VARCHAR(255)');
        PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    END WHILE;
    IF vals LIKE '[%' AND defCols <> '' THEN
        SET cols = defCols;
        WHILE cols <> '' DO
            SET c = REPLACE(TRIM(SUBSTRING_INDEX(cols, ',', 1)), '`', '');
            SET cols = IF(LOCATE(',', cols) > 0, SUBSTRING(cols, LOCATE(',', cols) + 1), '');
            SET jcols = CONCAT(jcols, IF(jcols = '', '', ', '), '`', c, '` VARCHAR(255) PATH ''$.', c, '''');
        END WHILE;
        IF LOCATE(',', defCols) = 0 THEN
            SET jcols = CONCAT(jcols, ', v VARCHAR(255) PATH ''$'' NULL ON ERROR');
        END IF;
        SET @g1sql = CONCAT('INSERT INTO `', tname, '` (', defCols, ') SELECT ',
                            IF(LOCATE(',', defCols) = 0, CONCAT('COALESCE(', defCols, ', v)'), defCols),
                            ' FROM JSON_TABLE(?, ''$[*]'' COLUMNS (', jcols, ')) j');
        SET @g1vals = vals;
        PREPARE s FROM @g1sql; EXECUTE s USING @g1vals; DEALLOCATE PREPARE s;
    END IF;
    IF vals LIKE '(%' THEN
        -- a caller that escaped the text once more leaves its quotes doubled: retry with them halved
        BEGIN
            DECLARE CONTINUE HANDLER FOR SQLEXCEPTION SET @g1sql = CONCAT('INSERT INTO `', tname, '` ', REPLACE(vals, "''", "'"));
            SET @g1sql = CONCAT('INSERT INTO `', tname, '` ', vals);
            PREPARE s FROM @g1sql; EXECUTE s;
            IF @g1sql <> CONCAT('INSERT INTO `', tname, '` ', vals) THEN
                PREPARE s FROM @g1sql; EXECUTE s;
            END IF;
            DEALLOCATE PREPARE s;
        END;
    END IF;
END$$

-- Business entity in use (BeFileChecker, TrdgBeFileChecker, BeFileBean): one row, deciCount = the
-- entity's vouchers and stock movements (they fix the domestic currency), coaCount = its vouchers
-- (their accounts fix the COA set), tranCount = its stock movements (they fix useLotno).
CREATE OR REPLACE PROCEDURE chk_be_used(IN pBeId BIGINT)
BEGIN
    SELECT (SELECT COUNT(1) FROM maint WHERE beId = pBeId)
             + (SELECT COUNT(1) FROM allstock WHERE beId = pBeId) AS deciCount,
           (SELECT COUNT(1) FROM maint WHERE beId = pBeId) AS coaCount,
           (SELECT COUNT(1) FROM allstock WHERE beId = pBeId) AS tranCount;
END$$

-- Location in use (LocChecker.checkLocType): one row, stkCount 1 when stock moved through the
-- location, else 0, and calcCost of the location type stored for it.
CREATE OR REPLACE PROCEDURE chk_loc_used(IN pLocId BIGINT)
BEGIN
    SELECT IF(EXISTS (SELECT 1 FROM allstock WHERE locId = pLocId), 1, 0) AS stkCount,
           IFNULL(lt.calcCost, 0) AS calcCost
      FROM loc l LEFT JOIN loctype lt ON lt.id = l.locTypeId
     WHERE l.id = pLocId;
END$$

-- Product in use (ProBean, ProChecker): one row, stkCtn = stock movements of the product (beId 0:
-- all entities), frozenCtn = those of them frozen, comCtn = its committed (comstock) quantities,
-- basicRatio = ratioN/ratioD of its basic unit.
CREATE OR REPLACE PROCEDURE chk_tran_used(IN pBeId BIGINT, IN pProId BIGINT)
BEGIN
    SELECT (SELECT COUNT(1) FROM allstock WHERE proId = pProId AND (pBeId = 0 OR beId = pBeId)) AS stkCtn,
           (SELECT COUNT(1) FROM allstock WHERE proId = pProId AND (pBeId = 0 OR beId = pBeId)
               AND IFNULL(frozen, '') NOT IN ('', '0', 'N')) AS frozenCtn,
           (SELECT COUNT(1) FROM comstock WHERE proId = pProId AND (pBeId = 0 OR beId = pBeId)) AS comCtn,
           IFNULL((SELECT p.ratioN / NULLIF(p.ratioD, 0) FROM price p
                    WHERE p.hId = pProId AND p.basicUnit = 1 ORDER BY p.effDate DESC LIMIT 1), 1) AS basicRatio;
END$$

-- Price units of a product that transactions used (ProBean, ProChecker): the price rows (id,
-- unitId, code, ratioN, ratioD, effDate) that the product's stock, movements or trading document lines
-- name (they store the price row's id as their unit).
CREATE OR REPLACE PROCEDURE chk_unit_used(IN pProId BIGINT, IN pUid BIGINT)
BEGIN
    SELECT p.id, p.unitId, u.code, p.ratioN, p.ratioD, p.effDate
      FROM price p JOIN unit u ON u.id = p.unitId
     WHERE p.hId = pProId
       AND p.id IN (SELECT tUnitId FROM allstock WHERE proId = pProId
                    UNION ALL SELECT unitId FROM promovement WHERE proId = pProId
                    UNION ALL SELECT unitId FROM sot WHERE proId = pProId
                    UNION ALL SELECT unitId FROM pot WHERE proId = pProId
                    UNION ALL SELECT unitId FROM dnt WHERE proId = pProId
                    UNION ALL SELECT unitId FROM ant WHERE proId = pProId
                    UNION ALL SELECT unitId FROM srett WHERE proId = pProId
                    UNION ALL SELECT unitId FROM prett WHERE proId = pProId
                    UNION ALL SELECT unitId FROM art WHERE proId = pProId
                    UNION ALL SELECT unitId FROM apt WHERE proId = pProId)
     ORDER BY p.itemNo;
END$$

-- Dual units of a product that transactions used (ProBean, ProChecker): the produalunit rows (id,
-- unitId, code, ratioN, ratioD) whose unit appears as a stock or movement dual unit of the product.
CREATE OR REPLACE PROCEDURE chk_dualunit_used(IN pProId BIGINT)
BEGIN
    SELECT d.id, d.unitId, u.code, d.ratioN, d.ratioD
      FROM produalunit d JOIN unit u ON u.id = d.unitId
     WHERE d.hId = pProId
       AND (EXISTS (SELECT 1 FROM allstock s WHERE s.proId = pProId AND s.dualUnitId = d.unitId)
            OR EXISTS (SELECT 1 FROM promovement m WHERE m.proId = pProId AND m.dualUnitId = d.unitId))
     ORDER BY d.itemNo;
END$$

-- Last transaction date per used unit of a product (ProChecker price effDate check): unitId,
-- unitCode, tDate. Stock and movements name the price row's id as their unit (see chk_unit_used).
CREATE OR REPLACE PROCEDURE chk_unit_effDate(IN pProId BIGINT, IN pUid BIGINT)
BEGIN
    SELECT p.unitId, u.code AS unitCode, MAX(x.tDate) AS tDate
      FROM (SELECT tUnitId AS priceId, tDate FROM allstock WHERE proId = pProId
            UNION ALL SELECT unitId, tDate FROM promovement WHERE proId = pProId) x
      JOIN price p ON p.id = x.priceId AND p.hId = pProId
      JOIN unit u ON u.id = p.unitId
     GROUP BY p.unitId, u.code;
END$$

-- Exchange rate of a currency to the domestic one on a date (ErpQueryEJB.getRate): the approved
-- drate's row covering tDate, with curId, domCurId, openRate, closeRate, avgRate.
CREATE OR REPLACE PROCEDURE get_rate(IN pUid BIGINT, IN pCurId BIGINT, IN pDomCurId BIGINT, IN pDate VARCHAR(30))
BEGIN
    SELECT a.id AS curId, a.domCurId, a.openRate, a.closeRate, a.avgRate, a.startDate, a.endDate
      FROM v_curt a JOIN drate b ON b.id = a.hId AND b.status = 'Y'
     WHERE a.id = pCurId AND a.domCurId = pDomCurId
       AND DATE(pDate) BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
     ORDER BY a.startDate DESC LIMIT 1;
END$$

-- get_rate for several currencies (FinanceHandler, FaHandler): curIds is "(`curId`) values (..)";
-- one row per currency with a rate: curId, domCurId, openRate, closeRate, avgRate.
CREATE OR REPLACE PROCEDURE get_rate_multi(IN pUid BIGINT, IN curIds LONGTEXT, IN pDomCurId BIGINT, IN pDate VARCHAR(30))
BEGIN
    CALL load_values_tmp('tmp_rate_cur', curIds, '`curId`');
    SELECT a.id AS curId, a.domCurId, a.openRate, a.closeRate, a.avgRate, a.startDate, a.endDate
      FROM v_curt a JOIN drate b ON b.id = a.hId AND b.status = 'Y'
     WHERE a.domCurId = pDomCurId
       AND a.id IN (SELECT curId FROM tmp_rate_cur)
       AND DATE(pDate) BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
       AND NOT EXISTS (SELECT 1 FROM v_curt a2 JOIN drate b2 ON b2.id = a2.hId AND b2.status = 'Y'
                        WHERE a2.id = a.id AND a2.domCurId = a.domCurId AND a2.startDate > a.startDate
                          AND DATE(pDate) BETWEEN DATE(a2.startDate) AND DATE(IFNULL(a2.endDate, '9999-12-31')));
    DROP TEMPORARY TABLE IF EXISTS tmp_rate_cur;
END$$

-- Product info per product of a "(`proId`) values (..)" list (ProEJB.getProcoInfo, ExStockChecker,
-- TradeUtil, PapdUtil, MacBeanUtil): proId, code, desc, useLotno, inventoryItem, dualUnitNeed,
-- catchWeightNeed, catchWeightUnit, stkMth (stkMth2 without lots), soleLotno, autoAssign, expDay, expDayUnit
-- the default location locId and its type locTypeId, vendor venId, attrib and the basic unit's price row priceId from pro and its proco row of the
-- entity (beId 0: the product's first proco row).
CREATE OR REPLACE PROCEDURE info_pro(IN pBeId BIGINT, IN pUid BIGINT, IN proXml LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_info_pro', proXml, '`proId`');
    SELECT p.id AS proId, p.code, p.`desc`, p.`desc` AS dDesc,
           IFNULL(c.useLotno, 0) AS useLotno, IFNULL(c.inventoryItem, p.inventoryItem) AS inventoryItem,
           IFNULL(c.dualUnitNeed, p.dualUnitNeed) AS dualUnitNeed, IFNULL(c.catchWeightNeed, 0) AS catchWeightNeed,
           IFNULL(c.catchWeightUnit, '') AS catchWeightUnit, IFNULL(c.stkMth, '') AS stkMth,
           IFNULL(c.soleLotno, p.soleLotno) AS soleLotno, c.priceRefRatio, c.dualRefRatio,
           IFNULL(c.autoAssign, 0) AS autoAssign, IFNULL(c.expDay, 0) AS expDay, IFNULL(c.expDayUnit, '') AS expDayUnit,
           IFNULL(c.stkMth2, '') AS stkMth2, IFNULL(c.locId, 0) AS locId, IFNULL(c.venId, 0) AS venId, IFNULL(c.attrib, '') AS attrib,
           IFNULL((SELECT l.locTypeId FROM loc l WHERE l.id = c.locId), 0) AS locTypeId,
           IFNULL((SELECT pr.id FROM price pr WHERE pr.hId = p.id ORDER BY pr.basicUnit DESC, pr.id LIMIT 1), 0) AS priceId
      FROM pro p
      LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = p.id
                                      AND (pBeId = 0 OR c2.beId = pBeId) ORDER BY c2.id LIMIT 1)
     WHERE p.id IN (SELECT proId FROM tmp_info_pro);
    DROP TEMPORARY TABLE IF EXISTS tmp_info_pro;
END$$

-- Price units of the listed products (ProEJB.getProUnitList: PsChecker, BuyXGetYChecker, lot and
-- trade checkers, which key the rows by proId + priceId): one row per price row, priceId = price.id
-- (what footers hold as unitId), with the unit, its ratio, the product's reference ratios (1 where it
-- sets none), the basic unit's code (basicUnitCode, the QC screen's unit) and its description (desc, the lot shortfall's).
CREATE OR REPLACE PROCEDURE l_ratio_multi(IN pBeId BIGINT, IN pUid BIGINT, IN proXml LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_ratio_pro', proXml, '`proId`');
    SELECT pr.hId AS proId, pr.id AS priceId, pr.id, pr.unitId, u.code AS unitCode, u.code,
           pr.ratioN, pr.ratioD, pr.basicUnit, pr.stkUnit, pr.saleUnit, pr.purUnit, pr.effDate, pr.endDate,
           pr.expired, IFNULL(NULLIF(c.priceRefRatio, 0), 1) AS priceRefRatio, IFNULL(NULLIF(c.dualRefRatio, 0), 1) AS dualRefRatio,
           (SELECT b.id FROM price b WHERE b.hId = pr.hId AND b.basicUnit = 1 ORDER BY b.effDate DESC LIMIT 1) AS basicPriceId,
           (SELECT bu.code FROM price b JOIN unit bu ON bu.id = b.unitId WHERE b.hId = pr.hId AND b.basicUnit = 1 ORDER BY b.effDate DESC LIMIT 1) AS basicUnitCode,
           (SELECT p.`desc` FROM pro p WHERE p.id = pr.hId) AS `desc`
      FROM price pr
      LEFT JOIN unit u ON u.id = pr.unitId
      LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = pr.hId
                                      AND (pBeId = 0 OR c2.beId = pBeId) ORDER BY c2.id LIMIT 1)
     WHERE pr.hId IN (SELECT proId FROM tmp_ratio_pro)
     ORDER BY pr.hId, pr.itemNo;
    DROP TEMPORARY TABLE IF EXISTS tmp_ratio_pro;
END$$

-- Dual units of the listed products (ProEJB.getProDualUnitList): one row per produalunit row,
-- dualUnitId = its id, with unit (dualUnitCode its code), dualRatioN/dualRatioD and the product's reference ratios.
CREATE OR REPLACE PROCEDURE l_dual_ratio_multi(IN pBeId BIGINT, IN pUid BIGINT, IN proXml LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_dual_pro', proXml, '`proId`');
    SELECT d.hId AS proId, d.id AS dualUnitId, d.id, d.unitId, u.code AS unitCode, u.code, u.code AS dualUnitCode,
           d.ratioN AS dualRatioN, d.ratioD AS dualRatioD, d.ratioN, d.ratioD, d.basicUnit, d.effDate, d.expired,
           IFNULL(NULLIF(c.priceRefRatio, 0), 1) AS priceRefRatio, IFNULL(NULLIF(c.dualRefRatio, 0), 1) AS dualRefRatio
      FROM produalunit d
      LEFT JOIN unit u ON u.id = d.unitId
      LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = d.hId
                                      AND (pBeId = 0 OR c2.beId = pBeId) ORDER BY c2.id LIMIT 1)
     WHERE d.hId IN (SELECT proId FROM tmp_dual_pro)
     ORDER BY d.hId, d.itemNo;
    DROP TEMPORARY TABLE IF EXISTS tmp_dual_pro;
END$$

-- Price row in force on tDate for each price row's unit (TradeModuleChecker, keyed proId + priceId):
-- repPriceId is the row of the same product and unit effective on tDate (latest effDate on or
-- before it, not ended), 0 when that is the row itself or none is.
CREATE OR REPLACE PROCEDURE l_match_unit_multi(IN pDate VARCHAR(30), IN proXml LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_match_pro', proXml, '`proId`');
    SELECT x.proId, x.priceId, x.unitId, IF(x.curId = x.priceId, 0, IFNULL(x.curId, 0)) AS repPriceId
      FROM (SELECT pr.hId AS proId, pr.id AS priceId, pr.unitId,
                   (SELECT r.id FROM price r WHERE r.hId = pr.hId AND r.unitId = pr.unitId AND IFNULL(r.expired, 0) = 0
                       AND (r.effDate IS NULL OR DATE(r.effDate) <= DATE(pDate))
                       AND (r.endDate IS NULL OR DATE(r.endDate) >= DATE(pDate))
                     ORDER BY r.effDate DESC, r.id DESC LIMIT 1) AS curId
              FROM price pr WHERE pr.hId IN (SELECT proId FROM tmp_match_pro)) x;
    DROP TEMPORARY TABLE IF EXISTS tmp_match_pro;
END$$

-- Default dual unit of products ids (comma list; ProEJB.getDefDualUnit/getDualUnitMap, TradeUtil.
-- assignDualUnit): 1) per product its default produalunit (pro.dualUnitId, else the basic one): hId,
-- id, proId, dualUnitId, dualRatioN, dualRatioD; 2) its price rows: proId, priceId, ratioN, ratioD,
-- priceRefRatio, dualRefRatio (1 where the product sets none, as the callers divide by them).
CREATE OR REPLACE PROCEDURE l_def_dual_unit(IN pBeId BIGINT, IN pUid BIGINT, IN ids TEXT)
BEGIN
    SELECT d.hId, d.id, d.hId AS proId, d.id AS dualUnitId, d.unitId,
           d.ratioN AS dualRatioN, d.ratioD AS dualRatioD
      FROM pro p
      JOIN produalunit d ON d.id = (SELECT d2.id FROM produalunit d2 WHERE d2.hId = p.id AND IFNULL(d2.expired, 0) = 0
                                     ORDER BY (d2.id = p.dualUnitId OR d2.unitId = p.dualUnitId) DESC,
                                              d2.basicUnit DESC, d2.itemNo LIMIT 1)
     WHERE FIND_IN_SET(p.id, ids);
    SELECT pr.hId AS proId, pr.id AS priceId, pr.unitId, pr.ratioN, pr.ratioD,
           IFNULL(c.priceRefRatio, 0) AS priceRefRatio, IFNULL(c.dualRefRatio, 0) AS dualRefRatio
      FROM price pr
      LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = pr.hId
                                      AND (pBeId = 0 OR c2.beId = pBeId) ORDER BY c2.id LIMIT 1)
     WHERE FIND_IN_SET(pr.hId, ids);
END$$

-- Group company tree (GroupCoTreeUtil.reGenTree): replaces the stored tree of type 'cus'/'ven' (of
-- entity beId, 0: all) with the rows of "(`topCliId`,`cliId`) values (..)"; '' clears it.
CREATE OR REPLACE PROCEDURE saveCliTree(IN pType VARCHAR(30), IN pBeId BIGINT, IN treeXml LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_cli_tree', treeXml, '`topCliId`,`cliId`');
    DELETE FROM clitree WHERE type = pType AND (pBeId = 0 OR beId = pBeId);
    INSERT INTO clitree (type, beId, topCliId, cliId)
    SELECT DISTINCT pType, pBeId, topCliId, cliId FROM tmp_cli_tree WHERE topCliId > 0 AND cliId > 0;
    DROP TEMPORARY TABLE IF EXISTS tmp_cli_tree;
END$$

-- Clients of a client's group (ErpQueryEJB.get_group_cli, AcASaveChkHandler, TradeWebUtil): one row,
-- cliId = the ids, joined with ',', of the topmost group company over cliId and all its members when
-- loadGpCoData is 1 (else cliId alone); topCliId = that group company (0: none).
CREATE OR REPLACE PROCEDURE get_group_cli(IN pType VARCHAR(30), IN pCliId BIGINT, IN loadGpCoData INT, IN pBeId BIGINT)
BEGIN
    DECLARE topId BIGINT DEFAULT 0;
    IF loadGpCoData = 1 THEN
        SELECT IFNULL(MAX(t.topCliId), 0) INTO topId FROM clitree t
         WHERE t.type = pType AND (t.cliId = pCliId OR t.topCliId = pCliId)
           AND NOT EXISTS (SELECT 1 FROM clitree u WHERE u.type = pType AND u.cliId = t.topCliId);
    END IF;
    SELECT IF(topId = 0, CAST(pCliId AS CHAR),
              (SELECT GROUP_CONCAT(DISTINCT x.id ORDER BY x.id)
                 FROM (SELECT topId AS id UNION SELECT cliId FROM clitree WHERE type = pType AND topCliId = topId) x)) AS cliId,
           topId AS topCliId;
END$$

-- After a customer is saved (CusChecker.upGroupCo): its active cuschild rows become its members
-- (their groupCoId), members it dropped leave the group, and its own group company gets a
-- cuschild row for it if it has none.
CREATE OR REPLACE PROCEDURE up_group_cus(IN pId BIGINT, IN pGroupCoId BIGINT)
BEGIN
    UPDATE cus SET groupCoId = pId
     WHERE id <> pId AND id IN (SELECT childCoId FROM cuschild WHERE hId = pId AND IFNULL(inactive, 0) = 0);
    UPDATE cus SET groupCoId = 0
     WHERE groupCoId = pId AND id NOT IN (SELECT childCoId FROM cuschild WHERE hId = pId AND IFNULL(inactive, 0) = 0);
    IF pGroupCoId > 0 AND NOT EXISTS (SELECT 1 FROM cuschild WHERE hId = pGroupCoId AND childCoId = pId) THEN
        INSERT INTO cuschild (hId, itemNo, childCoId, childCoName, inactive)
        SELECT pGroupCoId, IFNULL((SELECT MAX(itemNo) FROM cuschild WHERE hId = pGroupCoId), 0) + 1, pId, `desc`, 0
          FROM cus WHERE id = pId;
    END IF;
END$$

-- up_group_cus for a vendor (VenChecker.upGroupCo), over venchild.
CREATE OR REPLACE PROCEDURE up_group_ven(IN pId BIGINT, IN pGroupCoId BIGINT)
BEGIN
    UPDATE ven SET groupCoId = pId
     WHERE id <> pId AND id IN (SELECT childCoId FROM venchild WHERE hId = pId AND IFNULL(inactive, 0) = 0);
    UPDATE ven SET groupCoId = 0
     WHERE groupCoId = pId AND id NOT IN (SELECT childCoId FROM venchild WHERE hId = pId AND IFNULL(inactive, 0) = 0);
    IF pGroupCoId > 0 AND NOT EXISTS (SELECT 1 FROM venchild WHERE hId = pGroupCoId AND childCoId = pId) THEN
        INSERT INTO venchild (hId, itemNo, childCoId, childCoName, inactive)
        SELECT pGroupCoId, IFNULL((SELECT MAX(itemNo) FROM venchild WHERE hId = pGroupCoId), 0) + 1, pId, `desc`, 0
          FROM ven WHERE id = pId;
    END IF;
END$$

-- Customer labels (ErpQueryEJB.get_label_data "cus", PrintCusLabelBean; CusLabelProvider with ''):
-- typeIds is the SELECT of the filtered customers' ids, cusFields/custFields the ", a.`x` as cus_x"
-- lists. 1) the customers: cus_id, cus_i18nField, the label's own columns (CusLabelJrDto: code, desc,
-- address, region (code; regionDesc ''), the default ship-to address) and cusFields; 2) their contacts (cust): cus_id,
-- cust_i18nField, code, man and custFields. typeIds '' gives no rows.
CREATE OR REPLACE PROCEDURE get_cuslabel(IN typeIds LONGTEXT, IN cusFields TEXT, IN custFields TEXT)
BEGIN
    SET @g1ids = IF(IFNULL(typeIds, '') = '', 'SELECT 0 FROM DUAL WHERE 0', typeIds);
    SET @g1sql = CONCAT('SELECT a.id AS cus_id, a.i18nField AS cus_i18nField, a.code AS cus_code, a.`desc` AS cus_desc,',
                        ' a.ad1 AS cus_ad1, a.ad2 AS cus_ad2, a.ad3 AS cus_ad3, a.ad4 AS cus_ad4, a.regionId AS cus_regionId,',
                        ' IFNULL(r.code, '''') AS cus_regionCode, '''' AS cus_regionDesc, s.id AS cusship_shipId, s.shipCode AS cusship_shipCode,',
                        ' s.i18nField AS cusship_i18nField, s.shipAd1 AS cusship_shipAd1, s.shipAd2 AS cusship_shipAd2,',
                        ' s.shipAd3 AS cusship_shipAd3, s.shipAd4 AS cusship_shipAd4', IFNULL(cusFields, ''),
                        ' FROM cus a LEFT JOIN region r ON r.id = a.regionId',
                        ' LEFT JOIN cusship s ON s.id = (SELECT MIN(x.id) FROM cusship x WHERE x.hId = a.id AND x.`default` = 1)',
                        ' WHERE a.id IN (', @g1ids, ') ORDER BY a.code');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    SET @g1sql = CONCAT('SELECT a.hId AS cus_id, a.i18nField AS cust_i18nField, a.code AS cust_code, a.man AS cust_man',
                        IFNULL(custFields, ''), ' FROM cust a WHERE a.hId IN (', @g1ids, ') ORDER BY a.hId, a.itemNo');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
END$$

-- Vendor labels (get_label_data "ven", PrintVenLabelBean; VenLabelProvider): as get_cuslabel over ven
-- and its contacts vent: 1) ven_id, ven_i18nField, the label's columns (ven_code .. ven_regionDesc; a vendor has no
-- region) and venFields; 2) ven_id, vent_i18nField, vent_code, vent_man and ventFields.
CREATE OR REPLACE PROCEDURE get_venlabel(IN typeIds LONGTEXT, IN venFields TEXT, IN ventFields TEXT)
BEGIN
    SET @g1ids = IF(IFNULL(typeIds, '') = '', 'SELECT 0 FROM DUAL WHERE 0', typeIds);
    SET @g1sql = CONCAT('SELECT a.id AS ven_id, a.i18nField AS ven_i18nField, a.code AS ven_code, a.`desc` AS ven_desc,',
                        ' a.ad1 AS ven_ad1, a.ad2 AS ven_ad2, a.ad3 AS ven_ad3, a.ad4 AS ven_ad4, 0 AS ven_regionId, '''' AS ven_regionCode, '''' AS ven_regionDesc', IFNULL(venFields, ''),
                        ' FROM ven a WHERE a.id IN (', @g1ids, ') ORDER BY a.code');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    SET @g1sql = CONCAT('SELECT a.hId AS ven_id, a.i18nField AS vent_i18nField, a.code AS vent_code, a.man AS vent_man', IFNULL(ventFields, ''),
                        ' FROM vent a WHERE a.hId IN (', @g1ids, ') ORDER BY a.hId, a.itemNo');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
END$$

-- Shared by the getClosingBalance* procedures: one row per account, currency (domestic when byCur is
-- 0) and the dimensions flagged in flags (36 '0'/'1': cnDeptId, cusId, venId, proId, staffId,
-- virDeptId, AI1..AI30; an unflagged one comes out 0) of the entity's approved, not voided voucher lines on
-- income statement accounts (their nature's incomeStatement; profitLoss marks the account they are posted to) that match cond: accId, openAccId, curId, the dimensions, debtorType,
-- creditorType, sumAmt, sumDomAmt (signed as c_d: credit +, debit -) and rate (0 where sumAmt is 0, as on a
-- revaluation's lines, so the closing line keeps amt 0); zero balances are left out. A line in another currency than its
-- account's fixed one (a revaluation's gain / loss line) counts in the domestic currency, as the account may take it.
CREATE OR REPLACE PROCEDURE closing_balance_rows(IN pBeId BIGINT, IN cond TEXT, IN flags VARCHAR(36), IN byCur INT)
BEGIN
    DECLARE i INT DEFAULT 1;
    DECLARE n VARCHAR(20);
    DECLARE cols TEXT DEFAULT '';
    DECLARE grp TEXT DEFAULT 'accId, openAccId, curId, debtorType, creditorType';
    WHILE i <= 36 DO
        SET n = ELT(LEAST(i, 7), 'cnDeptId', 'cusId', 'venId', 'proId', 'staffId', 'virDeptId', CONCAT('AI', i - 6));
        SET cols = CONCAT(cols, ', ', IF(SUBSTRING(flags, i, 1) = '1', CONCAT('IFNULL(t.', n, ', 0)'), '0'), ' AS ', n);
        SET grp = CONCAT(grp, ', ', n);
        SET i = i + 1;
    END WHILE;
    SET @g1sql = CONCAT(
        'SELECT ', grp, ', SUM(amt) AS sumAmt, SUM(domAmt) AS sumDomAmt,',
        ' IFNULL(SUM(domAmt) / NULLIF(SUM(amt), 0), 0) AS rate FROM (',
        'SELECT t.accId, IFNULL(a.openAccId, 0) AS openAccId, ',
        IF(byCur = 1, 'IF(IFNULL(a.curId, 0) IN (0, t.curId), t.curId, b.domCurId)', 'b.domCurId'), ' AS curId',
        ', IF(', SUBSTRING(flags, 2, 1), ' = 1, IFNULL(t.debtorType, ''''), '''') AS debtorType',
        ', IF(', SUBSTRING(flags, 3, 1), ' = 1, IFNULL(t.creditorType, ''''), '''') AS creditorType', cols,
        ', ', IF(byCur = 1, 'IF(IFNULL(a.curId, 0) IN (0, t.curId), t.amt, t.domAmt)', 't.domAmt'), ' * t.c_d AS amt, t.domAmt * t.c_d AS domAmt',
        ' FROM t JOIN maint m ON m.id = t.hId JOIN chacc a ON a.id = t.accId',
        ' JOIN accnatureconfigt n ON n.id = a.accNatureId AND n.incomeStatement = 1',
        ' LEFT JOIN befile b ON b.beId = m.beId',
        ' WHERE m.beId = ', pBeId, ' AND m.status = ''Y'' AND m.expired = 0 AND (', cond, ')) x',
        ' GROUP BY ', grp, ' HAVING SUM(amt) <> 0 OR SUM(domAmt) <> 0 ORDER BY accId, curId');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
END$$

-- Profit and loss balances of sDate..eDate for the year end voucher (JlEJB.getPeriodVoucher) in the
-- domestic currency, per account and the flagged dimensions: see closing_balance_rows.
CREATE OR REPLACE PROCEDURE getClosingBalance(IN pBeId BIGINT, IN pSDate VARCHAR(30), IN pEDate VARCHAR(30),
    IN fDept INT, IN fCus INT, IN fVen INT, IN fPro INT, IN fStaff INT, IN fVirDept INT,
    IN a1 INT, IN a2 INT, IN a3 INT, IN a4 INT, IN a5 INT, IN a6 INT, IN a7 INT, IN a8 INT, IN a9 INT, IN a10 INT,
    IN a11 INT, IN a12 INT, IN a13 INT, IN a14 INT, IN a15 INT, IN a16 INT, IN a17 INT, IN a18 INT, IN a19 INT, IN a20 INT,
    IN a21 INT, IN a22 INT, IN a23 INT, IN a24 INT, IN a25 INT, IN a26 INT, IN a27 INT, IN a28 INT, IN a29 INT, IN a30 INT)
BEGIN
    CALL closing_balance_rows(pBeId,
        CONCAT('DATE(m.tDate) BETWEEN ', QUOTE(DATE(pSDate)), ' AND ', QUOTE(DATE(pEDate))),
        CONCAT_WS('', fDept, fCus, fVen, fPro, fStaff, fVirDept, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14,
                  a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29, a30), 0);
END$$

-- Profit and loss balances of the periods accPrdIds (ids joined with ','; YearEndVoucherEJB) in the
-- domestic currency, per account and the flagged dimensions, by the lines' periods (the header's where a line
-- has none): a year end voucher's opening account lines, dated the day after, fall in the next period; see
-- closing_balance_rows.
CREATE OR REPLACE PROCEDURE getClosingBalanceByAccPrd(IN pBeId BIGINT, IN accPrdIds TEXT,
    IN fDept INT, IN fCus INT, IN fVen INT, IN fPro INT, IN fStaff INT, IN fVirDept INT,
    IN a1 INT, IN a2 INT, IN a3 INT, IN a4 INT, IN a5 INT, IN a6 INT, IN a7 INT, IN a8 INT, IN a9 INT, IN a10 INT,
    IN a11 INT, IN a12 INT, IN a13 INT, IN a14 INT, IN a15 INT, IN a16 INT, IN a17 INT, IN a18 INT, IN a19 INT, IN a20 INT,
    IN a21 INT, IN a22 INT, IN a23 INT, IN a24 INT, IN a25 INT, IN a26 INT, IN a27 INT, IN a28 INT, IN a29 INT, IN a30 INT)
BEGIN
    CALL closing_balance_rows(pBeId,
        CONCAT('FIND_IN_SET(IF(t.monthlyPeriodId = 0, m.monthlyPeriodId, t.monthlyPeriodId), ', QUOTE(accPrdIds),
               ') OR FIND_IN_SET(IF(t.weeklyPeriodId = 0, m.weeklyPeriodId, t.weeklyPeriodId), ', QUOTE(accPrdIds), ')'),
        CONCAT_WS('', fDept, fCus, fVen, fPro, fStaff, fVirDept, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14,
                  a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29, a30), 0);
END$$

-- As getClosingBalanceByAccPrd, per currency too (YearEndVoucherEJB.genVoucher).
CREATE OR REPLACE PROCEDURE getClosingBalanceByPrdCur(IN pBeId BIGINT, IN accPrdIds TEXT,
    IN fDept INT, IN fCus INT, IN fVen INT, IN fPro INT, IN fStaff INT, IN fVirDept INT,
    IN a1 INT, IN a2 INT, IN a3 INT, IN a4 INT, IN a5 INT, IN a6 INT, IN a7 INT, IN a8 INT, IN a9 INT, IN a10 INT,
    IN a11 INT, IN a12 INT, IN a13 INT, IN a14 INT, IN a15 INT, IN a16 INT, IN a17 INT, IN a18 INT, IN a19 INT, IN a20 INT,
    IN a21 INT, IN a22 INT, IN a23 INT, IN a24 INT, IN a25 INT, IN a26 INT, IN a27 INT, IN a28 INT, IN a29 INT, IN a30 INT)
BEGIN
    CALL closing_balance_rows(pBeId,
        CONCAT('FIND_IN_SET(IF(t.monthlyPeriodId = 0, m.monthlyPeriodId, t.monthlyPeriodId), ', QUOTE(accPrdIds),
               ') OR FIND_IN_SET(IF(t.weeklyPeriodId = 0, m.weeklyPeriodId, t.weeklyPeriodId), ', QUOTE(accPrdIds), ')'),
        CONCAT_WS('', fDept, fCus, fVen, fPro, fStaff, fVirDept, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14,
                  a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29, a30), 1);
END$$

-- Profit and loss balances left as at a date (PostPlBean: any row blocks posting the year's profit):
-- per account and currency, of the lines dated up to asAt (a year end voucher dates its opening account lines
-- the day after the period); see closing_balance_rows.
CREATE OR REPLACE PROCEDURE getClosingBalanceByAsAt(IN pBeId BIGINT, IN asAt VARCHAR(30))
BEGIN
    CALL closing_balance_rows(pBeId, CONCAT('DATE(IFNULL(t.tDate, m.tDate)) <= ', QUOTE(DATE(asAt))), REPEAT('0', 36), 1);
END$$

-- Balance of one account as at tDate (AccountBalEJB.loadAccBal: GenJlEJB re-rate, ViewBalanceBean),
-- leaving out the vouchers of the transaction being edited (sTranId of moduleName, its sTranType or, as a
-- revaluation's own vouchers keep it, its ce01Module) and, when
-- needChkCurExpired, expired currencies: per currency and dimension, accId, curId, sym, rate, amt
-- and c_d (its direction, 1 credit / -1 debit, as the lines'), domamt and domcd, cnDeptId, cusId, venId, proId,
-- staffId, virDeptId, AI1..AI30.
CREATE OR REPLACE PROCEDURE l_AccountBal2(IN pBeId BIGINT, IN pAccId BIGINT, IN pSTranId BIGINT, IN moduleName VARCHAR(64),
                                          IN pDate VARCHAR(30), IN needChkCurExpired INT)
BEGIN
    SELECT x.*, IF(x.sAmt < 0, -1, 1) AS c_d, ABS(x.sAmt) AS amt, IF(x.sDomAmt < 0, -1, 1) AS domcd, ABS(x.sDomAmt) AS domamt,
           IFNULL(ABS(x.sDomAmt) / NULLIF(ABS(x.sAmt), 0), 1) AS rate
      FROM (SELECT t.accId, t.curId, c.sym, IFNULL(t.cnDeptId, 0) AS cnDeptId, IFNULL(t.cusId, 0) AS cusId,
                   IFNULL(t.venId, 0) AS venId, IFNULL(t.proId, 0) AS proId, IFNULL(t.staffId, 0) AS staffId,
                   IFNULL(t.virDeptId, 0) AS virDeptId, IFNULL(t.AI, 0) AS AI,
                   t.AI1, t.AI2, t.AI3, t.AI4, t.AI5, t.AI6, t.AI7, t.AI8, t.AI9, t.AI10, t.AI11, t.AI12, t.AI13, t.AI14, t.AI15,
                   t.AI16, t.AI17, t.AI18, t.AI19, t.AI20, t.AI21, t.AI22, t.AI23, t.AI24, t.AI25, t.AI26, t.AI27, t.AI28, t.AI29, t.AI30,
                   SUM(t.amt * t.c_d) AS sAmt, SUM(t.domAmt * t.c_d) AS sDomAmt
              FROM t JOIN maint m ON m.id = t.hId
              LEFT JOIN cur c ON c.id = t.curId
             WHERE m.beId = pBeId AND t.accId = pAccId AND m.status = 'Y' AND m.expired = 0 AND DATE(m.tDate) <= DATE(pDate)
               AND NOT (pSTranId > 0 AND ((moduleName IN ('jl', '') AND m.id = pSTranId)
                                          OR (m.sTranId = pSTranId AND (m.sTranType = moduleName OR m.ce01Module = moduleName))))
               AND (needChkCurExpired = 0 OR IFNULL(c.expired, 0) = 0)
             GROUP BY t.accId, t.curId, c.sym, t.cnDeptId, t.cusId, t.venId, t.proId, t.staffId, t.virDeptId, t.AI,
                   t.AI1, t.AI2, t.AI3, t.AI4, t.AI5, t.AI6, t.AI7, t.AI8, t.AI9, t.AI10, t.AI11, t.AI12, t.AI13, t.AI14, t.AI15,
                   t.AI16, t.AI17, t.AI18, t.AI19, t.AI20, t.AI21, t.AI22, t.AI23, t.AI24, t.AI25, t.AI26, t.AI27, t.AI28, t.AI29, t.AI30) x
     WHERE x.sAmt <> 0 OR x.sDomAmt <> 0;
END$$

-- Accounts of the lines of a voucher (JlChecker currency check): accList is "(`accId`) values (..)";
-- per account accId, accCode, accDesc, curId (0: any currency), profitLoss, groupAcc, expired.
CREATE OR REPLACE PROCEDURE getAccInfo(IN pBeId BIGINT, IN pUid BIGINT, IN accList LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_acc_info', accList, '`accId`');
    SELECT a.id AS accId, a.code AS accCode, a.`desc` AS accDesc, IFNULL(a.curId, 0) AS curId,
           a.profitLoss, a.groupAcc, a.expired, a.upLvlAccId, a.coaSetId
      FROM chacc a WHERE a.id IN (SELECT accId FROM tmp_acc_info);
    DROP TEMPORARY TABLE IF EXISTS tmp_acc_info;
END$$

-- Close (isClose 1) or reopen (0) the account balance of a period (AccountBalEJB.updateAccBal,
-- reverseAccBal, upAutoAccBal): closing stores in gpt the balance of every account as at endDate, per
-- currency and the group fields (", cnDeptId, cusId" ...), and marks the entity's accbalprd row closed;
-- reopening removes the balances from startDate on and reopens the periods from it; a voided voucher
-- (expired) counts nowhere. A period holding vouchers not approved, or not voided and not posted, is not
-- closed; a row that is no period (pAccPeriodId 0) is neither closed nor reopened. Unless quiet, one row: status
-- ('success' / 'fail'), message, endDate.
CREATE OR REPLACE PROCEDURE upAccountBal(IN pBeId BIGINT, IN pAccPeriodId BIGINT, IN pAccPeriod INT, IN pFinYear INT,
    IN pPeriod INT, IN pSDate VARCHAR(30), IN pEDate VARCHAR(30), IN isClose INT, IN quiet INT, IN groupFields TEXT)
BEGIN
    DECLARE unapproved INT DEFAULT 0;
    DECLARE unposted INT DEFAULT 0;
    SET groupFields = IFNULL(groupFields, '');
    IF isClose = 1 THEN
        SELECT COUNT(1), IFNULL(SUM(IFNULL(postStatus, '') <> 'P' AND expired = 0), 0) INTO unapproved, unposted FROM maint
         WHERE beId = pBeId AND (IFNULL(status, '') <> 'Y' OR IFNULL(postStatus, '') <> 'P' AND expired = 0)
           AND DATE(tDate) BETWEEN DATE(pSDate) AND DATE(pEDate);
    END IF;
    IF unapproved > 0 THEN
        IF quiet = 0 THEN
            SELECT 'fail' AS status, IF(unposted > 0, 'ce01_ac.unPostVoucherExist', 'ce01_ac.unApvVoucherExist') AS message,
                   DATE(pEDate) AS endDate;
        END IF;
    ELSEIF pAccPeriodId = 0 THEN
        -- a row that is no period (a year's header) closes and reopens nothing
        IF quiet = 0 THEN
            SELECT 'fail' AS status, '' AS message, DATE(pEDate) AS endDate;
        END IF;
    ELSE
        IF isClose = 1 THEN
            DELETE FROM gpt WHERE beId = pBeId AND DATE(tDate) >= DATE(pEDate);
            SET @g1sql = CONCAT('INSERT INTO gpt (beId, accPeriodId, tDate, accId, curId, c_d, amt, domAmt', groupFields, ')',
                ' SELECT ', pBeId, ', ', pAccPeriodId, ', ', QUOTE(DATE(pEDate)), ', accId, curId, IF(SUM(sDomAmt) < 0, -1, 1),',
                ' ABS(SUM(sAmt)), ABS(SUM(sDomAmt))', groupFields,
                ' FROM (SELECT t.accId, t.curId, t.amt * t.c_d AS sAmt, t.domAmt * t.c_d AS sDomAmt',
                REPLACE(groupFields, ', ', ', t.'), ' FROM t JOIN maint m ON m.id = t.hId',
                ' WHERE m.beId = ', pBeId, ' AND m.status = ''Y'' AND m.expired = 0 AND DATE(m.tDate) <= ', QUOTE(DATE(pEDate)), ') x',
                ' GROUP BY accId, curId', groupFields, ' HAVING SUM(sAmt) <> 0 OR SUM(sDomAmt) <> 0');
            PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
            UPDATE accbalprd p JOIN financefile f ON f.id = p.hId AND f.beId = pBeId
               SET p.closed = 1, p.lastCloseTime = NOW(), p.apvStatus = 'Y', p.postStatus = 'Y'
             WHERE p.accPeriodId = pAccPeriodId OR (DATE(p.startDate) = DATE(pSDate) AND DATE(p.endDate) = DATE(pEDate));
        ELSE
            DELETE FROM gpt WHERE beId = pBeId AND DATE(tDate) >= DATE(pSDate);
            UPDATE accbalprd p JOIN financefile f ON f.id = p.hId AND f.beId = pBeId
               SET p.closed = 0 WHERE DATE(p.endDate) >= DATE(pSDate);
        END IF;
        IF quiet = 0 THEN
            SELECT 'success' AS status, '' AS message, DATE(pEDate) AS endDate;
        END IF;
    END IF;
END$$

-- Automatic closing (AccountBalJob via AccountBalEJB.updateAutoAccBal): closes in order every
-- still open period of the entity's main period type that ends on or before pDate. One row: status
-- ('success' when at least one closed, else 'fail'), message, endDate (last period closed).
CREATE OR REPLACE PROCEDURE upAutoAccBal(IN pBeId BIGINT, IN pDate VARCHAR(30), IN groupFields TEXT)
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE vId BIGINT;
    DECLARE vPeriod, vYear INT;
    DECLARE vS, vE DATETIME;
    DECLARE lastEnd DATETIME DEFAULT NULL;
    DECLARE cPrd CURSOR FOR
        SELECT p.accPeriodId, p.accPeriod, p.finYear, p.startDate, p.endDate
          FROM accbalprd p JOIN financefile f ON f.id = p.hId AND f.beId = pBeId
         WHERE IFNULL(p.closed, 0) = 0 AND IFNULL(p.isLeaf, 1) = 1 AND DATE(p.endDate) <= DATE(pDate)
         ORDER BY p.endDate;
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
    OPEN cPrd;
    l: LOOP
        FETCH cPrd INTO vId, vPeriod, vYear, vS, vE;
        IF done = 1 THEN LEAVE l; END IF;
        IF EXISTS (SELECT 1 FROM maint WHERE beId = pBeId AND (IFNULL(status, '') <> 'Y' OR IFNULL(postStatus, '') <> 'P' AND expired = 0)
                      AND DATE(tDate) BETWEEN DATE(vS) AND DATE(vE)) THEN
            LEAVE l;
        END IF;
        CALL upAccountBal(pBeId, vId, vPeriod, vYear, vPeriod, DATE(vS), DATE(vE), 1, 1, groupFields);
        SET lastEnd = vE;
    END LOOP;
    CLOSE cPrd;
    SELECT IF(lastEnd IS NULL, 'fail', 'success') AS status,
           IF(lastEnd IS NULL, 'ce01_ac.accBalJobInfo', '') AS message, IFNULL(DATE(lastEnd), DATE(pDate)) AS endDate;
END$$

-- Voucher state of periods (AccountBalBean): dateList is "(`startDate`,`endDate`) values (..)".
-- 1) per period startDate, endDate, apvStatus = its vouchers not approved, postStatus = those not
-- posted (a voided one needs no posting); 2) those vouchers: startDate, endDate, id, code, tDate, status,
-- postStatus.
CREATE OR REPLACE PROCEDURE l_prdStatus(IN pBeId BIGINT, IN dateList LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_prd_status', dateList, '`startDate`,`endDate`');
    SELECT CAST(p.startDate AS DATETIME) AS startDate, CAST(p.endDate AS DATETIME) AS endDate,
           (SELECT COUNT(1) FROM maint m WHERE m.beId = pBeId AND IFNULL(m.status, '') <> 'Y'
               AND DATE(m.tDate) BETWEEN DATE(p.startDate) AND DATE(p.endDate)) AS apvStatus,
           (SELECT COUNT(1) FROM maint m WHERE m.beId = pBeId AND IFNULL(m.postStatus, '') <> 'P'
               AND m.expired = 0 AND DATE(m.tDate) BETWEEN DATE(p.startDate) AND DATE(p.endDate)) AS postStatus
      FROM tmp_prd_status p ORDER BY p.rowNo;
    SELECT CAST(p.startDate AS DATETIME) AS startDate, CAST(p.endDate AS DATETIME) AS endDate,
           m.id, m.code, m.tDate, m.status, m.postStatus
      FROM tmp_prd_status p
      JOIN maint m ON m.beId = pBeId AND DATE(m.tDate) BETWEEN DATE(p.startDate) AND DATE(p.endDate)
     WHERE IFNULL(m.postStatus, '') <> 'P' AND m.expired = 0
     ORDER BY p.rowNo, m.tDate, m.code;
    DROP TEMPORARY TABLE IF EXISTS tmp_prd_status;
END$$

-- Special (closing) rates of the entity's currencies today (CommonEJB.getSpecRate): per currency
-- other than the domestic one curId, code, sym, rate (closeRate, else openRate), openRate, closeRate.
CREATE OR REPLACE PROCEDURE getSpecRate(IN pBeId BIGINT)
BEGIN
    SELECT c.id AS curId, c.code, c.sym, IFNULL(NULLIF(a.closeRate, 0), a.openRate) AS rate, a.openRate, a.closeRate
      FROM befile b
      JOIN v_curt a ON a.domCurId = b.domCurId AND CURDATE() BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
      JOIN drate d ON d.id = a.hId AND d.status = 'Y'
      JOIN cur c ON c.id = a.id
     WHERE b.beId = pBeId AND c.id <> b.domCurId
     ORDER BY c.code;
END$$

-- Report currency translation (AcReportExtraBean): repRate converts domestic into report currency,
-- extraPrd adds the vouchers of those periods (ids joined with ','); voided vouchers count in neither. 1) balance sheet accounts:
-- accId, desc, i18nField, domAmt1 (balance before sDate, debit +), domAmt2 (as at eDate), rate1, rate2,
-- repAmt1, repAmt2; 2) profit and loss accounts of the range: accId, desc, i18nField, domAmt, repAmt.
CREATE OR REPLACE PROCEDURE l_acRepExt(IN pBeId BIGINT, IN pSDate VARCHAR(30), IN pEDate VARCHAR(30), IN repCurId BIGINT,
                                       IN repRate DECIMAL(24,8), IN extraPrd TEXT)
BEGIN
    SET repRate = IF(IFNULL(repRate, 0) = 0, 1, repRate);
    SELECT x.accId, a.`desc`, a.i18nField, x.domAmt1, x.domAmt2, ROUND(1 / repRate, 8) AS rate1, ROUND(1 / repRate, 8) AS rate2,
           x.domAmt1 * repRate AS repAmt1, x.domAmt2 * repRate AS repAmt2
      FROM (SELECT t.accId,
                   SUM(IF(DATE(m.tDate) < DATE(pSDate), -t.domAmt * t.c_d, 0)) AS domAmt1,
                   SUM(-t.domAmt * t.c_d) AS domAmt2
              FROM t JOIN maint m ON m.id = t.hId
             WHERE m.beId = pBeId AND m.status = 'Y' AND IFNULL(m.expired, 0) = 0
               AND (DATE(m.tDate) <= DATE(pEDate) OR FIND_IN_SET(m.monthlyPeriodId, extraPrd) OR FIND_IN_SET(m.weeklyPeriodId, extraPrd))
             GROUP BY t.accId) x
      JOIN chacc a ON a.id = x.accId AND IFNULL(a.profitLoss, 0) = 0
     WHERE x.domAmt1 <> 0 OR x.domAmt2 <> 0
     ORDER BY a.code;
    SELECT x.accId, a.`desc`, a.i18nField, x.domAmt, x.domAmt * repRate AS repAmt
      FROM (SELECT t.accId, SUM(-t.domAmt * t.c_d) AS domAmt
              FROM t JOIN maint m ON m.id = t.hId
             WHERE m.beId = pBeId AND m.status = 'Y' AND IFNULL(m.expired, 0) = 0
               AND (DATE(m.tDate) BETWEEN DATE(pSDate) AND DATE(pEDate)
                    OR FIND_IN_SET(m.monthlyPeriodId, extraPrd) OR FIND_IN_SET(m.weeklyPeriodId, extraPrd))
             GROUP BY t.accId) x
      JOIN chacc a ON a.id = x.accId AND a.profitLoss = 1
     WHERE x.domAmt <> 0
     ORDER BY a.code;
END$$

-- Accounts of a chart for report classes (EditChkAccClass): accId, desc, i18nField, groupField
-- (the group account's code); withClass adds the report class each is in: acRepcnId,
-- acRepcnRepName, acrepcni18nField, groupFieldId.
CREATE OR REPLACE PROCEDURE l_class_acc_cn(IN pCoaSetId BIGINT, IN withClass INT)
BEGIN
    IF withClass = 1 THEN
        SELECT a.id AS accId, a.code, a.`desc`, a.i18nField, IFNULL(u.code, '') AS groupField,
               IFNULL(r.id, 0) AS acRepcnId, IFNULL(r.repName, '') AS acRepcnRepName, r.i18nField AS acrepcni18nField,
               IFNULL(ct.groupFieldId, 0) AS groupFieldId
          FROM chacc a
          LEFT JOIN chacc u ON u.id = a.upLvlAccId
          LEFT JOIN acrepcnacct ca ON ca.id = (SELECT MIN(c2.id) FROM acrepcnacct c2 WHERE c2.accId = a.id)
          LEFT JOIN acmainrepcn r ON r.id = ca.hId
          LEFT JOIN acrepcnt ct ON ct.hId = ca.hId AND ct.footerKey = ca.footerKey
         WHERE a.coaSetId = pCoaSetId AND IFNULL(a.groupAcc, 0) = 0
         ORDER BY a.code;
    ELSE
        SELECT a.id AS accId, a.code, a.`desc`, a.i18nField, IFNULL(u.code, '') AS groupField
          FROM chacc a LEFT JOIN chacc u ON u.id = a.upLvlAccId
         WHERE a.coaSetId = pCoaSetId AND IFNULL(a.groupAcc, 0) = 0
         ORDER BY a.code;
    END IF;
END$$

-- Amount of a report row (AcRepProvider): footerIds is the SELECT of the source lines' ids (table
-- dataSource, 't' for vouchers, 'b' for budgets: acbudt), gptIds that of the stored period balances (gpt) to add. One row:
-- sumDramt, sumCramt, sumAmt (debit - credit), in the report currency repCurId at its closing rate
-- on eDate when it is not the domestic one, or at the rate that extra report acrepextId gives the account.
CREATE OR REPLACE PROCEDURE getClosingBalance4(IN pBeId BIGINT, IN beIds TEXT, IN pSDate VARCHAR(30), IN pEDate VARCHAR(30),
    IN dataSource VARCHAR(64), IN footerIds LONGTEXT, IN gptIds LONGTEXT, IN repCurId BIGINT, IN acrepextId BIGINT,
    IN reportType VARCHAR(64), IN acreptemId BIGINT)
BEGIN
    DECLARE r DECIMAL(24,8) DEFAULT 1;
    SET dataSource = IF(dataSource = 'b', 'acbudt', dataSource);
    IF repCurId > 0 AND repCurId <> IFNULL((SELECT domCurId FROM befile WHERE beId = pBeId LIMIT 1), repCurId) THEN
        SELECT IFNULL(NULLIF(a.closeRate, 0), a.openRate) INTO r FROM v_curt a JOIN drate d ON d.id = a.hId AND d.status = 'Y'
         WHERE a.id = repCurId AND a.domCurId = (SELECT domCurId FROM befile WHERE beId = pBeId LIMIT 1)
           AND DATE(pEDate) BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
         ORDER BY a.startDate DESC LIMIT 1;
        SET r = IF(IFNULL(r, 0) = 0, 1, r);
    END IF;
    -- an account that the extra report acrepextId gives a rate (acrepextrate.rate2, as at its end) converts by it
    SET @g1sql = CONCAT('SELECT IFNULL(SUM(IF(c_d = -1, domAmt / IFNULL(e.rate2, ', r, '), 0)), 0) AS sumDramt,',
        ' IFNULL(SUM(IF(c_d = 1, domAmt / IFNULL(e.rate2, ', r, '), 0)), 0) AS sumCramt,',
        ' IFNULL(SUM(-domAmt * c_d / IFNULL(e.rate2, ', r, ')), 0) AS sumAmt FROM (',
        'SELECT accId, c_d, domAmt FROM `', REPLACE(IF(IFNULL(dataSource, '') = '', 't', dataSource), '`', ''), '`',
        ' WHERE id IN (', IF(IFNULL(footerIds, '') = '', '-1', footerIds), ')',
        IF(IFNULL(gptIds, '') = '', '', CONCAT(' UNION ALL SELECT accId, c_d, domAmt FROM gpt WHERE id IN (', gptIds, ')')), ') x',
        ' LEFT JOIN (SELECT accId, MAX(rate2) AS rate2 FROM acrepextrate WHERE hId = ', IFNULL(acrepextId, 0), ' AND rate2 > 0 GROUP BY accId) e',
        ' ON e.accId = x.accId');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
END$$


-- AC closing of documents (ClosedSettingData.loadData): the moduleName's documents (table
-- main<module>, e.g. maintar) of the entity among footerIds (ids joined with ','): tranId, tranCode,
-- tDate, closed (acCompleted), settleDate (acCompletedDate).
CREATE OR REPLACE PROCEDURE get_ac_closed(IN pUid BIGINT, IN pBeId BIGINT, IN moduleName VARCHAR(64), IN footerIds TEXT)
BEGIN
    SET @g1sql = CONCAT('SELECT id AS tranId, code AS tranCode, tDate, IF(IFNULL(acCompleted, '''') IN ('''', ''0'', ''N''), 0, 1) AS closed,',
        ' acCompletedDate AS settleDate FROM `main', LOWER(REPLACE(moduleName, '`', '')), '` WHERE beId = ', pBeId,
        ' AND FIND_IN_SET(id, ', QUOTE(IFNULL(footerIds, '')), ') ORDER BY code');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
END$$

-- Close (isclosing 1) or reopen (0) documents for AC (ClosedSettingData.updateData): tranInfo is
-- "(`tranId`,`settleDate`) values (..)"; sets acCompleted and acCompletedDate (the settleDate, else
-- today; cleared on reopening) of those of table main<module> of the entity, and returns them.
CREATE OR REPLACE PROCEDURE up_ac_closed(IN pUid BIGINT, IN pBeId BIGINT, IN moduleName VARCHAR(64), IN isclosing INT, IN tranInfo LONGTEXT)
BEGIN
    DECLARE tbl VARCHAR(80) DEFAULT CONCAT('`main', LOWER(REPLACE(moduleName, '`', '')), '`');
    CALL load_values_tmp('tmp_ac_closed', tranInfo, '`tranId`,`settleDate`');
    SET @g1sql = CONCAT('UPDATE ', tbl, ' m JOIN tmp_ac_closed x ON x.tranId = m.id',
        ' SET m.acCompleted = ', IF(isclosing = 1, '''1''', '''0'''),
        ', m.acCompletedDate = ', IF(isclosing = 1, 'IFNULL(NULLIF(TRIM(x.settleDate), ''''), CURDATE())', 'NULL'),
        ', m.iRev = IFNULL(m.iRev, 0) + 1, m.lastModifyUid = ', pUid, ', m.lastModifyDate = NOW()',
        ' WHERE m.beId = ', pBeId);
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    SET @g1sql = CONCAT('SELECT m.id AS tranId, m.code AS tranCode, m.acCompleted AS closed, m.acCompletedDate AS settleDate',
        ' FROM ', tbl, ' m JOIN tmp_ac_closed x ON x.tranId = m.id WHERE m.beId = ', pBeId);
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    DROP TEMPORARY TABLE IF EXISTS tmp_ac_closed;
END$$

-- An account for the tree rebuild (AccTreeUtil.genAccTree, which reads coaSetId): id, code,
-- coaSetId, upLvlAccId, accLvl.
CREATE OR REPLACE PROCEDURE loadAccTreeData(IN pAccId BIGINT)
BEGIN
    SELECT id, code, coaSetId, upLvlAccId, accLvl FROM chacc WHERE id = pAccId;
END$$

-- An account and all accounts under it (all of the chart when accId is 0) for the full description
-- rebuild (AccTreeUtil.reGenSubAccDescCn): id, upLvlAccId, accLvl, code, desc, descCn, i18nField,
-- iRev, and the chart's descSeparator.
CREATE OR REPLACE PROCEDURE loadAccountDescTree(IN pCoaSetId BIGINT, IN pAccId BIGINT)
BEGIN
    WITH RECURSIVE sub AS (
        SELECT id FROM chacc WHERE coaSetId = pCoaSetId AND (id = pAccId OR (pAccId = 0 AND IFNULL(upLvlAccId, 0) = 0))
        UNION
        SELECT c.id FROM chacc c JOIN sub ON c.upLvlAccId = sub.id WHERE c.coaSetId = pCoaSetId)
    SELECT a.id, a.upLvlAccId, a.accLvl, a.code, a.`desc`, a.descCn, a.i18nField, a.iRev, IFNULL(s.descSeparator, '') AS descSeparator
      FROM chacc a JOIN sub ON sub.id = a.id
      LEFT JOIN coaset s ON s.id = a.coaSetId
     ORDER BY a.accLvl, a.upLvlAccId, a.id;
END$$

-- Moves the records of an account that became a group account to its child (ChaccChecker, after
-- saving): fkInfo is "(`mainTable`,`tableName`,`columnName`) values (..)", the columns that hold
-- account ids; each one holding oldAccId gets newAccId.
CREATE OR REPLACE PROCEDURE up_chacc_replace(IN newAccId BIGINT, IN oldAccId BIGINT, IN fkInfo LONGTEXT)
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE tName, cName VARCHAR(255);
    DECLARE cFk CURSOR FOR SELECT DISTINCT tableName, columnName FROM tmp_chacc_fk WHERE IFNULL(tableName, '') <> '' AND IFNULL(columnName, '') <> '';
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
    IF newAccId > 0 AND oldAccId > 0 AND newAccId <> oldAccId THEN
        CALL load_values_tmp('tmp_chacc_fk', fkInfo, '`mainTable`,`tableName`,`columnName`');
        OPEN cFk;
        l: LOOP
            FETCH cFk INTO tName, cName;
            IF done = 1 THEN LEAVE l; END IF;
            SET @g1sql = CONCAT('UPDATE `', REPLACE(TRIM(tName), '`', ''), '` SET `', REPLACE(TRIM(cName), '`', ''), '` = ', newAccId,
                                ' WHERE `', REPLACE(TRIM(cName), '`', ''), '` = ', oldAccId);
            PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
        END LOOP;
        CLOSE cFk;
        DROP TEMPORARY TABLE IF EXISTS tmp_chacc_fk;
    END IF;
END$$

-- Business rules of modules that are not set per entity (BsRuleSettingChecker, after saving the
-- entity's setting): modules is "(`module`) values (..)"; every other entity's bsrulet rows of those
-- modules are replaced by copies of this entity's (the empty record, id 0, takes none).
CREATE OR REPLACE PROCEDURE reset_fm_bsrule(IN pBeId BIGINT, IN modules LONGTEXT)
BEGIN
    DECLARE cols TEXT;
    CALL load_values_tmp('tmp_fm_module', modules, '`module`');
    SELECT GROUP_CONCAT(CONCAT('`', column_name, '`') ORDER BY ordinal_position) INTO cols
      FROM information_schema.columns
     WHERE table_schema = DATABASE() AND table_name = 'bsrulet' AND column_name NOT IN ('id', 'hId', 'beId');
    DELETE t FROM bsrulet t JOIN mainbsrule h ON h.id = t.hId
     WHERE h.beId <> pBeId AND h.id <> 0 AND t.module IN (SELECT module FROM tmp_fm_module);
    SET @g1sql = CONCAT('INSERT INTO bsrulet (hId, beId, ', cols, ') SELECT h.id, h.beId, t.', REPLACE(cols, ',', ',t.'),
        ' FROM mainbsrule h JOIN mainbsrule src ON src.beId = ', pBeId, ' AND h.beId <> ', pBeId, ' AND h.id <> 0',
        ' JOIN bsrulet t ON t.hId = src.id WHERE t.module IN (SELECT module FROM tmp_fm_module)');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    DROP TEMPORARY TABLE IF EXISTS tmp_fm_module;
END$$



-- Deleting a re-rate (ReRateChecker, ReRateNonChecker, after the record's delete): removes the
-- entity's vouchers (maint and their t, remt lines) generated by the transaction sTranId of moduleName.
CREATE OR REPLACE PROCEDURE del_voucher(IN pBeId BIGINT, IN pSTranId BIGINT, IN moduleName VARCHAR(64))
BEGIN
    CREATE OR REPLACE TEMPORARY TABLE tmp_del_jl AS
        SELECT id FROM maint WHERE beId = pBeId AND sTranId = pSTranId AND (sTranType = moduleName OR module = moduleName OR ce01Module = moduleName);
    DELETE FROM t WHERE hId IN (SELECT id FROM tmp_del_jl);
    DELETE FROM remt WHERE hId IN (SELECT id FROM tmp_del_jl);
    DELETE FROM maint WHERE id IN (SELECT id FROM tmp_del_jl);
    DROP TEMPORARY TABLE IF EXISTS tmp_del_jl;
END$$

-- Bank reconciliation (BankRecEJB.doReconcile, BankRecBean): reconcileList is "(`jlType`,`id`,
-- `reconDate`) values (..)", undoList "(`jlType`,`id`) values (..)"; jlType 'jl' is a voucher line
-- (t), 'extjl' an extra voucher line (extt), 'acBankTran' a bank transaction line (acbanktrant).
-- Marks the first reconciled on reconDate and clears the second. One row: status 'success'.
CREATE OR REPLACE PROCEDURE doReconcile2(IN pBeId BIGINT, IN reconcileList LONGTEXT, IN undoList LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_recon', reconcileList, '`jlType`,`id`,`reconDate`');
    CALL load_values_tmp('tmp_unrecon', undoList, '`jlType`,`id`');
    UPDATE t SET reconciled = 0, reconDate = NULL WHERE id IN (SELECT id FROM tmp_unrecon WHERE jlType = 'jl');
    UPDATE extt SET reconciled = 0, reconDate = NULL WHERE id IN (SELECT id FROM tmp_unrecon WHERE jlType = 'extjl');
    UPDATE acbanktrant SET reconciled = 0, reconDate = NULL WHERE id IN (SELECT id FROM tmp_unrecon WHERE jlType = 'acBankTran');
    UPDATE t x JOIN tmp_recon r ON r.id = x.id AND r.jlType = 'jl' SET x.reconciled = 1, x.reconDate = r.reconDate;
    UPDATE extt x JOIN tmp_recon r ON r.id = x.id AND r.jlType = 'extjl' SET x.reconciled = 1, x.reconDate = r.reconDate;
    UPDATE acbanktrant x JOIN tmp_recon r ON r.id = x.id AND r.jlType = 'acBankTran' SET x.reconciled = 1, x.reconDate = r.reconDate;
    DROP TEMPORARY TABLE IF EXISTS tmp_recon;
    DROP TEMPORARY TABLE IF EXISTS tmp_unrecon;
    SELECT 'success' AS status;
END$$

-- Void (action 1) or unvoid (0) a transaction (VoidUnvoidEJB): voiding marks record sTranId of
-- mainTableName expired on voidDate by uId and adds, for each of its vouchers, a reversing voucher
-- (code reverseCode, dated voidDate, reverse = 1, sysJson) whose lines, unreconciled, post the other way, or, with
-- sign -1, the same way with negated amounts; unvoiding removes those and clears the mark. One row:
-- status ('success' / 'fail'), message.
CREATE OR REPLACE PROCEDURE doVoid(IN pBeId BIGINT, IN pUid BIGINT, IN pSTranId BIGINT, IN voidDate VARCHAR(30),
    IN moduleName VARCHAR(64), IN mainTableName VARCHAR(64), IN reverseCode VARCHAR(255), IN sysJSON TEXT, IN action INT, IN sign INT)
BEGIN
    DECLARE hCols, tCols TEXT;
    SET mainTableName = REPLACE(mainTableName, '`', '');
    SET @g1sql = CONCAT('UPDATE `', mainTableName, '` SET expired = ', IF(action = 1, 1, 0),
        ', expiredDate = ', IF(action = 1, QUOTE(DATE(voidDate)), 'NULL'), ', expiredUid = ', IF(action = 1, pUid, 0),
        ' WHERE id = ', pSTranId, ' AND beId = ', pBeId);
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    IF action = 1 THEN
        SELECT GROUP_CONCAT(CONCAT('`', column_name, '`')) INTO hCols FROM information_schema.columns
         WHERE table_schema = DATABASE() AND table_name = 'maint'
           AND column_name NOT IN ('id', 'code', 'tDate', 'reverse', 'sysJson', 'createDate', 'createUid', 'lastModifyDate', 'lastModifyUid', 'iRev');
        SELECT GROUP_CONCAT(CONCAT('`', column_name, '`')) INTO tCols FROM information_schema.columns
         WHERE table_schema = DATABASE() AND table_name = 't' AND column_name NOT IN ('id', 'hId', 'c_d', 'amt', 'domAmt', 'tDate', 'reverse', 'reconciled', 'reconDate');
        CREATE OR REPLACE TEMPORARY TABLE tmp_void_jl AS
            SELECT id, 0 AS newId FROM maint
             WHERE beId = pBeId AND sTranId = pSTranId AND (sTranType = moduleName OR module = moduleName OR ce01Module = moduleName) AND IFNULL(reverse, 0) = 0;
        SET @g1sql = CONCAT('INSERT INTO maint (code, tDate, reverse, sysJson, createDate, createUid, iRev, ', hCols, ')',
            ' SELECT ', QUOTE(reverseCode), ', ', QUOTE(DATE(voidDate)), ', 1, ', QUOTE(IFNULL(sysJSON, '')), ', NOW(), ', pUid, ', 0, ', hCols,
            ' FROM maint WHERE id = ?');
        PREPARE s FROM @g1sql;
        BEGIN
            DECLARE done INT DEFAULT 0;
            DECLARE vId BIGINT;
            DECLARE cJl CURSOR FOR SELECT id FROM tmp_void_jl;
            DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
            OPEN cJl;
            l: LOOP
                FETCH cJl INTO vId;
                IF done = 1 THEN LEAVE l; END IF;
                SET @g1id = vId;
                EXECUTE s USING @g1id;
                UPDATE tmp_void_jl SET newId = LAST_INSERT_ID() WHERE id = vId;
            END LOOP;
            CLOSE cJl;
        END;
        DEALLOCATE PREPARE s;
        SET @g1sql = CONCAT('INSERT INTO t (hId, c_d, amt, domAmt, tDate, reverse, ', tCols, ')',
            ' SELECT v.newId, IF(', sign, ' = -1, x.c_d, -x.c_d), ', IF(sign = -1, '-', ''), 'x.amt, ',
            IF(sign = -1, '-', ''), 'x.domAmt, ', QUOTE(DATE(voidDate)), ', 1, x.', REPLACE(tCols, ',', ',x.'),
            ' FROM t x JOIN tmp_void_jl v ON v.id = x.hId');
        PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
        -- the reversing vouchers and their lines take the monthly / weekly periods of voidDate where their own do not hold it
        SET @g1m = (SELECT MAX(id) FROM accprd WHERE beId = pBeId AND accPrdType = 'monthly' AND isExtra = 0 AND DATE(voidDate) BETWEEN DATE(startDate) AND DATE(endDate));
        SET @g1w = (SELECT MAX(id) FROM accprd WHERE beId = pBeId AND accPrdType = 'weekly' AND isExtra = 0 AND DATE(voidDate) BETWEEN DATE(startDate) AND DATE(endDate));
        UPDATE maint x JOIN tmp_void_jl v ON v.newId = x.id LEFT JOIN accprd mp ON mp.id = x.monthlyPeriodId LEFT JOIN accprd wp ON wp.id = x.weeklyPeriodId
           SET x.monthlyPeriodId = IF(x.monthlyPeriodId = 0 OR DATE(voidDate) BETWEEN DATE(mp.startDate) AND DATE(mp.endDate), x.monthlyPeriodId, IFNULL(@g1m, 0)),
               x.weeklyPeriodId = IF(x.weeklyPeriodId = 0 OR DATE(voidDate) BETWEEN DATE(wp.startDate) AND DATE(wp.endDate), x.weeklyPeriodId, IFNULL(@g1w, 0));
        UPDATE t x JOIN tmp_void_jl v ON v.newId = x.hId LEFT JOIN accprd mp ON mp.id = x.monthlyPeriodId LEFT JOIN accprd wp ON wp.id = x.weeklyPeriodId
           SET x.monthlyPeriodId = IF(x.monthlyPeriodId = 0 OR DATE(voidDate) BETWEEN DATE(mp.startDate) AND DATE(mp.endDate), x.monthlyPeriodId, IFNULL(@g1m, 0)),
               x.weeklyPeriodId = IF(x.weeklyPeriodId = 0 OR DATE(voidDate) BETWEEN DATE(wp.startDate) AND DATE(wp.endDate), x.weeklyPeriodId, IFNULL(@g1w, 0));
        DROP TEMPORARY TABLE IF EXISTS tmp_void_jl;
    ELSE
        CREATE OR REPLACE TEMPORARY TABLE tmp_void_jl AS
            SELECT id FROM maint WHERE beId = pBeId AND sTranId = pSTranId AND (sTranType = moduleName OR module = moduleName OR ce01Module = moduleName) AND reverse = 1;
        DELETE FROM t WHERE hId IN (SELECT id FROM tmp_void_jl);
        DELETE FROM maint WHERE id IN (SELECT id FROM tmp_void_jl);
        DROP TEMPORARY TABLE IF EXISTS tmp_void_jl;
    END IF;
    SELECT 'success' AS status, '' AS message;
END$$

-- After an inter-company voucher generated from voucher fromInterCoId is saved by the user
-- (JlIntercoChecker.updateSourceIntercot): the source voucher records it as its target.
CREATE OR REPLACE PROCEDURE upSourceIntercot(IN fromInterCoId BIGINT, IN pId BIGINT)
BEGIN
    UPDATE maint SET toInterCoId = pId, iRev = IFNULL(iRev, 0) + 1 WHERE id = fromInterCoId AND fromInterCoId <> 0;
    SELECT id, toInterCoId FROM maint WHERE id = fromInterCoId;
END$$

-- Accounts to revalue (ReRateBean, ReRateNonBean): for the accounts accIds (ids joined with ',') of
-- the chart, id and hasNonApvData = 1 when the entity has vouchers not yet approved on or before
-- tDate with lines on it (in the currencies curIds, when given).
CREATE OR REPLACE PROCEDURE loadReRateAcc(IN pBeId BIGINT, IN pCoaSetId BIGINT, IN pDate VARCHAR(30), IN accIds TEXT, IN curIds TEXT)
BEGIN
    SELECT a.id, a.code,
           IF(EXISTS (SELECT 1 FROM t JOIN maint m ON m.id = t.hId
                       WHERE t.accId = a.id AND m.beId = pBeId AND IFNULL(m.status, '') <> 'Y'
                         AND DATE(m.tDate) <= DATE(pDate) AND (IFNULL(curIds, '') = '' OR FIND_IN_SET(t.curId, curIds))), 1, 0) AS hasNonApvData
      FROM chacc a
     WHERE FIND_IN_SET(a.id, accIds) AND (pCoaSetId = 0 OR a.coaSetId = pCoaSetId);
END$$

-- Voucher rules of transactions waiting for their vouchers (VoucherEJB.reloadAccdfId): tranList is
-- "(`ce01Module`,`sTranId`) values (..)"; the rules (accdfId) staged for them in actempvoucher for
-- the entity, stock (isStock) and extra (isExt: accDFModule 'ext...') kind: ce01Module, sTranId, accdfId.
CREATE OR REPLACE PROCEDURE l_temp_accdfId(IN pBeId BIGINT, IN tranList LONGTEXT, IN isStock INT, IN isExt INT)
BEGIN
    CALL load_values_tmp('tmp_accdf_tran', tranList, '`ce01Module`,`sTranId`');
    SELECT DISTINCT v.ce01Module, v.sTranId, v.accdfId
      FROM actempvoucher v JOIN tmp_accdf_tran x ON x.ce01Module = v.ce01Module AND x.sTranId = v.sTranId
     WHERE v.beId = pBeId AND IFNULL(v.isStock, 0) = isStock AND (IFNULL(v.accDFModule, '') = 'accDFE') = (isExt = 1)
     ORDER BY v.accdfId, v.ce01Module, v.sTranId;
    DROP TEMPORARY TABLE IF EXISTS tmp_accdf_tran;
END$$

-- Accounting multi-company flow step (AcIntercoCheckerUtil): the step of flow flowId from srcBeId's
-- srcModule to tarBeId's tarModule. 1) its field defaults: fieldName ("table.field"), defValue,
-- defFormula; 2) its account mapping: srcAccId, tarAccId; 3) the next step, from the target on:
-- flowId, tarBeId, tarModule.
CREATE OR REPLACE PROCEDURE get_acMultiFlow(IN pFlowId BIGINT, IN pSrcBeId BIGINT, IN pSrcModule VARCHAR(64),
                                            IN pTarBeId BIGINT, IN pTarModule VARCHAR(64))
BEGIN
    DECLARE fk VARCHAR(255) DEFAULT NULL;
    SELECT footerKey INTO fk FROM acmultiflowtrans
     WHERE hId = pFlowId AND srcBeId = pSrcBeId AND srcModule = pSrcModule AND tarBeId = pTarBeId AND tarModule = pTarModule
     ORDER BY itemNo LIMIT 1;
    SELECT f.fieldName, f.defValue, f.defFormula FROM acmultiflowfield f
     WHERE f.hId = pFlowId AND IFNULL(f.footerKey, '') = IFNULL(fk, '') ORDER BY f.itemNo;
    SELECT m.srcAccId, m.tarAccId, m.srcAccDesc, m.tarAccDesc FROM acmultiflowfieldmap m
     WHERE m.hId = pFlowId AND IFNULL(m.footerKey, '') = IFNULL(fk, '') ORDER BY m.itemNo;
    SELECT n.hId AS flowId, n.srcBeId, n.srcModule, n.tarBeId, n.tarModule FROM acmultiflowtrans n
     WHERE n.hId = pFlowId AND n.srcBeId = pTarBeId AND n.srcModule = pTarModule ORDER BY n.itemNo LIMIT 1;
END$$

-- Voucher multi-company flow (JlIntercoCheckerUtil): 1) the flow's step: tarBeId, srcBeId, flowBeId,
-- allowMod; 2) its field defaults: fieldName ("table.field"), defValue, defFormula.
CREATE OR REPLACE PROCEDURE get_jlMultiFlow(IN pMultiFlowId BIGINT)
BEGIN
    DECLARE fk VARCHAR(255) DEFAULT NULL;
    SELECT footerKey INTO fk FROM jlmultiflowtrans WHERE hId = pMultiFlowId ORDER BY itemNo LIMIT 1;
    SELECT hId AS multiFlowId, tarBeId, srcBeId, flowBeId, allowMod FROM jlmultiflowtrans
     WHERE hId = pMultiFlowId ORDER BY itemNo LIMIT 1;
    SELECT f.fieldName, f.defValue, f.defFormula FROM jlmultiflowfield f
     WHERE f.hId = pMultiFlowId AND (IFNULL(fk, '') = '' OR IFNULL(f.footerKey, '') IN ('', fk)) ORDER BY f.itemNo;
END$$

-- Target documents of multi-company flow sources (FinanceMultiFactory.getSourceTable): sources is
-- "(`sTranType`,`sTranId`[,`refType`,`sorId`,`lot`]) values (..)", documents of srcBeId; for each
-- one that the flow made a refType document of in tarBeId (main<refType> whose multiFlowSrc* point at
-- it), the source keys with multiFlowSrcModule (refType), multiFlowSrcId (that document), srcAIId
-- (its customer or vendor), curId and rate.
CREATE OR REPLACE PROCEDURE get_multiflow_ac_source(IN pSrcBeId BIGINT, IN pTarBeId BIGINT, IN chkType VARCHAR(64),
                                                    IN refType VARCHAR(64), IN sources LONGTEXT)
BEGIN
    DECLARE tbl VARCHAR(80) DEFAULT CONCAT('main', LOWER(REPLACE(refType, '`', '')));
    DECLARE hasSrc INT DEFAULT 0;
    DECLARE ai VARCHAR(255);
    CALL load_values_tmp('tmp_mf_src', sources, '`sTranType`,`sTranId`');
    ALTER TABLE tmp_mf_src ADD COLUMN IF NOT EXISTS refType VARCHAR(255), ADD COLUMN IF NOT EXISTS sorId VARCHAR(255),
                           ADD COLUMN IF NOT EXISTS lot VARCHAR(255);
    SELECT COUNT(1), IFNULL(MAX(IF(column_name IN ('AIId', 'cusId', 'venId'), column_name, NULL)), '0') INTO hasSrc, ai
      FROM information_schema.columns
     WHERE table_schema = DATABASE() AND table_name = tbl
       AND column_name IN ('multiFlowSrcModule', 'multiFlowSrcId', 'multiFlowSrcBeId', 'AIId', 'cusId', 'venId');
    SET ai = CASE WHEN LOWER(refType) IN ('po', 'aptran', 'pi', 'payreg', 'multipay') THEN 'venId'
                  WHEN LOWER(refType) IN ('so', 'artran', 'siso', 'recreg', 'multirec') THEN 'cusId' ELSE ai END;
    SET @g1sql = CONCAT('SELECT x.sTranType, CAST(ROUND(x.sTranId) AS UNSIGNED) AS sTranId, x.refType,',
        ' CAST(ROUND(IFNULL(x.sorId, 0)) AS UNSIGNED) AS sorId, x.lot, ', QUOTE(refType), ' AS multiFlowSrcModule,',
        ' m.id AS multiFlowSrcId, IFNULL(m.', ai, ', 0) AS srcAIId, m.curId, m.rate',
        ' FROM tmp_mf_src x JOIN `', tbl, '` m ON m.beId = ', pTarBeId,
        IF(hasSrc >= 3, CONCAT(' AND m.multiFlowSrcBeId = ', pSrcBeId, ' AND m.multiFlowSrcModule = x.sTranType',
                              ' AND m.multiFlowSrcId = CAST(ROUND(x.sTranId) AS UNSIGNED)'),
                        ' AND 0'),
        ' WHERE x.sTranType = ', QUOTE(chkType), ' OR ', QUOTE(IFNULL(chkType, '')), ' = ''''',
        ' ORDER BY x.rowNo');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    DROP TEMPORARY TABLE IF EXISTS tmp_mf_src;
END$$

-- Shared by the AR/AP lookups: fills temporary table tmp_arap with the open items of side 'ar' (lines
-- on accounts with isCorrAccAR) or 'ap' (isCorrAccAP) of the entity's approved vouchers dated on or
-- before asAt, for the clients of type in aiTypes (',' list, '' all) and id pAIId (0 all; with
-- loadGroupCo, all of its group), leaving out the lines of the documents exclType/exclId and
-- exclType2/exclId2 (of a multi receipt or payment, the receipts or payments it made) and the voided vouchers. An item is a document key (sTranType, sTranId, refType, sorId, lot) per client
-- and currency; amounts are signed so that an invoice is positive and a deposit negative: amt,
-- domAmt = the originating document's, balAmt, balDomAmt = what remains. A line's client is its
-- AIType/AIId, else its debtor (debtorType, cusId) or creditor (creditorType, venId); its document is its
-- sTranType/sTranId, else the document its voucher settles (accdfrefsource; a receipt, payment or allocation with
-- settling lines counts each of them against its own document and keeps what is left, a suspense, as its own), else
-- the voucher's own (its line's, where a batch voucher holds several). tmp_arap_v, the vouchers of the receipts,
-- payments and allocations with settling lines that were counted, stays for arap_os_invoice.
CREATE OR REPLACE PROCEDURE arap_items(IN pBeId BIGINT, IN side VARCHAR(2), IN aiTypes TEXT, IN pAIId BIGINT, IN loadGroupCo INT,
                                       IN asAt VARCHAR(30), IN exclType VARCHAR(64), IN exclId BIGINT,
                                       IN exclType2 VARCHAR(64), IN exclId2 BIGINT)
BEGIN
    DECLARE topId BIGINT DEFAULT 0;
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap_ai (AIId BIGINT PRIMARY KEY);
    IF pAIId > 0 THEN
        INSERT INTO tmp_arap_ai VALUES (pAIId);
        IF loadGroupCo = 1 THEN
            SELECT IFNULL(MAX(topCliId), 0) INTO topId FROM clitree
             WHERE (cliId = pAIId OR topCliId = pAIId) AND (aiTypes = '' OR FIND_IN_SET(type, aiTypes));
            INSERT IGNORE INTO tmp_arap_ai SELECT topId FROM DUAL WHERE topId > 0
                UNION SELECT cliId FROM clitree WHERE topCliId = topId AND topId > 0;
        END IF;
    END IF;
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap_t AS
    SELECT t.*, m.code AS mCode, m.tDate AS mTDate, m.cpDate AS mCpDate, m.staffId AS mStaffId,
           IF(IFNULL(t.AIType, '') <> '', t.AIType, IF(side = 'ap', t.creditorType, t.debtorType)) AS xAIType,
           IF(IFNULL(t.AIId, 0) <> 0, t.AIId, IF(side = 'ap', t.venId, t.cusId)) AS xAIId,
           IF(IFNULL(t.sTranType, '') <> '', t.sTranType, IFNULL(r.sourceType, IF(IF(m.sTranId > 0, m.sTranId, t.sTranId) > 0, m.ce01Module, ''))) AS xSTranType,
           IF(IFNULL(t.sTranType, '') <> '', t.sTranId, IFNULL(r.sourceId, IF(m.sTranId > 0, m.sTranId, t.sTranId))) AS xSTranId,
           IF(IFNULL(m.sTranType, '') <> '', m.sTranType, IF(IF(m.sTranId > 0, m.sTranId, t.sTranId) > 0, m.ce01Module, '')) AS mSTranType, IF(m.sTranId > 0, m.sTranId, t.sTranId) AS mSTranId,
           m.reverse AS mReverse
      FROM t JOIN maint m ON m.id = t.hId
      JOIN chacc a ON a.id = t.accId AND IF(side = 'ap', a.isCorrAccAP, a.isCorrAccAR) = 1
      LEFT JOIN (SELECT tranType, tranId, MIN(sourceType) AS sourceType, MIN(sourceId) AS sourceId
                   FROM accdfrefsource GROUP BY tranType, tranId
                 HAVING COUNT(DISTINCT sourceType, sourceId, sourceLot) = 1 OR tranType NOT IN ('recReg', 'payReg', 'arapAllo')) r
        ON IFNULL(t.sTranType, '') = '' AND IF(m.sTranId > 0, m.sTranId, t.sTranId) > 0 AND r.tranType = m.ce01Module AND r.tranId = IF(m.sTranId > 0, m.sTranId, t.sTranId)
     WHERE m.beId = pBeId AND m.status = 'Y' AND m.expired = 0 AND DATE(m.tDate) <= DATE(asAt)
       AND NOT (exclId > 0 AND m.sTranType = exclType AND m.sTranId = exclId)
       AND NOT fin_doc_left_out(m.ce01Module, m.sTranId, exclType, exclId)
       AND NOT (exclId2 > 0 AND m.sTranType = exclType2 AND m.sTranId = exclId2)
       AND NOT fin_doc_left_out(m.ce01Module, m.sTranId, exclType2, exclId2);
    -- a receipt's or payment's line in advance keys its deposit by the line's lot (read without locks, as below)
    SET @arapl = NULL;
    SELECT GROUP_CONCAT(CONCAT_WS(',', QUOTE(tranType), tranId, QUOTE(sourceTableKey), QUOTE(IFNULL(lot, ''))) SEPARATOR '),(') INTO @arapl
      FROM v_arap_depolot WHERE (tranType, tranId) IN (SELECT mSTranType, mSTranId FROM tmp_arap_t);
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap_l (tranType VARCHAR(64), tranId BIGINT, sourceTableKey VARCHAR(255), lot VARCHAR(255));
    IF @arapl IS NOT NULL THEN
        SET @g1sql = CONCAT('INSERT INTO tmp_arap_l VALUES (', @arapl, ')');
        PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    END IF;
    UPDATE tmp_arap_t x JOIN tmp_arap_l l ON l.tranType = x.mSTranType AND l.tranId = x.mSTranId AND l.sourceTableKey = x.sourceTableKey
       SET x.lot = l.lot WHERE IFNULL(x.lot, '') = '';
    DROP TEMPORARY TABLE IF EXISTS tmp_arap_l;
    -- a receipt or payment with settling lines: each settled line and deposit used (at the rate it was received, as
    -- its voucher line) counts against its own document, and as much again for the receipt's, which its voucher's lines stand on (its lines are
    -- read without locks, so that a receipt being saved can check what it settles); a voided one's reversal (reverse = 1)
    -- takes them back, as its lines take back its voucher's
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap_v AS
    SELECT t.hId, t.mSTranType, t.mSTranId, MIN(t.xAIType) AS xAIType, MIN(t.xAIId) AS xAIId, MIN(t.mCode) AS mCode, MIN(t.mTDate) AS mTDate,
           MAX(t.mReverse) AS mReverse
      FROM tmp_arap_t t
     WHERE IFNULL(t.sTranType, '') = '' AND t.mSTranType IN ('recReg', 'payReg', 'arapAllo', 'arTran', 'apTran', 'siso', 'pi')
     GROUP BY t.hId, t.mSTranType, t.mSTranId;
    SET @arapd = NULL;
    SELECT GROUP_CONCAT(CONCAT_WS(',', QUOTE(d.module), d.hId, QUOTE(IFNULL(d.sTranType, '')), d.sTranId, QUOTE(IFNULL(d.refType, '')),
                                  IFNULL(d.sorId, 0), QUOTE(IFNULL(d.lot, '')), IFNULL(d.curId, 0), IFNULL(d.amt, 0), IFNULL(d.domAmt, 0), d.c_d)
                        SEPARATOR '),(') INTO @arapd
      FROM (SELECT 'recReg' AS module, hId, sTranType, sTranId, refType, sorId, lot, curId, amt, domAmt, 1 AS c_d FROM recregt
            UNION ALL SELECT 'recReg', hId, sTranType, sTranId, refType, sorId, lot, curId, depoAmt, domDepoAmt, -1 FROM recregdepo
            UNION ALL SELECT 'payReg', hId, sTranType, sTranId, refType, sorId, lot, curId, amt, domAmt, -1 FROM payregt
            UNION ALL SELECT 'payReg', hId, sTranType, sTranId, refType, sorId, lot, curId, depoAmt, domDepoAmt, 1 FROM payregdepo
            UNION ALL SELECT 'arTran', hId, sTranType, sTranId, refType, sorId, lot, curId, depoAmt, domDepoAmt, -1 FROM artrandepo
            UNION ALL SELECT 'siso', hId, sTranType, sTranId, refType, sorId, lot, curId, depoAmt, domDepoAmt, -1 FROM sidepo
            UNION ALL SELECT 'apTran', hId, sTranType, sTranId, refType, sorId, lot, curId, depoAmt, domDepoAmt, 1 FROM aptrandepo
            UNION ALL SELECT 'pi', hId, sTranType, sTranId, refType, sorId, lot, curId, depoAmt, domDepoAmt, 1 FROM pidepo
            UNION ALL SELECT 'arapAllo', hId, sTranType, sTranId, refType, sorId, lot, curId, amt, domAmt, c_d FROM arapallot
             WHERE IF(type = 'creditor', 'ap', 'ar') = side) d
     WHERE d.sTranId > 0 AND (d.module, d.hId) IN (SELECT mSTranType, mSTranId FROM tmp_arap_v);
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap_d (module VARCHAR(64), hId BIGINT, sTranType VARCHAR(255), sTranId BIGINT, refType VARCHAR(255),
                                                  sorId BIGINT, lot VARCHAR(255), curId BIGINT, amt DECIMAL(24,8), domAmt DECIMAL(24,8), c_d INT);
    IF @arapd IS NOT NULL THEN
        SET @g1sql = CONCAT('INSERT INTO tmp_arap_d VALUES (', @arapd, ')');
        PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    END IF;
    -- such a voucher's lines stand on the receipt's own item, whatever one document its voucher settles
    UPDATE tmp_arap_t SET xSTranType = mSTranType, xSTranId = mSTranId
     WHERE IFNULL(sTranType, '') = '' AND (mSTranType, mSTranId) IN (SELECT module, hId FROM tmp_arap_d);
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap_s AS
    SELECT v.hId, v.mSTranType, v.mSTranId, v.xAIType, v.xAIId, v.mCode, v.mTDate, d.sTranType, d.sTranId, d.refType, d.sorId, d.lot,
           d.curId, d.amt, d.domAmt, IF(v.mReverse = 1, -d.c_d, d.c_d) AS c_d
      FROM tmp_arap_v v JOIN tmp_arap_d d ON d.module = v.mSTranType AND d.hId = v.mSTranId;
    DROP TEMPORARY TABLE IF EXISTS tmp_arap_d;
    INSERT INTO tmp_arap_t (hId, xAIType, xAIId, xSTranType, xSTranId, mSTranType, mSTranId, mCode, mTDate, refType, sorId, lot, curId, amt, domAmt, c_d)
    SELECT hId, xAIType, xAIId, sTranType, sTranId, mSTranType, mSTranId, mCode, mTDate, refType, sorId, lot, curId, amt, domAmt, c_d FROM tmp_arap_s;
    INSERT INTO tmp_arap_t (hId, xAIType, xAIId, xSTranType, xSTranId, mSTranType, mSTranId, mCode, mTDate, refType, sorId, lot, curId, amt, domAmt, c_d)
    SELECT hId, xAIType, xAIId, mSTranType, mSTranId, mSTranType, mSTranId, mCode, mTDate, '', 0, '', curId, amt, domAmt, -c_d FROM tmp_arap_s;
    DROP TEMPORARY TABLE IF EXISTS tmp_arap_s;
    CREATE OR REPLACE TEMPORARY TABLE tmp_arap AS
    SELECT t.xAIType AS AIType, t.xAIId AS AIId, t.xSTranType AS sTranType, t.xSTranId AS sTranId,
           IFNULL(t.refType, '') AS refType, IFNULL(t.sorId, 0) AS sorId, IFNULL(t.lot, '') AS lot, t.curId,
           MIN(IF(t.mSTranType = t.xSTranType AND t.mSTranId = t.xSTranId, t.mCode, NULL)) AS code,
           MIN(IF(t.mSTranType = t.xSTranType AND t.mSTranId = t.xSTranId, t.mTDate, NULL)) AS tDate,
           MAX(IFNULL(t.cpDate, t.mCpDate)) AS cpDate, MAX(IFNULL(t.staffId, t.mStaffId)) AS staffId, MAX(t.srcAIId) AS srcAIId,
           SUM(IF(t.mSTranType = t.xSTranType AND t.mSTranId = t.xSTranId, t.amt * t.c_d, 0)) * IF(side = 'ap', 1, -1) AS amt,
           SUM(IF(t.mSTranType = t.xSTranType AND t.mSTranId = t.xSTranId, t.domAmt * t.c_d, 0)) * IF(side = 'ap', 1, -1) AS domAmt,
           SUM(t.amt * t.c_d) * IF(side = 'ap', 1, -1) AS balAmt,
           SUM(t.domAmt * t.c_d) * IF(side = 'ap', 1, -1) AS balDomAmt
      FROM tmp_arap_t t
     WHERE (aiTypes = '' OR FIND_IN_SET(t.xAIType, aiTypes))
       AND (pAIId = 0 OR t.xAIId IN (SELECT AIId FROM tmp_arap_ai))
     GROUP BY t.xAIType, t.xAIId, t.xSTranType, t.xSTranId, IFNULL(t.refType, ''), IFNULL(t.sorId, 0), IFNULL(t.lot, ''), t.curId;
    DROP TEMPORARY TABLE IF EXISTS tmp_arap_t;
    DROP TEMPORARY TABLE IF EXISTS tmp_arap_ai;
END$$

-- Shared by l_narbal / l_napbal: the outstanding invoices of tmp_arap (from arap_items) that pass the
-- filters, with their customer/vendor: AIType, AIId, AICode, AIDesc, sTranType, sTranId, code, tDate,
-- cpDate, staffId, curId, sym, rate, amt, balAmt, invDomAmt, balInvDomAmt, and what the registers fill in
-- or copy onto their lines: sTranTypeMess, curCode, bal (settled so far), eDiscAmt, eDiscRate, virDeptId,
-- virDeptCode, virDeptDesc, accDesc, venInvNo (an AP transaction's or opening AP's vendor invoice number), AI1..AI30; st_desc (the party's name) and sTranCode (the invoice's
-- code), as the multi receipts and payments list them.
CREATE OR REPLACE PROCEDURE arap_os_invoice(IN pSDate VARCHAR(30), IN pEDate VARCHAR(30), IN sDDate VARCHAR(30), IN eDDate VARCHAR(30),
                                            IN sStaff VARCHAR(255), IN eStaff VARCHAR(255), IN loadCrNote INT, IN invList LONGTEXT,
                                            IN tranTypes LONGTEXT)
BEGIN
    CALL load_values_tmp('tmp_os_inv', invList, '`sTranId`,`sTranType`');
    CALL load_values_tmp('tmp_os_type', tranTypes, '`sTranType`');
    DELETE FROM tmp_os_type WHERE TRIM(IFNULL(sTranType, '')) = '';
    SELECT i.AIType, i.AIId, COALESCE(c.code, v.code, '') AS AICode, COALESCE(c.`desc`, v.`desc`, '') AS AIDesc,
           i.sTranType, i.sTranId, IFNULL(tc.code, i.code) AS code, i.tDate, i.cpDate, i.staffId, s.code AS staffCode, i.curId, cu.sym,
           IFNULL(i.domAmt / NULLIF(i.amt, 0), 1) AS rate, i.amt, i.balAmt, i.domAmt AS invDomAmt, i.balDomAmt AS balInvDomAmt,
           '' AS sTranTypeMess, cu.code AS curCode, i.amt - i.balAmt AS bal,
           -- the early-payment discount that the counted receipts, payments and allocations (tmp_arap_v) took on the invoice
           IFNULL((SELECT SUM(IF(x.mReverse = 1, -1, 1) * d.eDiscAmt) FROM tmp_arap_v x
                     JOIN (SELECT 'recReg' AS module, hId, sTranType, sTranId, eDiscAmt FROM recregt
                           UNION ALL SELECT 'payReg', hId, sTranType, sTranId, eDiscAmt FROM payregt
                           UNION ALL SELECT 'arapAllo', hId, sTranType, sTranId, eDiscAmt FROM arapallot) d
                       ON d.module = x.mSTranType AND d.hId = x.mSTranId
                    WHERE d.sTranType = i.sTranType AND d.sTranId = i.sTranId), 0) AS eDiscAmt,
           COALESCE(art.eDiscRate, ari.eDiscRate, tar.eDiscRate, ap.eDiscRate, ai.eDiscRate, tap.eDiscRate, 0) AS eDiscRate,
           COALESCE(c.`desc`, v.`desc`, '') AS st_desc, IFNULL(tc.code, i.code) AS sTranCode,
           0 AS virDeptId, '' AS virDeptCode, '' AS virDeptDesc, '' AS accDesc, COALESCE(ap.venInvNo, ai.venInvNo, '') AS venInvNo,
           IFNULL(src.AI1, 0) AS AI1, IFNULL(src.AI2, 0) AS AI2, IFNULL(src.AI3, 0) AS AI3, IFNULL(src.AI4, 0) AS AI4, IFNULL(src.AI5, 0) AS AI5, IFNULL(src.AI6, 0) AS AI6, IFNULL(src.AI7, 0) AS AI7, IFNULL(src.AI8, 0) AS AI8, IFNULL(src.AI9, 0) AS AI9, IFNULL(src.AI10, 0) AS AI10, IFNULL(src.AI11, 0) AS AI11, IFNULL(src.AI12, 0) AS AI12, IFNULL(src.AI13, 0) AS AI13, IFNULL(src.AI14, 0) AS AI14, IFNULL(src.AI15, 0) AS AI15, IFNULL(src.AI16, 0) AS AI16, IFNULL(src.AI17, 0) AS AI17, IFNULL(src.AI18, 0) AS AI18, IFNULL(src.AI19, 0) AS AI19, IFNULL(src.AI20, 0) AS AI20, IFNULL(src.AI21, 0) AS AI21, IFNULL(src.AI22, 0) AS AI22, IFNULL(src.AI23, 0) AS AI23, IFNULL(src.AI24, 0) AS AI24, IFNULL(src.AI25, 0) AS AI25, IFNULL(src.AI26, 0) AS AI26, IFNULL(src.AI27, 0) AS AI27, IFNULL(src.AI28, 0) AS AI28, IFNULL(src.AI29, 0) AS AI29, IFNULL(src.AI30, 0) AS AI30
      FROM tmp_arap i
      LEFT JOIN cus c ON i.AIType = 'cus' AND c.id = i.AIId
      LEFT JOIN ven v ON i.AIType = 'ven' AND v.id = i.AIId
      LEFT JOIN mainaptran ap ON i.sTranType = 'apTran' AND ap.id = i.sTranId
      LEFT JOIN mainapini ai ON i.sTranType = 'apIni' AND ai.id = i.sTranId
      LEFT JOIN maintap tap ON i.sTranType = 'pi' AND tap.id = i.sTranId
      LEFT JOIN mainartran art ON i.sTranType = 'arTran' AND art.id = i.sTranId
      LEFT JOIN mainarini ari ON i.sTranType = 'arIni' AND ari.id = i.sTranId
      LEFT JOIN maintar tar ON i.sTranType = 'siso' AND tar.id = i.sTranId
      LEFT JOIN staff s ON s.id = i.staffId
      LEFT JOIN cur cu ON cu.id = i.curId
      LEFT JOIN v_trancode tc ON tc.module = i.sTranType AND tc.id = i.sTranId
      -- the invoice's analysis codes, those of its voucher source row, which a settling line takes in its voucher
      LEFT JOIN accdfsource src ON src.id = (SELECT MIN(x.id) FROM accdfsource x WHERE x.tranType = i.sTranType AND x.tranId = i.sTranId AND x.lot = i.lot)
     WHERE i.refType = '' AND i.balAmt <> 0 AND (loadCrNote = 1 OR i.balAmt > 0)
       AND (i.tDate IS NULL OR DATE(i.tDate) BETWEEN DATE(pSDate) AND DATE(pEDate))
       AND (i.cpDate IS NULL OR DATE(i.cpDate) BETWEEN DATE(sDDate) AND DATE(eDDate))
       AND (IFNULL(sStaff, '') = '' OR IFNULL(s.code, '') >= sStaff) AND (IFNULL(eStaff, '') = '' OR IFNULL(s.code, '') <= eStaff)
       AND (NOT EXISTS (SELECT 1 FROM tmp_os_type) OR i.sTranType IN (SELECT sTranType FROM tmp_os_type))
       AND (NOT EXISTS (SELECT 1 FROM tmp_os_inv)
            OR EXISTS (SELECT 1 FROM tmp_os_inv x WHERE x.sTranType = i.sTranType AND x.sTranId = i.sTranId))
     ORDER BY i.cpDate, i.tDate, i.code;
    DROP TEMPORARY TABLE IF EXISTS tmp_arap_v;
    DROP TEMPORARY TABLE IF EXISTS tmp_os_inv;
    DROP TEMPORARY TABLE IF EXISTS tmp_os_type;
END$$

-- Shared by the deposit lookups: the deposits of tmp_arap (from arap_items) with money left, for
-- the orders in orderList ("(`sTranId`,`sTranType`) values (..)", '' all; or the deposits themselves, keyed
-- "(`sTranType`,`sTranId`,`refType`,`sorId`,`lot`) values (..)", as the deposit footers' checks list them): sTranType, sTranId (the
-- deposit's document), code, tDate, refType, sorId (the order), lot, AIType, AIId, srcAIId, curId,
-- rate, depoAmt, domDepoAmt (curDomAmt), balAmt, domBalAmt (balDomAmt; what is left), sorCode and sTranTypeMess (filled by the caller),
-- deposit (depoAmt) and bal (what was used), as a receipt's deposit lines take them, and as the multi receipts and
-- payments list them st_desc, AICode, AIDesc (the party's), dDate (due date), curCode, amt, cusId, venId, virDeptId, and as
-- the deposit lookups copy them virDeptCode, virDeptDesc, sTranCode, sTranDesc, refTypeMess, AI1..AI30; loadAll also lists
-- those used up.
CREATE OR REPLACE PROCEDURE arap_depo_left(IN orderList LONGTEXT, IN loadAll INT)
BEGIN
    DECLARE byKey INT DEFAULT 0;
    CALL load_values_tmp('tmp_depo_order', orderList, '`sTranId`,`sTranType`,`refType`,`sorId`,`lot`');
    SELECT COUNT(1) > 0 INTO byKey FROM tmp_depo_order WHERE refType IS NOT NULL;
    SELECT i.sTranType, i.sTranId, IFNULL(tc.code, i.code) AS code, i.tDate, i.refType, i.sorId, i.lot, i.AIType, i.AIId,
           IF(IFNULL(i.srcAIId, 0) = 0, i.AIId, i.srcAIId) AS srcAIId, i.curId,
           IFNULL(i.domAmt / NULLIF(i.amt, 0), 1) AS rate, -i.amt AS depoAmt, -i.domAmt AS domDepoAmt, -i.domAmt AS curDomAmt,
           -i.balAmt AS balAmt, -i.balDomAmt AS domBalAmt, -i.balDomAmt AS balDomAmt, '' AS sorCode,
           '' AS sTranTypeMess, -i.amt AS deposit, i.balAmt - i.amt AS bal, COALESCE(c.`desc`, v.`desc`, '') AS st_desc,
           COALESCE(c.code, v.code, '') AS AICode, COALESCE(c.`desc`, v.`desc`, '') AS AIDesc, i.cpDate AS dDate, cu.code AS curCode,
           -i.amt AS amt, i.AIId AS cusId, i.AIId AS venId, 0 AS virDeptId, '' AS virDeptCode, '' AS virDeptDesc,
           IFNULL(tc.code, i.code) AS sTranCode, '' AS sTranDesc, '' AS refTypeMess,
           IFNULL(s.AI1, 0) AS AI1, IFNULL(s.AI2, 0) AS AI2, IFNULL(s.AI3, 0) AS AI3, IFNULL(s.AI4, 0) AS AI4, IFNULL(s.AI5, 0) AS AI5, IFNULL(s.AI6, 0) AS AI6, IFNULL(s.AI7, 0) AS AI7, IFNULL(s.AI8, 0) AS AI8, IFNULL(s.AI9, 0) AS AI9, IFNULL(s.AI10, 0) AS AI10, IFNULL(s.AI11, 0) AS AI11, IFNULL(s.AI12, 0) AS AI12, IFNULL(s.AI13, 0) AS AI13, IFNULL(s.AI14, 0) AS AI14, IFNULL(s.AI15, 0) AS AI15, IFNULL(s.AI16, 0) AS AI16, IFNULL(s.AI17, 0) AS AI17, IFNULL(s.AI18, 0) AS AI18, IFNULL(s.AI19, 0) AS AI19, IFNULL(s.AI20, 0) AS AI20, IFNULL(s.AI21, 0) AS AI21, IFNULL(s.AI22, 0) AS AI22, IFNULL(s.AI23, 0) AS AI23, IFNULL(s.AI24, 0) AS AI24, IFNULL(s.AI25, 0) AS AI25, IFNULL(s.AI26, 0) AS AI26, IFNULL(s.AI27, 0) AS AI27, IFNULL(s.AI28, 0) AS AI28, IFNULL(s.AI29, 0) AS AI29, IFNULL(s.AI30, 0) AS AI30
      FROM tmp_arap i
      LEFT JOIN cus c ON i.AIType = 'cus' AND c.id = i.AIId
      LEFT JOIN ven v ON i.AIType = 'ven' AND v.id = i.AIId
      LEFT JOIN cur cu ON cu.id = i.curId
      LEFT JOIN v_trancode tc ON tc.module = i.sTranType AND tc.id = i.sTranId
      -- the deposit's analysis codes, those of its voucher source row, which a user's deposit line takes in its voucher
      LEFT JOIN accdfsource s ON s.id = (SELECT MIN(x.id) FROM accdfsource x WHERE x.tranType = i.sTranType AND x.tranId = i.sTranId AND x.lot = i.lot)
     WHERE (i.refType <> '' OR i.sTranType IN ('recReg', 'multiRec', 'payReg', 'multiPay', 'drIni', 'dpIni')) AND (i.balAmt < 0 OR (loadAll = 1 AND i.amt < 0))
       AND (NOT EXISTS (SELECT 1 FROM tmp_depo_order)
            OR EXISTS (SELECT 1 FROM tmp_depo_order o WHERE byKey = 0 AND o.sTranType = i.refType AND o.sTranId = i.sorId
                          OR byKey = 1 AND o.sTranType = i.sTranType AND o.sTranId = i.sTranId AND IFNULL(o.refType, '') = i.refType
                             AND IFNULL(o.sorId, 0) = i.sorId AND IFNULL(o.lot, '') = i.lot))
     ORDER BY i.tDate, i.code;
    DROP TEMPORARY TABLE IF EXISTS tmp_depo_order;
END$$

-- Outstanding customer invoices (ArEJB.getOsInvoice: receipts, multi receipts, AR allocation): for
-- the client types AIType ("(`aiType`) values (..)") and id AIId (0: all; loadGroupCo: its group),
-- as at eDate, leaving out what receipt recregId (allocation, moduleFrom arapAllo) / multi receipt multiRecId settled; see
-- arap_os_invoice for the filters (dates, due dates, staff codes, credit notes, invList, sTranType
-- list) and columns.
CREATE OR REPLACE PROCEDURE l_narbal(IN pBeId BIGINT, IN pUid BIGINT, IN aiTypeList LONGTEXT, IN pAIId BIGINT, IN recregId BIGINT,
    IN multiRecId BIGINT, IN pSDate VARCHAR(30), IN pEDate VARCHAR(30), IN sDDate VARCHAR(30), IN eDDate VARCHAR(30),
    IN sStaff VARCHAR(255), IN eStaff VARCHAR(255), IN loadCrNote INT, IN invList LONGTEXT, IN tranTypes LONGTEXT,
    IN moduleFrom VARCHAR(64), IN loadGroupCo INT)
BEGIN
    DECLARE ais TEXT;
    CALL load_values_tmp('tmp_ai_type', aiTypeList, '`aiType`');
    SELECT IFNULL(GROUP_CONCAT(TRIM(aiType)), '') INTO ais FROM tmp_ai_type WHERE TRIM(IFNULL(aiType, '')) <> '';
    DROP TEMPORARY TABLE IF EXISTS tmp_ai_type;
    CALL arap_items(pBeId, 'ar', ais, pAIId, loadGroupCo, pEDate, IF(moduleFrom = 'arapAllo', moduleFrom, 'recReg'), recregId, 'multiRec', multiRecId);
    CALL arap_os_invoice(pSDate, pEDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, tranTypes);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Outstanding vendor invoices (ApEJB.getOsInvoice: payments, multi payments, AP allocation): as
-- l_narbal on the AP side, leaving out payment payRegId / multi payment multiPayId.
CREATE OR REPLACE PROCEDURE l_napbal(IN pBeId BIGINT, IN pUid BIGINT, IN aiTypeList LONGTEXT, IN pAIId BIGINT, IN payRegId BIGINT,
    IN multiPayId BIGINT, IN pSDate VARCHAR(30), IN pEDate VARCHAR(30), IN sDDate VARCHAR(30), IN eDDate VARCHAR(30),
    IN sStaff VARCHAR(255), IN eStaff VARCHAR(255), IN loadCrNote INT, IN invList LONGTEXT, IN tranTypes LONGTEXT,
    IN moduleFrom VARCHAR(64), IN loadGroupCo INT)
BEGIN
    DECLARE ais TEXT;
    CALL load_values_tmp('tmp_ai_type', aiTypeList, '`aiType`');
    SELECT IFNULL(GROUP_CONCAT(TRIM(aiType)), '') INTO ais FROM tmp_ai_type WHERE TRIM(IFNULL(aiType, '')) <> '';
    DROP TEMPORARY TABLE IF EXISTS tmp_ai_type;
    CALL arap_items(pBeId, 'ap', ais, pAIId, loadGroupCo, pEDate, IF(moduleFrom = 'arapAllo', moduleFrom, 'payReg'), payRegId, 'multiPay', multiPayId);
    CALL arap_os_invoice(pSDate, pEDate, sDDate, eDDate, sStaff, eStaff, loadCrNote, invList, tranTypes);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Remaining domestic balance of one customer invoice (ArEJB.getActualRemainDomBalance,
-- FinanceCheckerUtil): one row, bal, with balAmt, leaving out what the document sourceId of
-- moduleFrom (and multi receipt multiRecId) settled, as at tDate.
CREATE OR REPLACE PROCEDURE l_arRemain(IN pBeId BIGINT, IN pUid BIGINT, IN pAIType VARCHAR(30), IN pAIId BIGINT, IN moduleFrom VARCHAR(64),
    IN sourceId BIGINT, IN pSTranType VARCHAR(64), IN pSTranId BIGINT, IN multiRecId BIGINT, IN pDate VARCHAR(30))
BEGIN
    CALL arap_items(pBeId, 'ar', IFNULL(pAIType, ''), pAIId, 0, IF(IFNULL(pDate, '') = '', '9999-12-31', pDate),
                    moduleFrom, sourceId, 'multiRec', multiRecId);
    SELECT IFNULL(SUM(balDomAmt), 0) AS bal, IFNULL(SUM(balAmt), 0) AS balAmt
      FROM tmp_arap WHERE sTranType = pSTranType AND sTranId = pSTranId AND refType = '';
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- l_arRemain for a vendor invoice (ApEJB.getActualRemainDomBalance, FinanceCheckerUtil).
CREATE OR REPLACE PROCEDURE l_apRemain(IN pBeId BIGINT, IN pUid BIGINT, IN pAIType VARCHAR(30), IN pAIId BIGINT, IN moduleFrom VARCHAR(64),
    IN sourceId BIGINT, IN pSTranType VARCHAR(64), IN pSTranId BIGINT, IN multiPayId BIGINT, IN pDate VARCHAR(30))
BEGIN
    CALL arap_items(pBeId, 'ap', IFNULL(pAIType, ''), pAIId, 0, IF(IFNULL(pDate, '') = '', '9999-12-31', pDate),
                    moduleFrom, sourceId, 'multiPay', multiPayId);
    SELECT IFNULL(SUM(balDomAmt), 0) AS bal, IFNULL(SUM(balAmt), 0) AS balAmt
      FROM tmp_arap WHERE sTranType = pSTranType AND sTranId = pSTranId AND refType = '';
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Customer deposits against orders still to apply (ArEJB.getDepositBalance: the deposit lines that receipts and
-- multi receipts settle), as at tDate, leaving out what document tranId of tranType applied; orderList and the
-- columns: see arap_depo_left (loadAll: with those used up). A deposit of no order (a receipt in advance) is no line
-- to settle: the deposit footers apply it (l_recregdeposet).
CREATE OR REPLACE PROCEDURE l_soamt2(IN pBeId BIGINT, IN pUid BIGINT, IN pAIId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT,
                                     IN pDate VARCHAR(30), IN orderList LONGTEXT, IN loadGroupCo INT, IN loadAll INT)
BEGIN
    CALL arap_items(pBeId, 'ar', 'cus', pAIId, loadGroupCo, pDate, tranType, tranId, '', 0);
    DELETE FROM tmp_arap WHERE refType = '';
    IF loadAll = 1 THEN
        -- a receipt's deposit row (RecRegBean's lookup) lists the customer's orders with their deposit still to receive:
        -- the order's deposit less the deposit rows of the other receipts not voided
        DELETE FROM tmp_arap WHERE sTranType = 'oldso';
        INSERT INTO tmp_arap (AIType, AIId, sTranType, sTranId, refType, sorId, lot, curId, code, tDate, amt, domAmt, balAmt, balDomAmt)
        SELECT 'cus', s.cusId, 'oldso', s.id, 'oldso', s.id, '', s.curId, s.code, s.tDate, -s.deposit, -s.deposit * s.rate,
               -(s.deposit - IFNULL(SUM(t.amt), 0)) AS balAmt, -(s.deposit - IFNULL(SUM(t.amt), 0)) * s.rate
          FROM mainso s LEFT JOIN (recregt t JOIN mainrecreg h ON h.id = t.hId AND h.expired = 0)
                          ON t.settleType = 'deposit' AND t.sTranType = 'oldso' AND t.sTranId = s.id AND NOT (tranType = 'recReg' AND t.hId = tranId)
         WHERE s.beId = pBeId AND s.cusId = pAIId AND s.status = 'Y' AND s.deposit > 0 AND DATE(s.tDate) <= DATE(pDate)
         GROUP BY s.id HAVING balAmt < 0;
    END IF;
    CALL arap_depo_left(orderList, loadAll);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- l_soamt2 on the vendor side (ApEJB.getDepositBalance: payments, multi payments).
CREATE OR REPLACE PROCEDURE l_poamt2(IN pBeId BIGINT, IN pUid BIGINT, IN pAIId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT,
                                     IN pDate VARCHAR(30), IN orderList LONGTEXT, IN loadGroupCo INT, IN loadAll INT)
BEGIN
    CALL arap_items(pBeId, 'ap', 'ven', pAIId, loadGroupCo, pDate, tranType, tranId, '', 0);
    DELETE FROM tmp_arap WHERE refType = '';
    IF loadAll = 1 THEN
        -- a payment's deposit row (PayRegBean's lookup) lists the vendor's orders with their deposit still to pay:
        -- the order's deposit less the deposit rows of the other payments not voided
        DELETE FROM tmp_arap WHERE sTranType = 'po';
        INSERT INTO tmp_arap (AIType, AIId, sTranType, sTranId, refType, sorId, lot, curId, code, tDate, amt, domAmt, balAmt, balDomAmt)
        SELECT 'ven', p.venId, 'po', p.id, 'po', p.id, '', p.curId, p.code, p.tDate, -p.deposit, -p.deposit * p.rate,
               -(p.deposit - IFNULL(SUM(t.amt), 0)) AS balAmt, -(p.deposit - IFNULL(SUM(t.amt), 0)) * p.rate
          FROM mainpo p LEFT JOIN (payregt t JOIN mainpayreg h ON h.id = t.hId AND h.expired = 0)
                          ON t.settleType = 'deposit' AND t.sTranType = 'po' AND t.sTranId = p.id AND NOT (tranType = 'payReg' AND t.hId = tranId)
         WHERE p.beId = pBeId AND p.venId = pAIId AND p.status = 'Y' AND p.deposit > 0 AND DATE(p.tDate) <= DATE(pDate)
         GROUP BY p.id HAVING balAmt < 0;
    END IF;
    CALL arap_depo_left(orderList, loadAll);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Customer deposits left to use (ErpQueryEJB.getDepositLeft for arTran, recReg, siso, multiRec), as
-- at tDate, leaving out the transaction sTranId of moduleFrom: see arap_depo_left.
CREATE OR REPLACE PROCEDURE l_arDepoLeft(IN pBeId BIGINT, IN pUid BIGINT, IN pAIType VARCHAR(30), IN pAIId BIGINT, IN pSTranId BIGINT,
                                         IN moduleFrom VARCHAR(64), IN pDate VARCHAR(30), IN loadGroupCo INT)
BEGIN
    CALL arap_items(pBeId, 'ar', IFNULL(pAIType, ''), pAIId, loadGroupCo, pDate, moduleFrom, pSTranId, '', 0);
    CALL arap_depo_left('', 0);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Vendor deposits left to use (ErpQueryEJB.getDepositLeft for apTran, payReg, pi, multiPay).
CREATE OR REPLACE PROCEDURE l_apDepoLeft(IN pBeId BIGINT, IN pUid BIGINT, IN pAIType VARCHAR(30), IN pAIId BIGINT, IN pSTranId BIGINT,
                                         IN moduleFrom VARCHAR(64), IN pDate VARCHAR(30), IN loadGroupCo INT)
BEGIN
    CALL arap_items(pBeId, 'ap', IFNULL(pAIType, ''), pAIId, loadGroupCo, pDate, moduleFrom, pSTranId, '', 0);
    CALL arap_depo_left('', 0);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Deposit receipts that a document can apply (ErpQueryEJB.getDepositReceipt: receipt-side deposit
-- footers, AR allocation): the customer's deposits left as at tDate for the orders in orderList (or the
-- deposits it names, of any customer), leaving out what document sourceId of moduleFrom applied; see
-- arap_depo_left (the caller fills sorCode from refType and sorId).
CREATE OR REPLACE PROCEDURE l_recregdeposet(IN pBeId BIGINT, IN pUid BIGINT, IN pAIType LONGTEXT, IN pAIId BIGINT, IN sourceId BIGINT,
    IN pDate VARCHAR(30), IN orderList LONGTEXT, IN moduleFrom VARCHAR(64), IN loadGroupCo INT)
BEGIN
    DECLARE ais TEXT DEFAULT IFNULL(pAIType, '');
    -- the client types as a list of values ("(`aiType`) values (..)", AITypeUtil.getAITypeXMLString) or ',' joined
    IF ais LIKE '(%' THEN
        CALL load_values_tmp('tmp_ai_type', ais, '`aiType`');
        SELECT IFNULL(GROUP_CONCAT(TRIM(aiType)), '') INTO ais FROM tmp_ai_type WHERE TRIM(IFNULL(aiType, '')) <> '';
        DROP TEMPORARY TABLE IF EXISTS tmp_ai_type;
    END IF;
    -- deposits named by their keys (a deposit footer's check lists its deposits so) are found whoever's they are
    CALL arap_items(pBeId, 'ar', ais, IF(SUBSTRING_INDEX(IFNULL(orderList, ''), ')', 1) LIKE '%refType%', 0, pAIId), loadGroupCo, pDate,
                    moduleFrom, sourceId, '', 0);
    CALL arap_depo_left(orderList, 0);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- l_recregdeposet on the vendor side (payment-side deposit footers, AP allocation).
CREATE OR REPLACE PROCEDURE l_payregdeposet(IN pBeId BIGINT, IN pUid BIGINT, IN pAIType LONGTEXT, IN pAIId BIGINT, IN sourceId BIGINT,
    IN pDate VARCHAR(30), IN orderList LONGTEXT, IN moduleFrom VARCHAR(64), IN loadGroupCo INT)
BEGIN
    DECLARE ais TEXT DEFAULT IFNULL(pAIType, '');
    -- the client types as a list of values ("(`aiType`) values (..)", AITypeUtil.getAITypeXMLString) or ',' joined
    IF ais LIKE '(%' THEN
        CALL load_values_tmp('tmp_ai_type', ais, '`aiType`');
        SELECT IFNULL(GROUP_CONCAT(TRIM(aiType)), '') INTO ais FROM tmp_ai_type WHERE TRIM(IFNULL(aiType, '')) <> '';
        DROP TEMPORARY TABLE IF EXISTS tmp_ai_type;
    END IF;
    -- deposits named by their keys (a deposit footer's check lists its deposits so) are found whoever's they are
    CALL arap_items(pBeId, 'ap', ais, IF(SUBSTRING_INDEX(IFNULL(orderList, ''), ')', 1) LIKE '%refType%', 0, pAIId), loadGroupCo, pDate,
                    moduleFrom, sourceId, '', 0);
    CALL arap_depo_left(orderList, 0);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Whether calc_fin_outstand2 leaves out document pTranId of pTranType for document pId of pModule: the document
-- itself, or a receipt or payment that multi receipt or payment pId made.
CREATE OR REPLACE FUNCTION fin_doc_left_out(pTranType VARCHAR(64), pTranId BIGINT, pModule VARCHAR(64), pId BIGINT) RETURNS TINYINT READS SQL DATA
BEGIN
    RETURN pId > 0 AND (pTranType = pModule AND pTranId = pId
        OR pModule = 'multiRec' AND pTranType = 'recReg' AND EXISTS (SELECT 1 FROM mainrecreg WHERE id = pTranId AND multiRecId = pId)
        OR pModule = 'multiPay' AND pTranType = 'payReg' AND EXISTS (SELECT 1 FROM mainpayreg WHERE id = pTranId AND multiPayId = pId));
END$$

-- What is left of an open item as at pDate (the deposit and settlement lookups of the receipts, payments, multi
-- receipts and payments, invoices and allocations keep the rows above 0): pKind 'depo' the deposit (pSTranType,
-- pSTranId, pRefType, pSorId, pLot), 'settle' the invoice (pSTranType, pSTranId), counted as arap_items counts
-- them (a line's item, the lines and deposits used of a receipt or payment that has such lines), leaving out
-- what document pId of pModule settled or applied (of a multi receipt or payment, the receipts or payments it made).
CREATE OR REPLACE FUNCTION calc_fin_outstand2(pKind VARCHAR(10), pModule VARCHAR(64), pId BIGINT, pSTranType VARCHAR(64),
    pSTranId BIGINT, pRefType VARCHAR(255), pSorId BIGINT, pLot VARCHAR(255), pDate VARCHAR(30)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE vBal DECIMAL(24,8) DEFAULT 0;
    DECLARE vFoot DECIMAL(24,8) DEFAULT 0;
    IF pKind = 'settle' THEN
        SET pRefType = '', pSorId = 0, pLot = '';
    END IF;
    SELECT IFNULL(SUM(t.amt * t.c_d * IF(a.isCorrAccAP = 1, 1, -1)), 0) INTO vBal
      FROM t JOIN maint m ON m.id = t.hId
      JOIN chacc a ON a.id = t.accId AND (a.isCorrAccAR = 1 OR a.isCorrAccAP = 1)
      LEFT JOIN (SELECT tranType, tranId, MIN(sourceType) AS sourceType, MIN(sourceId) AS sourceId
                   FROM accdfrefsource GROUP BY tranType, tranId
                 HAVING (COUNT(DISTINCT sourceType, sourceId, sourceLot) = 1 OR tranType NOT IN ('recReg', 'payReg', 'arapAllo'))
                    AND (tranType, tranId) NOT IN (SELECT tranType, tranId FROM v_arap_footed)) r
        ON IFNULL(t.sTranType, '') = '' AND IF(m.sTranId > 0, m.sTranId, t.sTranId) > 0 AND r.tranType = m.ce01Module
       AND r.tranId = IF(m.sTranId > 0, m.sTranId, t.sTranId)
      LEFT JOIN v_arap_depolot l ON l.tranType = m.ce01Module AND l.tranId = m.sTranId AND l.sourceTableKey = t.sourceTableKey
     WHERE m.status = 'Y' AND m.expired = 0 AND DATE(m.tDate) <= DATE(pDate) AND NOT fin_doc_left_out(m.ce01Module, m.sTranId, pModule, pId)
       AND IF(IFNULL(t.sTranType, '') <> '', t.sTranType, IFNULL(r.sourceType, m.ce01Module)) = pSTranType
       AND IF(IFNULL(t.sTranType, '') <> '', t.sTranId, IFNULL(r.sourceId, IF(m.sTranId > 0, m.sTranId, t.sTranId))) = pSTranId
       AND IFNULL(t.refType, '') = pRefType AND IFNULL(t.sorId, 0) = pSorId AND IFNULL(t.lot, IFNULL(l.lot, '')) = pLot;
    SELECT IFNULL(SUM(d.amt * d.c_d * IF(d.module = 'payReg', 1, -1)
                      * (IF(d.sTranType = pSTranType AND d.sTranId = pSTranId AND IFNULL(d.refType, '') = pRefType
                            AND IFNULL(d.sorId, 0) = pSorId AND IFNULL(d.lot, '') = pLot, 1, 0)
                         - IF(d.module = pSTranType AND d.hId = pSTranId AND pRefType = '' AND pSorId = 0 AND pLot = '', 1, 0))), 0) INTO vFoot
      FROM (SELECT 'recReg' AS module, hId, sTranType, sTranId, refType, sorId, lot, amt, 1 AS c_d FROM recregt
            UNION ALL SELECT 'recReg', hId, sTranType, sTranId, refType, sorId, lot, depoAmt, -1 FROM recregdepo
            UNION ALL SELECT 'payReg', hId, sTranType, sTranId, refType, sorId, lot, amt, -1 FROM payregt
            UNION ALL SELECT 'payReg', hId, sTranType, sTranId, refType, sorId, lot, depoAmt, 1 FROM payregdepo
            -- the deposits an AR / AP transaction or a sales / purchase invoice applies, as a receipt's or a payment's
            UNION ALL SELECT 'arTran', hId, sTranType, sTranId, refType, sorId, lot, depoAmt, -1 FROM artrandepo
            UNION ALL SELECT 'siso', hId, sTranType, sTranId, refType, sorId, lot, depoAmt, -1 FROM sidepo
            UNION ALL SELECT 'apTran', hId, sTranType, sTranId, refType, sorId, lot, depoAmt, -1 FROM aptrandepo
            UNION ALL SELECT 'pi', hId, sTranType, sTranId, refType, sorId, lot, depoAmt, -1 FROM pidepo
            -- an allocation's rows on their side as ArapAlloBean gives it (c_d), a creditor's counted as a payment's
            UNION ALL SELECT 'arapAllo', hId, sTranType, sTranId, refType, sorId, lot, amt, IF(type = 'creditor', -c_d, c_d) FROM arapallot) d
     WHERE d.sTranId > 0
       AND EXISTS (SELECT 1 FROM maint m WHERE m.ce01Module = d.module AND m.sTranId = d.hId AND m.status = 'Y' AND m.expired = 0
                      AND DATE(m.tDate) <= DATE(pDate) AND NOT fin_doc_left_out(m.ce01Module, m.sTranId, pModule, pId))
       -- a voided document's reversal takes back what it settled or applied
       AND NOT EXISTS (SELECT 1 FROM maint m WHERE m.ce01Module = d.module AND m.sTranId = d.hId AND m.reverse = 1 AND m.status = 'Y'
                          AND m.expired = 0 AND DATE(m.tDate) <= DATE(pDate));
    RETURN IF(pKind = 'depo', -1, 1) * (vBal + vFoot);
END$$

-- Credit check (OverCreditChecker): the client's position in its account currency (cusacc / venacc,
-- else the domestic one) as at tDate, leaving out document tranId of tranType: one row, curId,
-- curCode, rate, invAmt (invoices outstanding), depoAmt (deposits left), postclAmt (post-dated
-- cheques not yet due, when includepdc), creditLimit (ePostCl), ePostCl, iPostCl.
CREATE OR REPLACE PROCEDURE l_overc_ar_ap(IN pBeId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT, IN pAIType VARCHAR(30),
                                          IN pAIId BIGINT, IN pDate VARCHAR(30), IN includepdc INT)
BEGIN
    DECLARE vCur BIGINT;
    DECLARE vRate DECIMAL(24,8) DEFAULT 1;
    CALL arap_items(pBeId, IF(tranType IN ('po', 'pi', 'apTran', 'payReg', 'multiPay') OR pAIType = 'ven', 'ap', 'ar'),
                    pAIType, pAIId, 0, pDate, tranType, tranId, '', 0);
    SELECT COALESCE(IF(pAIType = 'ven', (SELECT curId FROM venacc WHERE hId = pAIId ORDER BY itemNo LIMIT 1),
                                         (SELECT curId FROM cusacc WHERE hId = pAIId ORDER BY itemNo LIMIT 1)),
                    (SELECT domCurId FROM befile WHERE beId = pBeId LIMIT 1), 0) INTO vCur;
    SELECT IFNULL((SELECT a.openRate FROM v_curt a JOIN drate d ON d.id = a.hId AND d.status = 'Y'
                    WHERE a.id = vCur AND a.domCurId = b.domCurId
                      AND DATE(pDate) BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
                    ORDER BY a.startDate DESC LIMIT 1), 1) INTO vRate
      FROM befile b WHERE b.beId = pBeId LIMIT 1;
    SET vRate = IF(IFNULL(vRate, 0) = 0, 1, vRate);
    SELECT vCur AS curId, IFNULL(c.code, '') AS curCode, vRate AS rate,
           IFNULL((SELECT SUM(balDomAmt) FROM tmp_arap WHERE refType = '' AND balDomAmt > 0), 0) / vRate AS invAmt,
           IFNULL((SELECT -SUM(balDomAmt) FROM tmp_arap WHERE (refType <> '' OR sTranType IN ('recReg', 'multiRec', 'payReg', 'multiPay'))
                      AND balDomAmt < 0), 0) / vRate AS depoAmt,
           IF(includepdc = 1, IFNULL((SELECT SUM(t.domAmt) FROM t JOIN maint m ON m.id = t.hId
                                       WHERE m.beId = pBeId AND t.AIType = pAIType AND t.AIId = pAIId AND IFNULL(t.chequeNo, '') <> ''
                                         AND DATE(t.chequeDate) > DATE(pDate)), 0) / vRate, 0) AS postclAmt,
           IFNULL(ac.ePostCl, 0) AS creditLimit, IFNULL(ac.ePostCl, 0) AS ePostCl, IFNULL(ac.iPostCl, 0) AS iPostCl
      FROM (SELECT 1) one
      LEFT JOIN cur c ON c.id = vCur
      LEFT JOIN (SELECT hId, ePostCl, iPostCl FROM cusacc WHERE pAIType <> 'ven' AND hId = pAIId
                 UNION ALL SELECT hId, ePostCl, iPostCl FROM venacc WHERE pAIType = 'ven' AND hId = pAIId LIMIT 1) ac ON 1 = 1;
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- The credit check of a customer by id alone (OverCreditChecker.loadOverc, the form without the
-- client type): l_overc_ar_ap for customer pCusId.
CREATE OR REPLACE PROCEDURE l_overc_ar(IN pBeId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT, IN pCusId BIGINT, IN pDate VARCHAR(30),
                                       IN includepdc INT)
BEGIN
    CALL l_overc_ar_ap(pBeId, tranType, tranId, 'cus', pCusId, pDate, includepdc);
END$$

-- l_overc_ar for vendor pVenId.
CREATE OR REPLACE PROCEDURE l_overc_ap(IN pBeId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT, IN pVenId BIGINT, IN pDate VARCHAR(30),
                                       IN includepdc INT)
BEGIN
    CALL l_overc_ar_ap(pBeId, tranType, tranId, 'ven', pVenId, pDate, includepdc);
END$$

-- Shared by l_maxcp_ar / l_maxcp_ap: the client's invoices of tmp_arap still outstanding past their
-- credit period (maxcp days, the account's periodNo) as at today: cusId, maxcp, sysDate, curCode,
-- siCode, siDate, maxcpDate, dueAmt, oldest first; none gives one row with siCode ''.
CREATE OR REPLACE PROCEDURE arap_maxcp(IN pAIId BIGINT, IN maxcp INT, IN pCurId BIGINT)
BEGIN
    CREATE OR REPLACE TEMPORARY TABLE tmp_maxcp AS
    SELECT pAIId AS cusId, maxcp, CURDATE() AS sysDate, IFNULL(c.code, '') AS curCode, i.code AS siCode, i.tDate AS siDate,
           DATE_ADD(DATE(i.tDate), INTERVAL maxcp DAY) AS maxcpDate, i.balAmt AS dueAmt
      FROM tmp_arap i LEFT JOIN cur c ON c.id = i.curId
     WHERE i.refType = '' AND i.balAmt > 0 AND (pCurId = 0 OR i.curId = pCurId)
       AND DATE_ADD(DATE(i.tDate), INTERVAL maxcp DAY) < CURDATE();
    IF NOT EXISTS (SELECT 1 FROM tmp_maxcp) THEN
        INSERT INTO tmp_maxcp SELECT pAIId, maxcp, CURDATE(), IFNULL((SELECT code FROM cur WHERE id = pCurId), ''), '', NULL, NULL, 0;
    END IF;
    SELECT * FROM tmp_maxcp ORDER BY siDate, siCode;
    DROP TEMPORARY TABLE IF EXISTS tmp_maxcp;
END$$

-- Over maximum credit period (OverMaxcpChecker, ConsignacOverMaxcpChecker) on the AR side: the
-- customer's overdue invoices in currency curId other than document tranId of tranType; see arap_maxcp.
CREATE OR REPLACE PROCEDURE l_maxcp_ar(IN pBeId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT, IN pCusId BIGINT, IN pCurId BIGINT)
BEGIN
    CALL arap_items(pBeId, 'ar', 'cus', pCusId, 0, '9999-12-31', tranType, tranId, '', 0);
    CALL arap_maxcp(pCusId, IFNULL((SELECT periodNo FROM cusacc WHERE hId = pCusId ORDER BY itemNo LIMIT 1), 0), pCurId);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- l_maxcp_ar for a vendor on the AP side.
CREATE OR REPLACE PROCEDURE l_maxcp_ap(IN pBeId BIGINT, IN tranType VARCHAR(64), IN tranId BIGINT, IN pVenId BIGINT, IN pCurId BIGINT)
BEGIN
    CALL arap_items(pBeId, 'ap', 'ven', pVenId, 0, '9999-12-31', tranType, tranId, '', 0);
    CALL arap_maxcp(pVenId, IFNULL((SELECT periodNo FROM venacc WHERE hId = pVenId ORDER BY itemNo LIMIT 1), 0), pCurId);
    DROP TEMPORARY TABLE IF EXISTS tmp_arap;
END$$

-- Trading procedures (stock, lot numbers, source lookups, prices).

-- Helpers for this group. trdg_module_table gives a trading module's table of a kind: 'main'
-- (header), 'footer', 'rem' (remarks), 'disc', 'bompt' (process footer), 'bomt' (material footer),
-- 'photo' or 'lot' (lot-number rows of the footer), as module.xml names them.
CREATE OR REPLACE FUNCTION trdg_module_table(p_module VARCHAR(50), p_kind VARCHAR(10)) RETURNS VARCHAR(64) DETERMINISTIC
BEGIN
    DECLARE pfx VARCHAR(50) DEFAULT CASE p_module WHEN 'oldso' THEN 'so' WHEN 'oldqu' THEN 'qu' WHEN 'siso' THEN 'si' ELSE p_module END;
    RETURN CASE p_kind
        WHEN 'main' THEN CASE p_module WHEN 'siso' THEN 'maintar' WHEN 'pi' THEN 'maintap' ELSE CONCAT('main', pfx) END
        WHEN 'footer' THEN CASE p_module WHEN 'siso' THEN 'art' WHEN 'pi' THEN 'apt' ELSE CONCAT(pfx, 't') END
        WHEN 'rem' THEN CASE p_module WHEN 'siso' THEN 'remtar' WHEN 'pi' THEN 'remtap' ELSE CONCAT('rem', pfx) END
        WHEN 'lot' THEN CASE p_module WHEN 'siso' THEN 'artlot' WHEN 'pi' THEN 'aptlot' ELSE CONCAT(pfx, 'tlot') END
        ELSE CONCAT(pfx, p_kind) END;
END$$

-- Whether a table exists in the current database (a module may lack a disc, lot or photo table).
CREATE OR REPLACE FUNCTION trdg_has_table(p_table VARCHAR(64)) RETURNS TINYINT READS SQL DATA
BEGIN
    RETURN EXISTS(SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = p_table);
END$$

-- Runs a statement given as text.
CREATE OR REPLACE PROCEDURE trdg_exec(IN p_sql LONGTEXT)
BEGIN
    SET @trdg_sql = p_sql;
    PREPARE trdg_stmt FROM @trdg_sql;
    EXECUTE trdg_stmt;
    DEALLOCATE PREPARE trdg_stmt;
END$$

-- Row text the caller escaped twice (MacXMLUtil output already has its quotes doubled for a
-- literal, and TradeLotnoUtil, the bsrule checkers, StockEJB, CommonEJB, AsbChecker, PapdEJB,
-- ScoreUtil and TradingMultiFactory double them again): back to the form MacXMLUtil gives.
CREATE OR REPLACE FUNCTION trdg_unquote(p_rows LONGTEXT) RETURNS LONGTEXT DETERMINISTIC
BEGIN
    RETURN REPLACE(p_rows, '''''', '''');
END$$

-- Fills temporary table p_tbl (p_cols) from the rows the program passes as MacXMLUtil text:
-- "(`a`,`b`) values (1,'x'),(2,'y')". An empty text leaves the table empty. With p_cols '' the
-- table takes the text's own columns, as VARCHAR(255).
CREATE OR REPLACE PROCEDURE trdg_rows_tmp(IN p_tbl VARCHAR(64), IN p_cols TEXT, IN p_rows LONGTEXT)
BEGIN
    IF p_cols = '' THEN
        SET p_cols = CONCAT(REPLACE(SUBSTRING_INDEX(SUBSTRING(p_rows, LOCATE('(', p_rows) + 1), ')', 1), ',', ' VARCHAR(255),'), ' VARCHAR(255)');
    END IF;
    CALL trdg_exec(CONCAT('DROP TEMPORARY TABLE IF EXISTS ', p_tbl));
    CALL trdg_exec(CONCAT('CREATE TEMPORARY TABLE ', p_tbl, ' (', p_cols, ')'));
    IF TRIM(IFNULL(p_rows, '')) <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO ', p_tbl, ' ', p_rows));
    END IF;
END$$

-- Outstanding lines of approved, open p_src transactions of one customer/vendor (p_refField =
-- p_refId; p_refField '' or p_refId 0 = any) for the outstanding lookup of a p_tar transaction: orderId (source header id), proId,
-- lot, qty, outQty (source qty less what other p_tar transactions already took from the line).
-- p_curId / p_virDeptId 0 = any; p_sourceIds limits the headers; p_gp 1 = the p_tar's "load group company": those
-- of every member of p_refId's group (get_group_cli's clients) too.
CREATE OR REPLACE PROCEDURE trdg_lookup_out(IN p_src VARCHAR(50), IN p_tar VARCHAR(50), IN p_beId BIGINT,
    IN p_refField VARCHAR(20), IN p_refId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT, IN p_tranId BIGINT,
    IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    DECLARE v_top BIGINT DEFAULT 0;
    IF p_gp = 1 AND p_refField <> '' AND p_refId > 0 THEN
        SELECT IFNULL(MAX(t.topCliId), 0) INTO v_top FROM clitree t
         WHERE t.type = LEFT(p_refField, 3) AND (t.cliId = p_refId OR t.topCliId = p_refId)
           AND NOT EXISTS (SELECT 1 FROM clitree u WHERE u.type = t.type AND u.cliId = t.topCliId);
    END IF;
    CALL trdg_exec(CONCAT(
        'SELECT t.hId AS orderId, t.proId, t.lot, m.code AS orderCode, t.qty, t.qty - IFNULL(u.qty, 0) AS outQty',
        ' FROM ', trdg_module_table(p_src, 'footer'), ' t JOIN ', trdg_module_table(p_src, 'main'), ' m ON m.id = t.hId',
        ' LEFT JOIN (SELECT sourceId, proId, sourceLot, SUM(', trdg_took_qty(p_src, trdg_module_table(p_tar, 'footer')),
        ') AS qty FROM ', trdg_takers(p_src, p_tar), ' WHERE sourceType = ', QUOTE(p_src), ' AND hId <> ', p_tranId, ' GROUP BY sourceId, proId, sourceLot) u',
        ' ON u.sourceId = t.hId AND u.proId = t.proId AND u.sourceLot = t.lot',
        ' WHERE m.beId = ', p_beId, IF(p_refField = '' OR p_refId = 0, '', CONCAT(' AND (m.', p_refField, ' = ', p_refId,
            IF(v_top = 0, '', CONCAT(' OR m.', p_refField, ' = ', v_top, ' OR m.', p_refField, ' IN (SELECT cliId FROM clitree WHERE type = ',
                QUOTE(LEFT(p_refField, 3)), ' AND topCliId = ', v_top, ')')), ')')),
        ' AND (', p_curId, ' = 0 OR m.curId = ', p_curId, ') AND (', p_virDeptId, ' = 0 OR m.virDeptId = ', p_virDeptId, ')',
        ' AND m.status = ''Y'' AND m.completed = 0 AND m.expired = 0 AND m.tDate <= ', QUOTE(p_tDate),
        ' AND (', QUOTE(IFNULL(p_sourceIds, '')), ' = '''' OR FIND_IN_SET(t.hId, ', QUOTE(IFNULL(p_sourceIds, '')), '))',
        ' AND t.qty - IFNULL(u.qty, 0) > 0 ORDER BY t.hId, t.itemNo'));
END$$

-- Outstanding sales-order lines for a delivery note's source lookup (OutstandingUtil: orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_dnso(IN p_beId BIGINT, IN p_cusId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('oldso', p_module, p_beId, 'cusId', p_cusId, p_curId, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding purchase-order lines for a sales order's source lookup (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_sopo(IN p_beId BIGINT, IN p_cusId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('po', p_module, p_beId, 'cusId', p_cusId, 0, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding sales-order lines for an advance shipping notice (out) of the customer (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_asoso(IN p_beId BIGINT, IN p_cusId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('oldso', p_module, p_beId, 'cusId', p_cusId, 0, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding sales-order lines for a sales invoice (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_arso(IN p_beId BIGINT, IN p_cusId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('oldso', p_module, p_beId, 'cusId', p_cusId, p_curId, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding delivery-note lines for a sales invoice (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_ardn(IN p_beId BIGINT, IN p_cusId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('dn', p_module, p_beId, 'cusId', p_cusId, p_curId, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding purchase-order lines for a goods receipt (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_anpo(IN p_beId BIGINT, IN p_venId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('po', p_module, p_beId, 'venId', p_venId, p_curId, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding sales-order lines for a purchase order (orderId, proId, lot); p_venId is the PO's vendor
-- and does not filter the sales orders.
CREATE OR REPLACE PROCEDURE get_lookup_poso(IN p_beId BIGINT, IN p_venId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('oldso', p_module, p_beId, '', 0, 0, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding purchase-order lines for an advance shipping notice (in) of the vendor (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_asipo(IN p_beId BIGINT, IN p_venId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('po', p_module, p_beId, 'venId', p_venId, 0, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding purchase-order lines for a purchase invoice (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_appo(IN p_beId BIGINT, IN p_venId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('po', p_module, p_beId, 'venId', p_venId, p_curId, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Outstanding goods-receipt lines for a purchase invoice (orderId, proId, lot).
CREATE OR REPLACE PROCEDURE get_lookup_apan(IN p_beId BIGINT, IN p_venId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_module VARCHAR(50), IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_sourceIds TEXT, IN p_gp INT)
BEGIN
    CALL trdg_lookup_out('an', p_module, p_beId, 'venId', p_venId, p_curId, p_virDeptId, p_tranId, p_tDate, p_sourceIds, p_gp);
END$$

-- Quantity p_qty of a line in unit (price row) p_from, in unit p_to: what a follower line took of its source line, in the
-- source's unit (p_qty as it is where either unit is not found).
CREATE OR REPLACE FUNCTION trdg_unit_qty(p_qty DECIMAL(24,8), p_from BIGINT, p_to BIGINT) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE v_n DECIMAL(30,8) DEFAULT 0;
    DECLARE v_d DECIMAL(30,8) DEFAULT 0;
    IF p_from = p_to THEN
        RETURN p_qty;
    END IF;
    SELECT IFNULL(MAX(f.ratioN * t.ratioD), 0), IFNULL(MAX(f.ratioD * t.ratioN), 0) INTO v_n, v_d
      FROM price f, price t WHERE f.id = p_from AND t.id = p_to;
    RETURN IF(v_n > 0 AND v_d > 0, ROUND(p_qty * v_n / v_d, 8), p_qty);
END$$

-- The select text of what a follower line (alias f of table p_tarFoot) took of its p_src source line, in the source
-- line's unit (trdg_unit_qty).
CREATE OR REPLACE FUNCTION trdg_took_qty(p_src VARCHAR(50), p_tarFoot VARCHAR(64)) RETURNS TEXT READS SQL DATA
BEGIN
    RETURN CONCAT('trdg_unit_qty(f.qty, ', trdg_col(p_tarFoot, 'f', 'unitId', '0'), ', (SELECT ',
        trdg_col(trdg_module_table(p_src, 'footer'), 's', 'unitId', '0'), ' FROM ', trdg_module_table(p_src, 'footer'),
        ' s WHERE s.hId = f.sourceId AND s.proId = f.proId AND s.lot = f.sourceLot LIMIT 1))');
END$$

-- What p_tar's lines (delivery notes from a notice out, GRNs from a notice in) took of notice p_hId's lines of product
-- p_proId and lot p_lot, in unit p_unit.
CREATE OR REPLACE FUNCTION trdg_asn_took(p_tar VARCHAR(50), p_hId BIGINT, p_proId BIGINT, p_lot VARCHAR(255), p_unit BIGINT) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    RETURN IFNULL(CASE p_tar
        WHEN 'dn' THEN (SELECT SUM(trdg_unit_qty(qty, unitId, p_unit)) FROM dnt WHERE sourceType = 'aso' AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot)
        WHEN 'an' THEN (SELECT SUM(trdg_unit_qty(qty, unitId, p_unit)) FROM ant WHERE sourceType = 'asi' AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot)
        END, 0);
END$$

-- The lines of p_tar that take from p_src's lines, as the table f (sourceType, sourceId, sourceLot, proId, hId, qty, unitId,
-- dualQty): a GRN's or purchase invoice's line loaded from a notice in takes from the purchase order that the notice line
-- came from (poId / poLot), a delivery note's or sales invoice's line from a notice out from its sales order (soId / soLot);
-- what an open notice's line still holds of the order line (not yet delivered / received by p_tar's lines) comes as a
-- delivery note's / GRN's line of hId -1.
CREATE OR REPLACE FUNCTION trdg_takers(p_src VARCHAR(50), p_tar VARCHAR(50)) RETURNS TEXT READS SQL DATA
BEGIN
    DECLARE v_asn VARCHAR(10) DEFAULT IF(p_src = 'po' AND p_tar IN ('an', 'pi'), 'asi', IF(p_src = 'oldso' AND p_tar IN ('dn', 'siso'), 'aso', ''));
    DECLARE v_ref VARCHAR(10) DEFAULT IF(p_src = 'po', 'po', 'so');
    IF v_asn = '' THEN
        -- a notice's line loaded from the order takes only what delivery notes / GRNs did not take straight from it
        RETURN IF(p_src = 'oldso' AND p_tar = 'aso' OR p_src = 'po' AND p_tar = 'asi', CONCAT('(SELECT hId, proId, qty, unitId, dualQty,',
            ' sourceType, sourceId, sourceLot FROM ', p_tar, 't UNION ALL SELECT -1, proId, qty, unitId, dualQty, sourceType, sourceId, sourceLot FROM ',
            IF(p_tar = 'aso', 'dnt', 'ant'), ' WHERE sourceType = ', QUOTE(p_src), ') f'), CONCAT(trdg_module_table(p_tar, 'footer'), ' f'));
    END IF;
    RETURN CONCAT('(SELECT hId, proId, qty, unitId, dualQty, ', QUOTE(p_src), ' AS sourceType, IF(sourceType = ', QUOTE(v_asn), ', ',
        v_ref, 'Id, sourceId) AS sourceId, IF(sourceType = ', QUOTE(v_asn), ', ', v_ref, 'Lot, sourceLot) AS sourceLot FROM ',
        trdg_module_table(p_tar, 'footer'), ' WHERE sourceType = ', QUOTE(p_src), ' OR sourceType = ', QUOTE(v_asn), ' AND ', v_ref, 'Id <> 0',
        IF(p_tar IN ('siso', 'pi'), ') f', CONCAT(' UNION ALL SELECT -1, proId, held, unitId, IF(qty = 0, 0, dualQty * held / qty), sourceType, sourceId, sourceLot FROM (SELECT a.*,',
        ' GREATEST(a.qty - trdg_asn_took(', QUOTE(p_tar), ', a.hId, a.proId, a.lot, a.unitId), 0) AS held FROM ', v_asn, 't a JOIN main', v_asn,
        ' m ON m.id = a.hId WHERE m.completed = 0 AND m.expired = 0 AND a.sourceType = ', QUOTE(p_src), ') a) f')));
END$$

-- Outstanding quantity of a source line for the flows whose outstanding lookup has no slave query
-- (TradeOutstrandingHelper.getOutStandingSql, the source and line lookups of TradeModuleBean): the quantity of
-- p_src transaction p_hId's lines of product p_proId and lot p_lot, less what the p_module lines other than
-- transaction p_tranId's took from it (through a notice too, by its poId / soId: trdg_takers), in the source line's unit.
CREATE OR REPLACE FUNCTION calc_outstand(p_beId BIGINT, p_module VARCHAR(50), p_tranId BIGINT, p_src VARCHAR(50),
    p_hId BIGINT, p_proId BIGINT, p_lot VARCHAR(255)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE v_qty DECIMAL(24,8) DEFAULT 0;
    DECLARE v_used DECIMAL(24,8) DEFAULT 0;
    DECLARE v_unit BIGINT DEFAULT 0;
    CASE p_src
    WHEN 'oldqu' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM qut WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'oldso' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM sot WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'dn' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM dnt WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'siso' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM art WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'qc' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM qct WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'aso' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM asot WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'po' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM pot WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'an' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM ant WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'vqu' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM vqut WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'pi' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM apt WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'asi' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM asit WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    WHEN 'defstkreg' THEN SELECT IFNULL(SUM(qty), 0), MIN(unitId) INTO v_qty, v_unit FROM defstkregt WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    ELSE SET v_qty = 0;
    END CASE;
    CASE p_module
    WHEN 'oldso' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM sot
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId;
    WHEN 'sret' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM srett
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId;
    WHEN 'pret' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM prett
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId;
    WHEN 'asi' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM (SELECT qty, unitId FROM asit
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId
         UNION ALL SELECT qty, unitId FROM ant WHERE p_src = 'po' AND sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot) x;
    WHEN 'aso' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM (SELECT qty, unitId FROM asot
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId
         UNION ALL SELECT qty, unitId FROM dnt WHERE p_src = 'oldso' AND sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot) x;
    WHEN 'exstkin' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM exstkint
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId;
    WHEN 'dn' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM dnt
         WHERE (sourceType = p_src AND sourceId = p_hId AND sourceLot = p_lot
             OR p_src = 'oldso' AND sourceType = 'aso' AND soId = p_hId AND soLot = p_lot) AND proId = p_proId AND hId <> p_tranId;
    WHEN 'siso' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM art
         WHERE (sourceType = p_src AND sourceId = p_hId AND sourceLot = p_lot
             OR p_src = 'oldso' AND sourceType = 'aso' AND soId = p_hId AND soLot = p_lot) AND proId = p_proId AND hId <> p_tranId;
    WHEN 'pi' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM apt
         WHERE (sourceType = p_src AND sourceId = p_hId AND sourceLot = p_lot
             OR p_src = 'po' AND sourceType = 'asi' AND poId = p_hId AND poLot = p_lot) AND proId = p_proId AND hId <> p_tranId;
    WHEN 'po' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM pot
         WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND hId <> p_tranId;
    WHEN 'an' THEN SELECT IFNULL(SUM(trdg_unit_qty(qty, unitId, v_unit)), 0) INTO v_used FROM ant
         WHERE (sourceType = p_src AND sourceId = p_hId AND sourceLot = p_lot
             OR p_src = 'po' AND sourceType = 'asi' AND poId = p_hId AND poLot = p_lot) AND proId = p_proId AND hId <> p_tranId;
    ELSE SET v_used = 0;
    END CASE;
    -- what open notices' lines still hold of an order line (trdg_takers) is not there to deliver / receive straight
    IF p_src = 'oldso' AND p_module = 'dn' THEN
        SELECT v_used + IFNULL(SUM(trdg_unit_qty(GREATEST(a.qty - trdg_asn_took(p_module, a.hId, a.proId, a.lot, a.unitId), 0), a.unitId, v_unit)), 0)
          INTO v_used FROM asot a JOIN mainaso m ON m.id = a.hId
         WHERE m.completed = 0 AND m.expired = 0 AND a.sourceType = p_src AND a.sourceId = p_hId AND a.proId = p_proId AND a.sourceLot = p_lot;
    ELSEIF p_src = 'po' AND p_module = 'an' THEN
        SELECT v_used + IFNULL(SUM(trdg_unit_qty(GREATEST(a.qty - trdg_asn_took(p_module, a.hId, a.proId, a.lot, a.unitId), 0), a.unitId, v_unit)), 0)
          INTO v_used FROM asit a JOIN mainasi m ON m.id = a.hId
         WHERE m.completed = 0 AND m.expired = 0 AND a.sourceType = p_src AND a.sourceId = p_hId AND a.proId = p_proId AND a.sourceLot = p_lot;
    END IF;
    -- a registered defective line is taken by recoveries and write-offs together
    IF p_module IN ('ru', 'dstn') THEN
        SELECT IFNULL(SUM(qty), 0) INTO v_used FROM (
            SELECT trdg_unit_qty(qty, unitId, v_unit) AS qty FROM rut WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot
               AND NOT (p_module = 'ru' AND hId = p_tranId)
            UNION ALL
            SELECT trdg_unit_qty(qty, unitId, v_unit) FROM dstnt WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot
               AND NOT (p_module = 'dstn' AND hId = p_tranId)) x;
    END IF;
    -- a return takes a notice's negative line (goods coming back) as a positive quantity: what is left is the line's size
    IF p_src = 'aso' AND p_module = 'sret' OR p_src = 'asi' AND p_module = 'pret' THEN
        RETURN -v_qty - v_used;
    END IF;
    RETURN v_qty - v_used;
END$$

-- Result set of table p_table's rows matching p_where (alias x), or an empty result set when the
-- module has no such table or the table lacks the key column p_where uses (hId, or footerKey for
-- lot rows), so that callers reading result sets by position stay aligned.
-- A source's lot lines with the header they belong to and their unit's and dual unit's ratios, which
-- LotnoUtil.reCalcLotnoInfo reads (1 where the line names none).
CREATE OR REPLACE FUNCTION trdg_lot_ratios(p_table VARCHAR(64)) RETURNS TEXT READS SQL DATA
BEGIN
    RETURN CONCAT(', x.hId AS orderId',
        ', IFNULL((SELECT NULLIF(p.ratioN, 0) FROM price p WHERE p.id = ', trdg_col(p_table, 'x', 'unitId', '0'), '), 1) AS ratioN',
        ', IFNULL((SELECT NULLIF(p.ratioD, 0) FROM price p WHERE p.id = ', trdg_col(p_table, 'x', 'unitId', '0'), '), 1) AS ratioD',
        ', IFNULL((SELECT NULLIF(u.ratioN, 0) FROM produalunit u WHERE u.id = ', trdg_col(p_table, 'x', 'dualUnitId', '0'), '), 1) AS dualRatioN',
        ', IFNULL((SELECT NULLIF(u.ratioD, 0) FROM produalunit u WHERE u.id = ', trdg_col(p_table, 'x', 'dualUnitId', '0'), '), 1) AS dualRatioD');
END$$

-- A source's discounts as the loading beans read them (CommonEJB.wsLoadDisc): the account as id, with its code and
-- description, and the row's own id as discId.
CREATE OR REPLACE PROCEDURE trdg_emit_disc(IN p_table VARCHAR(64), IN p_where TEXT)
BEGIN
    IF trdg_has_table(p_table) THEN
        CALL trdg_exec(CONCAT('SELECT x.id AS discId, x.accId AS id, x.accDesc, x.c_d, ', trdg_col(p_table, 'x', 'discRate', '0'),
               ' AS discRate, x.amt, b.code, b.desc, x.hId AS orderId FROM ', p_table, ' x, chacc b WHERE x.accId = b.id AND ', p_where));
    ELSE
        SELECT 0 AS id, 0 AS hId LIMIT 0;
    END IF;
END$$

CREATE OR REPLACE PROCEDURE trdg_emit(IN p_table VARCHAR(64), IN p_where TEXT, IN p_extra TEXT)
BEGIN
    IF (SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = p_table
           AND (column_name = 'hId' AND p_where LIKE '%x.hId%' OR column_name = 'footerKey' AND p_where LIKE '%x.footerKey%'
                OR column_name = 'id' AND p_where LIKE 'x.id %'))
       = (p_where LIKE '%x.hId%') + (p_where LIKE '%x.footerKey%') + (p_where LIKE 'x.id %') AND trdg_has_table(p_table) THEN
        CALL trdg_exec(CONCAT('SELECT x.*', IFNULL(p_extra, ''), ' FROM ', p_table, ' x WHERE ', p_where));
    ELSE
        SELECT 0 AS id, 0 AS hId LIMIT 0;
    END IF;
END$$

-- What the p_tar lines other than p_tranId's took of the lots of their p_src source lines, as negative lot rows under
-- the source line's (hId, footerKey), to follow a source's lot rows in a union: a taker's lot rows, else the lot its
-- line holds (p_ext: further columns of the taker's line). LotnoUtil.reCalcLotnoInfo takes them off the source's lots.
-- A register's lots are taken by its recoveries and write-offs together, as trdg_load_footer counts its lines.
CREATE OR REPLACE FUNCTION trdg_lot_taken(p_src VARCHAR(50), p_tar VARCHAR(50), p_tranId BIGINT, p_ext TEXT) RETURNS TEXT READS SQL DATA
BEGIN
    DECLARE tars VARCHAR(100) DEFAULT IF(p_src = 'defstkreg' AND p_tar IN ('ru', 'dstn'), 'ru,dstn', p_tar);
    DECLARE tar VARCHAR(50);
    DECLARE tarFoot VARCHAR(64);
    DECLARE tarLot VARCHAR(64);
    DECLARE tarJoin TEXT;
    DECLARE taken TEXT DEFAULT '';
    WHILE tars <> '' DO
        SET tar = SUBSTRING_INDEX(tars, ',', 1), tars = SUBSTRING(tars, LENGTH(tar) + 2);
        SET tarFoot = trdg_module_table(tar, 'footer'), tarLot = trdg_module_table(tar, 'lot');
        SET tarJoin = CONCAT(' FROM ', trdg_module_table(p_src, 'footer'), ' t JOIN ', tarFoot, ' f ON f.sourceType = ',
            QUOTE(p_src), ' AND f.sourceId = t.hId AND f.proId = t.proId AND f.sourceLot = t.lot AND f.hId <> ', IF(tar = p_tar, IFNULL(p_tranId, 0), 0));
        IF trdg_col(tarFoot, 'f', 'lotNoId', '') <> '' AND trdg_col(tarFoot, 'f', 'sourceLot', '') <> '' THEN
            SET taken = CONCAT(taken, ' UNION ALL SELECT f.id, t.hId, t.footerKey, f.proId, f.locId, f.unitId, f.lotNoId, f.lotno, -f.qty, -f.dualQty, f.dualUnitId',
                p_ext, tarJoin, ' WHERE f.lotNoId <> 0', IF(trdg_col(tarLot, 'l', 'qty', '') = '', '', CONCAT(' AND NOT EXISTS (SELECT 1 FROM ', tarLot,
                ' l WHERE l.hId = f.hId AND l.footerKey = f.footerKey) UNION ALL SELECT l.id, t.hId, t.footerKey, l.proId, l.locId, l.unitId, l.lotNoId,',
                ' l.lotno, -l.qty, -l.dualQty, l.dualUnitId', p_ext, tarJoin, ' JOIN ', tarLot, ' l ON l.hId = f.hId AND l.footerKey = f.footerKey')));
        END IF;
    END WHILE;
    RETURN taken;
END$$

-- The ratios of the unit and dual unit of the p_foot line that a lot row (alias x) belongs to, which
-- TradeBeanUtil.assignedLotnoInfo converts a lot's balance with where earlier takers used another unit (unitChanged).
CREATE OR REPLACE FUNCTION trdg_lot_fratios(p_foot VARCHAR(64)) RETURNS TEXT READS SQL DATA
BEGIN
    DECLARE f TEXT DEFAULT CONCAT(' FROM ', p_foot, ' f JOIN price p ON p.id = ', trdg_col(p_foot, 'f', 'unitId', '0'),
        ' WHERE f.hId = x.hId AND f.footerKey = x.footerKey LIMIT 1), 1)');
    DECLARE d TEXT DEFAULT CONCAT(' FROM ', p_foot, ' f JOIN produalunit u ON u.id = ', trdg_col(p_foot, 'f', 'dualUnitId', '0'),
        ' WHERE f.hId = x.hId AND f.footerKey = x.footerKey LIMIT 1), 1)');
    IF NOT trdg_has_table(p_foot) THEN
        RETURN '';
    END IF;
    RETURN CONCAT(', IFNULL((SELECT NULLIF(p.ratioN, 0)', f, ' AS fRatioN, IFNULL((SELECT NULLIF(p.ratioD, 0)', f, ' AS fRatioD',
        ', IFNULL((SELECT NULLIF(u.ratioN, 0)', d, ' AS fDualRatioN, IFNULL((SELECT NULLIF(u.ratioD, 0)', d, ' AS fDualRatioD');
END$$

-- A source's lot rows of the picked lines (p_where, alias x) with their units' ratios: its lot table's, or, where it
-- keeps each line's lot on the line itself (no lot rows), the lines that hold a lot, in the lot rows' form. An invoice
-- whose lines hold no lot gives, as its lines' (hId, footerKey), those of the delivery note / GRN lines they were loaded
-- from (that note's lot rows, else the lot its line holds): an invoice loaded from a note moves no stock of its own.
-- What p_tar transactions other than p_tranId took of each lot follows as negative rows (trdg_lot_taken), the rows in
-- the order that LotnoUtil.reCalcLotnoInfo reads; p_neg '-' gives a notice's negative lines (taken by a return) positive.
CREATE OR REPLACE PROCEDURE trdg_emit_lot(IN p_src VARCHAR(50), IN p_where TEXT, IN p_tar VARCHAR(50), IN p_tranId BIGINT, IN p_neg VARCHAR(1))
BEGIN
    DECLARE ord TEXT DEFAULT ' ORDER BY x.hId, x.footerKey, x.proId, x.lotNoId, x.id';
    DECLARE lot VARCHAR(64) DEFAULT trdg_module_table(p_src, 'lot');
    DECLARE foot VARCHAR(64) DEFAULT trdg_module_table(p_src, 'footer');
    DECLARE note VARCHAR(10) DEFAULT CASE p_src WHEN 'siso' THEN 'dn' WHEN 'pi' THEN 'an' ELSE '' END;
    DECLARE noteJoin TEXT DEFAULT CONCAT(' FROM ', foot, ' i JOIN ', trdg_module_table(note, 'footer'),
        ' n ON n.hId = i.sourceId AND n.lot = i.sourceLot AND n.proId = i.proId');
    SET @trdg_lots = 0;
    IF trdg_has_table(lot) THEN
        CALL trdg_exec(CONCAT('SELECT COUNT(*) INTO @trdg_lots FROM ', lot, ' x WHERE ', p_where));
    END IF;
    IF @trdg_lots = 0 AND note <> '' THEN
        CALL trdg_exec(CONCAT('SELECT COUNT(*) INTO @trdg_note FROM ', foot, ' x WHERE ', p_where, ' AND x.lotNoId <> 0'));
    END IF;
    IF @trdg_lots = 0 AND note <> '' AND @trdg_note = 0 THEN
        CALL trdg_exec(CONCAT('SELECT x.*', trdg_lot_ratios(trdg_module_table(note, 'lot')), trdg_lot_fratios(foot), ' FROM (SELECT l.id, i.hId, i.footerKey,',
            ' l.proId, l.locId, l.unitId, l.lotNoId, l.lotno, l.qty, l.dualQty, l.dualUnitId', noteJoin, ' JOIN ',
            trdg_module_table(note, 'lot'), ' l ON l.hId = n.hId AND l.footerKey = n.footerKey WHERE i.sourceType = ', QUOTE(note),
            ' UNION ALL SELECT n.id, i.hId, i.footerKey, n.proId, n.locId, n.unitId, n.lotNoId, n.lotno, n.qty, n.dualQty, n.dualUnitId',
            noteJoin, ' WHERE i.sourceType = ', QUOTE(note), ' AND n.lotNoId <> 0 AND NOT EXISTS (SELECT 1 FROM ',
            trdg_module_table(note, 'lot'), ' l WHERE l.hId = n.hId AND l.footerKey = n.footerKey)', trdg_lot_taken(p_src, p_tar, p_tranId, ''),
            ') x WHERE ', p_where, ord));
    ELSEIF @trdg_lots = 0 AND trdg_col(foot, 'x', 'lotNoId', '') <> '' THEN
        CALL trdg_exec(CONCAT('SELECT x.*', trdg_lot_ratios(foot), trdg_lot_fratios(foot), ' FROM (SELECT x.id, x.hId, x.footerKey, x.proId, x.locId, x.unitId, x.lotNoId, x.lotno, ',
            p_neg, 'x.qty AS qty, ', p_neg, trdg_col(foot, 'x', 'dualQty', '0'), ' AS dualQty, ', trdg_col(foot, 'x', 'dualUnitId', '0'), ' AS dualUnitId, ',
            trdg_col(foot, 'x', 'lotnoLot', ''''''), ' AS lotnoLot, ', trdg_col(foot, 'x', 'lotnoExpDate', 'NULL'), ' AS lotnoExpDate',
            ' FROM ', foot, ' x WHERE x.lotNoId <> 0', trdg_lot_taken(p_src, p_tar, p_tranId, ', f.lotnoLot, f.lotnoExpDate'), ') x WHERE ', p_where, ord));
    ELSEIF trdg_lot_taken(p_src, p_tar, p_tranId, '') = '' OR trdg_col(lot, 'x', 'qty', '') = '' THEN
        CALL trdg_emit(lot, p_where, CONCAT(trdg_lot_ratios(lot), trdg_lot_fratios(foot)));
    ELSE
        CALL trdg_exec(CONCAT('SELECT x.*', trdg_lot_ratios(lot), trdg_lot_fratios(foot), ' FROM (SELECT id, hId, footerKey, proId, locId, unitId, lotNoId, lotno, qty,',
            ' dualQty, dualUnitId FROM ', lot, trdg_lot_taken(p_src, p_tar, p_tranId, ''), ') x WHERE ', p_where, ord));
    END IF;
END$$

-- Loads the footer lines of p_src transactions picked in a footer lookup (p_proInfo: orderId,
-- proId, lot) into a p_tar transaction (p_tranId). Result sets, by p_layout:
--   'sales': rows, disc, rem, main, lot, process footer, material footer, photo
--   'pur'  : rows, disc, rem, main, lot, photo (po) or the remarks of the source's POs (rempo)
--   'qc'   : rows, main, lot, rem, disc, remarks of the source's PO/SO (rempo/remso), the remarks
--            sets carrying remTableName
-- each set's rows carry orderId, the source transaction they belong to (the headers' id, the others' hId);
-- rows are the source lines with orderId, st_id (their product), orderCode, orderQty (also as <source>Qty, its amt as
-- <source>Amt, as the flow generation reads them: anQty, dnQty, soQty ...), the ratioN / ratioD of the line's unit (its
-- price row's where the line keeps 0), outQty (orderQty less what other
-- p_tar transactions took), outDualQty (the same of dualQty), outQty1 / outQty2 (its charged / free part, trdg_out_qty12), qty (outQty, or orderQty when p_loadAll = 1;
-- with p_loadAll = 0 fully used lines are left out), the source's cusId / venId, curId and rate and the
-- type of the line's location (locTypeId), the product's expiry days of the entity (expDay, expDayUnit); a quotation's
-- lines, which do not hold them, take the lot and inventory flags (useLotno, soleLotno, inventoryItem) of that product. An order's lines give no soId / poId of their own (empty there), so that
-- the loading line's soId / poId is the order's (orderId), as the loaders set it. A shipping notice's lines give the
-- notice as asnId / asnLot and the order that they were loaded from as poId / soId, which the loaders take last.
CREATE OR REPLACE PROCEDURE trdg_load_footer(IN p_src VARCHAR(50), IN p_tar VARCHAR(50), IN p_proInfo LONGTEXT,
    IN p_tranId BIGINT, IN p_loadAll INT, IN p_layout VARCHAR(10))
BEGIN
    DECLARE foot VARCHAR(64) DEFAULT trdg_module_table(p_src, 'footer');
    DECLARE cols TEXT;
    DECLARE inH TEXT DEFAULT 'x.hId IN (SELECT orderId FROM tmp_trdg_pro)';
    DECLARE inKey TEXT DEFAULT 'x.hId IN (SELECT orderId FROM tmp_trdg_pro) AND x.footerKey IN (SELECT footerKey FROM tmp_trdg_key)';
    -- a return takes a notice's negative line (goods coming back) as a positive quantity: what it took adds back to the
    -- line, whose outstanding quantity stays negative
    DECLARE took VARCHAR(2) DEFAULT IF(p_src = 'aso' AND p_tar = 'sret' OR p_src = 'asi' AND p_tar = 'pret', '+', '-');
    -- the lines that took from the source, other than p_tranId's own: a register's by recoveries and write-offs together
    DECLARE takers TEXT DEFAULT IF(p_src = 'defstkreg' AND p_tar IN ('ru', 'dstn'),
        CONCAT('(SELECT * FROM rut WHERE ', QUOTE(p_tar), ' <> ''ru'' OR hId <> ', p_tranId,
               ' UNION ALL SELECT * FROM dstnt WHERE ', QUOTE(p_tar), ' <> ''dstn'' OR hId <> ', p_tranId, ') f WHERE sourceType = ', QUOTE(p_src)),
        CONCAT(trdg_takers(p_src, p_tar), ' WHERE sourceType = ', QUOTE(p_src), ' AND hId <> ', p_tranId));
    CALL trdg_rows_tmp('tmp_trdg_pro', 'orderId BIGINT, proId BIGINT, lot VARCHAR(255)', p_proInfo);
    SELECT GROUP_CONCAT(CONCAT('t.`', column_name, '`') ORDER BY ordinal_position) INTO cols
      FROM information_schema.columns
     WHERE table_schema = DATABASE() AND table_name = foot
       AND column_name NOT IN ('qty', 'orderId', 'orderCode', 'orderQty', 'outQty', 'outDualQty', 'cusId', 'venId', 'locTypeId', 'curId', 'rate', 'ratioN', 'ratioD')
       AND NOT (p_src = 'oldso' AND column_name IN ('soId', 'soLot') OR p_src = 'po' AND column_name IN ('poId', 'poLot')
            OR p_src = 'qu' AND column_name IN ('useLotno', 'soleLotno', 'inventoryItem')
            OR p_src IN ('asi', 'aso') AND column_name IN ('asnId', 'asnLot', 'poId', 'poLot', 'soId', 'soLot'));
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_rows;
    CALL trdg_exec(CONCAT('CREATE TEMPORARY TABLE tmp_trdg_rows AS SELECT ', cols,
        ', t.hId AS orderId, t.proId AS st_id, m.code AS orderCode, t.qty AS orderQty, t.qty AS `', IF(p_src = 'oldso', 'so', p_src), 'Qty`, ',
        trdg_col(foot, 't', 'amt', '0'), ' AS `', IF(p_src = 'oldso', 'so', p_src), 'Amt`, t.qty ', took, ' IFNULL(u.qty, 0) AS outQty,',
        ' IFNULL(NULLIF(', trdg_col(foot, 't', 'ratioN', '0'), ', 0), IFNULL((SELECT NULLIF(pr.ratioN, 0) FROM price pr WHERE pr.id = ', trdg_col(foot, 't', 'unitId', '0'), '), 1)) AS ratioN,',
        ' IFNULL(NULLIF(', trdg_col(foot, 't', 'ratioD', '0'), ', 0), IFNULL((SELECT NULLIF(pr.ratioD, 0) FROM price pr WHERE pr.id = ', trdg_col(foot, 't', 'unitId', '0'), '), 1)) AS ratioD,',
        ' IF(', p_loadAll, ' = 1, t.qty, t.qty ', took, ' IFNULL(u.qty, 0)) AS qty, ',
        trdg_col(foot, 't', 'dualQty', '0'), ' ', took, ' IFNULL(u.dualQty, 0) AS outDualQty, ',
        trdg_col(trdg_module_table(p_src, 'main'), 'm', 'cusId', '0'), ' AS cusId, ',
        trdg_col(trdg_module_table(p_src, 'main'), 'm', 'venId', '0'), ' AS venId, IFNULL(l.locTypeId, 0) AS locTypeId,',
        ' m.curId, ', trdg_col(trdg_module_table(p_src, 'main'), 'm', 'rate', '1'), ' AS rate,',
        ' IFNULL(c.expDay, 0) AS expDay, IFNULL(c.expDayUnit, '''') AS expDayUnit',
        IF(p_src = 'qu', ', IFNULL(c.useLotno, 0) AS useLotno, IFNULL(c.soleLotno, 0) AS soleLotno, IFNULL(c.inventoryItem, 0) AS inventoryItem', ''),
        IF(p_src IN ('asi', 'aso'), CONCAT(', t.hId AS asnId, t.lot AS asnLot',
           ', IF(t.sourceType = ''po'', t.sourceId, t.poId) AS poId, IF(t.sourceType = ''po'', t.sourceLot, t.poLot) AS poLot',
           ', IF(t.sourceType = ''oldso'', t.sourceId, t.soId) AS soId, IF(t.sourceType = ''oldso'', t.sourceLot, t.soLot) AS soLot'), ''),
        trdg_pack_cols(foot, 't', trdg_module_table(p_src, 'main'), 'm'),
        trdg_out_qty12(foot, 't', p_src, trdg_module_table(p_tar, 'footer'), p_tranId, took, CONCAT('(t.qty ', took, ' IFNULL(u.qty, 0))')),
        ' FROM ', foot, ' t JOIN ', trdg_module_table(p_src, 'main'), ' m ON m.id = t.hId',
        ' JOIN tmp_trdg_pro p ON p.orderId = t.hId AND p.proId = t.proId AND p.lot = t.lot',
        ' LEFT JOIN loc l ON l.id = ', trdg_col(foot, 't', 'locId', '0'),
        ' LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = t.proId AND c2.beId = ',
        trdg_col(trdg_module_table(p_src, 'main'), 'm', 'beId', '0'), ' ORDER BY c2.id LIMIT 1)',
        IF(IFNULL(p_tar, '') = '' OR NOT trdg_has_table(trdg_module_table(p_tar, 'footer')),
           ' LEFT JOIN (SELECT 0 AS sourceId, 0 AS proId, '''' AS sourceLot, 0 AS qty, 0 AS dualQty) u ON 1 = 0',
           CONCAT(' LEFT JOIN (SELECT sourceId, proId, sourceLot, SUM(', trdg_took_qty(p_src, trdg_module_table(p_tar, 'footer')), ') AS qty, SUM(',
                  trdg_col(trdg_module_table(p_tar, 'footer'), 'f', 'dualQty', '0'), ') AS dualQty FROM ',
                  takers, ' GROUP BY sourceId, proId, sourceLot) u ON u.sourceId = t.hId AND u.proId = t.proId AND u.sourceLot = t.lot')),
        ' WHERE ', p_loadAll, ' = 1 OR ', IF(took = '+', '-(t.qty + IFNULL(u.qty, 0))', 't.qty - IFNULL(u.qty, 0)'), ' > 0 ORDER BY t.hId, t.itemNo'));
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_key;
    CREATE TEMPORARY TABLE tmp_trdg_key AS SELECT DISTINCT footerKey FROM tmp_trdg_rows;
    SELECT * FROM tmp_trdg_rows;
    IF p_layout = 'qc' THEN
        -- the header's contact by name (manCode) too: a notice out's of the customer's contacts, another's of the vendor's
        CALL trdg_emit(trdg_module_table(p_src, 'main'), 'x.id IN (SELECT orderId FROM tmp_trdg_pro)',
            CONCAT(', x.id AS orderId, IFNULL((SELECT c.man FROM ', IF(p_src = 'aso', 'cust', 'vent'), ' c WHERE c.id = ',
                   trdg_col(trdg_module_table(p_src, 'main'), 'x', 'manId', '0'), '), '''') AS manCode'));
        CALL trdg_emit_lot(p_src, inKey, p_tar, p_tranId, IF(took = '+', '-', ''));
        CALL trdg_emit(trdg_module_table(p_src, 'rem'), inH, CONCAT(', x.hId AS orderId, ', QUOTE(trdg_module_table(p_src, 'rem')), ' AS remTableName'));
        CALL trdg_emit_disc(trdg_module_table(p_src, 'disc'), inH);
        IF EXISTS(SELECT 1 FROM tmp_trdg_rows WHERE sourceType = 'oldso') THEN
            CALL trdg_emit('remso', 'x.hId IN (SELECT sourceId FROM tmp_trdg_rows WHERE sourceType = ''oldso'')', ', ''remso'' AS remTableName');
        ELSE
            CALL trdg_emit('rempo', 'x.hId IN (SELECT sourceId FROM tmp_trdg_rows WHERE sourceType = ''po'')', ', ''rempo'' AS remTableName');
        END IF;
    ELSE
        CALL trdg_emit_disc(trdg_module_table(p_src, 'disc'), inH);
        CALL trdg_emit(trdg_module_table(p_src, 'rem'), inH, ', x.hId AS orderId');
        -- the header's contact by name (manCode), which the transaction takes with the header's manId
        CALL trdg_emit(trdg_module_table(p_src, 'main'), 'x.id IN (SELECT orderId FROM tmp_trdg_pro)',
            CONCAT(', x.id AS orderId, IFNULL((SELECT c.man FROM ', IF(p_layout = 'sales', 'cust', 'vent'), ' c WHERE c.id = ',
                   trdg_col(trdg_module_table(p_src, 'main'), 'x', 'manId', '0'), '), '''') AS manCode'));
        CALL trdg_emit_lot(p_src, inKey, p_tar, p_tranId, IF(took = '+', '-', ''));
        IF p_layout = 'sales' THEN
            CALL trdg_emit(trdg_module_table(p_src, 'bompt'), inH, ', x.hId AS orderId');
            CALL trdg_emit(trdg_module_table(p_src, 'bomt'), inH, ', x.hId AS orderId');
            CALL trdg_emit(trdg_module_table(p_src, 'photo'), inH, ', x.hId AS orderId');
        ELSEIF p_src = 'po' THEN
            CALL trdg_emit('pophoto', inH, ', x.hId AS orderId');
        ELSE
            CALL trdg_emit('rempo', 'x.hId IN (SELECT sourceId FROM tmp_trdg_rows WHERE sourceType = ''po'')', '');
        END IF;
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_rows, tmp_trdg_key, tmp_trdg_pro;
END$$

-- Footer lookups (TradeQueryUtil.getSalesFooter / getPurchaseFooter / getQcFooter): the picked
-- source lines and their discounts, remarks, headers and lot rows, as trdg_load_footer lays out.
-- p_cusId / p_venId / p_curId / p_refType / p_refId / p_tDate / p_gp describe the target
-- transaction; the picked lines are already that partner's.

-- Quotation lines (qufooter).
CREATE OR REPLACE PROCEDURE get_qu(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_gp INT)
BEGIN
    CALL trdg_load_footer('qu', p_tranType, p_proInfo, p_tranId, 1, 'sales');
END$$

-- Sales-order lines (sofooter).
CREATE OR REPLACE PROCEDURE get_so(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('oldso', p_tranType, p_proInfo, p_tranId, p_loadAll, 'sales');
END$$

-- Delivery-note lines (dnfooter).
CREATE OR REPLACE PROCEDURE get_dn(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('dn', p_tranType, p_proInfo, p_tranId, p_loadAll, 'sales');
END$$

-- Sales-return lines (sretfooter).
CREATE OR REPLACE PROCEDURE get_sr(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('sret', p_tranType, p_proInfo, p_tranId, p_loadAll, 'sales');
END$$

-- Sales-invoice lines (sifooter).
CREATE OR REPLACE PROCEDURE get_si(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('siso', p_tranType, p_proInfo, p_tranId, p_loadAll, 'sales');
END$$

-- Vendor-quotation lines (vqufooter), which the purchase return loads (its flow is the one that lists vqu): what is
-- outstanding of each line, less what returns took, as its lookup offers it.
CREATE OR REPLACE PROCEDURE get_vqu(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_gp INT)
BEGIN
    CALL trdg_load_footer('vqu', 'pret', p_proInfo, 0, 0, 'pur');
END$$

-- Purchase-order lines (pofooter).
CREATE OR REPLACE PROCEDURE get_po(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('po', p_tranType, p_proInfo, p_tranId, p_loadAll, 'pur');
END$$

-- Goods-receipt lines (anfooter).
CREATE OR REPLACE PROCEDURE get_an(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('an', p_tranType, p_proInfo, p_tranId, p_loadAll, 'pur');
END$$

-- Purchase-return lines (pretfooter).
CREATE OR REPLACE PROCEDURE get_pr(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('pret', p_tranType, p_proInfo, p_tranId, p_loadAll, 'pur');
END$$

-- Purchase-invoice lines (pifooter).
CREATE OR REPLACE PROCEDURE get_pi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gp INT)
BEGIN
    CALL trdg_load_footer('pi', p_tranType, p_proInfo, p_tranId, p_loadAll, 'pur');
END$$

-- Advance-shipping-notice (in) lines (asifooter).
CREATE OR REPLACE PROCEDURE get_asi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_refType VARCHAR(20), IN p_refId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT)
BEGIN
    CALL trdg_load_footer('asi', p_tranType, p_proInfo, p_tranId, p_loadAll, 'qc');
END$$

-- Advance-shipping-notice (out) lines (asofooter).
CREATE OR REPLACE PROCEDURE get_aso(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_refType VARCHAR(20), IN p_refId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT)
BEGIN
    CALL trdg_load_footer('aso', p_tranType, p_proInfo, p_tranId, p_loadAll, 'qc');
END$$

-- Stock-exchange lines (exstkfooter).
CREATE OR REPLACE PROCEDURE get_exstk(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_tDate VARCHAR(30),
    IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT)
BEGIN
    CALL trdg_load_footer('exstk', p_tranType, p_proInfo, p_tranId, p_loadAll, 'qc');
END$$

-- Quality-check lines (qcfooter, qcfooter2); always the outstanding quantity.
CREATE OR REPLACE PROCEDURE get_qc(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_refType VARCHAR(20), IN p_refId BIGINT,
    IN p_tDate VARCHAR(30), IN p_tranId BIGINT, IN p_tranType VARCHAR(50))
BEGIN
    CALL trdg_load_footer('qc', p_tranType, p_proInfo, p_tranId, 0, 'qc');
END$$

-- Defective-stock register lines (defstkregfooter).
CREATE OR REPLACE PROCEDURE get_defstkreg(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_tDate VARCHAR(30),
    IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT)
BEGIN
    CALL trdg_load_footer('defstkreg', p_tranType, p_proInfo, p_tranId, p_loadAll, 'qc');
END$$

-- The " VALUES (...),(...)" part of MacXMLUtil row text, for inserting by position when the
-- column names vary (e.g. a product column that is not called proId).
CREATE OR REPLACE FUNCTION trdg_values_part(p_rows LONGTEXT) RETURNS LONGTEXT DETERMINISTIC
BEGIN
    RETURN IF(LOCATE(' values ', p_rows) > 0, CONCAT(' VALUES ', SUBSTRING(p_rows, LOCATE(' values ', p_rows) + 8)), '');
END$$

-- Lot number check (TradeLotnoUtil): the lot records (lotcost) other than p_lotnoId that already
-- carry this product's lot number and lot; any row means the number is taken.
CREATE OR REPLACE PROCEDURE chk_olotno(IN p_beId BIGINT, IN p_proId BIGINT, IN p_lotnoId BIGINT, IN p_lotno VARCHAR(255),
    IN p_lotnoLot VARCHAR(255))
BEGIN
    SELECT id, proId, lotno, lotnoLot, tranType, tranId, tranCode
      FROM lotcost
     WHERE beId = p_beId AND proId = p_proId AND lotno = p_lotno AND lotnoLot = p_lotnoLot AND id <> p_lotnoId;
END$$

-- Last lot (lotnoLot) used for a lot number (TradeLotnoUtil.genNewLot numbers the next one from
-- it): the highest lotnoLot of p_lotno among the saved lot records and the rows of the document
-- being saved (p_lotnoList: product, lotno, lotnoLot). With p_sole = 1 lot numbers are unique
-- across products, so every product counts. One result set, column lotnoLot.
CREATE OR REPLACE PROCEDURE get_lotno_lot(IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_code VARCHAR(255), IN p_proId BIGINT,
    IN p_lotno VARCHAR(255), IN p_lotnoLot VARCHAR(255), IN p_sole INT, IN p_lotnoList LONGTEXT)
BEGIN
    SET p_lotnoList = trdg_unquote(p_lotnoList);
    CALL trdg_rows_tmp('tmp_trdg_lotno', 'proId BIGINT, lotno VARCHAR(255), lotnoLot VARCHAR(255)', trdg_values_part(p_lotnoList));
    SELECT lotnoLot FROM (
        SELECT lotnoLot FROM lotcost
         WHERE beId = p_beId AND lotno = p_lotno AND (p_sole = 1 OR proId = p_proId) AND lotnoLot <> ''
        UNION ALL
        SELECT lotnoLot FROM tmp_trdg_lotno
         WHERE lotno = p_lotno AND (p_sole = 1 OR proId = p_proId) AND lotnoLot <> '') l
     ORDER BY LENGTH(lotnoLot) DESC, lotnoLot DESC LIMIT 1;
    DROP TEMPORARY TABLE tmp_trdg_lotno;
END$$

-- Highest serial already used in lot numbers p_prefix + serial of p_width digits + p_suffix, over
-- the saved lot records and the rows of the document being saved (p_lotnoList: product, lotno,
-- lotnoLot); column num (0 when none), the caller numbers on from num + 1.
CREATE OR REPLACE PROCEDURE getlotno_serial(IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_code VARCHAR(255), IN p_proId BIGINT,
    IN p_prefix VARCHAR(255), IN p_suffix VARCHAR(255), IN p_width INT, IN p_lotnoList LONGTEXT)
BEGIN
    SET p_lotnoList = trdg_unquote(p_lotnoList);
    CALL trdg_rows_tmp('tmp_trdg_lotno', 'proId BIGINT, lotno VARCHAR(255), lotnoLot VARCHAR(255)', trdg_values_part(p_lotnoList));
    SELECT IFNULL(MAX(CAST(SUBSTRING(lotno, CHAR_LENGTH(p_prefix) + 1, p_width) AS UNSIGNED)), 0) AS num
      FROM (SELECT lotno FROM lotcost WHERE beId = p_beId UNION ALL SELECT lotno FROM tmp_trdg_lotno) l
     WHERE CHAR_LENGTH(lotno) = CHAR_LENGTH(p_prefix) + p_width + CHAR_LENGTH(p_suffix)
       AND LEFT(lotno, CHAR_LENGTH(p_prefix)) = p_prefix AND RIGHT(lotno, CHAR_LENGTH(p_suffix)) = p_suffix
       AND SUBSTRING(lotno, CHAR_LENGTH(p_prefix) + 1, p_width) REGEXP '^[0-9]+$';
    DROP TEMPORARY TABLE tmp_trdg_lotno;
END$$

-- Lot number details (CommonEJB.getLotnoList) for the rows in p_xml (proId, lotNoId): proId,
-- lotNoId, lotno, lotnoLot, lotnoExpDate, up / curId / rate (the lot's cost) and the lot's
-- attributes (textAttrN, dateAttrN, numAttrN, lookupAttrN), with its product's useLotno, soleLotno, stkMth and
-- inventoryItem (TradeBeanUtil.assignLotnoInfo), and the ratioN / ratioD of the lot's unit (1 where it names
-- none), which assign_lotno_up reads.
CREATE OR REPLACE PROCEDURE info_lotno(IN p_beId BIGINT, IN p_uId BIGINT, IN p_xml LONGTEXT)
BEGIN
    SET p_xml = trdg_unquote(p_xml);
    CALL trdg_rows_tmp('tmp_trdg_lotno', 'proId BIGINT, lotNoId BIGINT', p_xml);
    SELECT DISTINCT l.*, l.id AS lotNoId, l.expDate AS lotnoExpDate, IFNULL(c.useLotno, 0) AS useLotno,
           IFNULL(c.soleLotno, 0) AS soleLotno, IFNULL(c.stkMth, '') AS stkMth, IFNULL(c.inventoryItem, 0) AS inventoryItem,
           IFNULL((SELECT NULLIF(p.ratioN, 0) FROM price p WHERE p.id = l.unitId), 1) AS ratioN,
           IFNULL((SELECT NULLIF(p.ratioD, 0) FROM price p WHERE p.id = l.unitId), 1) AS ratioD
      FROM tmp_trdg_lotno x JOIN lotcost l ON l.id = x.lotNoId
      LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = l.proId ORDER BY c2.beId = p_beId DESC, c2.id LIMIT 1);
    DROP TEMPORARY TABLE tmp_trdg_lotno;
END$$

-- Lot numbers created by transaction p_tranId of p_module (lotcost.tranType / tranId) that stock
-- lines of other transactions already use; transactions generated from this one (p_skipXml:
-- tarModule, tarId) do not count. Any row blocks the change.
CREATE OR REPLACE PROCEDURE check_lotno_used2(IN p_tranId BIGINT, IN p_module VARCHAR(50), IN p_skipXml LONGTEXT)
BEGIN
    SET p_skipXml = trdg_unquote(p_skipXml);
    CALL trdg_rows_tmp('tmp_trdg_skip', 'tarModule VARCHAR(50), tarId BIGINT', p_skipXml);
    SELECT l.id AS lotNoId, l.proId, l.lotno, l.lotnoLot, s.tranType, s.tranId, s.tDate, m.tranCode
      FROM lotcost l
      JOIN allstock s ON s.lotNoId = l.id AND NOT (s.tranType = p_module AND s.tranId = p_tranId)
      LEFT JOIN stockmovement m ON m.id = s.hId
     WHERE l.tranType = p_module AND l.tranId = p_tranId
       AND NOT EXISTS(SELECT 1 FROM tmp_trdg_skip k WHERE k.tarModule = s.tranType AND k.tarId = s.tranId)
     GROUP BY l.id, s.tranType, s.tranId;
    DROP TEMPORARY TABLE tmp_trdg_skip;
END$$

-- Of the lot numbers about to be deleted with transaction p_tranId (p_xml: id = lotcost id), those
-- that stock lines of other transactions use (StockChecker answers LOTNO_USED with the rows).
CREATE OR REPLACE PROCEDURE chk_speclotno_used(IN p_tranId BIGINT, IN p_module VARCHAR(50), IN p_xml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_lotno', 'id BIGINT', p_xml);
    SELECT l.id AS lotNoId, l.proId, l.lotno, l.lotnoLot, s.tranType, s.tranId, m.tranCode
      FROM tmp_trdg_lotno x
      JOIN lotcost l ON l.id = x.id
      JOIN allstock s ON s.lotNoId = l.id AND NOT (s.tranType = p_module AND s.tranId = p_tranId)
      LEFT JOIN stockmovement m ON m.id = s.hId
     GROUP BY l.id, s.tranType, s.tranId;
    DROP TEMPORARY TABLE tmp_trdg_lotno;
END$$

-- Saving the lot number settings (LotnoConfChecker): makes sure the business entity has its two
-- default lot records, the non-stock one (lotnoType 1, number p_lotnoForNS) and the product one
-- (lotnoType 2, p_lotnoForPro), renames them to the settings, and stores their ids in
-- mainlotnoconf.lotNoNSId / lotNoProId, where TradeUtil.getdefaNonLotno / getdefaProLotno read them.
CREATE OR REPLACE PROCEDURE addlotcost_defbe(IN p_beId BIGINT, IN p_lotnoForNS VARCHAR(255), IN p_lotnoForPro VARCHAR(255),
    IN p_lotFormat VARCHAR(255))
BEGIN
    INSERT INTO lotcost (beId, lotno, lotnoLot, lotnoType, tranType, createDate)
    SELECT p_beId, t.lotno, '', t.lotnoType, 'lotnoconf', NOW()
      FROM (SELECT p_lotnoForNS AS lotno, '1' AS lotnoType UNION ALL SELECT p_lotnoForPro, '2') t
     WHERE NOT EXISTS(SELECT 1 FROM lotcost l WHERE l.beId = p_beId AND l.lotnoType = t.lotnoType);
    UPDATE lotcost SET lotno = IF(lotnoType = '1', p_lotnoForNS, p_lotnoForPro), lastModifyDate = NOW()
     WHERE beId = p_beId AND lotnoType IN ('1', '2');
    UPDATE mainlotnoconf
       SET lotNoNSId = (SELECT MIN(id) FROM lotcost WHERE beId = p_beId AND lotnoType = '1'),
           lotNoProId = (SELECT MIN(id) FROM lotcost WHERE beId = p_beId AND lotnoType = '2')
     WHERE beId = p_beId;
END$$

-- Creates the lot records (lotcost) of transaction p_tranId's new lot numbers. p_xml rows: proId,
-- unitId, up, curId, rate, lotNoId, lotno, lotnoLot, expDate and the lot attributes in use; rows
-- with a lotNoId, or whose product/lotno/lotnoLot already has a record, add nothing. Returns id,
-- proId, lotno, lotnoLot of every row's record, for the caller to set lotNoId.
CREATE OR REPLACE PROCEDURE addlotcost_multi(IN p_beId BIGINT, IN p_tranId BIGINT, IN p_module VARCHAR(50), IN p_code VARCHAR(255),
    IN p_tDate VARCHAR(30), IN p_xml LONGTEXT)
BEGIN
    DECLARE cols TEXT DEFAULT SUBSTRING_INDEX(SUBSTRING(p_xml, LOCATE('(', p_xml) + 1), ')', 1);
    DECLARE lcols TEXT DEFAULT TRIM(BOTH ',' FROM REPLACE(REPLACE(CONCAT(',', cols, ','), ',`unitId`,', ','), ',`lotNoId`,', ','));
    SET p_xml = trdg_unquote(p_xml);
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_lot;
    CREATE TEMPORARY TABLE tmp_trdg_lot AS SELECT * FROM lotcost LIMIT 0;
    ALTER TABLE tmp_trdg_lot ADD lotNoId BIGINT DEFAULT 0;
    CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_lot ', p_xml));
    CALL trdg_exec(CONCAT('INSERT INTO lotcost (', lcols, ', basicUnitId, beId, tranId, tranType, tranCode, tDate, tranDate, lotnoType, createDate)',
        ' SELECT ', lcols, ', unitId, ', p_beId, ', ', p_tranId, ', ', QUOTE(p_module), ', ', QUOTE(p_code), ', ', QUOTE(p_tDate), ', ',
        QUOTE(p_tDate), ', ''0'', NOW() FROM tmp_trdg_lot x WHERE x.lotNoId = 0',
        ' AND NOT EXISTS(SELECT 1 FROM lotcost l WHERE l.beId = ', p_beId,
        ' AND l.proId = x.proId AND l.lotno = x.lotno AND l.lotnoLot = x.lotnoLot) GROUP BY x.proId, x.lotno, x.lotnoLot'));
    SELECT MIN(l.id) AS id, l.proId, l.lotno, l.lotnoLot
      FROM lotcost l
     WHERE l.beId = p_beId AND (l.proId, l.lotno, l.lotnoLot) IN (SELECT proId, lotno, lotnoLot FROM tmp_trdg_lot)
     GROUP BY l.proId, l.lotno, l.lotnoLot;
    DROP TEMPORARY TABLE tmp_trdg_lot;
END$$

-- Unit cost of lot numbers (AsbChecker / PapdEJB): for the rows of p_xml (proId, lotNoId, ...),
-- the lot record's cost: up, curId, rate and uc (up in domestic currency, up * rate).
CREATE OR REPLACE PROCEDURE get_lotcost_uc(IN p_beId BIGINT, IN p_xml LONGTEXT)
BEGIN
    SET p_xml = trdg_unquote(p_xml);
    CALL trdg_rows_tmp('tmp_trdg_lot', '', p_xml);
    SELECT DISTINCT x.*, l.up, l.curId, l.rate, ROUND(l.up * IF(l.rate = 0, 1, l.rate), 8) AS uc
      FROM tmp_trdg_lot x JOIN lotcost l ON l.id = x.lotNoId;
    DROP TEMPORARY TABLE tmp_trdg_lot;
END$$

-- Column prefix of a module's quantities in the business-rule checks (OverShip/Bill/Return/
-- ShipNote/SourceQty checkers): soQty, poQty, dnQtyApv, artQtyNApv, ...
CREATE OR REPLACE FUNCTION trdg_rule_prefix(p_module VARCHAR(50)) RETURNS VARCHAR(50) DETERMINISTIC
BEGIN
    RETURN CASE p_module WHEN 'oldso' THEN 'so' WHEN 'siso' THEN 'art' WHEN 'pi' THEN 'apt' ELSE p_module END;
END$$

-- Quantities for the over-quantity business rules of document p_recordId of module p_doc.
-- Without p_proList the document is the origin: its own lines (proId, lot) are checked against
-- what later documents took from them. With p_proList (sourceId, sourceType, sourceLot, proId)
-- the source lines the document takes from are checked, the document's own saved lines left out
-- (the checker adds its current quantities). Result sets:
--   1. per line: sourceId, sourceType, sourceLot, proId, lot, sourceCode, proCode, unitId (basic), the
--      line's basic quantity as <prefix>Qty of its module (soQty, poQty, dnQty, asoQty, ...), and for
--      each module that takes from lines (dn, an, sret, pret, art, apt, aso, asi) <prefix>QtyApv /
--      <prefix>QtyNApv, the quantities of approved / unapproved documents;
--   2. the products' units and ratios: proId, priceId, unitId, ratioN, ratioD;
--   3. the units: id, code.
CREATE OR REPLACE PROCEDURE trdg_rule_qty(IN p_doc VARCHAR(50), IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE st VARCHAR(50);
    DECLARE cols TEXT DEFAULT '';
    DECLARE cur CURSOR FOR SELECT DISTINCT sourceType FROM tmp_trdg_types;
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
    SET p_proList = trdg_unquote(p_proList);
    CALL trdg_rows_tmp('tmp_trdg_keys', 'sourceId BIGINT, sourceType VARCHAR(50), sourceLot VARCHAR(255), proId BIGINT', '');
    IF IFNULL(p_proList, '') = '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_keys SELECT DISTINCT hId, ', QUOTE(p_doc), ', lot, proId FROM ',
            trdg_module_table(p_doc, 'footer'), ' WHERE hId = ', p_recordId));
    ELSE
        CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_keys ', p_proList));
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_types, tmp_trdg_base, tmp_trdg_used;
    CREATE TEMPORARY TABLE tmp_trdg_types AS SELECT DISTINCT sourceType FROM tmp_trdg_keys WHERE sourceType <> '';
    CREATE TEMPORARY TABLE tmp_trdg_base (sourceId BIGINT, sourceType VARCHAR(50), sourceLot VARCHAR(255), proId BIGINT,
        qty DECIMAL(24,8), unitId BIGINT, sourceCode VARCHAR(255));
    CREATE TEMPORARY TABLE tmp_trdg_used (sourceId BIGINT, sourceType VARCHAR(50), sourceLot VARCHAR(255), proId BIGINT,
        tar VARCHAR(50), apv INT, qty DECIMAL(24,8));
    OPEN cur;
    types: LOOP
        FETCH cur INTO st;
        IF done THEN LEAVE types; END IF;
        IF trdg_has_table(trdg_module_table(st, 'footer')) THEN
            CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_base SELECT t.hId, ', QUOTE(st), ', t.lot, t.proId, SUM(t.qty * IFNULL(NULLIF(pu.ratioN, 0), 1) / IFNULL(NULLIF(pu.ratioD, 0), 1)), MAX(t.unitId), MAX(m.code)',
                ' FROM ', trdg_module_table(st, 'footer'), ' t JOIN ', trdg_module_table(st, 'main'), ' m ON m.id = t.hId LEFT JOIN price pu ON pu.id = t.unitId',
                ' WHERE (t.hId, t.lot, t.proId) IN (SELECT sourceId, sourceLot, proId FROM tmp_trdg_keys WHERE sourceType = ', QUOTE(st), ')',
                ' GROUP BY t.hId, t.lot, t.proId'));
            SET cols = CONCAT(cols, ', SUM(IF(k.sourceType = ', QUOTE(st), ', b.qty, 0)) AS ', trdg_rule_prefix(st), 'Qty');
        END IF;
    END LOOP;
    CLOSE cur;
    -- a delivery's / receipt's / invoice's line loaded from a notice takes from the order line it carries (soId / poId) too,
    -- but not in that notice's own check (p_doc aso / asi), where the notice's quantity stands for what goes through it
    CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_used ',
        (SELECT GROUP_CONCAT(CONCAT('SELECT t.sourceId, t.sourceType, t.sourceLot, t.proId, ', QUOTE(trdg_rule_prefix(x.m)),
                ', m.status = ''Y'', SUM(t.qty * IFNULL(NULLIF(pu.ratioN, 0), 1) / IFNULL(NULLIF(pu.ratioD, 0), 1)) FROM ',
                IF(x.m IN ('dn', 'siso', 'an', 'pi'), CONCAT('(SELECT hId, proId, qty, unitId, sourceId, sourceType, sourceLot FROM ', trdg_module_table(x.m, 'footer'),
                    IF(x.m IN ('dn', 'siso'), ' UNION ALL SELECT hId, proId, qty, unitId, soId, ''oldso'', soLot FROM ', ' UNION ALL SELECT hId, proId, qty, unitId, poId, ''po'', poLot FROM '),
                    trdg_module_table(x.m, 'footer'), IF(x.m IN ('dn', 'siso'), ' WHERE sourceType = ''aso'' AND soId <> 0', ' WHERE sourceType = ''asi'' AND poId <> 0'),
                    ' AND (sourceType, sourceId) <> (', QUOTE(p_doc), ', ', p_recordId, '))'),
                    trdg_module_table(x.m, 'footer')), ' t JOIN ', trdg_module_table(x.m, 'main'),
                ' m ON m.id = t.hId LEFT JOIN price pu ON pu.id = t.unitId WHERE (t.sourceId, t.sourceType, t.sourceLot, t.proId) IN (SELECT sourceId, sourceType, sourceLot, proId FROM tmp_trdg_keys)',
                IF(x.m = p_doc AND IFNULL(p_proList, '') <> '', CONCAT(' AND t.hId <> ', p_recordId), ''),
                ' GROUP BY t.sourceId, t.sourceType, t.sourceLot, t.proId, m.status = ''Y''') SEPARATOR ' UNION ALL ')
           FROM (SELECT 'dn' AS m UNION SELECT 'an' UNION SELECT 'sret' UNION SELECT 'pret' UNION SELECT 'siso'
                 UNION SELECT 'pi' UNION SELECT 'aso' UNION SELECT 'asi') x)));
    CALL trdg_exec(CONCAT('SELECT k.sourceId, k.sourceType, k.sourceLot, k.proId, k.sourceLot AS lot, MAX(b.sourceCode) AS sourceCode,',
        ' MAX(p.code) AS proCode, MAX(p.unitId) AS unitId', cols,
        (SELECT GROUP_CONCAT(CONCAT(', IFNULL(MAX(u.', x.m, 'Apv), 0) AS ', x.m, 'QtyApv, IFNULL(MAX(u.', x.m, 'NApv), 0) AS ', x.m, 'QtyNApv') SEPARATOR '')
           FROM (SELECT 'dn' AS m UNION SELECT 'an' UNION SELECT 'sret' UNION SELECT 'pret' UNION SELECT 'art'
                 UNION SELECT 'apt' UNION SELECT 'aso' UNION SELECT 'asi') x),
        ' FROM tmp_trdg_keys k LEFT JOIN tmp_trdg_base b ON b.sourceId = k.sourceId AND b.sourceType = k.sourceType',
        ' AND b.sourceLot = k.sourceLot AND b.proId = k.proId LEFT JOIN pro p ON p.id = k.proId LEFT JOIN (SELECT sourceId, sourceType, sourceLot, proId',
        (SELECT GROUP_CONCAT(CONCAT(', SUM(IF(tar = ''', x.m, ''' AND apv = 1, qty, 0)) AS ', x.m, 'Apv, SUM(IF(tar = ''', x.m,
                ''' AND apv = 0, qty, 0)) AS ', x.m, 'NApv') SEPARATOR '')
           FROM (SELECT 'dn' AS m UNION SELECT 'an' UNION SELECT 'sret' UNION SELECT 'pret' UNION SELECT 'art'
                 UNION SELECT 'apt' UNION SELECT 'aso' UNION SELECT 'asi') x),
        ' FROM tmp_trdg_used GROUP BY sourceId, sourceType, sourceLot, proId) u ON u.sourceId = k.sourceId AND u.sourceType = k.sourceType',
        ' AND u.sourceLot = k.sourceLot AND u.proId = k.proId GROUP BY k.sourceId, k.sourceType, k.sourceLot, k.proId'));
    SELECT p.hId AS proId, p.id AS priceId, p.unitId, p.ratioN, p.ratioD FROM price p WHERE p.hId IN (SELECT proId FROM tmp_trdg_keys);
    SELECT u.id, u.code FROM unit u WHERE u.id IN (SELECT unitId FROM pro WHERE id IN (SELECT proId FROM tmp_trdg_keys));
    DROP TEMPORARY TABLE tmp_trdg_keys, tmp_trdg_types, tmp_trdg_base, tmp_trdg_used;
END$$

-- Over-ship check of a goods receipt (OverShipChecker): the source lines it takes from, as
-- trdg_rule_qty returns them.
CREATE OR REPLACE PROCEDURE l_an_ship(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('an', p_recordId, p_proList);
END$$

-- Over-ship check of an advance shipping notice (in) from purchase orders (rule overShip(po)).
CREATE OR REPLACE PROCEDURE l_asi_ship(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('asi', p_recordId, p_proList);
END$$

-- Over-ship check of an advance shipping notice (in) from sales returns (rule overShip(sr)).
CREATE OR REPLACE PROCEDURE l_asisr_ship(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('asi', p_recordId, p_proList);
END$$

-- Over-ship check of an advance shipping notice (out) from sales orders.
CREATE OR REPLACE PROCEDURE l_aso_ship(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('aso', p_recordId, p_proList);
END$$

-- Over-source-quantity check of a defective-stock register (OverSourceQtyChecker, first result set).
CREATE OR REPLACE PROCEDURE l_defstkreg_ship(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('defstkreg', p_recordId, p_proList);
END$$

-- Over-ship-note check of a delivery note against the advance shipping notices (out) it takes from.
CREATE OR REPLACE PROCEDURE l_dn_aso(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('dn', p_recordId, p_proList);
END$$

-- Over-ship-note check of a goods receipt against the advance shipping notices (in) it takes from.
CREATE OR REPLACE PROCEDURE l_an_asi(IN p_beId BIGINT, IN p_recordId BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL trdg_rule_qty('an', p_recordId, p_proList);
END$$

-- Over-bill check of delivery note p_recordId: its lines (dnQty) against the invoices (artQty*).
CREATE OR REPLACE PROCEDURE l_dn_bill(IN p_beId BIGINT, IN p_recordId BIGINT)
BEGIN
    CALL trdg_rule_qty('dn', p_recordId, '');
END$$

-- Over-bill check of goods receipt p_recordId: its lines (anQty) against the invoices (aptQty*).
CREATE OR REPLACE PROCEDURE l_an_bill(IN p_beId BIGINT, IN p_recordId BIGINT)
BEGIN
    CALL trdg_rule_qty('an', p_recordId, '');
END$$

-- Over-return check of goods receipt p_recordId: its lines (anQty) against the returns (pretQty*).
CREATE OR REPLACE PROCEDURE l_an_return(IN p_beId BIGINT, IN p_recordId BIGINT)
BEGIN
    CALL trdg_rule_qty('an', p_recordId, '');
END$$

-- Over-ship-note check of advance shipping notice (out) p_recordId: its lines (asoQty) against the
-- delivery notes (dnQty*).
CREATE OR REPLACE PROCEDURE l_aso_dn(IN p_beId BIGINT, IN p_recordId BIGINT)
BEGIN
    CALL trdg_rule_qty('aso', p_recordId, '');
END$$

-- Over-ship-note check of advance shipping notice (in) p_recordId: its lines (asiQty) against the
-- goods receipts (anQty*).
CREATE OR REPLACE PROCEDURE l_asi_an(IN p_beId BIGINT, IN p_recordId BIGINT)
BEGIN
    CALL trdg_rule_qty('asi', p_recordId, '');
END$$

-- Stock-take duplicate check (StockTakeChecker): lines of other p_type stock takes of the same day
-- that count the same product, lot and location as p_proList (proId, lotNoId, locId): stCode,
-- proCode, locCode, lotno, proId, lotNoId, locId.
CREATE OR REPLACE PROCEDURE check_dup_st(IN p_beId BIGINT, IN p_tranId BIGINT, IN p_tDate VARCHAR(30), IN p_proList LONGTEXT,
    IN p_type VARCHAR(50))
BEGIN
    SET p_proList = trdg_unquote(p_proList);
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT, lotNoId BIGINT, locId BIGINT', p_proList);
    CALL trdg_exec(CONCAT('SELECT DISTINCT m.code AS stCode, p.code AS proCode, l.code AS locCode, IFNULL(c.lotno, '''') AS lotno,',
        ' t.proId, t.lotNoId, t.locId FROM ', trdg_module_table(p_type, 'footer'), ' t JOIN ', trdg_module_table(p_type, 'main'),
        ' m ON m.id = t.hId JOIN tmp_trdg_pro x ON x.proId = t.proId AND x.lotNoId = t.lotNoId AND x.locId = t.locId',
        ' LEFT JOIN pro p ON p.id = t.proId LEFT JOIN loc l ON l.id = t.locId LEFT JOIN lotcost c ON c.id = t.lotNoId',
        ' WHERE m.beId = ', p_beId, ' AND m.id <> ', p_tranId, ' AND DATE(m.tDate) = DATE(', QUOTE(p_tDate), ')'));
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Negative-stock check after saving transaction p_tranId of p_module (StockChecker): for every
-- location / product / lot the transaction moves, the stock movements per day (bal all, bal_a
-- approved only) in date order, for the caller to run the balances; movements of the documents
-- generated from this one (p_skipXml: tarModule, tarId) are left out. Then the locations (locId,
-- code), products (proId, code) and lot numbers (lotNoId, lotno) named.
CREATE OR REPLACE PROCEDURE asavechkstk3(IN p_beId BIGINT, IN p_tranId BIGINT, IN p_module VARCHAR(50), IN p_loadAll INT,
    IN p_skipXml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_skip', 'tarModule VARCHAR(50), tarId BIGINT', p_skipXml);
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_keys;
    CREATE TEMPORARY TABLE tmp_trdg_keys AS
        SELECT DISTINCT locId, proId, lotNoId FROM allstock WHERE beId = p_beId AND tranType = p_module AND tranId = p_tranId;
    SELECT s.locId, s.proId, s.lotNoId, DATE(s.tDate) AS tDate, SUM(s.qty) AS bal, SUM(IF(s.status = 'Y', s.qty, 0)) AS bal_a
      FROM allstock s JOIN tmp_trdg_keys k ON k.locId = s.locId AND k.proId = s.proId AND k.lotNoId = s.lotNoId
     WHERE s.beId = p_beId AND NOT EXISTS(SELECT 1 FROM tmp_trdg_skip x WHERE x.tarModule = s.tranType AND x.tarId = s.tranId)
     GROUP BY s.locId, s.proId, s.lotNoId, DATE(s.tDate)
     ORDER BY s.locId, s.proId, s.lotNoId, DATE(s.tDate);
    SELECT id AS locId, code FROM loc WHERE id IN (SELECT locId FROM tmp_trdg_keys);
    SELECT id AS proId, code FROM pro WHERE id IN (SELECT proId FROM tmp_trdg_keys);
    SELECT id AS lotNoId, lotno, lotnoLot FROM lotcost WHERE id IN (SELECT lotNoId FROM tmp_trdg_keys);
    DROP TEMPORARY TABLE tmp_trdg_keys, tmp_trdg_skip;
END$$

-- Lot numbers to assign (StockCheckerUtil.reGenLotnoTable): 1. the stock of the products in
-- p_proXml (proId, ...) per product / location / lot / status / day: proId, locId, lotNoId, qty,
-- status, tDate (with p_approved 'Y' unapproved receipts are left out; p_virDeptId > 0 keeps that
-- virtual department's stock; this transaction and the ones generated from it (p_skipXml) are
-- left out); 2. those lot numbers: lotNoId, lotno, lotnoLot, expDate, tranDate, tranType, beId,
-- unitId, basicUnitId, fifoOrder (first-in order by receipt date).
CREATE OR REPLACE PROCEDURE assignlotno3(IN p_beId BIGINT, IN p_approved VARCHAR(5), IN p_virDeptId BIGINT, IN p_proXml LONGTEXT,
    IN p_tDate VARCHAR(30), IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_skipXml LONGTEXT)
BEGIN
    SET p_proXml = trdg_unquote(p_proXml);
    SET p_skipXml = trdg_unquote(p_skipXml);
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proXml);
    CALL trdg_rows_tmp('tmp_trdg_skip', 'tarModule VARCHAR(50), tarId BIGINT', p_skipXml);
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_stk;
    CREATE TEMPORARY TABLE tmp_trdg_stk AS
        SELECT s.proId, s.locId, s.lotNoId, SUM(s.qty) AS qty, s.status, DATE(s.tDate) AS tDate
          FROM allstock s
         WHERE s.beId = p_beId AND s.lotNoId <> 0 AND s.proId IN (SELECT proId FROM tmp_trdg_pro)
           AND (p_virDeptId <= 0 OR s.virDeptId = p_virDeptId)
           AND (p_approved <> 'Y' OR s.status = 'Y' OR s.qty < 0)
           AND NOT (s.tranType = p_tranType AND s.tranId = p_tranId)
           AND NOT EXISTS(SELECT 1 FROM tmp_trdg_skip x WHERE x.tarModule = s.tranType AND x.tarId = s.tranId)
         GROUP BY s.proId, s.locId, s.lotNoId, s.status, DATE(s.tDate);
    SELECT * FROM tmp_trdg_stk ORDER BY proId, tDate;
    SELECT l.id AS lotNoId, l.lotno, l.lotnoLot, l.expDate, l.tranDate, l.tranType, l.beId, l.basicUnitId AS unitId,
           l.basicUnitId, ROW_NUMBER() OVER (PARTITION BY l.proId ORDER BY IFNULL(l.tranDate, l.tDate), l.id) AS fifoOrder
      FROM lotcost l WHERE l.id IN (SELECT lotNoId FROM tmp_trdg_stk);
    DROP TEMPORARY TABLE tmp_trdg_stk, tmp_trdg_pro, tmp_trdg_skip;
END$$

-- Lot numbers of product p_proId in stock at p_asAt (StockEJB.getBarCodeStock), within the
-- lotno / lotnoLot ranges given (an empty bound is open): beId, lotno, lotnoLot, lotnoType, qty.
CREATE OR REPLACE PROCEDURE get_barcode_stock(IN p_beId BIGINT, IN p_proId BIGINT, IN p_asAt VARCHAR(30), IN p_lotnoFrom VARCHAR(255),
    IN p_lotnoTo VARCHAR(255), IN p_lotFrom VARCHAR(255), IN p_lotTo VARCHAR(255))
BEGIN
    SELECT s.beId, l.lotno, l.lotnoLot, CAST(IFNULL(NULLIF(l.lotnoType, ''), '0') AS INT) AS lotnoType, SUM(s.qty) AS qty
      FROM allstock s JOIN lotcost l ON l.id = s.lotNoId
     WHERE s.beId = p_beId AND s.proId = p_proId AND s.tDate <= p_asAt
       AND (p_lotnoFrom = '' OR l.lotno >= p_lotnoFrom) AND (p_lotnoTo = '' OR l.lotno <= p_lotnoTo)
       AND (p_lotFrom = '' OR l.lotnoLot >= p_lotFrom) AND (p_lotTo = '' OR l.lotnoLot <= p_lotTo)
     GROUP BY s.beId, l.id HAVING SUM(s.qty) > 0
     ORDER BY l.lotno, l.lotnoLot;
END$$

-- Source lines checked when a QC is saved (InspectionNoteChecker.checkQCSourceModuleData): p_xml is
-- the QC's lines "(`sourceType`,`sourceId`,`proId`,`sourceLot`) values (..)" (quotes doubled once
-- more) and p_chkTable the
-- source module's line table (its qcSourceTable, else mainFooter). 1) per source line named (hId
-- sourceId, proId, lot sourceLot): sourceType, sourceId, proId, sourceLot, qty and the ratioN /
-- ratioD of its unit (price row); 2) the lines of the other unexpired QCs (p_qcId being the one
-- saved) taken from those source lines: sourceType, sourceId, proId, sourceLot, qcId, qcCode,
-- qcDate, passQty, failQty, scrapQty.
CREATE OR REPLACE PROCEDURE qcsavechksource(IN p_beId BIGINT, IN p_qcId BIGINT, IN p_chkTable VARCHAR(64), IN p_xml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_qc_src', 'sourceType VARCHAR(50), sourceId BIGINT, proId BIGINT, sourceLot VARCHAR(255)', trdg_unquote(p_xml));
    IF trdg_has_table(p_chkTable) THEN
        CALL trdg_exec(CONCAT('SELECT x.sourceType, x.sourceId, x.proId, x.sourceLot, SUM(t.qty) AS qty,',
            ' IFNULL(NULLIF(MAX(pr.ratioN), 0), 1) AS ratioN, IFNULL(NULLIF(MAX(pr.ratioD), 0), 1) AS ratioD',
            ' FROM (SELECT DISTINCT sourceType, sourceId, proId, IFNULL(sourceLot, '''') AS sourceLot FROM tmp_qc_src) x',
            ' JOIN `', p_chkTable, '` t ON t.hId = x.sourceId AND t.proId = x.proId AND t.lot = x.sourceLot',
            ' LEFT JOIN price pr ON pr.id = t.unitId',
            ' GROUP BY x.sourceType, x.sourceId, x.proId, x.sourceLot'));
    ELSE
        SELECT sourceType, sourceId, proId, sourceLot, 0 AS qty, 1 AS ratioN, 1 AS ratioD FROM tmp_qc_src WHERE 1 = 0;
    END IF;
    SELECT t.sourceType, t.sourceId, t.proId, t.sourceLot, m.id AS qcId, m.code AS qcCode, m.tDate AS qcDate,
           t.passQty, t.failQty, t.scrapQty
      FROM qct t JOIN mainqc m ON m.id = t.hId
     WHERE m.beId = p_beId AND m.id <> p_qcId AND IFNULL(m.expired, 0) = 0
       AND (t.sourceType, t.sourceId, t.proId, t.sourceLot) IN (SELECT sourceType, sourceId, proId, IFNULL(sourceLot, '') FROM tmp_qc_src)
     ORDER BY m.tDate, m.id, t.itemNo;
    DROP TEMPORARY TABLE tmp_qc_src;
END$$

-- QCs already made of a source document's lines, checked when the source (p_id of module p_module)
-- is saved again (QCChecker.checkQCSourceModuleData): for its lines p_xml ("(`proId`,`lot`) values
-- (..)", quotes doubled once more) that unexpired QCs took from: 1) proId, lot, the ratioN / ratioD of the saved line's unit,
-- qcCount (QCs), qcQty (passed, failed and scrapped) and qcPassQty; 2) those QC lines: proId,
-- sourceLot, qcId, qcCode, qcDate, passQty, failQty, scrapQty.
CREATE OR REPLACE PROCEDURE qcsource_savechk(IN p_beId BIGINT, IN p_id BIGINT, IN p_module VARCHAR(50), IN p_xml LONGTEXT)
BEGIN
    DECLARE v_footer VARCHAR(64) DEFAULT trdg_module_table(p_module, 'footer');
    CALL trdg_rows_tmp('tmp_qc_line', 'proId BIGINT, lot VARCHAR(255)', trdg_unquote(p_xml));
    DROP TEMPORARY TABLE IF EXISTS tmp_qc_done;
    CREATE TEMPORARY TABLE tmp_qc_done AS
    SELECT t.proId, t.sourceLot, m.id AS qcId, m.code AS qcCode, m.tDate AS qcDate, t.passQty, t.failQty, t.scrapQty
      FROM qct t JOIN mainqc m ON m.id = t.hId
     WHERE m.beId = p_beId AND IFNULL(m.expired, 0) = 0 AND t.sourceType = p_module AND t.sourceId = p_id
       AND (t.proId, t.sourceLot) IN (SELECT proId, IFNULL(lot, '') FROM tmp_qc_line);
    DROP TEMPORARY TABLE IF EXISTS tmp_qc_ratio;
    CREATE TEMPORARY TABLE tmp_qc_ratio (proId BIGINT, lot VARCHAR(255), ratioN INT, ratioD INT);
    IF trdg_has_table(v_footer) THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_qc_ratio SELECT t.proId, t.lot, IFNULL(NULLIF(MAX(pr.ratioN), 0), 1),',
            ' IFNULL(NULLIF(MAX(pr.ratioD), 0), 1) FROM `', v_footer, '` t LEFT JOIN price pr ON pr.id = t.unitId',
            ' WHERE t.hId = ', p_id, ' GROUP BY t.proId, t.lot'));
    END IF;
    SELECT d.proId, d.sourceLot AS lot, IFNULL(MAX(r.ratioN), 1) AS ratioN, IFNULL(MAX(r.ratioD), 1) AS ratioD,
           COUNT(DISTINCT d.qcId) AS qcCount, SUM(d.passQty + d.failQty + d.scrapQty) AS qcQty, SUM(d.passQty) AS qcPassQty
      FROM tmp_qc_done d LEFT JOIN tmp_qc_ratio r ON r.proId = d.proId AND r.lot = d.sourceLot
     GROUP BY d.proId, d.sourceLot;
    SELECT * FROM tmp_qc_done ORDER BY proId, sourceLot, qcDate, qcId;
    DROP TEMPORARY TABLE tmp_qc_line;
    DROP TEMPORARY TABLE tmp_qc_done;
    DROP TEMPORARY TABLE tmp_qc_ratio;
END$$

-- Quality checks taken from transaction p_tranId of p_tranType (QcEJB.checkQcSource): per QC line
-- sourceType, sourceId, proId, sourceLot and the check that covers it, qcId / qcLot / qcCode.
CREATE OR REPLACE PROCEDURE check_qc_source(IN p_beId BIGINT, IN p_tranId BIGINT, IN p_tranType VARCHAR(50))
BEGIN
    SELECT t.sourceType, t.sourceId, t.proId, t.sourceLot, t.hId AS qcId, t.lot AS qcLot, m.code AS qcCode, t.qty, m.status
      FROM qct t JOIN mainqc m ON m.id = t.hId
     WHERE m.beId = p_beId AND t.sourceType = p_tranType AND t.sourceId = p_tranId
     ORDER BY m.tDate, t.hId, t.itemNo;
END$$

-- Price-list lines (mainup / upt) for the price-list update screen (UpdateUplistBean): price lists
-- p_upnoIds (ids joined with ','), products and units in p_proInfo (proId, unitId; empty: every product): upnoId,
-- upTypeId, curId, rate, staffId, virDeptId, tDate, upnotId, proId, unitId, qty, up, disc, proCode,
-- bDesc, dDesc, unitCode.
CREATE OR REPLACE PROCEDURE get_updateuplist(IN p_beId BIGINT, IN p_proInfo LONGTEXT, IN p_upnoIds TEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT, unitId BIGINT', p_proInfo);
    SELECT m.id AS upnoId, m.upTypeId, m.curId, m.rate, m.staffId, m.virDeptId, m.tDate, t.id AS upnotId, t.proId, t.unitId,
           t.qty, t.up, t.disc, p.code AS proCode, t.bDesc, t.dDesc, u.code AS unitCode
      FROM mainup m JOIN upt t ON t.hId = m.id
      LEFT JOIN pro p ON p.id = t.proId LEFT JOIN unit u ON u.id = t.unitId
     WHERE m.beId = p_beId AND FIND_IN_SET(m.id, p_upnoIds)
       AND (TRIM(IFNULL(p_proInfo, '')) = '' OR EXISTS (SELECT 1 FROM tmp_trdg_pro x WHERE x.proId = t.proId AND x.unitId = t.unitId))
     ORDER BY m.id, t.proId, t.unitId, t.qty;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Price-list lines of product p_proId (SalesEJB.wsGetPriceList): every approved, unexpired price
-- list of the business entity when p_loadAll = 1, else the lists p_upnoIds; same columns as
-- get_updateuplist.
CREATE OR REPLACE PROCEDURE get_pricelist(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proId BIGINT, IN p_loadAll INT, IN p_upnoIds TEXT)
BEGIN
    SELECT m.id AS upnoId, m.upTypeId, m.curId, m.rate, m.staffId, m.virDeptId, m.tDate, t.id AS upnotId, t.proId, t.unitId,
           t.qty, t.up, t.disc, p.code AS proCode, t.bDesc, t.dDesc, u.code AS unitCode
      FROM mainup m JOIN upt t ON t.hId = m.id
      LEFT JOIN pro p ON p.id = t.proId LEFT JOIN unit u ON u.id = t.unitId
     WHERE m.beId = p_beId AND t.proId = p_proId
       AND IF(p_loadAll = 1, m.status = 'Y' AND m.expired = 0, FIND_IN_SET(m.id, p_upnoIds))
     ORDER BY m.id, t.unitId, t.qty;
END$$

-- Price-list lines that apply to customer p_refId (0 = any; a list's vendor is not its party) on p_tDate for the products
-- and units of p_proInfo (proId, unitId, ...) (SalesEJB.wsGetUpList, buy-X-get-Y): lists of the
-- business entity valid that day (tDate to dDate), approved unless p_nonApproved = 1, of the
-- virtual department p_virDeptId when > 0: upnoId, upnoCode, upOrigin, upTypeId, curId, rate,
-- upnotId, proId, unitId, qty, up, disc, qty1 / unit1Id (bought), qty2 / unit2Id (given free).
CREATE OR REPLACE PROCEDURE getuplist_multi_buyxy(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proInfo LONGTEXT, IN p_tDate VARCHAR(30), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proInfo);
    SELECT m.id AS upnoId, m.code AS upnoCode, m.upOrigin, m.upTypeId, m.curId, m.rate, t.id AS upnotId, t.proId, t.unitId,
           t.qty, t.up, t.disc, t.qty1, t.unit1Id, t.qty2, t.unit2Id
      FROM mainup m JOIN upt t ON t.hId = m.id
     WHERE m.beId = p_beId AND (p_nonApproved = 1 OR m.status = 'Y') AND m.expired = 0
       AND m.tDate <= p_tDate AND (m.dDate IS NULL OR m.dDate < '1901-01-01' OR m.dDate >= p_tDate)
       AND (p_refId <= 0 OR m.cusId IN (0, p_refId))
       AND (p_virDeptId <= 0 OR m.virDeptId IN (0, p_virDeptId))
       AND (t.proId, t.unitId) IN (SELECT proId, unitId FROM tmp_trdg_pro)
     ORDER BY t.proId, t.unitId, t.qty, m.tDate DESC;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Buy-X-get-Y free quantity (BuyXGetYViewListener): for the bought line of p_proInfo (proId,
-- unitId, qty) the best rule of the p_freeType price lists (their module, ce01Module; 'VQU' lists are the vendor's,
-- others the customer's, p_refId; lists without a partner apply to all) valid on p_tDate, in the
-- virtual department p_virDeptId (-1 = any): the rule with the largest bought quantity qty1 (in
-- unit1Id) not above the line's; a line below every rule of its product gets one with times and
-- freeQtyPer 0 (nothing free). proId, qty1, unit1Id, qty2 / unit2Id (free per qty1), times (how
-- often the rule applies), freeQtyPer (qty2 as a percentage of qty1).
CREATE OR REPLACE PROCEDURE getfreeqty_buyxy(IN p_beId BIGINT, IN p_refId BIGINT, IN p_proInfo LONGTEXT, IN p_tDate VARCHAR(30),
    IN p_virDeptId BIGINT, IN p_freeType VARCHAR(20))
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT, unitId BIGINT, qty DECIMAL(24,8)', p_proInfo);
    SELECT x.proId, t.qty1, t.unit1Id, t.qty2, t.unit2Id, FLOOR(x.qty / t.qty1) AS times,
           IF(t.qty1 <= x.qty, ROUND(t.qty2 / t.qty1 * 100, 8), 0) AS freeQtyPer, m.id AS upnoId, t.id AS upnotId
      FROM tmp_trdg_pro x
      JOIN upt t ON t.proId = x.proId AND t.unit1Id = x.unitId AND t.qty1 > 0
      JOIN mainup m ON m.id = t.hId
     WHERE m.beId = p_beId AND m.status = 'Y' AND m.expired = 0 AND m.ce01Module = p_freeType
       AND m.tDate <= p_tDate AND (m.dDate IS NULL OR m.dDate < '1901-01-01' OR m.dDate >= p_tDate)
       AND IF(p_freeType = 'VQU', m.venId, m.cusId) IN (0, p_refId)
       AND (p_virDeptId < 0 OR m.virDeptId = p_virDeptId)
     ORDER BY t.qty1 <= x.qty DESC, t.qty1 DESC, m.tDate DESC LIMIT 1;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- The rate of a product price's currency p_curId (price.upCurId / ucCurId) on p_tDate, as the lines that take the
-- price read it (upRate / ucRate over the document's rate): 1 for the business entity's domestic currency and for a
-- price without a currency (the domestic one), else the approved opening rate to the domestic currency (0 without one).
CREATE OR REPLACE FUNCTION trdg_price_rate(p_beId BIGINT, p_curId VARCHAR(255), p_tDate VARCHAR(30)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE v_dom BIGINT DEFAULT IFNULL((SELECT domCurId FROM befile WHERE beId = p_beId LIMIT 1), 0);
    IF IFNULL(NULLIF(p_curId, ''), '0') = '0' OR p_curId = v_dom THEN
        RETURN 1;
    END IF;
    RETURN IFNULL((SELECT a.openRate FROM v_curt a JOIN drate d ON d.id = a.hId AND d.status = 'Y'
                    WHERE a.id = p_curId AND a.domCurId = v_dom
                      AND DATE(p_tDate) BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
                    ORDER BY a.startDate DESC LIMIT 1), 0);
END$$

-- The product's packing line (propack id) of a line's unit (a price row id): the first whose out unit is that
-- price row's unit, else the first that names no out unit; NULL when it has none.
CREATE OR REPLACE FUNCTION trdg_propack_id(p_proId BIGINT, p_priceId BIGINT) RETURNS BIGINT READS SQL DATA
    RETURN (SELECT k.id FROM propack k JOIN price pr ON pr.id = p_priceId AND k.outUnitId IN (0, pr.unitId)
             WHERE k.hId = p_proId ORDER BY k.outUnitId = 0, k.itemNo, k.id LIMIT 1)$$

-- Product prices (price origin "PRO", TradingHandler / ProPriceDesc): for the products and units
-- of p_proXml (proId, unitId: the price row, as footers keep it), that price line if in effect on
-- p_tDate: proId, unitId, qty (the line's, as the caller seeks its line by it), priceId, up (selling
-- price), uc (basic unit cost times the unit ratio), disc (0), upCurId, upRate, ucCurId, ucRate (the
-- currencies' rates, trdg_price_rate), ratioN, ratioD and the
-- product's bDesc, dDesc, i18nField (what the caller shows when the description comes from the same
-- origin), and the line's packing fields that the caller copies (packingUnitId, innerQty, innerUnitId,
-- perCtn, packingDesc, shipMark) with the sizes (gwkg .. cuftctn), from the product's packing of the
-- line's unit (trdg_propack_id). p_nonApproved / p_refId do not apply to product prices.
CREATE OR REPLACE PROCEDURE getprice_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30))
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proXml);
    ALTER TABLE tmp_trdg_pro ADD COLUMN IF NOT EXISTS qty VARCHAR(255);
    SELECT CAST(x.proId AS DECIMAL(20)) AS proId, pr.id AS unitId, x.qty, pr.id AS priceId, pr.up,
           ROUND(pr.basicUc * pr.ratioN / IF(pr.ratioD = 0, 1, pr.ratioD), 8) AS uc, 0 AS disc, pr.upCurId,
           trdg_price_rate(p_beId, pr.upCurId, p_tDate) AS upRate, pr.ucCurId, trdg_price_rate(p_beId, pr.ucCurId, p_tDate) AS ucRate,
           pr.ratioN, pr.ratioD, MAX(p.`desc`) AS bDesc, MAX(p.dDesc) AS dDesc, IFNULL(MAX(p.i18nField), '{}') AS i18nField,
           IFNULL(pk.packingUnitId, 0) AS packingUnitId, 0 AS innerQty, IFNULL(pk.innerUnitId, 0) AS innerUnitId, IFNULL(pk.perCtn + 0, 0) AS perCtn, '' AS packingDesc, '' AS shipMark,
           IFNULL(pk.gwkg, 0) AS gwkg, IFNULL(pk.nwkg, 0) AS nwkg, IFNULL(pk.gwlb, 0) AS gwlb, IFNULL(pk.nwlb, 0) AS nwlb, IFNULL(pk.lengthCm, 0) AS lengthCm,
           IFNULL(pk.widthCm, 0) AS widthCm, IFNULL(pk.heightCm, 0) AS heightCm, IFNULL(pk.bmctn + 0, 0) AS bmctn, IFNULL(pk.lengthIn, 0) AS lengthIn,
           IFNULL(pk.widthIn, 0) AS widthIn, IFNULL(pk.heightIn, 0) AS heightIn, IFNULL(pk.cuftctn + 0, 0) AS cuftctn
      FROM tmp_trdg_pro x
      JOIN pro p ON p.id = x.proId
      JOIN price pr ON pr.hId = x.proId AND pr.id = x.unitId AND pr.expired = 0
       AND (pr.effDate IS NULL OR pr.effDate <= p_tDate) AND (pr.endDate IS NULL OR pr.endDate >= p_tDate)
      LEFT JOIN propack pk ON pk.id = trdg_propack_id(x.proId, x.unitId)
     GROUP BY x.proId, pr.id, x.qty;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Packing data of the products in p_proInfo (proId, ...) (ProPriceEJB.getPropack): the rows of
-- p_proInfo with each product's packing lines (propack).
CREATE OR REPLACE PROCEDURE getpropack_multi(IN p_proInfo LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proInfo);
    SELECT DISTINCT x.*, pk.id AS propackId, pk.itemNo, pk.packingUnitId, pk.packingUnitCode, pk.innerUnitId, pk.innerUnitCode,
           pk.perCtn, pk.outQty, pk.outUnitId, pk.nwkg, pk.gwkg, pk.nwlb, pk.gwlb, pk.lengthCm, pk.widthCm, pk.heightCm,
           pk.lengthIn, pk.widthIn, pk.heightIn, pk.cuftctn, pk.bmctn
      FROM tmp_trdg_pro x JOIN propack pk ON pk.hId = x.proId
     ORDER BY x.proId, pk.itemNo;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Customer / vendor reference codes (RefCodeEJB, p_tranType 'cusref' or 'venref'): for each
-- line of p_proXml (proId, unitId: the price row, qty) the latest approved reference line of partner p_refId
-- valid on p_tDate (business entity p_beId, 0 = shared), of the row's unit first: proId, unitId, qty (the line's,
-- as the price callers seek their line by them), refProCode (the partner's code), bDesc, dDesc, up, refId,
-- refTranId, refTranCode, ce01Module (p_tranType) and the reference line's packing fields.
CREATE OR REPLACE PROCEDURE getrefdesc_multi2(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_tranType VARCHAR(20))
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT, unitId BIGINT, qty DECIMAL(24,8)', p_proXml);
    CALL trdg_exec(CONCAT('SELECT proId, unitId, qty, refProCode, bDesc, dDesc, up, refId, refTranId, refTranCode, ', QUOTE(p_tranType),
        ' AS ce01Module, packingUnitId, innerQty, innerUnitId, perCtn, packingDesc, shipMark FROM (',
        'SELECT x.proId, x.unitId, x.qty, t.refCode AS refProCode, t.bDesc, t.dDesc, t.up, m.', IF(p_tranType = 'venref', 'venId', 'cusId'),
        ' AS refId, m.id AS refTranId, m.code AS refTranCode, t.packingUnitId, 0 AS innerQty, 0 AS innerUnitId, t.perCtn,',
        ' '''' AS packingDesc, t.shipMark, ROW_NUMBER() OVER (PARTITION BY x.proId, x.unitId, x.qty ORDER BY t.unitId = (SELECT pr.unitId FROM price pr WHERE pr.id = x.unitId) DESC,',
        ' m.tDate DESC, m.id DESC) AS rn FROM tmp_trdg_pro x JOIN ', IF(p_tranType = 'venref', 'venreft', 'cusreft'), ' t ON t.proId = x.proId',
        ' JOIN ', IF(p_tranType = 'venref', 'mainvenref', 'maincusref'), ' m ON m.id = t.hId',
        ' WHERE (', p_beId, ' = 0 OR m.beId = ', p_beId, ') AND m.', IF(p_tranType = 'venref', 'venId', 'cusId'), ' = ', p_refId,
        ' AND (', p_nonApproved, ' = 1 OR m.status = ''Y'') AND m.expired = 0 AND m.tDate <= ', QUOTE(p_tDate),
        ' AND (m.expDate IS NULL OR m.expDate < ''1901-01-01'' OR m.expDate >= ', QUOTE(p_tDate), ')) r WHERE rn = 1'));
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- A column of table p_table as "p_alias.`p_col`", or p_default when the table lacks it.
CREATE OR REPLACE FUNCTION trdg_col(p_table VARCHAR(64), p_alias VARCHAR(10), p_col VARCHAR(64), p_default VARCHAR(64)) RETURNS VARCHAR(200) READS SQL DATA
BEGIN
    RETURN IF(EXISTS(SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = p_table
                        AND column_name = p_col), CONCAT(p_alias, '.`', p_col, '`'), p_default);
END$$

-- A source line's weight and measures (p_foot as p_alias, its header p_main as p_malias) in the select list of a
-- footer loader, under the names of the header's units as TrdgHandlerLib.getSourceData gives them to a generated
-- line: gwkg / nwkg (lb: gwlb / nwlb), lengthCm / widthCm / heightCm / bmctn (else lengthIn ... cuftctn), the other
-- unit's 0; ProPackUtil.assignPropack copies them to the line that loads it in the loading document's units.
CREATE OR REPLACE FUNCTION trdg_pack_cols(p_foot VARCHAR(64), p_alias VARCHAR(10), p_main VARCHAR(64), p_malias VARCHAR(10)) RETURNS TEXT READS SQL DATA
BEGIN
    DECLARE kg TEXT DEFAULT CONCAT(trdg_col(p_main, p_malias, 'weightUnit', ''''''), ' = ''kg''');
    DECLARE cbm TEXT DEFAULT CONCAT(trdg_col(p_main, p_malias, 'measUnit', ''''''), ' = ''cbm''');
    DECLARE s TEXT DEFAULT '';
    DECLARE i INT DEFAULT 0;
    WHILE i < 6 DO
        SET i = i + 1;
        SET s = CONCAT(s, ', IF(', IF(i < 3, kg, cbm), ', ', trdg_col(p_foot, p_alias, ELT(i, 'gw', 'nw', 'length', 'width', 'height', 'volume'), '0'),
            ', 0) AS ', ELT(i, 'gwkg', 'nwkg', 'lengthCm', 'widthCm', 'heightCm', 'bmctn'), ', IF(', IF(i < 3, kg, cbm), ', 0, ',
            trdg_col(p_foot, p_alias, ELT(i, 'gw', 'nw', 'length', 'width', 'height', 'volume'), '0'), ') AS ', ELT(i, 'gwlb', 'nwlb', 'lengthIn', 'widthIn', 'heightIn', 'cuftctn'));
    END WHILE;
    RETURN s;
END$$

-- What is left of a source line (p_foot as p_alias) of its charged and its free quantity, which a Buy X Get Y line loads as
-- its qty1 (in unit1Id) and qty2 (in unit2Id): outQty1 / outQty2, the line's qty1 / qty2 less what the p_src lines of
-- p_tarFoot other than transaction p_tranId's took of it (p_took '+': a return's, which add back), each within what is left
-- of the line (p_out, in its unitId); a line of neither charges p_out. '' where the source's lines keep no free quantity.
CREATE OR REPLACE FUNCTION trdg_out_qty12(p_foot VARCHAR(64), p_alias VARCHAR(10), p_src VARCHAR(50), p_tarFoot VARCHAR(64),
    p_tranId BIGINT, p_took VARCHAR(2), p_out TEXT) RETURNS TEXT READS SQL DATA
BEGIN
    DECLARE a VARCHAR(11) DEFAULT CONCAT(p_alias, '.');
    DECLARE s TEXT DEFAULT '';
    DECLARE i INT DEFAULT 0;
    WHILE i < 2 AND trdg_col(p_foot, p_alias, 'unit2Id', '') <> '' DO
        SET i = i + 1;
        SET s = CONCAT(s, ', IF(', a, 'qty1 = 0 AND ', a, 'qty2 = 0, ', IF(i = 1, CONCAT('trdg_unit_qty(', p_out, ', ', a, 'unitId, ', a, 'unit1Id)'), '0'),
            ', SIGN(', p_out, ') * LEAST(GREATEST(SIGN(', p_out, ') * (', a, 'qty', i, ' ', p_took, ' ',
            IF(trdg_col(p_tarFoot, 'y', 'unit2Id', '') = '' OR trdg_col(p_tarFoot, 'y', 'sourceLot', '') = '', '0',
               CONCAT('IFNULL((SELECT SUM(trdg_unit_qty(y.qty', i, ', y.unit', i, 'Id, ', a, 'unit', i, 'Id)) FROM ', p_tarFoot, ' y WHERE y.sourceType = ',
                      QUOTE(p_src), ' AND y.sourceId = ', a, 'hId AND y.proId = ', a, 'proId AND y.sourceLot = ', a, 'lot AND y.hId <> ', p_tranId, '), 0)')),
            '), 0), SIGN(', p_out, ') * trdg_unit_qty(', p_out, ', ', a, 'unitId, ', a, 'unit', i, 'Id))) AS outQty', i);
    END WHILE;
    RETURN s;
END$$

-- Shared by the latest-transaction price and description procedures (ProPriceDesc, price and
-- description origins SOLAST / POLAST, ConsignProPriceDesc, ZTrdgVatProPrice): for each product
-- and unit of p_proXml ("(`proId`,`unitId`,..) values (..)"), the latest line (with p_considerUnit in that unit, else
-- in any, that unit's of the latest document first)
-- of module p_module's documents of the business entity dated up to p_tDate, approved unless
-- p_nonApproved, of customer (p_isCus) or vendor p_refId (-1 = any; with p_considerGroupCo also of
-- its group company: the direct parent for p_groupCoLevel 'dirParentCo', else the top one of its
-- tree, the partner's own lines first) and of virtual department p_virDeptId (<= 0 = any). Price
-- (p_kind 'price', per line of p_proXml): proId, unitId, qty (the line's, as the caller seeks its line by
-- them), up (the latest line's p_upField in the line's unit, trdg_unit_qty), uc, disc, qup (its price too), curId, rate, upCurId, upRate,
-- ucCurId, ucRate, bDesc, dDesc, i18nField, ce01Module, sourceId, itemNo, code, tDate; description: proId,
-- unitId, qty, bDesc, dDesc, i18nField, ce01Module, sourceId, itemNo; both with the latest line's packing fields.
CREATE OR REPLACE PROCEDURE trdg_last_tran(IN p_kind VARCHAR(10), IN p_isCus INT, IN p_beId BIGINT, IN p_nonApproved INT,
    IN p_refId BIGINT, IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_considerUnit INT,
    IN p_considerGroupCo INT, IN p_groupCoLevel VARCHAR(50), IN p_virDeptId BIGINT, IN p_upField VARCHAR(20))
BEGIN
    DECLARE v_main VARCHAR(64) DEFAULT IF(p_module LIKE 'consign%', CONCAT('consignmain', LOWER(SUBSTRING(p_module, 8))),
                                          trdg_module_table(p_module, 'main'));
    DECLARE v_footer VARCHAR(64) DEFAULT IF(p_module LIKE 'consign%', CONCAT('consign', LOWER(SUBSTRING(p_module, 8)), 't'),
                                            trdg_module_table(p_module, 'footer'));
    DECLARE v_ai VARCHAR(10) DEFAULT IF(p_isCus = 1, 'cusId', 'venId');
    DECLARE v_parent BIGINT DEFAULT 0;
    DECLARE v_up TEXT DEFAULT CONCAT('trdg_unit_qty(', trdg_col(v_footer, 't', p_upField, 't.up'), ', x.unitId, t.unitId)');
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proXml);
    ALTER TABLE tmp_trdg_pro ADD COLUMN IF NOT EXISTS qty VARCHAR(255);
    IF p_considerGroupCo = 1 AND p_refId > 0 THEN
        IF p_groupCoLevel = 'dirParentCo' THEN
            SET v_parent = IFNULL(IF(p_isCus = 1, (SELECT groupCoId FROM cus WHERE id = p_refId), (SELECT groupCoId FROM ven WHERE id = p_refId)), 0);
        ELSE
            SET v_parent = IFNULL((SELECT MAX(topCliId) FROM clitree WHERE cliId = p_refId AND type = IF(p_isCus = 1, 'cus', 'ven')), 0);
        END IF;
    END IF;
    IF trdg_has_table(v_main) AND trdg_has_table(v_footer) THEN
        CALL trdg_exec(CONCAT('SELECT ', IF(p_kind = 'price', 'proId, unitId, qty, up, uc, disc, qup, curId, rate, upCurId, upRate, ucCurId,'
            ' ucRate, bDesc, dDesc, i18nField, ce01Module, sourceId, itemNo, code, tDate', 'proId, unitId, qty, bDesc, dDesc, i18nField, ce01Module, sourceId, itemNo'),
            ', packingUnitId, innerQty, innerUnitId, perCtn, packingDesc, shipMark',
            ' FROM (SELECT CAST(x.proId AS DECIMAL(20)) AS proId, x.unitId, x.qty, ',
            IF(p_kind = 'price', CONCAT(v_up, ' AS up, ', v_up, ' AS uc, ', trdg_col(v_footer, 't', 'disc', '0'), ' AS disc, ', v_up, ' AS qup, m.curId, m.rate, m.curId AS upCurId,',
                ' m.rate AS upRate, m.curId AS ucCurId, m.rate AS ucRate, '), ''),
            trdg_col(v_footer, 't', 'bDesc', '''''') , ' AS bDesc, ', trdg_col(v_footer, 't', 'dDesc', ''''''), ' AS dDesc, ',
            'IFNULL(', trdg_col(v_footer, 't', 'i18nField', 'NULL'), ', ''{}'') AS i18nField, ',
            QUOTE(p_module), ' AS ce01Module, m.id AS sourceId, ', trdg_col(v_footer, 't', 'itemNo', '0'), ' AS itemNo',
            IF(p_kind = 'price', ', m.code, m.tDate', ''),
            ', ', trdg_col(v_footer, 't', 'packingUnitId', '0'), ' AS packingUnitId, ', trdg_col(v_footer, 't', 'innerQty', '0'), ' AS innerQty, ',
            trdg_col(v_footer, 't', 'innerUnitId', '0'), ' AS innerUnitId, ', trdg_col(v_footer, 't', 'perCtn', '0'), ' AS perCtn, ',
            trdg_col(v_footer, 't', 'packingDesc', ''''''), ' AS packingDesc, ', trdg_col(v_footer, 't', 'shipMark', ''''''), ' AS shipMark',
            ', ROW_NUMBER() OVER (PARTITION BY x.proId, x.unitId, x.qty',
            ' ORDER BY m.', v_ai, ' = ', p_refId, ' DESC, m.tDate DESC, m.id DESC, t.unitId = x.unitId DESC, t.id) AS rn',
            ' FROM (SELECT DISTINCT proId, CAST(unitId AS DECIMAL(20)) AS unitId, qty FROM tmp_trdg_pro) x',
            ' JOIN `', v_footer, '` t ON t.proId = x.proId', IF(p_considerUnit = 1, ' AND t.unitId = x.unitId', ''),
            ' JOIN `', v_main, '` m ON m.id = t.hId',
            ' WHERE m.beId = ', p_beId, ' AND m.tDate < DATE(', QUOTE(p_tDate), ') + INTERVAL 1 DAY AND IFNULL(',
            trdg_col(v_main, 'm', 'expired', '0'), ', 0) = 0', IF(p_nonApproved = 1, '', CONCAT(' AND ', trdg_col(v_main, 'm', 'status', '''Y'''), ' = ''Y''')),
            IF(p_refId < 0, '', CONCAT(' AND m.', v_ai, ' IN (', p_refId, ', ', IF(v_parent > 0, v_parent, p_refId), ')')),
            IF(IFNULL(p_virDeptId, 0) <= 0, '', CONCAT(' AND m.virDeptId = ', p_virDeptId)),
            IF(trdg_col(v_main, 'm', 'ce01Module', '') = '', '', CONCAT(' AND m.ce01Module IN ('''', ', QUOTE(p_module), ')')),
            ') r WHERE rn = 1 ORDER BY proId'));
    ELSE
        SELECT proId, unitId, '' AS ce01Module, 0 AS sourceId, 0 AS itemNo FROM tmp_trdg_pro WHERE 1 = 0;
    END IF;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Latest sales price (ProPriceDesc, sales price origins): see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getsales_price_multi2(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_considerUnit INT, IN p_considerGroupCo INT,
    IN p_groupCoLevel VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('price', 1, p_beId, p_nonApproved, p_refId, p_proXml, p_tDate, p_module, p_considerUnit, p_considerGroupCo,
                        p_groupCoLevel, p_virDeptId, 'up');
END$$

-- Latest purchase price (ProPriceDesc, purchase price origins): see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getpurchase_price_multi2(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_considerUnit INT, IN p_considerGroupCo INT,
    IN p_groupCoLevel VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('price', 0, p_beId, p_nonApproved, p_refId, p_proXml, p_tDate, p_module, p_considerUnit, p_considerGroupCo,
                        p_groupCoLevel, p_virDeptId, 'up');
END$$

-- Latest purchase price of goods receipts ('an') or purchase invoices ('pi') (ZTrdgVatProPrice):
-- see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getpurchase_price_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('price', 0, p_beId, p_nonApproved, p_refId, trdg_unquote(p_proXml), p_tDate, p_module, 0, 0, '', p_virDeptId, 'up');
END$$

-- getpurchase_price_multi at the lines' price before tax (preTaxUp) when VAT is on (ZTrdgVatProPrice).
CREATE OR REPLACE PROCEDURE getpurchase_preTax_price_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('price', 0, p_beId, p_nonApproved, p_refId, trdg_unquote(p_proXml), p_tDate, p_module, 0, 0, '', p_virDeptId, 'preTaxUp');
END$$

-- Latest consignment sales price (ConsignProPriceDesc): see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getconsignsales_price_multi2(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_considerUnit INT, IN p_considerGroupCo INT,
    IN p_groupCoLevel VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('price', 1, p_beId, p_nonApproved, p_refId, trdg_unquote(p_proXml), p_tDate, p_module, p_considerUnit,
                        p_considerGroupCo, p_groupCoLevel, p_virDeptId, 'up');
END$$

-- Latest sales description (ProPriceDesc, sales description origins): see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getsales_desc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('desc', 1, p_beId, p_nonApproved, p_refId, p_proXml, p_tDate, p_module, 0, 0, '', p_virDeptId, 'up');
END$$

-- Latest purchase description (ProPriceDesc, purchase description origins): see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getpurchase_desc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('desc', 0, p_beId, p_nonApproved, p_refId, p_proXml, p_tDate, p_module, 0, 0, '', p_virDeptId, 'up');
END$$

-- Latest consignment sales description (ConsignProPriceDesc): see trdg_last_tran.
CREATE OR REPLACE PROCEDURE getconsignsales_desc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_module VARCHAR(50), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_last_tran('desc', 1, p_beId, p_nonApproved, p_refId, trdg_unquote(p_proXml), p_tDate, p_module, 0, 0, '', p_virDeptId, 'up');
END$$

-- Product descriptions (description origin "PRO", ProPriceDesc): for the products and units of
-- p_proXml (proId, unitId, ...) the product's description: proId, unitId, qty (the line's, as getprice_multi),
-- bDesc (pro.desc), dDesc, i18nField, ce01Module ('') and the line's packing fields with the sizes, as
-- getprice_multi.
CREATE OR REPLACE PROCEDURE getprodesc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30))
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proXml);
    ALTER TABLE tmp_trdg_pro ADD COLUMN IF NOT EXISTS qty VARCHAR(255), ADD COLUMN IF NOT EXISTS unitId VARCHAR(255);
    CALL trdg_exec(CONCAT('SELECT DISTINCT p.id AS proId, ', IF(LOCATE('`unitId`', SUBSTRING_INDEX(p_proXml, ')', 1)) = 0, '0',
        'CAST(x.unitId AS DECIMAL(20))'),
        ' AS unitId, x.qty, p.`desc` AS bDesc, p.dDesc, IFNULL(p.i18nField, ''{}'') AS i18nField, '''' AS ce01Module,',
        ' IFNULL(pk.packingUnitId, 0) AS packingUnitId, 0 AS innerQty, IFNULL(pk.innerUnitId, 0) AS innerUnitId, IFNULL(pk.perCtn + 0, 0) AS perCtn,',
        ' '''' AS packingDesc, '''' AS shipMark, IFNULL(pk.gwkg, 0) AS gwkg, IFNULL(pk.nwkg, 0) AS nwkg, IFNULL(pk.gwlb, 0) AS gwlb,',
        ' IFNULL(pk.nwlb, 0) AS nwlb, IFNULL(pk.lengthCm, 0) AS lengthCm, IFNULL(pk.widthCm, 0) AS widthCm, IFNULL(pk.heightCm, 0) AS heightCm,',
        ' IFNULL(pk.bmctn + 0, 0) AS bmctn, IFNULL(pk.lengthIn, 0) AS lengthIn, IFNULL(pk.widthIn, 0) AS widthIn, IFNULL(pk.heightIn, 0) AS heightIn,',
        ' IFNULL(pk.cuftctn + 0, 0) AS cuftctn FROM tmp_trdg_pro x JOIN pro p ON p.id = x.proId',
        ' LEFT JOIN propack pk ON pk.id = trdg_propack_id(x.proId, x.unitId) ORDER BY p.id'));
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Standard costs (price origin "STD", ProPriceDesc): for the products and units of p_proXml
-- (proId, unitId: the price row) the unit cost of that price line if in effect on p_tDate (basicUc times
-- the unit ratio) as up and uc: proId, unitId, qty (the line's, as getprice_multi), priceId, up, uc, disc (0),
-- curId / upCurId / ucCurId (the cost's currency), rate / upRate / ucRate (its rate, trdg_price_rate), ratioN,
-- ratioD, the product's bDesc, dDesc, i18nField and the line's packing fields (none, as getprice_multi).
CREATE OR REPLACE PROCEDURE getstdc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30))
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proXml);
    ALTER TABLE tmp_trdg_pro ADD COLUMN IF NOT EXISTS qty VARCHAR(255);
    SELECT CAST(x.proId AS DECIMAL(20)) AS proId, pr.id AS unitId, x.qty, pr.id AS priceId, ROUND(pr.basicUc * pr.ratioN / IF(pr.ratioD = 0, 1, pr.ratioD), 8) AS up,
           ROUND(pr.basicUc * pr.ratioN / IF(pr.ratioD = 0, 1, pr.ratioD), 8) AS uc, 0 AS disc, pr.ucCurId AS curId,
           trdg_price_rate(p_beId, pr.ucCurId, p_tDate) AS rate, pr.ucCurId AS upCurId, trdg_price_rate(p_beId, pr.ucCurId, p_tDate) AS upRate,
           pr.ucCurId, trdg_price_rate(p_beId, pr.ucCurId, p_tDate) AS ucRate, pr.ratioN, pr.ratioD, MAX(p.`desc`) AS bDesc, MAX(p.dDesc) AS dDesc,
           IFNULL(MAX(p.i18nField), '{}') AS i18nField,
           0 AS packingUnitId, 0 AS innerQty, 0 AS innerUnitId, 0 AS perCtn, '' AS packingDesc, '' AS shipMark
      FROM tmp_trdg_pro x
      JOIN pro p ON p.id = x.proId
      JOIN price pr ON pr.hId = x.proId AND pr.id = x.unitId AND pr.expired = 0
       AND (pr.effDate IS NULL OR pr.effDate <= p_tDate) AND (pr.endDate IS NULL OR pr.endDate >= p_tDate)
     GROUP BY x.proId, pr.id, x.qty;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Shared by the price-list origin (UPLIST): for each product and unit of p_proXml (proId, unitId
-- and, when given, qty) the price-list line that applies on p_tDate: lists of the business entity
-- valid that day, approved unless p_nonApproved, of partner p_refId or of none (-1 = any), of the
-- virtual department p_virDeptId (<= 0 = any), the partner's own lists first, then the largest
-- quantity break not above the line's qty and the latest list. Price: proId, unitId, qty (the line's,
-- as the caller seeks its line by it), up, uc, disc, qup (the price too), curId, rate, upCurId, upRate (1 for a list
-- without currency, a domestic one),
-- bDesc, dDesc, i18nField, ce01Module ('up'), sourceId (the list), itemNo; description: proId, unitId,
-- qty, bDesc, dDesc, i18nField, ce01Module, sourceId, itemNo; both with the list line's packing fields.
CREATE OR REPLACE PROCEDURE trdg_uplist(IN p_kind VARCHAR(10), IN p_beId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', '', p_proXml);
    IF LOCATE('`qty`', SUBSTRING_INDEX(p_proXml, ')', 1)) = 0 THEN
        ALTER TABLE tmp_trdg_pro ADD COLUMN qty VARCHAR(255) DEFAULT NULL;
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_up;
    CREATE TEMPORARY TABLE tmp_trdg_up AS
    SELECT * FROM (
        SELECT CAST(x.proId AS DECIMAL(20)) AS proId, t.unitId, x.qty, t.up, t.up AS uc, t.disc, t.up AS qup, m.curId, IF(m.curId = 0, 1, m.rate) AS rate, m.curId AS upCurId, IF(m.curId = 0, 1, m.rate) AS upRate,
               'up' AS ce01Module, m.id AS sourceId, t.itemNo, t.bDesc, t.dDesc, t.packingUnitId, 0 AS innerQty, 0 AS innerUnitId, t.perCtn,
               '' AS packingDesc, t.shipMark,
               ROW_NUMBER() OVER (PARTITION BY x.proId, x.unitId, x.qty ORDER BY m.cusId = p_refId DESC, t.qty DESC,
                                  m.tDate DESC, m.id DESC) AS rn
          FROM tmp_trdg_pro x
          JOIN upt t ON t.proId = x.proId AND t.unitId = x.unitId AND (IFNULL(x.qty, '') = '' OR t.qty <= x.qty)
          JOIN mainup m ON m.id = t.hId
         WHERE m.beId = p_beId AND (p_nonApproved = 1 OR m.status = 'Y') AND m.expired = 0
           AND m.tDate <= p_tDate AND (m.dDate IS NULL OR m.dDate < '1901-01-01' OR m.dDate >= p_tDate)
           AND (p_refId < 0 OR m.cusId IN (0, p_refId))
           AND (IFNULL(p_virDeptId, 0) <= 0 OR m.virDeptId IN (0, p_virDeptId))) r
     WHERE rn = 1;
    IF p_kind = 'price' THEN
        SELECT proId, unitId, qty, up, uc, disc, qup, curId, rate, upCurId, upRate, bDesc, dDesc, '{}' AS i18nField, ce01Module, sourceId, itemNo,
               packingUnitId, innerQty, innerUnitId, perCtn, packingDesc, shipMark FROM tmp_trdg_up ORDER BY proId;
    ELSE
        SELECT proId, unitId, qty, bDesc, dDesc, '{}' AS i18nField, ce01Module, sourceId, itemNo,
               packingUnitId, innerQty, innerUnitId, perCtn, packingDesc, shipMark FROM tmp_trdg_up ORDER BY proId;
    END IF;
    DROP TEMPORARY TABLE tmp_trdg_up;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Price-list prices (price origin "UPLIST", ProPriceDesc): see trdg_uplist.
CREATE OR REPLACE PROCEDURE getuplist_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_uplist('price', p_beId, p_nonApproved, p_refId, p_proXml, p_tDate, p_virDeptId);
END$$

-- Price-list descriptions (description origin "UPLIST", ProPriceDesc): see trdg_uplist.
CREATE OR REPLACE PROCEDURE getuplistdesc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_virDeptId BIGINT)
BEGIN
    CALL trdg_uplist('desc', p_beId, p_nonApproved, p_refId, p_proXml, p_tDate, p_virDeptId);
END$$

-- Reference-code descriptions (description origins "CUSREF" / "VENREF", ProPriceDesc; p_tranType
-- 'cusref' or 'venref'): the partner's reference lines, as getrefdesc_multi2.
CREATE OR REPLACE PROCEDURE getrefdesc_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_nonApproved INT, IN p_refId BIGINT,
    IN p_proXml LONGTEXT, IN p_tDate VARCHAR(30), IN p_tranType VARCHAR(20))
BEGIN
    CALL getrefdesc_multi2(p_beId, p_uId, p_nonApproved, p_refId, p_proXml, p_tDate, p_tranType);
END$$

-- Shared by cusref_multi / venref_multi: the reference codes that partner p_refId's approved
-- documents of table p_main (lines p_footer) of the business entity (0: all) used up to p_tDate
-- for the products of p_proXml ("(`proId`) values (..)"): per product and code the latest line,
-- proId, unitId, refCode, refProCode, bDesc, dDesc, tDate, code (the document), p_ai (the partner).
CREATE OR REPLACE PROCEDURE trdg_ref_codes(IN p_ai VARCHAR(10), IN p_beId BIGINT, IN p_refId BIGINT, IN p_tDate VARCHAR(30),
    IN p_footer VARCHAR(64), IN p_main VARCHAR(64), IN p_proXml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT', p_proXml);
    IF trdg_col(p_footer, 't', 'refCode', '') <> '' AND trdg_col(p_main, 'm', p_ai, '') <> '' THEN
        CALL trdg_exec(CONCAT('SELECT proId, unitId, refCode, refCode AS refProCode, bDesc, dDesc, tDate, code, ', p_ai, ' FROM (',
            'SELECT t.proId, t.unitId, t.refCode, ', trdg_col(p_footer, 't', 'bDesc', ''''''), ' AS bDesc, ',
            trdg_col(p_footer, 't', 'dDesc', ''''''), ' AS dDesc, m.tDate, m.code, m.', p_ai,
            ', ROW_NUMBER() OVER (PARTITION BY t.proId, t.refCode ORDER BY m.tDate DESC, m.id DESC) AS rn',
            ' FROM `', p_footer, '` t JOIN `', p_main, '` m ON m.id = t.hId',
            ' WHERE (', p_beId, ' = 0 OR m.beId = ', p_beId, ') AND m.', p_ai, ' = ', p_refId, ' AND m.status = ''Y''',
            ' AND IFNULL(m.expired, 0) = 0 AND IFNULL(t.refCode, '''') <> '''' AND m.tDate < DATE(', QUOTE(p_tDate), ') + INTERVAL 1 DAY',
            ' AND t.proId IN (SELECT proId FROM tmp_trdg_pro)) r WHERE rn = 1 ORDER BY proId, tDate DESC'));
    ELSE
        SELECT proId, 0 AS unitId, '' AS refCode, '' AS refProCode, NULL AS tDate, '' AS code FROM tmp_trdg_pro WHERE 1 = 0;
    END IF;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Customer reference codes used in a module's documents (RefCodeData, RefCodeEJB): see trdg_ref_codes.
CREATE OR REPLACE PROCEDURE cusref_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_refId BIGINT, IN p_tDate VARCHAR(30),
    IN p_footer VARCHAR(64), IN p_main VARCHAR(64), IN p_proXml LONGTEXT)
BEGIN
    CALL trdg_ref_codes('cusId', p_beId, p_refId, p_tDate, p_footer, p_main, p_proXml);
END$$

-- Vendor reference codes used in a module's documents (RefCodeData, RefCodeEJB): see trdg_ref_codes.
CREATE OR REPLACE PROCEDURE venref_multi(IN p_beId BIGINT, IN p_uId BIGINT, IN p_refId BIGINT, IN p_tDate VARCHAR(30),
    IN p_footer VARCHAR(64), IN p_main VARCHAR(64), IN p_proXml LONGTEXT)
BEGIN
    CALL trdg_ref_codes('venId', p_beId, p_refId, p_tDate, p_footer, p_main, p_proXml);
END$$

-- Shared by getrefcode_sales / getrefcode_purchase: the reference codes of partner p_refId
-- (p_ai 'cusId' / 'venId') for product p_proId (0: all): those of its approved reference file lines
-- (p_refMain / p_refFooter, business entity p_beId or shared) valid on p_tDate, in currency p_curId
-- when it is given and the file has one, and the code of the source line (p_sourceType's line of
-- document p_sourceId with lot p_sourceLot). refCode, proId, p_ai, tDate, code, newest first.
CREATE OR REPLACE PROCEDURE trdg_refcode(IN p_ai VARCHAR(10), IN p_refMain VARCHAR(64), IN p_refFooter VARCHAR(64), IN p_beId BIGINT,
    IN p_refId BIGINT, IN p_proId BIGINT, IN p_sourceId BIGINT, IN p_sourceType VARCHAR(50), IN p_sourceLot VARCHAR(255),
    IN p_tDate VARCHAR(30), IN p_curId BIGINT)
BEGIN
    DECLARE v_footer VARCHAR(64) DEFAULT trdg_module_table(p_sourceType, 'footer');
    DECLARE v_main VARCHAR(64) DEFAULT trdg_module_table(p_sourceType, 'main');
    SET @g1sql = CONCAT('SELECT t.refCode, t.proId, m.', p_ai, ', m.tDate, m.code FROM `', p_refFooter, '` t JOIN `', p_refMain,
        '` m ON m.id = t.hId WHERE m.beId IN (0, ', p_beId, ') AND m.', p_ai, ' = ', p_refId, ' AND m.status = ''Y'' AND m.expired = 0',
        ' AND IFNULL(t.refCode, '''') <> '''' AND (', p_proId, ' = 0 OR t.proId = ', p_proId, ') AND m.tDate <= ', QUOTE(p_tDate),
        ' AND (m.expDate IS NULL OR m.expDate < ''1901-01-01'' OR m.expDate >= ', QUOTE(p_tDate), ')',
        IF(p_curId > 0, CONCAT(' AND m.curId IN (0, ', p_curId, ')'), ''));
    IF p_sourceId > 0 AND trdg_col(v_footer, 't', 'refCode', '') <> '' AND trdg_has_table(v_main) THEN
        SET @g1sql = CONCAT(@g1sql, ' UNION ALL SELECT t.refCode, t.proId, ', trdg_col(v_main, 'm', p_ai, '0'), ', m.tDate, m.code FROM `',
            v_footer, '` t JOIN `', v_main, '` m ON m.id = t.hId WHERE t.hId = ', p_sourceId, ' AND t.lot = ', QUOTE(p_sourceLot),
            ' AND IFNULL(t.refCode, '''') <> ''''');
    END IF;
    CALL trdg_exec(CONCAT(@g1sql, ' ORDER BY tDate DESC, code'));
END$$

-- Reference codes of a customer for a sales line (CommonEJB.getRefCode, lookups cusRefCode /
-- cusRefCode1): see trdg_refcode over maincusref / cusreft.
CREATE OR REPLACE PROCEDURE getrefcode_sales(IN p_beId BIGINT, IN p_uId BIGINT, IN p_refId BIGINT, IN p_proId BIGINT, IN p_sourceId BIGINT,
    IN p_sourceType VARCHAR(50), IN p_sourceLot VARCHAR(255), IN p_tDate VARCHAR(30), IN p_curId BIGINT)
BEGIN
    CALL trdg_refcode('cusId', 'maincusref', 'cusreft', p_beId, p_refId, p_proId, p_sourceId, p_sourceType, p_sourceLot, p_tDate, p_curId);
END$$

-- Reference codes of a vendor for a purchase line (CommonEJB.getRefCode, lookups venRefCode /
-- venRefCode1): see trdg_refcode over mainvenref / venreft.
CREATE OR REPLACE PROCEDURE getrefcode_purchase(IN p_beId BIGINT, IN p_uId BIGINT, IN p_refId BIGINT, IN p_proId BIGINT, IN p_sourceId BIGINT,
    IN p_sourceType VARCHAR(50), IN p_sourceLot VARCHAR(255), IN p_tDate VARCHAR(30), IN p_curId BIGINT)
BEGIN
    CALL trdg_refcode('venId', 'mainvenref', 'venreft', p_beId, p_refId, p_proId, p_sourceId, p_sourceType, p_sourceLot, p_tDate, p_curId);
END$$

-- Lowest vendor-quotation price (ScoreUtil.lowestVQuPrice): for each product / unit of p_xml
-- (proId, unitId, qty, tranDate) the approved vendor-quotation line valid at tranDate with the
-- lowest price in domestic currency (up * rate) for a quantity up to the line's: the line's proId,
-- unitId, qty and tranDate, venId, virDeptId, up, curId, rate, domUp, vquId, vquCode, tDate.
CREATE OR REPLACE PROCEDURE getvenscore_vqu_multi(IN p_beId BIGINT, IN p_xml LONGTEXT)
BEGIN
    SET p_xml = trdg_unquote(p_xml);
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT, unitId BIGINT, qty DECIMAL(24,8), tranDate DATETIME', p_xml);
    SELECT proId, unitId, qty, tranDate, venId, virDeptId, up, curId, rate, domUp, vquId, vquCode, tDate FROM (
        SELECT x.proId, x.unitId, x.qty, x.tranDate, m.venId, m.virDeptId, t.up, m.curId, m.rate, ROUND(t.up * IF(m.rate = 0, 1, m.rate), 8) AS domUp,
               m.id AS vquId, m.code AS vquCode, m.tDate,
               ROW_NUMBER() OVER (PARTITION BY x.proId, x.unitId, x.qty, x.tranDate ORDER BY t.up * IF(m.rate = 0, 1, m.rate), m.tDate DESC) AS rn
          FROM tmp_trdg_pro x
          JOIN vqut t ON t.proId = x.proId AND t.unitId = x.unitId AND t.qty <= GREATEST(x.qty, 0)
          JOIN mainvqu m ON m.id = t.hId
         WHERE m.beId = p_beId AND m.status = 'Y' AND m.expired = 0 AND m.tDate <= x.tranDate
           AND (m.expDate IS NULL OR m.expDate < '1901-01-01' OR m.expDate >= x.tranDate)) r
     WHERE rn = 1;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Shared by the vendor scores latestTran (getvenscore_last_multi) and lowestDealingPrice
-- (getvenscore_price_multi) of ScoreUtil: for each line of p_xml (proId, unitId, qty, tranDate), the
-- approved line of the same product (and unit with p_matchUnit) among the documents of p_main /
-- p_footer (one purchase module of the trading setting) of the business entity dated up to tranDate,
-- not expired by then when p_chkExpiredDate (expiredDate after tranDate), valid then when p_chkExpDate
-- (expDate): for 'last' the latest one, with the line's proId, unitId, qty and tranDate, venId,
-- virDeptId, maxDate (its document's date), tranId, tranCode; for 'price' the one of the lowest price
-- in domestic currency, with up (that price, up * rate, which the score compares), curId, rate and
-- tDate beside the same columns.
CREATE OR REPLACE PROCEDURE trdg_venscore(IN p_kind VARCHAR(10), IN p_beId BIGINT, IN p_main VARCHAR(64), IN p_footer VARCHAR(64),
    IN p_matchUnit INT, IN p_chkExpiredDate INT, IN p_chkExpDate INT, IN p_xml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT, unitId BIGINT, qty DECIMAL(24,8), tranDate DATETIME', trdg_unquote(p_xml));
    SET @trdg_sql = CONCAT('SELECT proId, unitId, qty, tranDate, venId, virDeptId, ',
        IF(p_kind = 'price', 'up, curId, rate, tDate, ', 'maxDate, '), 'tranId, tranCode FROM (',
        'SELECT x.proId, x.unitId, x.qty, x.tranDate, m.venId, m.virDeptId, m.id AS tranId, m.code AS tranCode, ',
        IF(p_kind = 'price', 'ROUND(t.up * IF(m.rate = 0, 1, m.rate), 8) AS up, m.curId, m.rate, m.tDate, ', 'm.tDate AS maxDate, '),
        'ROW_NUMBER() OVER (PARTITION BY x.proId, x.unitId, x.qty, x.tranDate ORDER BY ',
        IF(p_kind = 'price', 't.up * IF(m.rate = 0, 1, m.rate), ', ''), 'm.tDate DESC, m.id DESC) AS rn',
        ' FROM tmp_trdg_pro x JOIN `', p_footer, '` t ON t.proId = x.proId', IF(p_matchUnit = 1, ' AND t.unitId = x.unitId', ''),
        ' JOIN `', p_main, '` m ON m.id = t.hId',
        ' WHERE m.beId = ? AND m.status = ''Y'' AND m.tDate <= x.tranDate',
        IF(p_chkExpiredDate = 1, ' AND (m.expired = 0 OR m.expiredDate > x.tranDate)', ''),
        IF(p_chkExpDate = 1, ' AND (m.expDate IS NULL OR m.expDate < ''1901-01-01'' OR m.expDate >= x.tranDate)', ''),
        ') r WHERE rn = 1');
    PREPARE trdg_stmt FROM @trdg_sql;
    EXECUTE trdg_stmt USING p_beId;
    DEALLOCATE PREPARE trdg_stmt;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Latest purchase transaction (ScoreUtil.latestTran): see trdg_venscore.
CREATE OR REPLACE PROCEDURE getvenscore_last_multi(IN p_beId BIGINT, IN p_main VARCHAR(64), IN p_footer VARCHAR(64),
    IN p_matchUnit INT, IN p_chkExpiredDate INT, IN p_chkExpDate INT, IN p_xml LONGTEXT)
BEGIN
    CALL trdg_venscore('last', p_beId, p_main, p_footer, p_matchUnit, p_chkExpiredDate, p_chkExpDate, p_xml);
END$$

-- Lowest dealing price (ScoreUtil.lowestDealingPrice): see trdg_venscore.
CREATE OR REPLACE PROCEDURE getvenscore_price_multi(IN p_beId BIGINT, IN p_main VARCHAR(64), IN p_footer VARCHAR(64),
    IN p_matchUnit INT, IN p_chkExpiredDate INT, IN p_chkExpDate INT, IN p_xml LONGTEXT)
BEGIN
    CALL trdg_venscore('price', p_beId, p_main, p_footer, p_matchUnit, p_chkExpiredDate, p_chkExpDate, p_xml);
END$$

-- Lines of transactions p_footerIds (header ids joined with ',') of trading module p_module for the
-- closed-setting screen (TrdgClosedSettingBean / PoSoClosedSettingBean). Result sets: 1. per line
-- beId, module, tranId, tranCode, tranDate, staffId, createUid, footerId, itemNo, proId, lot, bDesc,
-- dDesc, unitId, dualUnitId, qty, outQty (qty less what later documents took from the line; an order's line less what
-- delivery notes / GRNs took of it, as their source lookup and batch generation count it: trdg_takers),
-- closedHeader (header completed), closedFooter (line completed), closed / reverted (0, the screen's tick boxes);
-- 2. qtyDeci, dualQtyDeci of the transactions. p_type, when given, keeps the transactions of that type (header type).
CREATE OR REPLACE PROCEDURE trdg_closed_lines(IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT, IN p_type VARCHAR(50))
BEGIN
    DECLARE used TEXT;
    IF p_module IN ('oldso', 'po') THEN
        SET used = CONCAT('SELECT sourceId, proId, sourceLot, ', trdg_took_qty(p_module, IF(p_module = 'po', 'ant', 'dnt')), ' AS qty FROM ',
            trdg_takers(p_module, IF(p_module = 'po', 'an', 'dn')), ' WHERE sourceType = ', QUOTE(p_module));
    ELSE
    SELECT GROUP_CONCAT(CONCAT('SELECT sourceId, proId, sourceLot, qty FROM ', f, ' WHERE sourceType = ', QUOTE(p_module),
                               ' AND FIND_IN_SET(sourceId, ', QUOTE(p_footerIds), ')') SEPARATOR ' UNION ALL ') INTO used
      FROM (SELECT trdg_module_table(m, 'footer') AS f
              FROM (SELECT 'oldso' AS m UNION SELECT 'po' UNION SELECT 'dn' UNION SELECT 'an' UNION SELECT 'siso' UNION SELECT 'pi'
                    UNION SELECT 'sret' UNION SELECT 'pret' UNION SELECT 'aso' UNION SELECT 'asi' UNION SELECT 'qc') x) t
     WHERE trdg_has_table(f);
    END IF;
    CALL trdg_exec(CONCAT('SELECT m.beId, ', QUOTE(p_module), ' AS module, m.id AS tranId, m.code AS tranCode, m.tDate AS tranDate, m.staffId,',
        ' m.createUid, t.id AS footerId, t.itemNo, t.proId, t.lot, t.bDesc, t.dDesc, t.unitId, t.dualUnitId, t.qty,',
        ' t.qty - IFNULL((SELECT SUM(u.qty) FROM (', used, ') u WHERE u.sourceId = t.hId AND u.proId = t.proId AND u.sourceLot = t.lot), 0) AS outQty,',
        ' m.completed AS closedHeader, t.completed AS closedFooter, 0 AS closed, 0 AS reverted',
        ' FROM ', trdg_module_table(p_module, 'main'), ' m JOIN ', trdg_module_table(p_module, 'footer'), ' t ON t.hId = m.id',
        ' WHERE m.beId = ', p_beId, ' AND FIND_IN_SET(m.id, ', QUOTE(p_footerIds), ')',
        IF(IFNULL(p_type, '') = '', '', CONCAT(' AND m.type = ', QUOTE(p_type))),
        ' ORDER BY m.tDate, m.id, t.itemNo'));
    CALL trdg_exec(CONCAT('SELECT IFNULL(MAX(CAST(NULLIF(qtyDeci, '''') AS INT)), 0) AS qtyDeci,',
        ' IFNULL(MAX(CAST(NULLIF(dualQtyDeci, '''') AS INT)), 0) AS dualQtyDeci FROM ', trdg_module_table(p_module, 'main'),
        ' WHERE beId = ', p_beId, ' AND FIND_IN_SET(id, ', QUOTE(p_footerIds), ')'));
END$$

-- Closed setting of trading transactions (ClosedSettingData.loadData): see trdg_closed_lines.
CREATE OR REPLACE PROCEDURE get_tran_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT)
BEGIN
    CALL trdg_closed_lines(p_beId, p_module, p_footerIds, '');
END$$

-- Closed setting of purchase / sales orders (PoSoClosedSettingData.loadData): see
-- trdg_closed_lines; p_shipmentType ('' = all) keeps the orders of that type.
CREATE OR REPLACE PROCEDURE get_poso_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT,
    IN p_shipmentType VARCHAR(50))
BEGIN
    CALL trdg_closed_lines(p_beId, p_module, p_footerIds, p_shipmentType);
END$$

-- Barcode labels of the transactions found by p_searchSql (a search select giving their ids) of
-- module p_module (header p_mainTable, lines p_mainFooter; p_locOption 'locTo' takes the lines'
-- destination location, else their location). Result sets: 1. per line module, id (transaction),
-- tranCode, tDate, footerId, proId, proCode, unitId, qty, up, curId, locId, lotNoId, lotno,
-- lotnoLot, bDesc, dDesc, barCode, with tranDate, curCode, locCode, locDesc, seriesId, seriesCode, seriesDesc and
-- lotnoExpDate; 2. the products (report header). For module 'pro' (or no
-- footer table) the lines are the products p_searchSql finds, one of each, in their unit's price row (unitId, as a
-- line's), with the product's barcode (its own, else that of proBarCode for its unit, else the first there).
-- A line's price (and currency) and descriptions are its own (origin 'oriTran'), the product's price row and
-- descriptions with origin 'PRO' and for the products themselves.
CREATE OR REPLACE PROCEDURE trdg_tran_barcode(IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_mainTable VARCHAR(64),
    IN p_mainFooter VARCHAR(64), IN p_searchSql LONGTEXT, IN p_locOption VARCHAR(20), IN p_upOrigin VARCHAR(20), IN p_descOrigin VARCHAR(20))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_bar;
    CREATE TEMPORARY TABLE tmp_trdg_bar (module VARCHAR(50), id BIGINT, tranCode VARCHAR(255), tDate DATETIME, footerId BIGINT,
        proId BIGINT, proCode VARCHAR(255), unitId BIGINT, qty DECIMAL(24,8), up DECIMAL(24,8), curId BIGINT, locId BIGINT,
        lotNoId BIGINT, lotno VARCHAR(255), lotnoLot VARCHAR(255), bDesc VARCHAR(255), dDesc VARCHAR(255), barCode VARCHAR(255));
    IF IFNULL(p_searchSql, '') <> '' THEN
        IF p_module = 'pro' OR IFNULL(p_mainFooter, '') = '' OR NOT trdg_has_table(p_mainFooter) THEN
            CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_bar (module, id, proId, proCode, unitId, qty, bDesc, barCode)',
                ' SELECT ', QUOTE(p_module), ', p.id, p.id, p.code, (SELECT pr.id FROM price pr WHERE pr.hId = p.id AND pr.unitId = p.unitId ORDER BY pr.itemNo LIMIT 1), 1, p.`desc`, IFNULL(NULLIF(p.barCode, ''''), (SELECT t.barCode',
                ' FROM mainprobarcode m JOIN probarcodet t ON t.hId = m.id WHERE m.proId = p.id ORDER BY t.barCodeUnitId = p.unitId DESC, m.id, t.itemNo LIMIT 1))',
                ' FROM pro p WHERE p.id IN (SELECT id FROM (', p_searchSql, ') s)'));
        ELSE
            CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_bar SELECT ', QUOTE(p_module), ', m.id, m.code, m.tDate, t.id, t.proId, p.code,',
                ' t.unitId, t.qty, t.up, m.curId, ', IF(p_locOption = 'locTo', 't.dlocId', 't.locId'), ', t.lotNoId, t.lotno, t.lotnoLot,',
                ' t.bDesc, t.dDesc, t.barCode FROM ', p_mainTable, ' m JOIN ', p_mainFooter, ' t ON t.hId = m.id',
                ' LEFT JOIN pro p ON p.id = t.proId WHERE t.proId > 0 AND m.id IN (SELECT id FROM (', p_searchSql, ') s)',
                IF(p_beId > 0, CONCAT(' AND m.beId = ', p_beId), ''), ' ORDER BY m.id, t.itemNo'));
        END IF;
    END IF;
    UPDATE tmp_trdg_bar b JOIN price pr ON pr.id = b.unitId
       SET b.up = pr.up, b.curId = IFNULL(NULLIF(pr.upCurId, ''), (SELECT f.domCurId FROM befile f WHERE f.beId = p_beId LIMIT 1))
     WHERE p_upOrigin = 'PRO' OR b.footerId IS NULL;
    UPDATE tmp_trdg_bar b JOIN pro p ON p.id = b.proId SET b.bDesc = p.`desc`, b.dDesc = p.dDesc
     WHERE p_descOrigin = 'PRO' OR b.footerId IS NULL;
    SELECT b.*, b.tDate AS tranDate, IFNULL(c.code, '') AS curCode, IFNULL(l.code, '') AS locCode, IFNULL(l.`desc`, '') AS locDesc,
           IFNULL(p.seriesId, 0) AS seriesId, IFNULL(se.code, '') AS seriesCode, IFNULL(se.`desc`, '') AS seriesDesc, lc.expDate AS lotnoExpDate
      FROM tmp_trdg_bar b
      LEFT JOIN cur c ON c.id = b.curId
      LEFT JOIN loc l ON l.id = b.locId
      LEFT JOIN pro p ON p.id = b.proId
      LEFT JOIN series se ON se.id = p.seriesId
      LEFT JOIN lotcost lc ON lc.id = b.lotNoId;
    SELECT p.* FROM pro p WHERE p.id IN (SELECT proId FROM tmp_trdg_bar);
    DROP TEMPORARY TABLE tmp_trdg_bar;
END$$

-- Barcode printing data (BarcodeSettingEJB, BarcodeProvider): see trdg_tran_barcode. p_mainLotno
-- is the module's lot table (the lines carry their own lot numbers); p_upOrigin and p_descOrigin
-- the price / description origins.
CREATE OR REPLACE PROCEDURE get_tran_barcode(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_mainTable VARCHAR(64),
    IN p_mainFooter VARCHAR(64), IN p_mainLotno VARCHAR(64), IN p_searchSql LONGTEXT, IN p_upOrigin VARCHAR(20), IN p_descOrigin VARCHAR(20))
BEGIN
    CALL trdg_tran_barcode(p_beId, p_module, p_mainTable, p_mainFooter, p_searchSql, 'locFrom', p_upOrigin, p_descOrigin);
END$$

-- As get_tran_barcode, with the location option (p_locOption 'locFrom' / 'locTo').
CREATE OR REPLACE PROCEDURE get_tran_barcode2(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_mainTable VARCHAR(64),
    IN p_mainFooter VARCHAR(64), IN p_mainLotno VARCHAR(64), IN p_searchSql LONGTEXT, IN p_upOrigin VARCHAR(20), IN p_descOrigin VARCHAR(20),
    IN p_locOption VARCHAR(20))
BEGIN
    CALL trdg_tran_barcode(p_beId, p_module, p_mainTable, p_mainFooter, p_searchSql, p_locOption, p_upOrigin, p_descOrigin);
END$$

-- Clears the unit costs worked out by the cost calculation for business entity p_beId from
-- p_msDate to p_meDate (CostEJB.clearCostData without keepUc): those of the movements whose cost
-- the run works out (costType 2), so the next run prices them again.
CREATE OR REPLACE PROCEDURE clearUc(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30))
BEGIN
    UPDATE allstock SET uc = 0, domUc = 0, domBasicUc = 0
     WHERE beId = p_beId AND costType = '2' AND tDate >= p_msDate AND DATE(tDate) <= p_meDate;
END$$

-- After a FIFO costing run (FIFOUpdateCost): sets the unit cost of products p_proIds' (ids joined
-- with ',') stock movements from p_msDate to p_meDate to the weighted unit cost of their FIFO
-- assignments: shipments from fifoshipass, returns from fiforeturnass.
CREATE OR REPLACE PROCEDURE fixProFIFOUc(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_proIds TEXT)
BEGIN
    UPDATE allstock s
      JOIN (SELECT tranType, tranId, proId, 1 AS isOut, SUM(qty * uc) / SUM(qty) AS uc FROM fifoshipass
             WHERE beId = p_beId AND dateAsAt >= p_msDate AND dateAsAt < DATE_ADD(p_meDate, INTERVAL 1 DAY)
               AND FIND_IN_SET(proId, p_proIds) GROUP BY tranType, tranId, proId HAVING SUM(qty) <> 0
            UNION ALL
            SELECT tranType, tranId, proId, 0, SUM(qty * uc) / SUM(qty) FROM fiforeturnass
             WHERE beId = p_beId AND dateAsAt >= p_msDate AND dateAsAt < DATE_ADD(p_meDate, INTERVAL 1 DAY)
               AND FIND_IN_SET(proId, p_proIds) GROUP BY tranType, tranId, proId HAVING SUM(qty) <> 0) a
        ON a.tranType = s.tranType AND a.tranId = s.tranId AND a.proId = s.proId AND a.isOut = (s.qty < 0)
       SET s.uc = ROUND(a.uc, 8), s.domUc = ROUND(a.uc, 8)
     WHERE s.beId = p_beId;
END$$

-- Saved return assignments of the products in p_proXml (proId) for the FIFO cost run
-- (FIFOUtil.loadReturnTable): 1. their fiforeturnass rows, 2. the fiforeturnused rows under them.
CREATE OR REPLACE PROCEDURE getFIFOReturn(IN p_beId BIGINT, IN p_proXml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_trdg_pro', 'proId BIGINT', p_proXml);
    SELECT a.*, 0 AS temp FROM fiforeturnass a WHERE a.beId = p_beId AND a.proId IN (SELECT proId FROM tmp_trdg_pro) ORDER BY a.dateAsAt, a.id;
    SELECT u.*, 0 AS temp FROM fiforeturnused u WHERE u.beId = p_beId AND u.proId IN (SELECT proId FROM tmp_trdg_pro) ORDER BY u.hId, u.id;
    DROP TEMPORARY TABLE tmp_trdg_pro;
END$$

-- Cost of a return-in (p_tranType / p_tranId) of product p_proId that the run's own shipments did
-- not cover (FIFOUtil): the product's saved shipment assignments from p_sDate to p_tranDate,
-- latest first, taken until p_qty is covered. Per row tranType, tranId (the shipment), curId,
-- rate, uc, qty (taken) and amt (qty * uc).
CREATE OR REPLACE PROCEDURE getFIFOReturnUc(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_proId BIGINT,
    IN p_sDate VARCHAR(30), IN p_tranDate VARCHAR(30), IN p_qty DECIMAL(24,8))
BEGIN
    SELECT tranType, tranId, curId, rate, uc, LEAST(qty, p_qty - (cum - qty)) AS qty,
           ROUND(LEAST(qty, p_qty - (cum - qty)) * uc, 8) AS amt
      FROM (SELECT a.tranType, a.tranId, a.curId, a.rate, a.uc, a.qty, a.dateAsAt, a.id,
                   SUM(a.qty) OVER (ORDER BY a.dateAsAt DESC, a.id DESC) AS cum
              FROM fifoshipass a
             WHERE a.beId = p_beId AND a.proId = p_proId AND a.qty > 0 AND a.dateAsAt >= p_sDate AND a.dateAsAt <= p_tranDate
               AND NOT (a.tranType = p_tranType AND a.tranId = p_tranId)) s
     WHERE cum - qty < p_qty
     ORDER BY dateAsAt DESC, id DESC;
END$$

-- Base unit cost of product p_proId for exception costing (TradeUcUtil.getBaseUc), in currency
-- p_curId at p_rate: with p_ucOption 'pro' the product's basic unit cost (price.basicUc in effect on
-- p_tranDate); with a module ('an', 'pi', 'dn', 'siso', 'os') the unit price of its latest
-- approved line of the product up to p_tranDate, in domestic currency per basic unit. Column
-- basicUc.
CREATE OR REPLACE PROCEDURE getTradeBaseUc(IN p_beId BIGINT, IN p_proId BIGINT, IN p_unitId BIGINT, IN p_curId BIGINT,
    IN p_rate DECIMAL(24,8), IN p_tranDate VARCHAR(30), IN p_ucOption VARCHAR(50))
BEGIN
    IF p_ucOption = 'pro' OR NOT trdg_has_table(trdg_module_table(p_ucOption, 'footer')) THEN
        SELECT ROUND(pr.basicUc / IF(p_rate = 0, 1, p_rate), 8) AS basicUc
          FROM price pr
         WHERE pr.hId = p_proId AND (pr.effDate IS NULL OR pr.effDate <= p_tranDate) AND (pr.endDate IS NULL OR pr.endDate >= p_tranDate)
         ORDER BY pr.id = p_unitId DESC, pr.effDate DESC LIMIT 1;
    ELSE
        CALL trdg_exec(CONCAT('SELECT ROUND(t.up * IF(m.rate = 0, 1, m.rate) * IFNULL(pr.ratioD, 1) / IFNULL(NULLIF(pr.ratioN, 0), 1) / ',
            IF(p_rate = 0, 1, p_rate), ', 8) AS basicUc FROM ', trdg_module_table(p_ucOption, 'footer'), ' t JOIN ',
            trdg_module_table(p_ucOption, 'main'), ' m ON m.id = t.hId LEFT JOIN price pr ON pr.id = t.unitId',
            ' WHERE m.beId = ', p_beId, ' AND t.proId = ', p_proId, ' AND m.status = ''Y'' AND m.tDate <= ', QUOTE(p_tranDate),
            ' ORDER BY m.tDate DESC, m.id DESC LIMIT 1'));
    END IF;
END$$

-- Low-level codes for the cost run (CostEJB.calcLLC, StockCheckUtil): 1. every product moved or
-- assembled from p_msDate to p_meDate with llc, its deepest level as a component (0 = never a
-- component), so materials are costed before what is made of them; 2. the assembly relations
-- behind it: p_proId (made) and proId (material) from the approved assemblies (mainasb: asbt
-- finished lines, asbbomt material lines) of the period.
CREATE OR REPLACE PROCEDURE get_pro_llc(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_bom;
    CREATE TEMPORARY TABLE tmp_trdg_bom AS
        SELECT DISTINCT f.proId AS p_proId, b.proId
          FROM mainasb m JOIN asbt f ON f.hId = m.id JOIN asbbomt b ON b.hId = m.id AND b.fdFooterKey = f.footerKey
         WHERE m.beId = p_beId AND m.status = 'Y' AND m.tDate >= p_msDate AND m.tDate < DATE_ADD(p_meDate, INTERVAL 1 DAY)
           AND f.proId > 0 AND b.proId > 0 AND b.proId <> f.proId;
    WITH RECURSIVE bom AS (SELECT p_proId, proId FROM tmp_trdg_bom),
    lvl AS (SELECT proId, 0 AS llc FROM (SELECT DISTINCT proId FROM allstock WHERE beId = p_beId AND tDate >= p_msDate
                                            AND tDate < DATE_ADD(p_meDate, INTERVAL 1 DAY)
                                         UNION SELECT p_proId FROM bom UNION SELECT proId FROM bom) a
            UNION ALL
            SELECT b.proId, l.llc + 1 FROM lvl l JOIN bom b ON b.p_proId = l.proId WHERE l.llc < 30)
    SELECT proId, MAX(llc) AS llc FROM lvl GROUP BY proId ORDER BY MAX(llc), proId;
    SELECT * FROM tmp_trdg_bom;
    DROP TEMPORARY TABLE tmp_trdg_bom;
END$$

-- Shared by the cost run's procedures: tmp_cost_pro, the products to cost (proId, code, stkMth, the
-- costing method of stkMth.xml): the inventory items (their proco row of the business entity) of
-- p_proXml ("(`proId`) values (..)", '' = all), only those with a costing method unless p_anyMth.
CREATE OR REPLACE PROCEDURE trdg_cost_pros(IN p_beId BIGINT, IN p_proXml LONGTEXT, IN p_anyMth INT)
BEGIN
    CALL trdg_rows_tmp('tmp_cost_list', 'proId BIGINT', p_proXml);
    DROP TEMPORARY TABLE IF EXISTS tmp_cost_pro;
    CREATE TEMPORARY TABLE tmp_cost_pro (PRIMARY KEY (proId))
    SELECT p.id AS proId, p.code, IFNULL(c.stkMth, '') AS stkMth
      FROM pro p
      LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = p.id ORDER BY c2.beId = p_beId DESC, c2.id LIMIT 1)
     WHERE IFNULL(c.inventoryItem, p.inventoryItem) = 1 AND (p_anyMth = 1 OR IFNULL(c.stkMth, '') <> '')
       AND (TRIM(IFNULL(p_proXml, '')) = '' OR p.id IN (SELECT proId FROM tmp_cost_list));
    DROP TEMPORARY TABLE tmp_cost_list;
END$$

-- Products of the cost run in groups (CostEJB.calc_stk_cost): per product of p_proXml to cost
-- (see trdg_cost_pros; '' = all), ctn = its stock movements from p_msDate to p_meDate, plus one when
-- it has stock from before; products with none are left out.
CREATE OR REPLACE PROCEDURE stock_chk_pro_count(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_proXml LONGTEXT)
BEGIN
    CALL trdg_cost_pros(p_beId, p_proXml, 0);
    SELECT x.proId, (SELECT COUNT(1) FROM allstock s WHERE s.beId = p_beId AND s.proId = x.proId AND s.costType IN ('1', '2')
                        AND s.tDate >= DATE(p_msDate) AND s.tDate < DATE(p_meDate) + INTERVAL 1 DAY)
                  + EXISTS(SELECT 1 FROM allstock s WHERE s.beId = p_beId AND s.proId = x.proId AND s.tDate < DATE(p_msDate)) AS ctn
      FROM tmp_cost_pro x
    HAVING ctn > 0
     ORDER BY x.proId;
    DROP TEMPORARY TABLE tmp_cost_pro;
END$$

-- Stock movements of the cost run (CostEJB.load_stklist; StockCheckUtil.chkZero with p_chkZero 1)
-- from p_msDate to p_meDate of the products of p_proXml (see trdg_cost_pros; p_report 1 takes the
-- inventory items without a costing method too). A movement (allstock with its promovement line
-- and stock setting) comes as id (allstock's, for setUc), beId, proId, locId, lotNoId, tranType,
-- tranId, tranCode, tranDate, itemNo, lot, qty (basic units, out negative), uc and domUc (per
-- basic unit), curId, rate, unitId, sourceType, sourceId, sourceLot (a line returning a sales invoice's
-- line loaded from a delivery note takes that note's line as source), costType, qtyType, ucOption
-- (the setting's exception option), ucStatus (update_pro_status), fifoOrder (the module's place in
-- the entity's costing order, costsetting; without one, incoming before outgoing on a day) and status. Result sets: 1) stock in (costType 1: the document gives the
-- cost), 2) stock out (costType 2: the run works the cost out), 3) the opening stock: the cost
-- balance (costbal) of each product's last date before p_msDate, with what moved after it (or,
-- without one, all that moved before p_msDate) as one row per location and lot at its average
-- incoming cost; one row per product (and location with mainstkconf.isLocLevel) for the average
-- methods, 4) the code list: proId, code, stkMth of the products with movements or stock,
-- 5) isLocLevel. With p_chkZero: 1) stock in, 2) tranType, tranId, proId, tranCode and code of its
-- lines, 3) the code list, 4) isLocLevel.
CREATE OR REPLACE PROCEDURE stock_in(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_chkZero INT,
    IN p_report INT, IN p_proXml LONGTEXT)
BEGIN
    DECLARE v_from DATETIME DEFAULT DATE(p_msDate);
    DECLARE v_to DATETIME DEFAULT DATE(p_meDate) + INTERVAL 1 DAY;
    DECLARE v_loc INT DEFAULT IFNULL((SELECT MAX(isLocLevel) FROM mainstkconf WHERE beId = p_beId), 0);
    DECLARE v_domCurId BIGINT DEFAULT IFNULL((SELECT domCurId FROM befile WHERE beId = p_beId LIMIT 1), 0);
    CALL trdg_cost_pros(p_beId, p_proXml, p_report);
    DROP TEMPORARY TABLE IF EXISTS tmp_cost_mv;
    CREATE TEMPORARY TABLE tmp_cost_mv AS
    SELECT s.id, s.beId, s.proId, s.locId, s.lotNoId, s.tranType, s.tranId, IFNULL(p.tranCode, '') AS tranCode,
           DATE(s.tDate) AS tranDate, s.itemNo, IFNULL(p.lot, '') AS lot, s.qty, s.uc, s.domUc, s.curId, s.rate,
           s.tUnitId AS unitId, COALESCE(a.sourceType, p.sourceType, '') AS sourceType, COALESCE(a.sourceId, p.sourceId, 0) AS sourceId,
           COALESCE(a.sourceLot, p.sourceLot, '') AS sourceLot, s.costType, IFNULL(c.qtyType, '') AS qtyType,
           IFNULL(c.exceptionUcOption, '') AS ucOption, s.ucStatus,
           IFNULL((SELECT MIN(o.fifoOrder) FROM costsetting o JOIN mainstkconf m ON m.id = o.hId
                    WHERE m.beId = p_beId AND o.module = s.tranType), IF(s.stkType = '2', 1, 0)) AS fifoOrder, s.status
      FROM allstock s
      JOIN tmp_cost_pro x ON x.proId = s.proId
      LEFT JOIN promovement p ON p.beId = s.beId AND p.tranType = s.tranType AND p.tranId = s.tranId
                             AND p.itemNo = s.itemNo AND p.stockConfId = s.stockConfId
      LEFT JOIN art a ON a.id = (SELECT MIN(t.id) FROM art t WHERE p.sourceType = 'siso' AND t.hId = p.sourceId
                                    AND t.proId = s.proId AND t.lot = p.sourceLot AND t.sourceType = 'dn')
      LEFT JOIN stockconf c ON c.id = s.stockConfId
     WHERE s.beId = p_beId AND s.costType IN ('1', '2') AND s.tDate >= v_from AND s.tDate < v_to;
    IF p_chkZero = 1 THEN
        SELECT * FROM tmp_cost_mv WHERE costType = '1' ORDER BY proId, tranDate, fifoOrder, tranCode, itemNo;
        SELECT DISTINCT m.tranType, m.tranId, m.proId, m.tranCode, x.code
          FROM tmp_cost_mv m JOIN tmp_cost_pro x ON x.proId = m.proId WHERE m.costType = '1';
        SELECT x.* FROM tmp_cost_pro x WHERE x.proId IN (SELECT proId FROM tmp_cost_mv) ORDER BY x.proId;
    ELSE
        DROP TEMPORARY TABLE IF EXISTS tmp_cost_last;
        CREATE TEMPORARY TABLE tmp_cost_last AS
        SELECT x.proId, (SELECT MAX(b.dateAsAt) FROM costbal b WHERE b.beId = p_beId AND b.proId = x.proId AND b.dateAsAt < v_from) AS dateAsAt
          FROM tmp_cost_pro x;
        DROP TEMPORARY TABLE IF EXISTS tmp_cost_open;
        CREATE TEMPORARY TABLE tmp_cost_open AS
        SELECT b.proId, b.locId, b.lotNoId, b.tranType, b.tranId, DATE(IFNULL(b.tranDate, b.dateAsAt)) AS tranDate, b.itemNo, b.lot,
               b.qty, b.uc, ROUND(b.uc * IF(b.rate = 0, 1, b.rate), 8) AS domUc, b.curId, IF(b.rate = 0, 1, b.rate) AS rate, b.calcOrder
          FROM costbal b JOIN tmp_cost_last l ON l.proId = b.proId AND l.dateAsAt = b.dateAsAt
         WHERE b.beId = p_beId;
        INSERT INTO tmp_cost_open
        SELECT s.proId, s.locId, s.lotNoId, '', 0, DATE(v_from - INTERVAL 1 DAY), 0, '', SUM(s.qty),
               ROUND(IFNULL(SUM(IF(s.qty > 0, s.qty * s.domUc, 0)) / NULLIF(SUM(IF(s.qty > 0, s.qty, 0)), 0), 0), 8),
               ROUND(IFNULL(SUM(IF(s.qty > 0, s.qty * s.domUc, 0)) / NULLIF(SUM(IF(s.qty > 0, s.qty, 0)), 0), 0), 8), v_domCurId, 1, 0
          FROM allstock s JOIN tmp_cost_last l ON l.proId = s.proId
         WHERE s.beId = p_beId AND s.costType IN ('1', '2') AND s.tDate < v_from
           AND (l.dateAsAt IS NULL OR s.tDate >= DATE(l.dateAsAt) + INTERVAL 1 DAY)
         GROUP BY s.proId, s.locId, s.lotNoId
        HAVING SUM(s.qty) <> 0;
        -- the average methods keep one opening row per product (and location)
        DROP TEMPORARY TABLE IF EXISTS tmp_cost_avg;
        CREATE TEMPORARY TABLE tmp_cost_avg AS
        SELECT o.proId, IF(v_loc = 1, o.locId, 0) AS locId, 0 AS lotNoId, '' AS tranType, 0 AS tranId,
               DATE(v_from - INTERVAL 1 DAY) AS tranDate, 0 AS itemNo, '' AS lot, SUM(o.qty) AS qty,
               ROUND(IFNULL(SUM(o.qty * o.domUc) / NULLIF(SUM(o.qty), 0), 0), 8) AS uc, v_domCurId AS curId, 0 AS calcOrder
          FROM tmp_cost_open o JOIN tmp_cost_pro x ON x.proId = o.proId AND x.stkMth IN ('avg', 'mavg')
         GROUP BY o.proId, IF(v_loc = 1, o.locId, 0);
        DELETE o FROM tmp_cost_open o JOIN tmp_cost_pro x ON x.proId = o.proId AND x.stkMth IN ('avg', 'mavg');
        INSERT INTO tmp_cost_open
        SELECT proId, locId, lotNoId, tranType, tranId, tranDate, itemNo, lot, qty, uc, uc, curId, 1, calcOrder FROM tmp_cost_avg;
        DROP TEMPORARY TABLE tmp_cost_avg;
        SELECT * FROM tmp_cost_mv WHERE costType = '1' ORDER BY proId, tranDate, fifoOrder, tranCode, itemNo;
        SELECT * FROM tmp_cost_mv WHERE costType = '2' ORDER BY proId, tranDate, fifoOrder, tranCode, itemNo;
        SELECT 0 AS id, p_beId AS beId, o.proId, o.locId, o.lotNoId, o.tranType, o.tranId, '' AS tranCode, o.tranDate, o.itemNo,
               o.lot, o.qty, o.uc, o.domUc, o.curId, o.rate, 0 AS unitId, '' AS sourceType, 0 AS sourceId, '' AS sourceLot,
               '1' AS costType, 'positive' AS qtyType, '' AS ucOption, 0 AS ucStatus, 0 AS fifoOrder, 'Y' AS status, o.calcOrder
          FROM tmp_cost_open o
         ORDER BY o.proId, o.tranDate, o.calcOrder, o.tranId, o.itemNo;
        SELECT x.* FROM tmp_cost_pro x
         WHERE x.proId IN (SELECT proId FROM tmp_cost_mv) OR x.proId IN (SELECT proId FROM tmp_cost_open) ORDER BY x.proId;
        DROP TEMPORARY TABLE tmp_cost_last;
        DROP TEMPORARY TABLE tmp_cost_open;
    END IF;
    SELECT v_loc AS isLocLevel;
    DROP TEMPORARY TABLE tmp_cost_mv;
    DROP TEMPORARY TABLE tmp_cost_pro;
END$$

-- The unit costs the cost run worked out (CostEJB.updateUc): p_xml is "(`id`,`domUc`,`uc`,`curId`,
-- `rate`,`exceptionUcOption`,`calcOrder`) values (..)" of stock movements (allstock ids; rows
-- without one are the opening stock's); each of the entity's takes its uc and domUc (and domBasicUc,
-- per basic unit as they are), the currency they are in, the exception option that priced it and
-- its place in the FIFO order.
CREATE OR REPLACE PROCEDURE setUc(IN p_beId BIGINT, IN p_xml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_cost_uc', 'id BIGINT, domUc DECIMAL(24,8), uc DECIMAL(24,8), curId BIGINT, rate DECIMAL(24,8),
        exceptionUcOption VARCHAR(255), calcOrder INT', p_xml);
    UPDATE allstock s JOIN tmp_cost_uc u ON u.id = s.id
       SET s.uc = IFNULL(u.uc, 0), s.domUc = IFNULL(u.domUc, 0), s.domBasicUc = IFNULL(u.domUc, 0),
           s.curId = IF(IFNULL(u.curId, 0) > 0, u.curId, s.curId), s.rate = IF(IFNULL(u.rate, 0) <> 0, u.rate, s.rate),
           s.exceptionUcOption = IFNULL(u.exceptionUcOption, ''), s.calcOrder = IFNULL(u.calcOrder, 0)
     WHERE s.beId = p_beId;
    DROP TEMPORARY TABLE tmp_cost_uc;
END$$

-- Cost state of the period's stock movements (CostEJB.updateProStatus, allstock.ucStatus): status 1
-- when a run starts on p_msDate..p_meDate (all products, p_proXml ''), 2 for the products of
-- p_proXml ("(`proId`) values (..)") once their level is costed.
CREATE OR REPLACE PROCEDURE update_pro_status(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_status INT,
    IN p_proXml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_cost_list', 'proId BIGINT', p_proXml);
    UPDATE allstock s SET s.ucStatus = p_status
     WHERE s.beId = p_beId AND s.tDate >= DATE(p_msDate) AND s.tDate < DATE(p_meDate) + INTERVAL 1 DAY
       AND (TRIM(IFNULL(p_proXml, '')) = '' OR s.proId IN (SELECT proId FROM tmp_cost_list));
    DROP TEMPORARY TABLE tmp_cost_list;
END$$

-- Closing stock of a period (CostEJB.updateGPALLSTOCK): with p_isReverse 0 the frozen stock
-- (gpallstock) of p_msDate..p_meDate is written again, one row per product, location and lot dated
-- p_meDate with the period's qty, dualQty and domestic amount (qty * domUc), and with p_freeze the
-- period's movements are marked frozen; with p_isReverse 1 (reversing the close) the frozen stock
-- from p_msDate on is removed and those movements are no longer frozen.
CREATE OR REPLACE PROCEDURE upgpallstk(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_freeze INT,
    IN p_isReverse INT)
BEGIN
    IF p_isReverse = 1 THEN
        DELETE FROM gpallstock WHERE beId = p_beId AND dateAsAt >= DATE(p_msDate);
        UPDATE allstock SET frozen = '0' WHERE beId = p_beId AND tDate >= DATE(p_msDate) AND frozen = '1';
    ELSE
        DELETE FROM gpallstock WHERE beId = p_beId AND dateAsAt >= DATE(p_msDate) AND dateAsAt < DATE(p_meDate) + INTERVAL 1 DAY;
        INSERT INTO gpallstock (beId, dateAsAt, proId, locId, lotNoId, qty, dualQty, domAmt)
        SELECT p_beId, DATE(p_meDate), proId, locId, lotNoId, SUM(qty), SUM(dualQty), ROUND(SUM(qty * domUc), 8)
          FROM allstock
         WHERE beId = p_beId AND tDate >= DATE(p_msDate) AND tDate < DATE(p_meDate) + INTERVAL 1 DAY
         GROUP BY proId, locId, lotNoId;
        IF p_freeze = 1 THEN
            UPDATE allstock SET frozen = '1'
             WHERE beId = p_beId AND tDate >= DATE(p_msDate) AND tDate < DATE(p_meDate) + INTERVAL 1 DAY;
        END IF;
    END IF;
END$$

-- Before the cost run loads its movements (TradeUpdateCost): the incoming movements from p_msDate to
-- p_meDate (of the products of p_proXml, '' = all) whose stock setting prices them by the line's
-- inventory price (ucFormula "@D_<footer>_invup") take that price again from their document line, per
-- basic unit (the line unit's ratioD / ratioN) and in domestic currency at the movement's rate, so
-- that a line changed after it was saved is costed at its present price.
CREATE OR REPLACE PROCEDURE updateTradeCost(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_proXml LONGTEXT)
BEGIN
    DECLARE v_done INT DEFAULT 0;
    DECLARE v_confId BIGINT;
    DECLARE v_footer VARCHAR(64);
    DECLARE cur CURSOR FOR
        SELECT c.id, c.footerTableName FROM stockconf c
         WHERE c.costType = 'stockIn' AND c.ucFormula = CONCAT('@D_', c.footerTableName, '_invup')
           AND EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
                          AND table_name = c.footerTableName AND column_name = 'invup')
           AND EXISTS (SELECT 1 FROM allstock s WHERE s.stockConfId = c.id AND s.beId = p_beId
                          AND s.tDate >= DATE(p_msDate) AND s.tDate < DATE(p_meDate) + INTERVAL 1 DAY);
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET v_done = 1;
    CALL trdg_rows_tmp('tmp_cost_list', 'proId BIGINT', p_proXml);
    OPEN cur;
    confs: LOOP
        FETCH cur INTO v_confId, v_footer;
        IF v_done = 1 THEN
            LEAVE confs;
        END IF;
        CALL trdg_exec(CONCAT('UPDATE allstock s JOIN ', v_footer, ' t ON t.hId = s.tranId AND t.itemNo = s.itemNo AND t.proId = s.proId',
            ' LEFT JOIN price pr ON pr.id = t.unitId',
            ' SET s.uc = ROUND(t.invup * IFNULL(NULLIF(pr.ratioD, 0), 1) / IFNULL(NULLIF(pr.ratioN, 0), 1), 8),',
            ' s.domUc = ROUND(t.invup * IFNULL(NULLIF(pr.ratioD, 0), 1) / IFNULL(NULLIF(pr.ratioN, 0), 1) * s.rate, 8)',
            ' WHERE s.beId = ', p_beId, ' AND s.stockConfId = ', v_confId,
            ' AND s.tDate >= ', QUOTE(DATE(p_msDate)), ' AND s.tDate < ', QUOTE(DATE(p_meDate) + INTERVAL 1 DAY),
            IF(TRIM(IFNULL(p_proXml, '')) = '', '', ' AND s.proId IN (SELECT proId FROM tmp_cost_list)')));
    END LOOP;
    CLOSE cur;
    DROP TEMPORARY TABLE tmp_cost_list;
END$$

-- Shared by the cost-source lookups of SourceUpdateCost: for the lines p_xml ("(`tranType`,`tranId`,
-- `proId`,`itemNo`) values (..)") of module p_module, the source their document line names
-- (sourceType, sourceId, sourceLot of its footer), where it has one: tranType, tranId, proId, itemNo
-- and the source.
CREATE OR REPLACE PROCEDURE trdg_cost_source(IN p_module VARCHAR(50), IN p_xml LONGTEXT)
BEGIN
    CALL trdg_rows_tmp('tmp_cost_src', 'tranType VARCHAR(50), tranId BIGINT, proId BIGINT, itemNo VARCHAR(20)', trdg_unquote(p_xml));
    CALL trdg_exec(CONCAT('SELECT x.tranType, x.tranId, x.proId, x.itemNo, t.sourceType, t.sourceId, t.sourceLot',
        ' FROM tmp_cost_src x JOIN ', trdg_module_table(p_module, 'footer'), ' t ON t.hId = x.tranId AND t.proId = x.proId',
        ' AND t.itemNo = TRIM(x.itemNo) WHERE x.tranType = ', QUOTE(p_module), ' AND IFNULL(t.sourceType, '''') <> '''' AND t.sourceId > 0'));
    DROP TEMPORARY TABLE tmp_cost_src;
END$$

-- Cost sources of stock adjustment lines (SourceUpdateCost, 'k'): see trdg_cost_source.
CREATE OR REPLACE PROCEDURE getTradeCostSourceInfo(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_xml LONGTEXT)
BEGIN
    CALL trdg_cost_source('k', p_xml);
END$$

-- Cost sources of sales invoice lines that deliver (SourceUpdateCost, 'siso'), as a return line
-- names the invoice it returns: see trdg_cost_source.
CREATE OR REPLACE PROCEDURE getTradeSourceSISOInfo(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_xml LONGTEXT)
BEGIN
    CALL trdg_cost_source('siso', p_xml);
END$$

-- Cost sources of purchase invoice lines (SourceUpdateCost, 'pi'), as a return line names the
-- invoice it returns: see trdg_cost_source.
CREATE OR REPLACE PROCEDURE getTradeSourcePIInfo(IN p_beId BIGINT, IN p_msDate VARCHAR(30), IN p_meDate VARCHAR(30), IN p_xml LONGTEXT)
BEGIN
    CALL trdg_cost_source('pi', p_xml);
END$$

-- After saving transaction p_tranId whose lines were assembled automatically (AutoAsbChecker):
-- its auto-assembled lines (p_mainFooter) and material lines (p_matFooter) point at the assembly
-- p_asbId generated for them, or at none when p_asbId is 0.
CREATE OR REPLACE PROCEDURE after_gen_asb(IN p_beId BIGINT, IN p_tranId BIGINT, IN p_asbId BIGINT, IN p_mainFooter VARCHAR(64),
    IN p_matFooter VARCHAR(64))
BEGIN
    IF trdg_has_table(p_mainFooter) THEN
        CALL trdg_exec(CONCAT('UPDATE ', p_mainFooter, ' SET asbId = ', p_asbId, ' WHERE hId = ', p_tranId, ' AND autoAsb = 1'));
    END IF;
    IF IFNULL(p_matFooter, '') <> '' AND EXISTS(SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
                                                   AND table_name = p_matFooter AND column_name = 'asbId') THEN
        CALL trdg_exec(CONCAT('UPDATE ', p_matFooter, ' SET asbId = ', p_asbId, ' WHERE hId = ', p_tranId));
    END IF;
END$$

-- The columns of table p_table as "p_alias.`col`, ..." in their order, without those of p_excl (a
-- ',' list), for the loaders that copy a document's rows under names of their own.
CREATE OR REPLACE FUNCTION trdg_cols(p_table VARCHAR(64), p_alias VARCHAR(10), p_excl TEXT) RETURNS TEXT READS SQL DATA
BEGIN
    RETURN IFNULL((SELECT GROUP_CONCAT(CONCAT(p_alias, '.`', column_name, '`') ORDER BY ordinal_position SEPARATOR ', ')
                     FROM information_schema.columns
                    WHERE table_schema = DATABASE() AND table_name = p_table AND NOT FIND_IN_SET(column_name, p_excl)), '');
END$$

-- Shared by the BOM loaders: the BOM of source lines tmp_bom_line (lineId, the source main footer
-- line's id) from the source module's tables (p_main header, p_footer lines, p_process / p_mat the
-- process and material rows of a line, by hId and footerKey). 1) per line (lineId AS id): its
-- columns with p_curAs / p_rateAs (the header's currency and rate), ratioN / ratioD of its unit,
-- dualRatioN / dualRatioD of its dual unit and rqty (the quantity the BOM is for, else its qty); 2) the lines'
-- process rows and 3) material rows, with hId the line's id; 4) the price units (proId, priceId,
-- ratioN, ratioD) and 5) dual units (proId, dualUnitId, dualRatioN, dualRatioD) of the products.
-- Missing tables give empty sets.
CREATE OR REPLACE PROCEDURE trdg_bom_lines(IN p_main VARCHAR(64), IN p_footer VARCHAR(64), IN p_process VARCHAR(64), IN p_mat VARCHAR(64),
    IN p_curAs VARCHAR(20), IN p_rateAs VARCHAR(20))
BEGIN
    DECLARE v_rqty VARCHAR(40) DEFAULT IF(EXISTS(SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
                                               AND table_name = p_footer AND column_name = 'rqty'), 'IFNULL(NULLIF(t.rqty, 0), t.qty)', 't.qty');
    DROP TEMPORARY TABLE IF EXISTS tmp_bom_pro;
    CREATE TEMPORARY TABLE tmp_bom_pro (proId BIGINT);
    IF trdg_has_table(p_main) AND trdg_has_table(p_footer) THEN
        CALL trdg_exec(CONCAT('SELECT ', trdg_cols(p_footer, 't', CONCAT('id,ratioN,ratioD,dualRatioN,dualRatioD,rqty,', p_curAs, ',', p_rateAs)),
            ', t.id, m.curId AS ', p_curAs, ', m.rate AS ', p_rateAs, ', IFNULL(NULLIF(pr.ratioN, 0), 1) AS ratioN,',
            ' IFNULL(NULLIF(pr.ratioD, 0), 1) AS ratioD, IFNULL(NULLIF(du.ratioN, 0), 1) AS dualRatioN,',
            ' IFNULL(NULLIF(du.ratioD, 0), 1) AS dualRatioD, ', v_rqty, ' AS rqty',
            ' FROM tmp_bom_line x JOIN `', p_footer, '` t ON t.id = x.lineId JOIN `', p_main, '` m ON m.id = t.hId',
            ' LEFT JOIN price pr ON pr.id = t.unitId LEFT JOIN produalunit du ON du.id = t.dualUnitId ORDER BY t.id'));
        CALL trdg_exec(CONCAT('INSERT INTO tmp_bom_pro SELECT t.proId FROM tmp_bom_line x JOIN `', p_footer, '` t ON t.id = x.lineId'));
    ELSE
        SELECT lineId AS id, 0 AS proId, 0 AS unitId, 0 AS dualUnitId, 0 AS dualQty, 0 AS rqty, 1 AS ratioN, 1 AS ratioD,
               1 AS dualRatioN, 1 AS dualRatioD FROM tmp_bom_line WHERE 1 = 0;
    END IF;
    IF trdg_has_table(p_footer) AND trdg_has_table(p_process) THEN
        CALL trdg_exec(CONCAT('SELECT ', trdg_cols(p_process, 'p', 'hId'), ', t.id AS hId FROM tmp_bom_line x JOIN `', p_footer,
            '` t ON t.id = x.lineId JOIN `', p_process, '` p ON p.hId = t.hId AND p.footerKey = t.footerKey ORDER BY t.id, p.itemNo'));
    ELSE
        SELECT 0 AS hId, '' AS footerKey, '' AS ndFooterKey FROM DUAL WHERE 1 = 0;
    END IF;
    IF trdg_has_table(p_footer) AND trdg_has_table(p_mat) THEN
        CALL trdg_exec(CONCAT('SELECT ', trdg_cols(p_mat, 'b', 'hId'), ', t.id AS hId FROM tmp_bom_line x JOIN `', p_footer,
            '` t ON t.id = x.lineId JOIN `', p_mat, '` b ON b.hId = t.hId AND b.footerKey = t.footerKey ORDER BY t.id, b.itemNo'));
        CALL trdg_exec(CONCAT('INSERT INTO tmp_bom_pro SELECT b.proId FROM tmp_bom_line x JOIN `', p_footer,
            '` t ON t.id = x.lineId JOIN `', p_mat, '` b ON b.hId = t.hId AND b.footerKey = t.footerKey'));
    ELSE
        SELECT 0 AS hId, 0 AS proId, '' AS footerKey, '' AS ndFooterKey FROM DUAL WHERE 1 = 0;
    END IF;
    SELECT pr.hId AS proId, pr.id AS priceId, pr.unitId, IFNULL(NULLIF(pr.ratioN, 0), 1) AS ratioN, IFNULL(NULLIF(pr.ratioD, 0), 1) AS ratioD
      FROM price pr WHERE pr.hId IN (SELECT proId FROM tmp_bom_pro) ORDER BY pr.hId, pr.id;
    SELECT d.hId AS proId, d.id AS dualUnitId, d.unitId, IFNULL(NULLIF(d.ratioN, 0), 1) AS dualRatioN, IFNULL(NULLIF(d.ratioD, 0), 1) AS dualRatioD
      FROM produalunit d WHERE d.hId IN (SELECT proId FROM tmp_bom_pro) ORDER BY d.hId, d.id;
    DROP TEMPORARY TABLE tmp_bom_pro;
END$$

-- BOM of the lines that a transaction's lines assemble from (PapdUtil.load_papd_data, AutoAsbListener):
-- p_sourceIds are the ids (joined with ',') of the source module p_sourceType's main footer lines,
-- its tables p_mainTable, p_mainFooter, p_processFooter, p_matFooter. See trdg_bom_lines: 1) the
-- lines with asbCurId / asbRate, 2) process rows, 3) material rows, 4) price units, 5) dual units.
CREATE OR REPLACE PROCEDURE load_autoAsb_data2(IN p_beId BIGINT, IN p_sourceIds TEXT, IN p_tDate VARCHAR(30), IN p_sourceType VARCHAR(50),
    IN p_mainTable VARCHAR(64), IN p_mainFooter VARCHAR(64), IN p_processFooter VARCHAR(64), IN p_matFooter VARCHAR(64))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_bom_line;
    CREATE TEMPORARY TABLE tmp_bom_line (lineId BIGINT PRIMARY KEY);
    INSERT IGNORE INTO tmp_bom_line
    SELECT CAST(j.v AS UNSIGNED) FROM JSON_TABLE(CONCAT('["', REPLACE(REPLACE(IFNULL(p_sourceIds, ''), ' ', ''), ',', '","'), '"]'),
                                                  '$[*]' COLUMNS (v VARCHAR(30) PATH '$')) j
     WHERE j.v REGEXP '^[0-9]+$' AND CAST(j.v AS UNSIGNED) > 0;
    CALL trdg_bom_lines(p_mainTable, p_mainFooter, p_processFooter, p_matFooter, 'asbCurId', 'asbRate');
    DROP TEMPORARY TABLE tmp_bom_line;
END$$

-- BOM of an OEM source line (OemEJB.loadOemData, OemIcsListener.load_oem_data): line p_oemSourceId of
-- module p_oemSource's main footer with its process (<module>bompt) and material (<module>bomt) rows;
-- see trdg_bom_lines: 1) the line with oemCurId / oemRate, 2) process rows, 3) material rows, then
-- the price and dual units of the products.
CREATE OR REPLACE PROCEDURE load_oem_data(IN p_beId BIGINT, IN p_oemSourceId BIGINT, IN p_tDate VARCHAR(30), IN p_oemSource VARCHAR(50))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_bom_line;
    CREATE TEMPORARY TABLE tmp_bom_line (lineId BIGINT PRIMARY KEY);
    INSERT INTO tmp_bom_line VALUES (p_oemSourceId);
    CALL trdg_bom_lines(trdg_module_table(p_oemSource, 'main'), trdg_module_table(p_oemSource, 'footer'),
                        trdg_module_table(p_oemSource, 'bompt'), trdg_module_table(p_oemSource, 'bomt'), 'oemCurId', 'oemRate');
    DROP TEMPORARY TABLE tmp_bom_line;
END$$

-- Source documents an assembly loads (PapdBase.load_source_bom_tran): p_sourceIdXml is "(`sourceId`)
-- values (..)" of documents of module p_sourceType, or "(`sourceId`,`proId`) values (..)" of a BOM and
-- its finished product, with the module's tables p_mainTable, p_mainFooter, p_processFooter,
-- p_matFooter. 1) their lines with orderId (the document), orderCode, curId / bomCurId and bomRate,
-- flowTypeId and virDeptId of the header and rqty; 2) the lines' process rows and 3) material rows,
-- with orderId (they belong to their line by footerKey).
CREATE OR REPLACE PROCEDURE load_source_bom_tran2(IN p_beId BIGINT, IN p_sourceIdXml LONGTEXT, IN p_tDate VARCHAR(30),
    IN p_sourceType VARCHAR(50), IN p_mainTable VARCHAR(64), IN p_mainFooter VARCHAR(64), IN p_processFooter VARCHAR(64),
    IN p_matFooter VARCHAR(64))
BEGIN
    DECLARE v_rqty VARCHAR(40) DEFAULT IF(EXISTS(SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
                                               AND table_name = p_mainFooter AND column_name = 'rqty'), 'IFNULL(NULLIF(t.rqty, 0), t.qty)', 't.qty');
    CALL load_values_tmp('tmp_bom_src', p_sourceIdXml, '`sourceId`,`proId`');
    IF trdg_has_table(p_mainTable) AND trdg_has_table(p_mainFooter) THEN
        CALL trdg_exec(CONCAT('SELECT ', trdg_cols(p_mainFooter, 't', 'orderId,orderCode,curId,bomCurId,bomRate,flowTypeId,virDeptId,rqty'),
            ', t.hId AS orderId, m.code AS orderCode, m.curId, m.curId AS bomCurId, m.rate AS bomRate, m.flowTypeId, m.virDeptId, ',
            v_rqty, ' AS rqty FROM `', p_mainFooter, '` t JOIN `', p_mainTable, '` m ON m.id = t.hId',
            ' JOIN tmp_bom_src x ON x.sourceId = t.hId AND (IFNULL(x.proId, 0) = 0 OR x.proId = t.proId)',
            ' ORDER BY x.rowNo, t.itemNo'));
    ELSE
        SELECT 0 AS orderId, '' AS orderCode, 0 AS proId, '' AS lot, 0 AS unitId, 0 AS rqty, 0 AS curId, 0 AS bomCurId, 1 AS bomRate
          FROM DUAL WHERE 1 = 0;
    END IF;
    IF trdg_has_table(p_processFooter) THEN
        CALL trdg_exec(CONCAT('SELECT ', trdg_cols(p_processFooter, 'p', 'orderId'), ', p.hId AS orderId FROM `', p_processFooter, '` p',
            ' WHERE p.hId IN (SELECT sourceId FROM tmp_bom_src) ORDER BY p.hId, p.itemNo'));
    ELSE
        SELECT 0 AS orderId, '' AS footerKey, '' AS ndFooterKey FROM DUAL WHERE 1 = 0;
    END IF;
    IF trdg_has_table(p_matFooter) THEN
        CALL trdg_exec(CONCAT('SELECT ', trdg_cols(p_matFooter, 'b', 'orderId'), ', b.hId AS orderId FROM `', p_matFooter, '` b',
            ' WHERE b.hId IN (SELECT sourceId FROM tmp_bom_src) ORDER BY b.hId, b.itemNo'));
    ELSE
        SELECT 0 AS orderId, 0 AS proId, '' AS footerKey, '' AS ndFooterKey FROM DUAL WHERE 1 = 0;
    END IF;
    DROP TEMPORARY TABLE tmp_bom_src;
END$$

-- After the business-flow sources of p_beId are saved (BsFlowSourceChecker): the lines of every
-- listed module's documents of the business entity take the module's isInventory setting.
CREATE OR REPLACE PROCEDURE fix_inventory(IN p_beId BIGINT)
BEGIN
    DECLARE done INT DEFAULT 0;
    DECLARE v_module VARCHAR(50);
    DECLARE v_inv INT;
    DECLARE cur CURSOR FOR SELECT module, MAX(isInventory) FROM bsflowsource WHERE beId = p_beId AND module <> '' GROUP BY module;
    DECLARE CONTINUE HANDLER FOR NOT FOUND SET done = 1;
    OPEN cur;
    mods: LOOP
        FETCH cur INTO v_module, v_inv;
        IF done THEN LEAVE mods; END IF;
        IF EXISTS(SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
                     AND table_name = trdg_module_table(v_module, 'footer') AND column_name = 'isInventory')
           AND trdg_has_table(trdg_module_table(v_module, 'main')) THEN
            CALL trdg_exec(CONCAT('UPDATE ', trdg_module_table(v_module, 'footer'), ' t JOIN ', trdg_module_table(v_module, 'main'),
                ' m ON m.id = t.hId SET t.isInventory = ', v_inv, ' WHERE m.beId = ', p_beId, ' AND t.isInventory <> ', v_inv));
        END IF;
    END LOOP;
    CLOSE cur;
END$$

-- After the lot-number settings of p_beId are deleted (LotnoConfChecker): the stock settings
-- that read quantities from a lot table (lotnoTableName other than footerTableName) are removed,
-- as the cached list drops them.
CREATE OR REPLACE PROCEDURE fixStkconfbyLotno(IN p_beId BIGINT)
BEGIN
    DELETE FROM stockconf WHERE beId = p_beId AND lotnoTableName <> footerTableName;
    SELECT ROW_COUNT() AS deleted;
END$$

-- Multi-company flow (TradingMultiFactory.getSourceTable): for the lines of a p_srcBeId document
-- (p_xml: sourceType, sourceId, sourceLot, proId, lot) taken from p_type lines (e.g. a sales order
-- that a purchase order of p_tarBeId generated), the p_refType line of p_tarBeId behind each
-- (e.g. that purchase-order line): the line's keys with multiFlowSrcModule / multiFlowSrcId /
-- multiFlowSrcLot, up, disc, refCode, soId, soLot, poId, poLot, and the document's cusId, venId.
CREATE OR REPLACE PROCEDURE get_multiflow_source(IN p_srcBeId BIGINT, IN p_tarBeId BIGINT, IN p_type VARCHAR(50), IN p_refType VARCHAR(50),
    IN p_xml LONGTEXT)
BEGIN
    SET p_xml = trdg_unquote(p_xml);
    CALL trdg_rows_tmp('tmp_trdg_src', 'sourceType VARCHAR(50), sourceId BIGINT, sourceLot VARCHAR(255), proId BIGINT, lot VARCHAR(255)', p_xml);
    CALL trdg_exec(CONCAT('SELECT DISTINCT x.sourceType, x.sourceId, x.sourceLot, x.proId, x.lot, ', QUOTE(p_refType), ' AS multiFlowSrcModule,',
        ' r.hId AS multiFlowSrcId, r.lot AS multiFlowSrcLot, r.up, r.disc, r.refCode, r.soId, r.soLot, r.poId, r.poLot, ',
        trdg_col(trdg_module_table(p_refType, 'main'), 'rm', 'cusId', '0'), ' AS cusId, rm.venId',
        ' FROM tmp_trdg_src x JOIN ', trdg_module_table(p_type, 'footer'), ' c ON c.hId = x.sourceId AND c.lot = x.sourceLot AND c.proId = x.proId',
        ' JOIN ', trdg_module_table(p_type, 'main'), ' cm ON cm.id = c.hId AND cm.beId = ', p_srcBeId,
        ' JOIN ', trdg_module_table(p_refType, 'footer'), ' r ON r.hId = c.sourceId AND r.lot = c.sourceLot AND r.proId = c.proId',
        ' JOIN ', trdg_module_table(p_refType, 'main'), ' rm ON rm.id = r.hId AND rm.beId = ', p_tarBeId,
        ' WHERE x.sourceType = ', QUOTE(p_type), ' AND c.sourceType = ', QUOTE(p_refType)));
    DROP TEMPORARY TABLE tmp_trdg_src;
END$$

-- Stock and commitment details behind the stock-level view (JViewLvlBean.LoadDetails) for the
-- business entity / product pairs of p_beProList (beId, proId) at p_asAt, locations limited to
-- p_locSql (a location search select; '' = all), approved documents only when p_apv = 1. Result
-- sets: 1. per transaction beId, proId, tranType, tranId, tranCode, lot, tDate, qtyTypeId (0 =
-- on hand, else the committed quantity type), qty; 2. the business entities (id, qtyDeci);
-- 3. the products (proId, code, unitId).
CREATE OR REPLACE PROCEDURE jviewcomstk(IN p_uId BIGINT, IN p_asAt VARCHAR(30), IN p_beProList LONGTEXT, IN p_locSql LONGTEXT, IN p_apv INT)
BEGIN
    SET p_beProList = trdg_unquote(p_beProList);
    CALL trdg_rows_tmp('tmp_trdg_pro', 'beId BIGINT, proId BIGINT', p_beProList);
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_loc;
    CREATE TEMPORARY TABLE tmp_trdg_loc (id BIGINT);
    IF IFNULL(p_locSql, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_trdg_loc SELECT id FROM (', p_locSql, ') s'));
    END IF;
    SELECT s.beId, s.proId, s.tranType, s.tranId, m.tranCode, '' AS lot, MAX(s.tDate) AS tDate, 0 AS qtyTypeId, SUM(s.qty) AS qty
      FROM allstock s LEFT JOIN stockmovement m ON m.id = s.hId
     WHERE (s.beId, s.proId) IN (SELECT beId, proId FROM tmp_trdg_pro) AND s.tDate <= p_asAt
       AND (p_apv <> 1 OR s.status = 'Y')
       AND (IFNULL(p_locSql, '') = '' OR s.locId IN (SELECT id FROM tmp_trdg_loc))
     GROUP BY s.beId, s.proId, s.tranType, s.tranId
    UNION ALL
    SELECT c.beId, c.proId, c.tranType, c.tranId, '', c.lot, MAX(c.tDate), c.qtyTypeId, SUM(c.qty)
      FROM comstock c
     WHERE (c.beId, c.proId) IN (SELECT beId, proId FROM tmp_trdg_pro) AND c.tDate <= p_asAt
       AND (p_apv <> 1 OR c.status = 'Y') AND c.completed IN ('', '0')
     GROUP BY c.beId, c.proId, c.tranType, c.tranId, c.lot, c.qtyTypeId;
    SELECT b.beId AS id, IFNULL(t.qtyDeci, 2) AS qtyDeci
      FROM befile b LEFT JOIN tradingfile t ON t.beId = b.beId WHERE b.beId IN (SELECT beId FROM tmp_trdg_pro);
    SELECT p.id AS proId, p.code, p.unitId FROM pro p WHERE p.id IN (SELECT proId FROM tmp_trdg_pro);
    DROP TEMPORARY TABLE tmp_trdg_pro, tmp_trdg_loc;
END$$

-- Stock-level view (StockEJB.jviewLvl, REST): stock and availability at p_asAt of the business
-- entities p_beList and products p_proList / series p_seriesList (ids joined with ','; '' = all),
-- approved documents only when p_apv = 1. Result sets: 1. stock: beId, proId, locId, qty (and
-- dualQty when p_showDualQty = 1); 2. availability: beId, proId, availTypeId, avail per type of the
-- entity's availability setting, as the stock-level screens weigh it: each quantity type of the
-- type's formula added (inc) or subtracted (dec), a location-dependent type's quantity the stock at
-- its locations, another's the committed quantity of its source documents less what their followers
-- took (down to 0), for the products with stock or committed quantities; 3. products: proId,
-- proCode, unitId, unitCode; 4. business entities: id, qtyDeci; 5. availability types: id, code.
CREATE OR REPLACE PROCEDURE jviewavail(IN p_uId BIGINT, IN p_asAt VARCHAR(30), IN p_beList TEXT, IN p_proList TEXT, IN p_seriesList TEXT,
    IN p_udfAttList TEXT, IN p_apv INT, IN p_showDualQty INT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_stk;
    CREATE TEMPORARY TABLE tmp_trdg_stk AS
        SELECT s.beId, s.proId, s.locId, SUM(s.qty) AS qty, IF(p_showDualQty = 1, SUM(s.dualQty), 0) AS dualQty
          FROM allstock s JOIN pro p ON p.id = s.proId
         WHERE s.tDate <= p_asAt AND (p_apv <> 1 OR s.status = 'Y')
           AND (IFNULL(p_beList, '') = '' OR FIND_IN_SET(s.beId, p_beList))
           AND (IFNULL(p_proList, '') = '' OR FIND_IN_SET(s.proId, p_proList))
           AND (IFNULL(p_seriesList, '') = '' OR FIND_IN_SET(p.seriesId, p_seriesList))
         GROUP BY s.beId, s.proId, s.locId;
    SELECT * FROM tmp_trdg_stk;
    DROP TEMPORARY TABLE IF EXISTS tmp_trdg_com;
    CREATE TEMPORARY TABLE tmp_trdg_com AS
        SELECT c.beId, c.proId, c.qtyTypeId, c.tranType, c.tranId, c.lot, c.sTranType, c.sTranId, c.sLot, c.isSourceTran, SUM(c.qty) AS qty
          FROM comstock c JOIN pro p ON p.id = c.proId
         WHERE c.tDate <= p_asAt AND (p_apv <> 1 OR c.status = 'Y') AND IFNULL(c.completed, '') NOT IN ('Y', '1')
           AND (IFNULL(p_beList, '') = '' OR FIND_IN_SET(c.beId, p_beList))
           AND (IFNULL(p_proList, '') = '' OR FIND_IN_SET(c.proId, p_proList))
           AND (IFNULL(p_seriesList, '') = '' OR FIND_IN_SET(p.seriesId, p_seriesList))
         GROUP BY c.beId, c.proId, c.qtyTypeId, c.tranType, c.tranId, c.lot, c.sTranType, c.sTranId, c.sLot, c.isSourceTran;
    SELECT k.beId, k.proId, t.availTypeId,
           SUM(CASE f.availEffType WHEN 'inc' THEN 1 WHEN 'dec' THEN -1 ELSE 0 END *
               IF(IFNULL(q.depLocType, '') <> '' AND (IFNULL(q.beList, '') = '' OR FIND_IN_SET(k.beId, q.beList)),
                  IFNULL((SELECT SUM(s.qty) FROM tmp_trdg_stk s LEFT JOIN loc l ON l.id = s.locId
                           WHERE s.beId = k.beId AND s.proId = k.proId
                             AND IF(IFNULL(q.locList, '') <> '', FIND_IN_SET(s.locId, q.locList),
                                    IFNULL(q.locTypeList, '') = '' OR FIND_IN_SET(l.locTypeId, q.locTypeList))), 0),
                  IFNULL((SELECT SUM(IF(x.qty * (x.qty + x.took) > 0, x.qty + x.took, 0))
                            FROM (SELECT c.*, IFNULL((SELECT SUM(d.qty) FROM tmp_trdg_com d WHERE d.isSourceTran = 0
                                          AND d.beId = c.beId AND d.proId = c.proId AND d.qtyTypeId = c.qtyTypeId
                                          AND d.sTranType = c.tranType AND d.sTranId = c.tranId AND d.sLot = c.lot), 0) AS took
                                    FROM tmp_trdg_com c WHERE c.isSourceTran = 1) x
                           WHERE x.beId = k.beId AND x.proId = k.proId AND x.qtyTypeId = f.qtyTypeId), 0))) AS avail
      FROM (SELECT beId, proId FROM tmp_trdg_stk UNION SELECT beId, proId FROM tmp_trdg_com) k
      JOIN availtypeconf t ON t.beId = k.beId
      JOIN availformulaconf f ON f.beId = k.beId AND f.availTypeId = t.availTypeId
      LEFT JOIN qtytype q ON q.id = f.qtyTypeId
     GROUP BY k.beId, k.proId, t.availTypeId;
    SELECT p.id AS proId, p.code AS proCode, p.unitId, u.code AS unitCode
      FROM pro p LEFT JOIN unit u ON u.id = p.unitId WHERE p.id IN (SELECT proId FROM tmp_trdg_stk UNION SELECT proId FROM tmp_trdg_com);
    SELECT b.beId AS id, IFNULL(t.qtyDeci, 2) AS qtyDeci
      FROM befile b LEFT JOIN tradingfile t ON t.beId = b.beId WHERE b.beId IN (SELECT beId FROM tmp_trdg_stk UNION SELECT beId FROM tmp_trdg_com);
    SELECT a.id, a.code FROM availtype a WHERE a.hId = 0 AND a.id <> 0 AND a.expired = 0;
    DROP TEMPORARY TABLE tmp_trdg_stk, tmp_trdg_com;
END$$

-- Procedures that the trading parts call (checkers, stock, mobile and closing services).

-- Helper for the procedures that take the checkers' key list: a "(`col`,...) values (...),(...)"
-- fragment from MacXMLUtil.buildXmlString, whose quotes may arrive doubled once more by the
-- caller. Inserts its rows into the given (temporary) table.
CREATE OR REPLACE PROCEDURE trdg_xml_insert(IN tbl VARCHAR(64), IN xml LONGTEXT)
BEGIN
    DECLARE failed TINYINT DEFAULT 0;
    DECLARE CONTINUE HANDLER FOR SQLEXCEPTION SET failed = 1;
    IF IFNULL(TRIM(xml), '') <> '' THEN
        SET @trdg_xml_sql = CONCAT('INSERT INTO ', tbl, ' ', REPLACE(xml, '''''', ''''));
        PREPARE stmt FROM @trdg_xml_sql;
        IF failed = 0 THEN EXECUTE stmt; END IF;
        IF failed = 1 THEN
            SET failed = 0, @trdg_xml_sql = CONCAT('INSERT INTO ', tbl, ' ', xml);
            PREPARE stmt FROM @trdg_xml_sql;
            EXECUTE stmt;
        END IF;
        DEALLOCATE PREPARE stmt;
    END IF;
END$$

-- Helper: loads tmp_trdl with every trade footer line of a business entity (module m, document
-- hId/code, approved flag, line lot, its source line, and qty in the product's basic unit).
CREATE OR REPLACE PROCEDURE trdg_load_lines(IN beId INT)
BEGIN
    DECLARE mods TEXT DEFAULT 'oldso:mainso:sot,po:mainpo:pot,dn:maindn:dnt,an:mainan:ant,sret:mainsret:srett,pret:mainpret:prett,siso:maintar:art,pi:maintap:apt,defstkreg:maindefstkreg:defstkregt,dstn:maindstn:dstnt,ru:mainru:rut';
    DECLARE i INT DEFAULT 1;
    DECLARE m TEXT;
    -- a delivery's / receipt's / invoice's line loaded from a notice takes from the order line it carries (soId / poId)
    DECLARE v_ref VARCHAR(10);
    DECLARE v_asn TEXT;
    DROP TEMPORARY TABLE IF EXISTS tmp_trdl;
    CREATE TEMPORARY TABLE tmp_trdl (m VARCHAR(20), hId INT, code VARCHAR(255), apv TINYINT, proId INT,
        lot VARCHAR(255), sType VARCHAR(30), sId INT, sLot VARCHAR(255), bqty DECIMAL(24,8),
        KEY (sType, sId), KEY (m, hId));
    WHILE i <= 1 + LENGTH(mods) - LENGTH(REPLACE(mods, ',', '')) DO
        SET m = SUBSTRING_INDEX(SUBSTRING_INDEX(mods, ',', i), ',', -1);
        SET v_ref = CASE WHEN SUBSTRING_INDEX(m, ':', 1) IN ('dn', 'siso') THEN 'so' WHEN SUBSTRING_INDEX(m, ':', 1) IN ('an', 'pi') THEN 'po' ELSE 'source' END;
        SET v_asn = IF(v_ref = 'source', '0', CONCAT('t.sourceType = ''', IF(v_ref = 'so', 'aso', 'asi'), ''' AND t.', v_ref, 'Id <> 0'));
        SET @trdg_sql = CONCAT('INSERT INTO tmp_trdl SELECT ''', SUBSTRING_INDEX(m, ':', 1), ''', h.id, h.code, ',
            'h.status = ''Y'', t.proId, IFNULL(t.lot, ''''), IF(', v_asn, ', ''', IF(v_ref = 'so', 'oldso', v_ref), ''', IFNULL(t.sourceType, '''')), ',
            'IF(', v_asn, ', t.', v_ref, 'Id, IFNULL(t.sourceId, 0)), IF(', v_asn, ', t.', v_ref, 'Lot, IFNULL(t.sourceLot, '''')), t.qty * IFNULL(NULLIF(p.ratioN, 0), 1) / IFNULL(NULLIF(p.ratioD, 0), 1) FROM ',
            SUBSTRING_INDEX(SUBSTRING_INDEX(m, ':', 2), ':', -1), ' h JOIN ', SUBSTRING_INDEX(m, ':', -1),
            ' t ON t.hId = h.id LEFT JOIN price p ON p.id = t.unitId WHERE h.beId = ?');
        PREPARE stmt FROM @trdg_sql;
        EXECUTE stmt USING beId;
        DEALLOCATE PREPARE stmt;
        SET i = i + 1;
    END WHILE;
END$$

-- Helper for the over-ship/return/bill/source-qty checkers: for each source line (from the key
-- list keysXml, or with keysXml NULL the record's own lines keyed proId + lot), returns
-- 1) sourceId, sourceType, sourceLot, proId, lot, sourceCode, proCode, bDesc, unitId/unitCode (basic
--    unit), the line's qty as soQty/poQty/dnQty/anQty/sretQty/pretQty/sourceQty, and the basic qty
--    other documents took from it, approved (Apv) or not (NApv): dn, an, sret, pret, art (sales
--    invoice), apt (purchase invoice) and comp (write-off + recovery). Returns and invoices made
--    from a DN/GRN of the line count too, and returns made from an invoice of a DN/GRN line or (beyond what
--    the line left out of the invoice) from the line an invoice came from and its other invoices; with selfRet
--    the returns are the negative invoice lines.
-- 2) the products' price units (proId, priceId, unitId, ratioN, ratioD) 3) their units (id, code).
CREATE OR REPLACE PROCEDURE trdg_src_qty(IN beId INT, IN curMod VARCHAR(20), IN curId INT,
    IN keysXml LONGTEXT, IN selfRet TINYINT)
BEGIN
    CALL trdg_load_lines(beId);
    IF curMod = 'sret' THEN
        -- a shipping notice's negative line (goods coming back) is a source that a return takes of by its size
        INSERT INTO tmp_trdl SELECT 'aso', h.id, h.code, h.status = 'Y', t.proId, IFNULL(t.lot, ''), IFNULL(t.sourceType, ''),
               IFNULL(t.sourceId, 0), IFNULL(t.sourceLot, ''), -t.qty * IFNULL(NULLIF(p.ratioN, 0), 1) / IFNULL(NULLIF(p.ratioD, 0), 1)
          FROM mainaso h JOIN asot t ON t.hId = h.id LEFT JOIN price p ON p.id = t.unitId WHERE h.beId = beId AND t.qty < 0;
    ELSEIF curMod = 'pret' THEN
        -- a shipping notice in's negative line (goods going back), by its size, and a purchase quotation's line are
        -- sources that a purchase return takes of
        INSERT INTO tmp_trdl SELECT 'asi', h.id, h.code, h.status = 'Y', t.proId, IFNULL(t.lot, ''), IFNULL(t.sourceType, ''),
               IFNULL(t.sourceId, 0), IFNULL(t.sourceLot, ''), -t.qty * IFNULL(NULLIF(p.ratioN, 0), 1) / IFNULL(NULLIF(p.ratioD, 0), 1)
          FROM mainasi h JOIN asit t ON t.hId = h.id LEFT JOIN price p ON p.id = t.unitId WHERE h.beId = beId AND t.qty < 0;
        INSERT INTO tmp_trdl SELECT 'vqu', h.id, h.code, h.status = 'Y', t.proId, IFNULL(t.lot, ''), IFNULL(t.sourceType, ''),
               IFNULL(t.sourceId, 0), IFNULL(t.sourceLot, ''), t.qty * IFNULL(NULLIF(p.ratioN, 0), 1) / IFNULL(NULLIF(p.ratioD, 0), 1)
          FROM mainvqu h JOIN vqut t ON t.hId = h.id LEFT JOIN price p ON p.id = t.unitId WHERE h.beId = beId;
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_key;
    CREATE TEMPORARY TABLE tmp_key (kid INT AUTO_INCREMENT PRIMARY KEY, sourceId INT DEFAULT 0,
        sourceType VARCHAR(30) DEFAULT '', sourceLot VARCHAR(255) DEFAULT '', proId INT DEFAULT 0,
        lot VARCHAR(255) DEFAULT '');
    IF keysXml IS NULL THEN
        INSERT INTO tmp_key (sourceId, sourceType, sourceLot, proId, lot)
        SELECT DISTINCT hId, m, lot, proId, lot FROM tmp_trdl WHERE m = curMod AND hId = curId;
    ELSE
        CALL trdg_xml_insert('tmp_key', keysXml);
        UPDATE tmp_key SET lot = sourceLot;
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_use;
    CREATE TEMPORARY TABLE tmp_use AS
    SELECT k.kid, x.m, x.apv, x.bqty
      FROM tmp_key k JOIN tmp_trdl x ON x.sType = k.sourceType AND x.sId = k.sourceId
                                     AND x.sLot = k.sourceLot AND x.proId = k.proId
     WHERE NOT (x.m = curMod AND x.hId = curId)
    UNION ALL
    SELECT k.kid, x.m, x.apv, x.bqty
      FROM tmp_key k JOIN tmp_trdl y ON y.sType = k.sourceType AND y.sId = k.sourceId
                                     AND y.sLot = k.sourceLot AND y.proId = k.proId AND y.m IN ('dn', 'an')
      JOIN tmp_trdl x ON x.sType = y.m AND x.sId = y.hId AND x.sLot = y.lot AND x.proId = y.proId
     WHERE x.m IN ('sret', 'pret', 'siso', 'pi') AND NOT (x.m = curMod AND x.hId = curId)
    -- the returns made from an invoice of a DN/GRN line count against the line; against an invoice loaded from
    -- the line count the returns made from the line and from its other invoices beyond what the line left out of
    -- this invoice, so that returns from the line and from its invoices together stay within the line
    UNION ALL
    SELECT k.kid, x.m, x.apv, x.bqty
      FROM tmp_key k JOIN tmp_trdl y ON y.sType = k.sourceType AND y.sId = k.sourceId
                                     AND y.sLot = k.sourceLot AND y.proId = k.proId AND y.m IN ('siso', 'pi')
      JOIN tmp_trdl x ON x.sType = y.m AND x.sId = y.hId AND x.sLot = y.lot AND x.proId = y.proId
     WHERE k.sourceType IN ('dn', 'an') AND x.m IN ('sret', 'pret') AND NOT (x.m = curMod AND x.hId = curId)
    UNION ALL
    SELECT k.kid, IF(y.m = 'siso', 'sret', 'pret'), 1,
           GREATEST(0, (SELECT IFNULL(SUM(x.bqty), 0) FROM tmp_trdl x
                          LEFT JOIN tmp_trdl i ON i.m = x.sType AND i.hId = x.sId AND i.lot = x.sLot AND i.proId = x.proId
                         WHERE x.m IN ('sret', 'pret') AND x.proId = y.proId AND NOT (x.m = curMod AND x.hId = curId)
                           AND (x.sType = y.sType AND x.sId = y.sId AND x.sLot = y.sLot
                                OR i.m = y.m AND i.sType = y.sType AND i.sId = y.sId AND i.sLot = y.sLot
                                   AND NOT (i.hId = y.hId AND i.lot = y.lot)))
                       - (SELECT SUM(n.bqty) FROM tmp_trdl n WHERE n.m = y.sType AND n.hId = y.sId AND n.lot = y.sLot
                                                               AND n.proId = y.proId) + y.bqty)
      FROM tmp_key k JOIN tmp_trdl y ON y.m = k.sourceType AND y.hId = k.sourceId AND y.lot = k.sourceLot
                                     AND y.proId = k.proId AND y.sType IN ('dn', 'an')
     WHERE y.m IN ('siso', 'pi')
    -- a DN/GRN line of an order line counts as invoiced what the order line was invoiced (straight from the order
    -- or through its other DNs/GRNs) beyond what the order, or its DNs/GRNs where they went over it, leave to the line
    UNION ALL
    SELECT k.kid, IF(y.m = 'dn', 'siso', 'pi'), 1,
           GREATEST(0, y.bqty - GREATEST((SELECT SUM(o.bqty) FROM tmp_trdl o WHERE o.m = y.sType AND o.hId = y.sId AND o.lot = y.sLot
                                                                  AND o.proId = y.proId),
                                         (SELECT SUM(d.bqty) FROM tmp_trdl d WHERE d.m = y.m AND d.sType = y.sType AND d.sId = y.sId
                                                                  AND d.sLot = y.sLot AND d.proId = y.proId))
                       + (SELECT IFNULL(SUM(x.bqty), 0) FROM tmp_trdl x
                            LEFT JOIN tmp_trdl n ON n.m = x.sType AND n.hId = x.sId AND n.lot = x.sLot AND n.proId = x.proId
                           WHERE x.m IN ('siso', 'pi') AND x.proId = y.proId AND NOT (x.m = curMod AND x.hId = curId)
                             AND (x.sType = y.sType AND x.sId = y.sId AND x.sLot = y.sLot
                                  OR n.m IN ('dn', 'an') AND n.sType = y.sType AND n.sId = y.sId AND n.sLot = y.sLot
                                     AND NOT (n.hId = y.hId AND n.lot = y.lot))))
      FROM tmp_key k JOIN tmp_trdl y ON y.m = k.sourceType AND y.hId = k.sourceId AND y.lot = k.sourceLot AND y.proId = k.proId
     WHERE y.m IN ('dn', 'an') AND y.sType IN ('oldso', 'po');
    IF selfRet THEN
        UPDATE tmp_use SET m = IF(m = 'siso', 'sret', 'pret'), bqty = -bqty
         WHERE m IN ('siso', 'pi') AND bqty < 0;
        DELETE FROM tmp_use WHERE m IN ('sret', 'pret') AND bqty < 0;
    END IF;

    SELECT k.sourceId, k.sourceType, k.sourceLot, k.proId, k.lot,
           IFNULL(MAX(s.code), '') AS sourceCode, IFNULL(MAX(p.code), '') AS proCode,
           IFNULL(MAX(p.`desc`), '') AS bDesc, IFNULL(MAX(bu.unitId), 0) AS unitId,
           IFNULL(MAX(u.code), '') AS unitCode,
           IFNULL(MAX(s.qty), 0) AS soQty, IFNULL(MAX(s.qty), 0) AS poQty, IFNULL(MAX(s.qty), 0) AS dnQty,
           IFNULL(MAX(s.qty), 0) AS anQty, IFNULL(MAX(s.qty), 0) AS sretQty,
           IFNULL(MAX(s.qty), 0) AS pretQty, IFNULL(MAX(s.qty), 0) AS sourceQty,
           IFNULL(SUM(IF(x.m = 'dn' AND x.apv = 1, x.bqty, 0)), 0) AS dnQtyApv,
           IFNULL(SUM(IF(x.m = 'dn' AND x.apv = 0, x.bqty, 0)), 0) AS dnQtyNApv,
           IFNULL(SUM(IF(x.m = 'an' AND x.apv = 1, x.bqty, 0)), 0) AS anQtyApv,
           IFNULL(SUM(IF(x.m = 'an' AND x.apv = 0, x.bqty, 0)), 0) AS anQtyNApv,
           IFNULL(SUM(IF(x.m = 'sret' AND x.apv = 1, x.bqty, 0)), 0) AS sretQtyApv,
           IFNULL(SUM(IF(x.m = 'sret' AND x.apv = 0, x.bqty, 0)), 0) AS sretQtyNApv,
           IFNULL(SUM(IF(x.m = 'pret' AND x.apv = 1, x.bqty, 0)), 0) AS pretQtyApv,
           IFNULL(SUM(IF(x.m = 'pret' AND x.apv = 0, x.bqty, 0)), 0) AS pretQtyNApv,
           IFNULL(SUM(IF(x.m = 'siso' AND x.apv = 1, x.bqty, 0)), 0) AS artQtyApv,
           IFNULL(SUM(IF(x.m = 'siso' AND x.apv = 0, x.bqty, 0)), 0) AS artQtyNApv,
           IFNULL(SUM(IF(x.m = 'pi' AND x.apv = 1, x.bqty, 0)), 0) AS aptQtyApv,
           IFNULL(SUM(IF(x.m = 'pi' AND x.apv = 0, x.bqty, 0)), 0) AS aptQtyNApv,
           IFNULL(SUM(IF(x.m IN ('dstn', 'ru') AND x.apv = 1, x.bqty, 0)), 0) AS compQtyApv,
           IFNULL(SUM(IF(x.m IN ('dstn', 'ru') AND x.apv = 0, x.bqty, 0)), 0) AS compQtyNApv
      FROM tmp_key k
      LEFT JOIN (SELECT m, hId, lot, proId, MAX(code) AS code, SUM(bqty) AS qty FROM tmp_trdl
                  GROUP BY m, hId, lot, proId) s
             ON s.m = k.sourceType AND s.hId = k.sourceId AND s.lot = k.sourceLot AND s.proId = k.proId
      LEFT JOIN tmp_use x ON x.kid = k.kid
      LEFT JOIN pro p ON p.id = k.proId
      LEFT JOIN (SELECT hId, MIN(unitId) AS unitId FROM price WHERE basicUnit = 1 GROUP BY hId) bu ON bu.hId = k.proId
      LEFT JOIN unit u ON u.id = bu.unitId
     GROUP BY k.kid
     ORDER BY k.kid;

    SELECT p.hId AS proId, p.id AS priceId, p.unitId, IFNULL(NULLIF(p.ratioN, 0), 1) AS ratioN,
           IFNULL(NULLIF(p.ratioD, 0), 1) AS ratioD, p.basicUnit
      FROM price p WHERE p.hId IN (SELECT proId FROM tmp_key);

    SELECT u.id, u.code, u.ratioN, u.ratioD
      FROM unit u WHERE u.id IN (SELECT p.unitId FROM price p WHERE p.hId IN (SELECT proId FROM tmp_key));
END$$

-- Over-ship checker (OverShipChecker), sales order: per own line proId + lot, the ordered qty (soQty)
-- and what DNs (dnQtyApv/NApv), returns (sretQty..) and invoices (artQty..) took from it; then the
-- price units and units (see trdg_src_qty).
CREATE OR REPLACE PROCEDURE l_so_ship(IN beId INT, IN soId INT)
BEGIN
    CALL trdg_src_qty(beId, 'oldso', soId, NULL, 0);
END$$

-- Over-ship checker, purchase order: as l_so_ship with poQty, anQty.., pretQty.., aptQty...
CREATE OR REPLACE PROCEDURE l_po_ship(IN beId INT, IN poId INT)
BEGIN
    CALL trdg_src_qty(beId, 'po', poId, NULL, 0);
END$$

-- Over-ship checker, delivery note: per source line of the key list (sourceId, sourceType,
-- sourceLot, proId), its qty and what other DNs, returns and invoices took from it.
CREATE OR REPLACE PROCEDURE l_dn_ship(IN beId INT, IN dnId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'dn', dnId, IFNULL(proList, ''), 0);
END$$

-- Over-ship checker, sales return: as l_dn_ship for the return's source lines.
CREATE OR REPLACE PROCEDURE l_sr_ship(IN beId INT, IN sretId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'sret', sretId, IFNULL(proList, ''), 0);
END$$

-- Over-ship checker, sales invoice: as l_dn_ship for the invoice's source lines.
CREATE OR REPLACE PROCEDURE l_si_ship(IN beId INT, IN siId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'siso', siId, IFNULL(proList, ''), 0);
END$$

-- Over-ship checker, purchase return: as l_dn_ship on the purchase side.
CREATE OR REPLACE PROCEDURE l_pr_ship(IN beId INT, IN pretId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pret', pretId, IFNULL(proList, ''), 0);
END$$

-- Over-ship checker, purchase invoice: as l_dn_ship on the purchase side.
CREATE OR REPLACE PROCEDURE l_pi_ship(IN beId INT, IN piId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pi', piId, IFNULL(proList, ''), 0);
END$$

-- Over-return checker (OverReturnChecker), delivery note: per own line proId + lot, the sales
-- returns made from it (sretQtyApv/NApv).
CREATE OR REPLACE PROCEDURE l_dn_return(IN beId INT, IN dnId INT)
BEGIN
    CALL trdg_src_qty(beId, 'dn', dnId, NULL, 0);
END$$

-- Over-return checker, sales invoice (overReturn(Si)): sales returns made from its lines.
CREATE OR REPLACE PROCEDURE l_si_return(IN beId INT, IN siId INT)
BEGIN
    CALL trdg_src_qty(beId, 'siso', siId, NULL, 0);
END$$

-- Over-return checker, sales invoice (overSiReturn): negative invoice lines made from its lines,
-- as sretQtyApv/NApv.
CREATE OR REPLACE PROCEDURE l_si_return_si(IN beId INT, IN siId INT)
BEGIN
    CALL trdg_src_qty(beId, 'siso', siId, NULL, 1);
END$$

-- Over-return checker, purchase invoice (overReturn(Pi)): purchase returns made from its lines.
CREATE OR REPLACE PROCEDURE l_pi_return(IN beId INT, IN piId INT)
BEGIN
    CALL trdg_src_qty(beId, 'pi', piId, NULL, 0);
END$$

-- Over-return checker, purchase invoice (overPiReturn): negative invoice lines made from its lines.
CREATE OR REPLACE PROCEDURE l_pi_return_pi(IN beId INT, IN piId INT)
BEGIN
    CALL trdg_src_qty(beId, 'pi', piId, NULL, 1);
END$$

-- Over-return checker, sales return from a DN: source line qty (dnQty) and the other returns made
-- from it.
CREATE OR REPLACE PROCEDURE l_sr_return(IN beId INT, IN sretId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'sret', sretId, IFNULL(proList, ''), 0);
END$$

-- Over-return checker, sales return from an invoice (overReturn(Si)): billed qty as dnQty.
CREATE OR REPLACE PROCEDURE l_srsi_return(IN beId INT, IN sretId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'sret', sretId, IFNULL(proList, ''), 0);
END$$

-- Over-return checker, purchase return from a GRN: source line qty (anQty), other returns from it.
CREATE OR REPLACE PROCEDURE l_pr_return(IN beId INT, IN pretId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pret', pretId, IFNULL(proList, ''), 0);
END$$

-- Over-return checker, purchase return from an invoice (overReturn(Pi)).
CREATE OR REPLACE PROCEDURE l_prpi_return(IN beId INT, IN pretId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pret', pretId, IFNULL(proList, ''), 0);
END$$

-- Over-return checker, negative sales invoice from an invoice (overSourceSiReturn): billed qty
-- (dnQty) and the other negative invoice lines from it (sretQtyApv/NApv).
CREATE OR REPLACE PROCEDURE l_sisi_return(IN beId INT, IN siId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'siso', siId, IFNULL(proList, ''), 1);
END$$

-- Over-return checker, negative purchase invoice from an invoice (overSourcePiReturn).
CREATE OR REPLACE PROCEDURE l_pipi_return(IN beId INT, IN piId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pi', piId, IFNULL(proList, ''), 1);
END$$

-- Over-bill checker (OverBillChecker), sales return: per own line, invoices made from it (artQty..).
CREATE OR REPLACE PROCEDURE l_sr_bill(IN beId INT, IN sretId INT)
BEGIN
    CALL trdg_src_qty(beId, 'sret', sretId, NULL, 0);
END$$

-- Over-bill checker, purchase return: per own line, invoices made from it (aptQty..).
CREATE OR REPLACE PROCEDURE l_pr_bill(IN beId INT, IN pretId INT)
BEGIN
    CALL trdg_src_qty(beId, 'pret', pretId, NULL, 0);
END$$

-- Over-bill checker, sales invoice from a DN: DN line qty (dnQty) and other invoices from it.
CREATE OR REPLACE PROCEDURE l_si_bill(IN beId INT, IN siId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'siso', siId, IFNULL(proList, ''), 0);
END$$

-- Over-bill checker, sales invoice from a return (overBill(Sr)): return qty (sretQty), invoices.
CREATE OR REPLACE PROCEDURE l_sisr_bill(IN beId INT, IN siId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'siso', siId, IFNULL(proList, ''), 0);
END$$

-- Over-bill checker, purchase invoice from a GRN: GRN line qty (anQty) and other invoices from it.
CREATE OR REPLACE PROCEDURE l_pi_bill(IN beId INT, IN piId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pi', piId, IFNULL(proList, ''), 0);
END$$

-- Over-bill checker, purchase invoice from a return (overBill(Pr)): return qty (pretQty), invoices.
CREATE OR REPLACE PROCEDURE l_pipr_bill(IN beId INT, IN piId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'pi', piId, IFNULL(proList, ''), 0);
END$$

-- Over-source-qty checker (OverSourceQtyChecker), defective stock write-off: registered qty
-- (sourceQty) and what other write-offs and recoveries took from it (compQtyApv/NApv).
CREATE OR REPLACE PROCEDURE l_dstn_ship(IN beId INT, IN dstnId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'dstn', dstnId, IFNULL(proList, ''), 0);
END$$

-- Over-source-qty checker, defective stock recovery: as l_dstn_ship.
CREATE OR REPLACE PROCEDURE l_ru_ship(IN beId INT, IN ruId INT, IN proList LONGTEXT)
BEGIN
    CALL trdg_src_qty(beId, 'ru', ruId, IFNULL(proList, ''), 0);
END$$

-- OverShipChecker.getDnQty: basic qty (qty) that delivery notes took from the record's line proId +
-- lot.
CREATE OR REPLACE PROCEDURE l_dnqty(IN beId INT, IN pId INT, IN pProId INT, IN pLot VARCHAR(255))
BEGIN
    CALL trdg_load_lines(beId);
    SELECT IFNULL(SUM(bqty), 0) AS qty FROM tmp_trdl
     WHERE m = 'dn' AND sId = pId AND sLot = IFNULL(pLot, '') AND proId = pProId;
END$$

-- Helper: a currency's rate to the business entity's domestic one (the openRate of its approved drate's
-- curt period holding tDate; curt.hId is the drate), 1 when none is set.
CREATE OR REPLACE FUNCTION trdg_rate(pBeId INT, pCurId INT, pDate DATETIME) RETURNS DECIMAL(24,8)
RETURN IFNULL((SELECT r.openRate FROM v_curt r JOIN drate d ON d.id = r.hId AND d.status = 'Y'
                WHERE r.id = pCurId AND r.domCurId = (SELECT domCurId FROM befile WHERE beId = pBeId LIMIT 1)
                  AND DATE(pDate) BETWEEN DATE(r.startDate) AND DATE(IFNULL(r.endDate, '9999-12-31'))
                ORDER BY r.startDate DESC LIMIT 1), 1)$$

-- Negative/over max available checkers: per product of the list (`proId`), its code, basic unit
-- (basicUnitId), proco.maxAvailDef and the max available qty in basic unit (maxAvail), availQty 0
-- for the checker to fill; then its price units (proId, unitId = price id, ratioN, ratioD).
CREATE OR REPLACE PROCEDURE l_maxavail(IN beId INT, IN proList LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_pro;
    CREATE TEMPORARY TABLE tmp_pro (proId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_pro', proList);
    SELECT p.id AS proId, p.code AS proCode, IFNULL(bu.unitId, 0) AS basicUnitId,
           IFNULL(c.maxAvailDef, '') AS maxAvailDef, IFNULL(c.maxAvailDefId, 0) AS maxAvailDefId,
           IFNULL(CAST(NULLIF(c.maxAvail, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(mp.ratioN, 0), 1) / IFNULL(NULLIF(mp.ratioD, 0), 1), 0) AS maxAvail,
           CAST(0 AS DECIMAL(24,8)) AS availQty
      FROM pro p
      LEFT JOIN proco c ON c.hId = p.id
      LEFT JOIN (SELECT hId, MIN(unitId) AS unitId FROM price WHERE basicUnit = 1 GROUP BY hId) bu ON bu.hId = p.id
      LEFT JOIN price mp ON mp.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = p.id AND x.unitId = c.maxAvailUnitId)
     WHERE p.id IN (SELECT proId FROM tmp_pro)
     ORDER BY p.id;
    SELECT hId AS proId, id AS unitId, unitId AS basicUnitId, IFNULL(NULLIF(ratioN, 0), 1) AS ratioN,
           IFNULL(NULLIF(ratioD, 0), 1) AS ratioD
      FROM price WHERE hId IN (SELECT proId FROM tmp_pro);
END$$

-- Product purchase info (PurchaseEJB.getProPurInfo): per (`proId`, `venId`) of the list, the latest
-- approved vendor reference line up to tDate, else the product's own proco values: poq, mpq, their
-- basic-unit qty (basicPoq, basicMpq, by the product's price row of the line's unit), unitId (the line's unit)
-- and leadTime. The third argument is unused.
CREATE OR REPLACE PROCEDURE l_pro_pur_info(IN beId INT, IN proVens LONGTEXT, IN opt VARCHAR(255), IN tDate VARCHAR(30))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_pv;
    CREATE TEMPORARY TABLE tmp_pv (proId INT DEFAULT 0, venId INT DEFAULT 0, refId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_pv', proVens);
    UPDATE tmp_pv k SET refId = IFNULL((SELECT r.id FROM venreft r JOIN mainvenref h ON h.id = r.hId
         WHERE r.proId = k.proId AND IF(r.venId > 0, r.venId, h.venId) = k.venId AND h.beId = beId
           AND h.status = 'Y' AND h.tDate <= tDate AND (h.expDate IS NULL OR h.expDate < '1901-01-01' OR h.expDate >= tDate)
         ORDER BY h.tDate DESC, r.id DESC LIMIT 1), 0);
    SELECT DISTINCT k.proId, k.venId, IF(k.refId > 0, r.unitId, 0) AS unitId, r.leadTime,
           IF(k.refId > 0, r.poq, c.poq) AS poq, IF(k.refId > 0, r.mpq, c.mpq) AS mpq,
           IF(k.refId > 0, CAST(NULLIF(r.poq, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(rp.ratioN, 0), 1) / IFNULL(NULLIF(rp.ratioD, 0), 1),
              CAST(NULLIF(c.poq, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(qp.ratioN, 0), 1) / IFNULL(NULLIF(qp.ratioD, 0), 1)) AS basicPoq,
           IF(k.refId > 0, CAST(NULLIF(r.mpq, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(rp.ratioN, 0), 1) / IFNULL(NULLIF(rp.ratioD, 0), 1),
              CAST(NULLIF(c.mpq, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(mp.ratioN, 0), 1) / IFNULL(NULLIF(mp.ratioD, 0), 1)) AS basicMpq
      FROM tmp_pv k
      LEFT JOIN venreft r ON r.id = k.refId
      LEFT JOIN price rp ON rp.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = r.proId AND x.unitId = r.unitId)
      LEFT JOIN proco c ON c.hId = k.proId
      LEFT JOIN price qp ON qp.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = k.proId AND x.unitId = c.poqUnitId)
      LEFT JOIN price mp ON mp.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = k.proId AND x.unitId = c.mpqUnitId);
END$$

-- MOQ/MPQ checker (MoqMpqChecker): per product of the list (`proId`, `venId`), its basic unit and
-- the product's own poq/mpq in basic unit; its price units (proId, unitId = price id, ratioN,
-- ratioD); the vendor purchase info as l_pro_pur_info.
CREATE OR REPLACE PROCEDURE l_poqmpq(IN beId INT, IN proList LONGTEXT, IN tDate VARCHAR(30))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_poq;
    CREATE TEMPORARY TABLE tmp_poq (proId INT DEFAULT 0, venId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_poq', proList);
    SELECT p.id AS proId, p.code AS proCode, IFNULL(bu.unitId, 0) AS basicUnitId,
           IFNULL(CAST(NULLIF(c.poq, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(qp.ratioN, 0), 1) / IFNULL(NULLIF(qp.ratioD, 0), 1), 0) AS poq,
           IFNULL(CAST(NULLIF(c.mpq, '') AS DECIMAL(24,8)) * IFNULL(NULLIF(mp.ratioN, 0), 1) / IFNULL(NULLIF(mp.ratioD, 0), 1), 0) AS mpq
      FROM pro p
      LEFT JOIN proco c ON c.hId = p.id
      LEFT JOIN (SELECT hId, MIN(unitId) AS unitId FROM price WHERE basicUnit = 1 GROUP BY hId) bu ON bu.hId = p.id
      LEFT JOIN price qp ON qp.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = p.id AND x.unitId = c.poqUnitId)
      LEFT JOIN price mp ON mp.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = p.id AND x.unitId = c.mpqUnitId)
     WHERE p.id IN (SELECT proId FROM tmp_poq);
    SELECT hId AS proId, id AS unitId, IFNULL(NULLIF(ratioN, 0), 1) AS ratioN, IFNULL(NULLIF(ratioD, 0), 1) AS ratioD
      FROM price WHERE hId IN (SELECT proId FROM tmp_poq);
    CALL l_pro_pur_info(beId, proList, '', tDate);
END$$

-- Under/over price checkers: per (`proId`, `unitId` = price id) of the list, the product's code, the
-- line unit (unitId = unit id, ratioN, ratioD), the minimum selling price (minUp, minUpCurId, its
-- rate minUpRate at tDate, minUpUnitId and its ratios) and the maximum unit cost (maxUc...); then the
-- currencies (id, code) and units (id, code); then the product purchase info: per product and vendor
-- (proId, venId) the max unit cost of its latest approved vendor reference line up to tDate that has
-- one (maxUc, ucCurId, its rate openRate at tDate, unitCodeId and its ratios), which OverPriceChecker
-- takes over the product's.
CREATE OR REPLACE PROCEDURE l_procons(IN beId INT, IN proList LONGTEXT, IN tDate VARCHAR(30))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_pu;
    CREATE TEMPORARY TABLE tmp_pu (proId INT DEFAULT 0, unitId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_pu', proList);
    SELECT k.proId, k.unitId AS priceId, p.code AS proCode, p.`desc` AS bDesc, IFNULL(pr.unitId, 0) AS unitId,
           IFNULL(NULLIF(pr.ratioN, 0), 1) AS ratioN, IFNULL(NULLIF(pr.ratioD, 0), 1) AS ratioD,
           IFNULL(c.minUp, 0) AS minUp, IFNULL(c.minUpCurId, 0) AS minUpCurId,
           trdg_rate(beId, c.minUpCurId, tDate) AS minUpRate, IFNULL(c.minUpUnitId, 0) AS minUpUnitId,
           IFNULL(NULLIF(mu.ratioN, 0), 1) AS minUpRatioN, IFNULL(NULLIF(mu.ratioD, 0), 1) AS minUpRatioD,
           IFNULL(c.maxUc, 0) AS maxUc, IFNULL(c.maxUcCurId, 0) AS maxUcCurId,
           trdg_rate(beId, c.maxUcCurId, tDate) AS maxUcRate, IFNULL(c.maxUcUnitId, 0) AS maxUcUnitId,
           IFNULL(NULLIF(xu.ratioN, 0), 1) AS maxUcRatioN, IFNULL(NULLIF(xu.ratioD, 0), 1) AS maxUcRatioD
      FROM tmp_pu k
      JOIN pro p ON p.id = k.proId
      LEFT JOIN price pr ON pr.id = k.unitId
      LEFT JOIN proco c ON c.hId = k.proId
      LEFT JOIN price mu ON mu.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = k.proId AND x.unitId = c.minUpUnitId)
      LEFT JOIN price xu ON xu.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = k.proId AND x.unitId = c.maxUcUnitId);
    SELECT id, code, sym, `desc` FROM cur;
    SELECT u.id, u.code FROM unit u
     WHERE u.id IN (SELECT unitId FROM price WHERE hId IN (SELECT proId FROM tmp_pu))
        OR u.id IN (SELECT minUpUnitId FROM proco WHERE hId IN (SELECT proId FROM tmp_pu))
        OR u.id IN (SELECT maxUcUnitId FROM proco WHERE hId IN (SELECT proId FROM tmp_pu));
    SELECT r.proId, IF(r.venId > 0, r.venId, h.venId) AS venId, r.maxUc, r.ucCurId,
           trdg_rate(beId, r.ucCurId, tDate) AS openRate, r.unitId AS unitCodeId,
           IFNULL(NULLIF(ru.ratioN, 0), 1) AS ratioN, IFNULL(NULLIF(ru.ratioD, 0), 1) AS ratioD
      FROM venreft r JOIN mainvenref h ON h.id = r.hId
      LEFT JOIN price ru ON ru.id = (SELECT MIN(x.id) FROM price x WHERE x.hId = r.proId AND x.unitId = r.unitId)
     WHERE h.beId = beId AND h.status = 'Y' AND h.tDate <= tDate AND (h.expDate IS NULL OR h.expDate < '1901-01-01' OR h.expDate >= tDate)
       AND r.maxUc > 0 AND r.proId IN (SELECT proId FROM tmp_pu)
     ORDER BY h.tDate DESC, r.id DESC;
END$$

-- Over max PO amount checker (OverMaxPoAmtChecker): the vendor's max PO amount (venId, maxPOAmt, its
-- currency curId and rate at tDate), then the currencies (id, code).
CREATE OR REPLACE PROCEDURE l_vencons(IN beId INT, IN venId INT, IN tDate VARCHAR(30))
BEGIN
    SELECT v.id AS venId, v.code AS venCode, IFNULL(a.maxPOAmt, 0) AS maxPOAmt, IFNULL(a.curId, 0) AS curId,
           trdg_rate(beId, a.curId, tDate) AS rate
      FROM ven v LEFT JOIN venacc a ON a.hId = v.id
     WHERE v.id = venId AND IFNULL(a.maxPOAmt, 0) > 0;
    SELECT id, code, sym, `desc` FROM cur;
END$$

-- Over-pack checker, DN/sales invoice side (OverPackChecker.overPack_dnsi): per product and unit
-- (proId, unitId = price id) the qty packed from this document by packing lists (packQty), their
-- codes (packCode), proCode and unitCode.
CREATE OR REPLACE PROCEDURE l_overpack_dnsi(IN beId INT, IN tranId INT, IN tranType VARCHAR(30))
BEGIN
    SELECT t.proId, t.unitId, GROUP_CONCAT(DISTINCT h.code ORDER BY h.code) AS packCode,
           MAX(p.code) AS proCode, MAX(p.`desc`) AS bDesc, IFNULL(MAX(u.code), '') AS unitCode,
           SUM(t.qty) AS packQty
      FROM mainpack h
      JOIN packt t ON t.hId = h.id
      LEFT JOIN pro p ON p.id = t.proId
      LEFT JOIN price pr ON pr.id = t.unitId
      LEFT JOIN unit u ON u.id = pr.unitId
     WHERE h.beId = beId AND t.sourceType = tranType AND t.sourceId = tranId
     GROUP BY t.proId, t.unitId;
END$$

-- Over-pack checker, packing side (OverPackChecker.overPack_pack): for each (`sourceId`,
-- `sourceType`, `proId`, `unitId`) of the list, the source document's code (sourceCode), proCode
-- and unitCode.
CREATE OR REPLACE PROCEDURE l_overpack_pack(IN beId INT, IN packList LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_pk;
    CREATE TEMPORARY TABLE tmp_pk (sourceId INT DEFAULT 0, sourceType VARCHAR(30) DEFAULT '',
        proId INT DEFAULT 0, unitId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_pk', packList);
    SELECT k.sourceId, k.sourceType, k.proId, k.unitId,
           IFNULL(IF(k.sourceType = 'dn', d.code, s.code), '') AS sourceCode,
           IFNULL(p.code, '') AS proCode, IFNULL(u.code, '') AS unitCode
      FROM tmp_pk k
      LEFT JOIN maindn d ON d.id = k.sourceId AND d.beId = beId
      LEFT JOIN maintar s ON s.id = k.sourceId AND s.beId = beId
      LEFT JOIN pro p ON p.id = k.proId
      LEFT JOIN price pr ON pr.id = k.unitId
      LEFT JOIN unit u ON u.id = pr.unitId;
END$$

-- Helper: loads tmp_sk with the stock keys of a list (`proId`, `locId`, `lotNoId` or `lotno` for
-- the lot id, `unitId`, `unitCount`; absent columns stay 0) and tmp_skip with the (`tarModule`,
-- `tarId`) documents to leave out of the balances.
CREATE OR REPLACE PROCEDURE trdg_stk_keys(IN proXml LONGTEXT, IN skipXml LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_sk;
    CREATE TEMPORARY TABLE tmp_sk (proId INT DEFAULT 0, locId INT DEFAULT 0, lotNoId INT DEFAULT 0,
        lotno VARCHAR(255) DEFAULT '', unitId INT DEFAULT 0, unitCount INT DEFAULT 0, venId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_sk', proXml);
    UPDATE tmp_sk SET lotNoId = lotno WHERE lotNoId = 0 AND lotno REGEXP '^[0-9]+$';
    DROP TEMPORARY TABLE IF EXISTS tmp_skip;
    CREATE TEMPORARY TABLE tmp_skip (tarModule VARCHAR(30) DEFAULT '', tarId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_skip', skipXml);
END$$

-- Helper for the negative-stock checks (lstkday3, ldualunitstk): per location, product and lot id
-- (lotno) of the list, the balance up to asAt as one row dated asAt, then each later day's change:
-- all documents (bal), approved ones (bal_a) and the unapproved outgoing qty (neg_na), in basic
-- qty or, with useDual, in dual qty. Documents of the skip list are left out.
CREATE OR REPLACE PROCEDURE trdg_stk_days(IN beId INT, IN proXml LONGTEXT, IN asAt VARCHAR(30),
    IN skipXml LONGTEXT, IN useDual TINYINT)
BEGIN
    CALL trdg_stk_keys(proXml, skipXml);
    SELECT s.locId, s.proId, s.lotNoId AS lotno, GREATEST(DATE(s.tDate), DATE(asAt)) AS tDate,
           SUM(IF(useDual, s.dualQty, s.qty)) AS bal,
           SUM(IF(s.status = 'Y', IF(useDual, s.dualQty, s.qty), 0)) AS bal_a,
           SUM(IF(s.status <> 'Y' AND IF(useDual, s.dualQty, s.qty) < 0, IF(useDual, s.dualQty, s.qty), 0)) AS neg_na
      FROM allstock s
     WHERE s.beId = beId
       AND EXISTS (SELECT 1 FROM tmp_sk k WHERE k.proId = s.proId AND (k.locId = 0 OR k.locId = s.locId)
                      AND (k.lotNoId = 0 OR k.lotNoId = s.lotNoId))
       AND NOT EXISTS (SELECT 1 FROM tmp_skip x WHERE x.tarModule = s.tranType AND x.tarId = s.tranId)
     GROUP BY s.locId, s.proId, s.lotNoId, GREATEST(DATE(s.tDate), DATE(asAt))
     ORDER BY s.locId, s.proId, s.lotNoId, 4;
END$$

-- Negative stock check (StockCheckerUtil.reGenStockTable): see trdg_stk_days, in basic qty.
CREATE OR REPLACE PROCEDURE lstkday3(IN beId INT, IN proXml LONGTEXT, IN asAt VARCHAR(30), IN skipXml LONGTEXT)
BEGIN
    CALL trdg_stk_days(beId, proXml, asAt, skipXml, 0);
END$$

-- Negative dual-unit stock check (DualUnitStockUtil.reGenStockTable): see trdg_stk_days, dual qty.
CREATE OR REPLACE PROCEDURE ldualunitstk(IN beId INT, IN proXml LONGTEXT, IN asAt VARCHAR(30), IN skipXml LONGTEXT)
BEGIN
    CALL trdg_stk_days(beId, proXml, asAt, skipXml, 1);
END$$

-- Product stock list (StockEJB.getProStkList): per product, location and lot of the listed products
-- (`proId`, optional `locId`/`lotNoId`), the stock qty and dual qty up to tDate, approved documents
-- only when approved is 'Y', with the codes and lot number.
CREATE OR REPLACE PROCEDURE lstkday(IN beId INT, IN uId INT, IN approved VARCHAR(10), IN xml LONGTEXT, IN tDate VARCHAR(30))
BEGIN
    CALL trdg_stk_keys(xml, '');
    SELECT s.proId, s.locId, s.lotNoId, MAX(p.code) AS proCode, MAX(l.code) AS locCode,
           MAX(c.lotno) AS lotno, MAX(c.lotnoLot) AS lotnoLot, MAX(c.expDate) AS expDate,
           SUM(s.qty) AS qty, SUM(s.dualQty) AS dualQty
      FROM allstock s
      LEFT JOIN pro p ON p.id = s.proId
      LEFT JOIN loc l ON l.id = s.locId
      LEFT JOIN lotcost c ON c.id = s.lotNoId
     WHERE s.beId = beId AND s.tDate <= tDate AND (approved <> 'Y' OR s.status = 'Y')
       AND EXISTS (SELECT 1 FROM tmp_sk k WHERE k.proId = s.proId AND (k.locId = 0 OR k.locId = s.locId)
                      AND (k.lotNoId = 0 OR k.lotNoId = s.lotNoId))
     GROUP BY s.proId, s.locId, s.lotNoId;
END$$

-- Closing check (StockCheckUtil.chkNeg): for each product, location and lot whose running stock
-- (approved documents only when apv is 'Y') goes below zero between startDate and endDate, its
-- balance before startDate as a row dated startDate and each later day's change: beId, proId, locId,
-- lotNoId, lotnoLot, unitId (the product's basic unit), tDate, qty.
CREATE OR REPLACE PROCEDURE lstkday_stkchk(IN beId INT, IN apv VARCHAR(10), IN startDate VARCHAR(30), IN endDate VARCHAR(30))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_sd;
    CREATE TEMPORARY TABLE tmp_sd AS
    SELECT s.beId, s.proId, s.locId, s.lotNoId, GREATEST(DATE(s.tDate), DATE(startDate)) AS tDate, SUM(s.qty) AS qty
      FROM allstock s
     WHERE s.beId = beId AND s.tDate <= endDate AND (apv <> 'Y' OR s.status = 'Y')
     GROUP BY s.beId, s.proId, s.locId, s.lotNoId, GREATEST(DATE(s.tDate), DATE(startDate));
    SELECT d.beId, d.proId, d.locId, d.lotNoId, IFNULL(c.lotnoLot, '') AS lotnoLot,
           IFNULL(bu.unitId, 0) AS unitId, d.tDate, d.qty
      FROM (SELECT t.*, MIN(t.run) OVER (PARTITION BY t.proId, t.locId, t.lotNoId) AS minRun
              FROM (SELECT x.*, SUM(x.qty) OVER (PARTITION BY x.proId, x.locId, x.lotNoId ORDER BY x.tDate) AS run
                      FROM tmp_sd x) t) d
      LEFT JOIN lotcost c ON c.id = d.lotNoId
      LEFT JOIN (SELECT hId, MIN(unitId) AS unitId FROM price WHERE basicUnit = 1 GROUP BY hId) bu ON bu.hId = d.proId
     WHERE d.minRun < 0
     ORDER BY d.proId, d.locId, d.lotNoId, d.tDate;
END$$

-- Helper: the product, price-unit and location result sets of the load_pro_* procedures, for the
-- keys in tmp_sk.
CREATE OR REPLACE PROCEDURE trdg_stk_master()
BEGIN
    SELECT p.id AS proId, p.code, p.`desc`, p.unitId, IFNULL(c.inventoryItem, p.inventoryItem) AS inventoryItem,
           IFNULL(c.dualUnitNeed, p.dualUnitNeed) AS dualUnitNeed, IFNULL(c.useLotno, 0) AS useLotno,
           IFNULL(c.stkMth, '') AS stkMth
      FROM pro p LEFT JOIN proco c ON c.hId = p.id
     WHERE p.id IN (SELECT proId FROM tmp_sk);
    SELECT pr.hId AS proId, pr.id AS priceId, pr.unitId, u.code, IFNULL(NULLIF(pr.ratioN, 0), 1) AS ratioN,
           IFNULL(NULLIF(pr.ratioD, 0), 1) AS ratioD, pr.basicUnit
      FROM price pr LEFT JOIN unit u ON u.id = pr.unitId
     WHERE pr.hId IN (SELECT proId FROM tmp_sk);
    SELECT l.id AS locId, l.id, l.code, l.locTypeId FROM loc l WHERE l.id IN (SELECT locId FROM tmp_sk);
END$$

-- Stock save (StockCheckerUtil, list of `proId`, `locId`): products, price units (proId, priceId,
-- ratioN, ratioD, code), locations (locId, code) and dual units (proId, dualUnitId, ratioN, ratioD).
CREATE OR REPLACE PROCEDURE load_pro_price_loc(IN xml LONGTEXT)
BEGIN
    CALL trdg_stk_keys(xml, '');
    CALL trdg_stk_master();
    SELECT d.hId AS proId, d.id AS dualUnitId, d.unitId, u.code, IFNULL(NULLIF(CAST(d.ratioN AS DECIMAL(24,8)), 0), 1) AS ratioN,
           IFNULL(NULLIF(CAST(d.ratioD AS DECIMAL(24,8)), 0), 1) AS ratioD
      FROM produalunit d LEFT JOIN unit u ON u.id = d.unitId
     WHERE d.hId IN (SELECT proId FROM tmp_sk);
END$$

-- Negative stock check (list of `proId`, `locId`, `lotNoId`): products, price units, locations and
-- the lots (lotNoId, proId, lotno, lotnoLot, expDate).
CREATE OR REPLACE PROCEDURE load_pro_price_loc_lotno(IN xml LONGTEXT)
BEGIN
    CALL trdg_stk_keys(xml, '');
    CALL trdg_stk_master();
    SELECT c.id AS lotNoId, c.proId, c.lotno, c.lotnoLot, c.expDate
      FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM tmp_sk);
END$$

-- Dual-unit negative stock check: products, the dual units as price rows (proId, dualUnitId,
-- ratioN, ratioD, code), locations and lots.
CREATE OR REPLACE PROCEDURE load_pro_dualUnit_loc_lotno(IN xml LONGTEXT)
BEGIN
    CALL trdg_stk_keys(xml, '');
    SELECT p.id AS proId, p.code, p.`desc`, p.unitId, IFNULL(c.inventoryItem, p.inventoryItem) AS inventoryItem,
           IFNULL(c.dualUnitNeed, p.dualUnitNeed) AS dualUnitNeed
      FROM pro p LEFT JOIN proco c ON c.hId = p.id
     WHERE p.id IN (SELECT proId FROM tmp_sk);
    SELECT d.hId AS proId, d.id AS dualUnitId, d.id AS priceId, d.unitId, u.code,
           IFNULL(NULLIF(CAST(d.ratioN AS DECIMAL(24,8)), 0), 1) AS ratioN,
           IFNULL(NULLIF(CAST(d.ratioD AS DECIMAL(24,8)), 0), 1) AS ratioD
      FROM produalunit d LEFT JOIN unit u ON u.id = d.unitId
     WHERE d.hId IN (SELECT proId FROM tmp_sk);
    SELECT l.id AS locId, l.id, l.code, l.locTypeId FROM loc l WHERE l.id IN (SELECT locId FROM tmp_sk);
    SELECT c.id AS lotNoId, c.proId, c.lotno, c.lotnoLot, c.expDate
      FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM tmp_sk);
END$$

-- Stock take book qty (StockEJB.getSt_stock): per product, lot id and location of the list
-- (`proId`, `lotNoId`, `locId`, `unitId`; a 0 lot or location takes all), the stock up to tDate
-- (qty, dualQty in basic units) with codes and lot number, by the list's lot id (a 0 lot sums the
-- product's lots, as a line without a lot counts them; genK, the lots a short line's adjustment takes, by the stock's lot)
-- and the stock's location. type is the calling screen.
CREATE OR REPLACE PROCEDURE load_st_stock(IN beId INT, IN uId INT, IN tDate VARCHAR(30), IN proList LONGTEXT, IN type VARCHAR(30))
BEGIN
    CALL trdg_stk_keys(proList, '');
    SELECT s.proId, IF(type = 'genK', s.lotNoId, k.lotNoId) AS lotNoId, s.locId, MAX(p.code) AS proCode, MAX(l.code) AS locCode,
           IFNULL(MAX(c.lotno), '') AS lotno, IFNULL(MAX(c.lotnoLot), '') AS lotnoLot, MAX(c.expDate) AS expDate,
           SUM(s.qty) AS qty, SUM(s.dualQty) AS dualQty
      FROM allstock s
      JOIN (SELECT DISTINCT proId, lotNoId, locId FROM tmp_sk) k ON k.proId = s.proId AND (k.locId = 0 OR k.locId = s.locId)
                      AND (k.lotNoId = 0 OR k.lotNoId = s.lotNoId)
      LEFT JOIN pro p ON p.id = s.proId
      LEFT JOIN loc l ON l.id = s.locId
      LEFT JOIN lotcost c ON c.id = s.lotNoId
     WHERE s.beId = beId AND s.tDate <= tDate
     GROUP BY s.proId, IF(type = 'genK', s.lotNoId, k.lotNoId), s.locId;
END$$

-- Stock take import (StockTakeChecker): per (`proId`, `unitCount`) of the list, the counted unit's
-- price row (unitId = price id, ratioN, ratioD; unitCount may be the price id or its unit id) and
-- the product's basic price row (basicUnitId).
CREATE OR REPLACE PROCEDURE load_st_proInfo(IN beId INT, IN proUnitList LONGTEXT)
BEGIN
    CALL trdg_stk_keys(proUnitList, '');
    SELECT DISTINCT k.proId, k.unitCount, pr.id AS unitId, IFNULL(NULLIF(pr.ratioN, 0), 1) AS ratioN,
           IFNULL(NULLIF(pr.ratioD, 0), 1) AS ratioD,
           IFNULL((SELECT MIN(b.id) FROM price b WHERE b.hId = k.proId AND b.basicUnit = 1), 0) AS basicUnitId
      FROM tmp_sk k
      JOIN price pr ON pr.hId = k.proId
       AND pr.id = IFNULL((SELECT MIN(x.id) FROM price x WHERE x.hId = k.proId AND x.id = k.unitCount),
                          (SELECT MIN(x.id) FROM price x WHERE x.hId = k.proId AND x.unitId = k.unitCount));
END$$

-- Stock entry/exit book qty (StockEJB.getExStock): as load_st_stock, leaving out the document
-- itself (tranType, tranId).
CREATE OR REPLACE PROCEDURE load_ex_stock(IN beId INT, IN uId INT, IN tDate VARCHAR(30), IN proList LONGTEXT,
    IN tranType VARCHAR(30), IN tranId INT)
BEGIN
    CALL trdg_stk_keys(proList, '');
    SELECT s.proId, s.lotNoId, s.locId, MAX(p.code) AS proCode, MAX(l.code) AS locCode,
           IFNULL(MAX(c.lotno), '') AS lotno, IFNULL(MAX(c.lotnoLot), '') AS lotnoLot,
           SUM(s.qty) AS qty, SUM(s.dualQty) AS dualQty
      FROM allstock s
      LEFT JOIN pro p ON p.id = s.proId
      LEFT JOIN loc l ON l.id = s.locId
      LEFT JOIN lotcost c ON c.id = s.lotNoId
     WHERE s.beId = beId AND s.tDate <= tDate AND NOT (s.tranType = tranType AND s.tranId = tranId)
       AND EXISTS (SELECT 1 FROM tmp_sk k WHERE k.proId = s.proId AND (k.locId = 0 OR k.locId = s.locId)
                      AND (k.lotNoId = 0 OR k.lotNoId = s.lotNoId))
     GROUP BY s.proId, s.lotNoId, s.locId;
END$$

-- Lot lookup (ProSearchSlave): the lots of a product with stock (phy, basic qty up to asAt) at a
-- location (all when 0), leaving out the document itself; only lots whose stock is not zero.
CREATE OR REPLACE PROCEDURE load_lotno_locstkavail(IN beId INT, IN tranType VARCHAR(30), IN tranId INT,
    IN asAt VARCHAR(30), IN locId INT, IN proId INT)
BEGIN
    SELECT s.lotNoId, SUM(s.qty) AS phy
      FROM allstock s
     WHERE s.beId = beId AND s.proId = proId AND (locId = 0 OR s.locId = locId) AND s.tDate <= asAt
       AND NOT (s.tranType = tranType AND s.tranId = tranId)
     GROUP BY s.lotNoId
    HAVING SUM(s.qty) <> 0;
END$$

-- Lot stock at a location (location lookups of lot lines, TradeModuleBean and EditLotnoBean; lot lookups,
-- ProSearchSlave): a product's lot's stock (basic qty up to asAt) at a location (all when 0), leaving out the
-- document itself, as load_lotno_locstkavail gives it per lot.
CREATE OR REPLACE FUNCTION calc_locstkavail(p_beId BIGINT, p_tranType VARCHAR(30), p_tranId BIGINT, p_asAt VARCHAR(30),
    p_locId BIGINT, p_proId BIGINT, p_lotNoId BIGINT) RETURNS DECIMAL(24,8) READS SQL DATA
    RETURN (SELECT IFNULL(SUM(s.qty), 0) FROM allstock s
             WHERE s.beId = p_beId AND s.proId = p_proId AND (p_locId = 0 OR s.locId = p_locId) AND s.lotNoId = p_lotNoId
               AND s.tDate <= p_asAt AND NOT (s.tranType = p_tranType AND s.tranId = p_tranId))$$

-- The same under the name that the lot lookups' "lots with stock" condition (showLotnowpos) calls.
CREATE OR REPLACE FUNCTION calc_locstklvl(p_beId BIGINT, p_tranType VARCHAR(30), p_tranId BIGINT, p_asAt VARCHAR(30),
    p_locId BIGINT, p_proId BIGINT, p_lotNoId BIGINT) RETURNS DECIMAL(24,8) READS SQL DATA
    RETURN calc_locstkavail(p_beId, p_tranType, p_tranId, p_asAt, p_locId, p_proId, p_lotNoId)$$

-- Lot stock in the dual unit at a location (dual-unit lot lookups, ProSearchSlave: lotDualQty): as calc_locstkavail,
-- the dualQty of the product's lot up to asAt at the location (all when 0), leaving out the document itself.
CREATE OR REPLACE FUNCTION calc_dual_locstk(p_beId BIGINT, p_tranType VARCHAR(30), p_tranId BIGINT, p_asAt VARCHAR(30),
    p_locId BIGINT, p_proId BIGINT, p_lotNoId BIGINT) RETURNS DECIMAL(24,8) READS SQL DATA
    RETURN (SELECT IFNULL(SUM(s.dualQty), 0) FROM allstock s
             WHERE s.beId = p_beId AND s.proId = p_proId AND (p_locId = 0 OR s.locId = p_locId) AND s.lotNoId = p_lotNoId
               AND s.tDate <= p_asAt AND NOT (s.tranType = p_tranType AND s.tranId = p_tranId))$$

-- Lot stock REST service (StockEJB): per lot of a product (lot ids lotNoIds, all when empty) at a
-- location (all when 0), the stock up to asAt (approved only unless includeNonApv) in unitId
-- (a price id; qty) and basic unit (basicQty), with the lot's number, lot and expiry date.
CREATE OR REPLACE PROCEDURE trdg_getLotnoStock(IN beId INT, IN proId INT, IN locId INT, IN unitId INT,
    IN includeNonApv TINYINT, IN asAt VARCHAR(30), IN lotNoIds TEXT)
BEGIN
    SELECT s.proId, s.lotNoId, IFNULL(c.lotno, '') AS lotno, IFNULL(c.lotnoLot, '') AS lotnoLot,
           c.expDate AS lotnoExpDate, SUM(s.qty) AS basicQty,
           SUM(s.qty) * IFNULL(NULLIF(MAX(pr.ratioD), 0), 1) / IFNULL(NULLIF(MAX(pr.ratioN), 0), 1) AS qty, unitId AS unitId
      FROM allstock s
      LEFT JOIN lotcost c ON c.id = s.lotNoId
      LEFT JOIN price pr ON pr.id = unitId AND pr.hId = proId
     WHERE s.beId = beId AND s.proId = proId AND (locId = 0 OR s.locId = locId) AND s.tDate <= asAt
       AND (includeNonApv = 1 OR s.status = 'Y')
       AND (IFNULL(lotNoIds, '') = '' OR FIND_IN_SET(s.lotNoId, lotNoIds))
     GROUP BY s.proId, s.lotNoId
    HAVING SUM(s.qty) <> 0;
END$$

-- Location stock level (View location level dialog, StockEJB.viewLocLvl): a product's stock up to
-- asAt at the locations of locXml (`id`), per location when showLoc and per lot when showLotno:
-- proId, locId, locCode, locType, lotNoId, lotno, lotnoLot, lotnoExpDate, basicQty/basicUnitId/
-- basicCode, and qty/unitId/unitCode in unitId (a price id), or in the stock unit when useStkUnit.
-- The document itself (tranType, tranId) is left out; unapproved documents count with
-- includeNonApv; expired locations are left out with excludeExpiredLoc; maxDeci keeps 8 decimals
-- (else the qty is rounded to 4).
CREATE OR REPLACE PROCEDURE viewloclvl(IN beId INT, IN uId INT, IN proId INT, IN unitId INT, IN tranId INT,
    IN tranType VARCHAR(30), IN asAt VARCHAR(30), IN locTypeId INT, IN showLoc TINYINT, IN showLotno TINYINT,
    IN includeNonApv TINYINT, IN maxDeci TINYINT, IN locXml LONGTEXT, IN useStkUnit TINYINT, IN excludeExpiredLoc TINYINT)
BEGIN
    DECLARE vPriceId INT;
    DROP TEMPORARY TABLE IF EXISTS tmp_loc;
    CREATE TEMPORARY TABLE tmp_loc (id INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_loc', locXml);
    SET vPriceId = IF(useStkUnit = 1,
        IFNULL((SELECT MIN(id) FROM price WHERE hId = proId AND stkUnit = 1), unitId), unitId);
    SELECT s.proId, IF(showLoc, s.locId, 0) AS locId, IF(showLoc, MAX(l.code), '') AS locCode,
           IF(showLoc, MAX(lt.code), '') AS locType, IF(showLotno, s.lotNoId, 0) AS lotNoId,
           IF(showLotno, IFNULL(MAX(c.lotno), ''), '') AS lotno, IF(showLotno, IFNULL(MAX(c.lotnoLot), ''), '') AS lotnoLot,
           IF(showLotno, MAX(c.expDate), NULL) AS lotnoExpDate,
           SUM(s.qty) AS basicQty, MAX(b.id) AS basicUnitId, MAX(bu.code) AS basicCode,
           ROUND(SUM(s.qty) * IFNULL(NULLIF(MAX(pr.ratioD), 0), 1) / IFNULL(NULLIF(MAX(pr.ratioN), 0), 1), IF(maxDeci, 8, 4)) AS qty,
           vPriceId AS unitId, MAX(u.code) AS unitCode
      FROM allstock s
      JOIN loc l ON l.id = s.locId
      LEFT JOIN loctype lt ON lt.id = l.locTypeId
      LEFT JOIN lotcost c ON c.id = s.lotNoId
      LEFT JOIN price pr ON pr.id = vPriceId
      LEFT JOIN unit u ON u.id = pr.unitId
      LEFT JOIN price b ON b.hId = s.proId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE s.beId = beId AND s.proId = proId AND s.tDate <= asAt
       AND (includeNonApv = 1 OR s.status = 'Y') AND NOT (s.tranType = tranType AND s.tranId = tranId)
       AND (locTypeId = 0 OR l.locTypeId = locTypeId)
       AND (IFNULL(locXml, '') = '' OR s.locId IN (SELECT id FROM tmp_loc))
       AND (excludeExpiredLoc = 0 OR IFNULL(l.expired, 0) = 0)
     GROUP BY s.proId, IF(showLoc, s.locId, 0), IF(showLotno, s.lotNoId, 0)
    HAVING SUM(s.qty) <> 0
     ORDER BY 3, 7;
END$$

-- Helper: the committed (not completed) quantities of comstock as the availability checks read
-- them: beId, proId, qtyTypeId, tranType, tranId, lot, sourceType, sourceId, sourceLot, qty,
-- isSourceTran, for the products in tmp_avp up to asAt, leaving out (skipType, skipId).
CREATE OR REPLACE PROCEDURE trdg_avail_rows(IN asAt VARCHAR(30), IN apvOnly TINYINT, IN skipType VARCHAR(30), IN skipId INT)
BEGIN
    SELECT c.beId, c.proId, c.qtyTypeId, c.tranType, c.tranId, c.lot, c.sTranType AS sourceType,
           c.sTranId AS sourceId, c.sLot AS sourceLot, c.qty, c.isSourceTran
      FROM comstock c JOIN tmp_avp k ON k.beId = c.beId AND k.proId = c.proId
     WHERE c.tDate <= asAt AND IFNULL(c.completed, '') NOT IN ('Y', '1')
       AND (apvOnly = 0 OR c.status = 'Y') AND NOT (c.tranType = skipType AND c.tranId = skipId);
END$$

-- Availability view (AvailStockUtil.getAvailStock): for the products of proSql and the locations
-- of locSql (SELECT statements with an id column) in the business entities beList, 1) the stock up
-- to asAt per beId, proId, locId (locCode, locTypeCode, qty, dualQty; approved only when apv is 1), 2) the committed qty
-- rows (see trdg_avail_rows), 3) the business entities (beId, id, code, desc and the quantity decimals
-- of their trading settings, qtyDeci).
CREATE OR REPLACE PROCEDURE trdg_viewavail(IN uId INT, IN asAt VARCHAR(30), IN beList TEXT, IN proSql LONGTEXT,
    IN locSql LONGTEXT, IN apv TINYINT, IN showDualQty TINYINT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_avpro, tmp_avloc, tmp_avp;
    CREATE TEMPORARY TABLE tmp_avpro (id INT PRIMARY KEY);
    CREATE TEMPORARY TABLE tmp_avloc (id INT PRIMARY KEY);
    SET @trdg_sql = CONCAT('INSERT IGNORE INTO tmp_avpro SELECT id FROM (', IF(IFNULL(proSql, '') = '', 'SELECT id FROM pro', proSql), ') x');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
    SET @trdg_sql = CONCAT('INSERT IGNORE INTO tmp_avloc SELECT id FROM (', IF(IFNULL(locSql, '') = '', 'SELECT id FROM loc', locSql), ') x');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
    CREATE TEMPORARY TABLE tmp_avp AS
    SELECT DISTINCT s.beId, s.proId FROM allstock s
     WHERE FIND_IN_SET(s.beId, beList) AND s.proId IN (SELECT id FROM tmp_avpro)
    UNION SELECT DISTINCT c.beId, c.proId FROM comstock c
     WHERE FIND_IN_SET(c.beId, beList) AND c.proId IN (SELECT id FROM tmp_avpro);
    SELECT s.beId, s.proId, s.locId, MAX(l.code) AS locCode, MAX(t.code) AS locTypeCode, SUM(s.qty) AS qty,
           IF(showDualQty, SUM(s.dualQty), 0) AS dualQty
      FROM allstock s LEFT JOIN loc l ON l.id = s.locId LEFT JOIN loctype t ON t.id = l.locTypeId
     WHERE FIND_IN_SET(s.beId, beList) AND s.proId IN (SELECT id FROM tmp_avpro)
       AND s.locId IN (SELECT id FROM tmp_avloc) AND s.tDate <= asAt AND (apv = 0 OR s.status = 'Y')
     GROUP BY s.beId, s.proId, s.locId;
    CALL trdg_avail_rows(asAt, apv, '', 0);
    SELECT b.beId, b.beId AS id, d.code, d.`desc`, IFNULL(t.qtyDeci, 2) AS qtyDeci
      FROM befile b JOIN dept d ON d.id = b.beId LEFT JOIN tradingfile t ON t.beId = b.beId
     WHERE FIND_IN_SET(b.beId, beList);
END$$

-- Business entity availability (AvailStockUtil.getBeAvailStock): for the products proXml (an id,
-- an id list or a (`proId`) list) 1) stock per beId, proId, locId up to asAt, 2) committed qty rows
-- (see trdg_avail_rows) leaving out the document (tranType, tranId), 3) the availability types of
-- each product (beId, proId, availTypeId: the business entity's availability configuration's types, availTypeId
-- alone when it is not 0).
CREATE OR REPLACE PROCEDURE trdg_viewbeavail(IN beId INT, IN uId INT, IN proXml LONGTEXT, IN tranId INT,
    IN tranType VARCHAR(30), IN asAt VARCHAR(30), IN availTypeId INT, IN includeNonApv TINYINT, IN showDualQty TINYINT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_avp;
    CREATE TEMPORARY TABLE tmp_avp (beId INT DEFAULT 0, proId INT DEFAULT 0);
    IF proXml REGEXP '^[0-9, ]+$' THEN
        INSERT INTO tmp_avp (beId, proId) SELECT beId, id FROM pro WHERE FIND_IN_SET(id, REPLACE(proXml, ' ', ''));
    ELSE
        CALL trdg_xml_insert('tmp_avp', proXml);
    END IF;
    UPDATE tmp_avp SET tmp_avp.beId = beId;
    SELECT s.beId, s.proId, s.locId, SUM(s.qty) AS qty, IF(showDualQty, SUM(s.dualQty), 0) AS dualQty
      FROM allstock s JOIN tmp_avp k ON k.beId = s.beId AND k.proId = s.proId
     WHERE s.tDate <= asAt AND (includeNonApv = 1 OR s.status = 'Y') AND NOT (s.tranType = tranType AND s.tranId = tranId)
     GROUP BY s.beId, s.proId, s.locId;
    CALL trdg_avail_rows(asAt, IF(includeNonApv, 0, 1), tranType, tranId);
    SELECT k.beId, k.proId, c.availTypeId FROM tmp_avp k JOIN availtypeconf c ON c.beId = k.beId
     WHERE availTypeId = 0 OR c.availTypeId = availTypeId;
END$$

-- Helper for the mobile order history: the lines of the orders/notes/invoices whose ids the three
-- SELECT statements give (empty: none), of the modules in tranType (all when empty), dated sDate..
-- eDate, sorted and paged by orderLimit (" order by .. limit start, size"): orderType, orderId,
-- code, tDate, beId, beDesc, bei18nField, partner id/desc/i18nField, staffId, staffDesc,
-- staffi18nField, footerKey, proId, proCode, bDesc, i18nField, qty, unitId, unitCode, up, amt,
-- curId, curCode, totalPages; then the product photos of those lines (orderType, orderId,
-- footerKey, urlLink, imgCode, photoCode).
CREATE OR REPLACE PROCEDURE trdg_phone_history(IN tranType VARCHAR(60), IN sDate VARCHAR(30), IN eDate VARCHAR(30),
    IN mods VARCHAR(255), IN sql1 LONGTEXT, IN sql2 LONGTEXT, IN sql3 LONGTEXT, IN partner VARCHAR(10), IN orderLimit VARCHAR(255))
BEGIN
    DECLARE i INT DEFAULT 1;
    DECLARE m TEXT;
    DECLARE ids LONGTEXT;
    DECLARE pageSize INT DEFAULT 0;
    DROP TEMPORARY TABLE IF EXISTS tmp_ph;
    CREATE TEMPORARY TABLE tmp_ph (orderType VARCHAR(30), orderId INT, code VARCHAR(255), tDate DATETIME, beId INT,
        partnerId INT, staffId INT, curId INT, footerKey VARCHAR(255), itemNo INT, proId INT, bDesc VARCHAR(255),
        i18nField TEXT, qty DECIMAL(24,8), unitId INT, up DECIMAL(24,8), amt DECIMAL(24,8));
    WHILE i <= 3 DO
        SET m = SUBSTRING_INDEX(SUBSTRING_INDEX(mods, ',', i), ',', -1);
        SET ids = CASE i WHEN 1 THEN sql1 WHEN 2 THEN sql2 ELSE sql3 END;
        IF IFNULL(ids, '') <> '' AND (IFNULL(tranType, '') = '' OR FIND_IN_SET(SUBSTRING_INDEX(m, ':', 1), tranType)) THEN
            SET @trdg_sql = CONCAT('INSERT INTO tmp_ph SELECT ''', SUBSTRING_INDEX(m, ':', 1), ''', h.id, h.code, h.tDate, h.beId, h.',
                partner, 'Id, h.staffId, h.curId, t.footerKey, t.itemNo, t.proId, t.bDesc, t.i18nField, t.qty, t.unitId, t.up, t.amt FROM ',
                SUBSTRING_INDEX(SUBSTRING_INDEX(m, ':', 2), ':', -1), ' h JOIN ', SUBSTRING_INDEX(m, ':', -1),
                ' t ON t.hId = h.id WHERE h.tDate BETWEEN ? AND ? AND t.id IN (SELECT id FROM (', ids, ') x)');
            PREPARE stmt FROM @trdg_sql;
            EXECUTE stmt USING sDate, eDate;
            DEALLOCATE PREPARE stmt;
        END IF;
        SET i = i + 1;
    END WHILE;
    IF orderLimit LIKE '%limit%,%' THEN
        SET pageSize = CAST(TRIM(SUBSTRING_INDEX(orderLimit, ',', -1)) AS UNSIGNED);
    END IF;
    SET @trdg_pages = IF(pageSize > 0, CEIL((SELECT COUNT(*) FROM tmp_ph) / pageSize), 1);
    SET @trdg_sql = CONCAT('SELECT q.orderType, q.orderId, q.code, q.tDate, q.beId, IFNULL(d.`desc`, '''') AS beDesc,
        d.i18nField AS bei18nField, q.partnerId AS ', partner, 'Id, IFNULL(c.code, '''') AS ', partner, 'Code,
        IFNULL(c.`desc`, '''') AS ', partner, 'Desc, c.i18nField AS ', partner, 'i18nField, q.staffId,
        IFNULL(s.`desc`, '''') AS staffDesc, s.i18nField AS staffi18nField, q.footerKey, q.itemNo, q.proId,
        IFNULL(p.code, '''') AS proCode, q.bDesc, q.i18nField, q.qty, q.unitId, IFNULL(u.code, '''') AS unitCode,
        q.up, q.amt, q.curId, IFNULL(cu.code, '''') AS curCode, ? AS totalPages
      FROM tmp_ph q LEFT JOIN dept d ON d.id = q.beId LEFT JOIN ', partner, ' c ON c.id = q.partnerId
      LEFT JOIN staff s ON s.id = q.staffId LEFT JOIN pro p ON p.id = q.proId LEFT JOIN price pr ON pr.id = q.unitId
      LEFT JOIN unit u ON u.id = pr.unitId LEFT JOIN cur cu ON cu.id = q.curId ', IFNULL(orderLimit, ''));
    PREPARE stmt FROM @trdg_sql;
    EXECUTE stmt USING @trdg_pages;
    DEALLOCATE PREPARE stmt;
    SELECT q.orderType, q.orderId, q.footerKey, f.imgCode, f.photoCode, f.imgCode AS urlLink
      FROM tmp_ph q JOIN prophoto f ON f.proId = q.proId OR f.hId = q.proId;
END$$

-- Shared by the mobile customer / vendor cards: one row of the domestic amounts of the approved,
-- unexpired documents of table p_table whose p_aiCol is p_refId (p_cond: a further condition) in
-- the business entities p_beStr (ids joined with ',', a leading ',' allowed): month_N (this month),
-- month_D (last month), year_N (this year), year_D (last year); with p_none all 0.
CREATE OR REPLACE PROCEDURE phone_yoy(IN p_table VARCHAR(64), IN p_aiCol VARCHAR(20), IN p_cond TEXT, IN p_refId BIGINT, IN p_beStr TEXT,
    IN p_none INT)
BEGIN
    CALL trdg_exec(CONCAT('SELECT IFNULL(SUM(IF(tDate >= @ph_m, domAmt, 0)), 0) AS month_N,',
        ' IFNULL(SUM(IF(tDate >= @ph_m - INTERVAL 1 MONTH AND tDate < @ph_m, domAmt, 0)), 0) AS month_D,',
        ' IFNULL(SUM(IF(tDate >= @ph_y, domAmt, 0)), 0) AS year_N,',
        ' IFNULL(SUM(IF(tDate >= @ph_y - INTERVAL 1 YEAR AND tDate < @ph_y, domAmt, 0)), 0) AS year_D',
        ' FROM `', p_table, '` WHERE ', p_none, ' = 0 AND ', p_aiCol, ' = ', p_refId, ' AND status = ''Y'' AND IFNULL(expired, 0) = 0',
        ' AND FIND_IN_SET(beId, ', QUOTE(IFNULL(p_beStr, '')), ') AND tDate >= @ph_y - INTERVAL 1 YEAR AND tDate < @ph_m + INTERVAL 1 MONTH',
        IF(IFNULL(p_cond, '') = '', '', CONCAT(' AND ', p_cond))));
END$$

-- Shared by phone_cusinfo / phone_veninfo and their core variants: the customer's (p_isCus) or
-- vendor's figures in the business entities p_beStr: 1) sales invoices (maintar) or purchase
-- invoices (maintap), see phone_yoy (all 0 without trading, p_trdg 0); 2) with p_ac, receipts
-- (mainrecreg) or payments (mainpayreg) the same way; 3) amt, its balance on the AR (debit +) or AP
-- (credit +) accounts of the approved vouchers.
CREATE OR REPLACE PROCEDURE phone_cliinfo(IN p_isCus INT, IN p_beStr TEXT, IN p_refId BIGINT, IN p_ac INT, IN p_trdg INT)
BEGIN
    SET @ph_m = DATE_FORMAT(CURDATE(), '%Y-%m-01'), @ph_y = DATE_FORMAT(CURDATE(), '%Y-01-01');
    CALL phone_yoy(IF(p_isCus = 1, 'maintar', 'maintap'), IF(p_isCus = 1, 'cusId', 'venId'), '', p_refId, p_beStr, 1 - p_trdg);
    IF p_ac = 1 THEN
        CALL phone_yoy(IF(p_isCus = 1, 'mainrecreg', 'mainpayreg'), 'AIId', IF(p_isCus = 1, 'AIType = ''cus''', 'AIType = ''ven'''),
                       p_refId, p_beStr, 0);
    END IF;
    SELECT IFNULL(SUM(t.domAmt * t.c_d), 0) * IF(p_isCus = 1, -1, 1) AS amt
      FROM t JOIN maint m ON m.id = t.hId JOIN chacc a ON a.id = t.accId
     WHERE m.status = 'Y' AND FIND_IN_SET(m.beId, IFNULL(p_beStr, '')) AND t.AIType = IF(p_isCus = 1, 'cus', 'ven') AND t.AIId = p_refId
       AND IF(p_isCus = 1, a.isCorrAccAR, a.isCorrAccAP) = 1;
END$$

-- Mobile customer card (MerpPhoneEJB): see phone_cliinfo.
CREATE OR REPLACE PROCEDURE phone_cusinfo(IN p_beStr TEXT, IN p_refId BIGINT, IN p_acEnabled INT)
BEGIN
    CALL phone_cliinfo(1, p_beStr, p_refId, p_acEnabled, 1);
END$$

-- Mobile vendor card (MerpPhoneEJB): see phone_cliinfo.
CREATE OR REPLACE PROCEDURE phone_veninfo(IN p_beStr TEXT, IN p_refId BIGINT, IN p_acEnabled INT)
BEGIN
    CALL phone_cliinfo(0, p_beStr, p_refId, p_acEnabled, 1);
END$$

-- Mobile customer card of the core application (CoreMerpPhoneEJB): see phone_cliinfo.
CREATE OR REPLACE PROCEDURE core_phone_cusinfo(IN p_beStr TEXT, IN p_refId BIGINT, IN p_acEnabled INT, IN p_trdgEnabled INT)
BEGIN
    CALL phone_cliinfo(1, p_beStr, p_refId, p_acEnabled, p_trdgEnabled);
END$$

-- Mobile vendor card of the core application (CoreMerpPhoneEJB): see phone_cliinfo.
CREATE OR REPLACE PROCEDURE core_phone_veninfo(IN p_beStr TEXT, IN p_refId BIGINT, IN p_acEnabled INT, IN p_trdgEnabled INT)
BEGIN
    CALL phone_cliinfo(0, p_beStr, p_refId, p_acEnabled, p_trdgEnabled);
END$$

-- Mobile sales history (MerpPhoneEJB): sales order, DN and sales invoice lines (see
-- trdg_phone_history), with the customer as cusId, cusCode, cusDesc, cusi18nField.
CREATE OR REPLACE PROCEDURE phone_history_sales(IN tranType VARCHAR(60), IN sDate VARCHAR(30), IN eDate VARCHAR(30),
    IN soIds LONGTEXT, IN dnIds LONGTEXT, IN siIds LONGTEXT, IN orderLimit VARCHAR(255))
BEGIN
    CALL trdg_phone_history(tranType, sDate, eDate, 'oldso:mainso:sot,dn:maindn:dnt,siso:maintar:art',
        soIds, dnIds, siIds, 'cus', orderLimit);
END$$

-- Mobile purchase history (MerpPhoneEJB): purchase order, GRN and purchase invoice lines (see
-- trdg_phone_history), with the vendor as venId, venCode, venDesc, veni18nField.
CREATE OR REPLACE PROCEDURE phone_history_pur(IN tranType VARCHAR(60), IN sDate VARCHAR(30), IN eDate VARCHAR(30),
    IN poIds LONGTEXT, IN anIds LONGTEXT, IN piIds LONGTEXT, IN orderLimit VARCHAR(255))
BEGIN
    CALL trdg_phone_history(tranType, sDate, eDate, 'po:mainpo:pot,an:mainan:ant,pi:maintap:apt',
        poIds, anIds, piIds, 'ven', orderLimit);
END$$

-- Mobile barcode lookup (MerpPhoneEJB.wsGetProBarcode): the barcode lines of the products of the (a line
-- without a product is its document's product's)
-- SELECT proIds (id, code, desc, barCode, barCodeQty, barCodeUnitId, unitCode, lotNoId, lotno,
-- useLotno, totalPages: one page); lots only when the business entity uses lots (useLotno).
CREATE OR REPLACE PROCEDURE phone_pro_barcode(IN beId INT, IN proIds LONGTEXT, IN useLotno TINYINT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_pp;
    CREATE TEMPORARY TABLE tmp_pp (id INT PRIMARY KEY);
    SET @trdg_sql = CONCAT('INSERT IGNORE INTO tmp_pp SELECT id FROM (', IF(IFNULL(proIds, '') = '', 'SELECT id FROM pro', proIds), ') x');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
    SELECT p.id, p.code, p.`desc`, p.i18nField, b.barCode, IFNULL(b.barCodeQty, 1) AS barCodeQty,
           b.barCodeUnitId, u.code AS unitCode, IF(useLotno, IFNULL(b.lotNoId, 0), 0) AS lotNoId,
           IF(useLotno, IFNULL(b.lotno, ''), '') AS lotno, IF(useLotno, IFNULL(c.useLotno, 0), 0) AS useLotno, 1 AS totalPages
      FROM tmp_pp k
      JOIN pro p ON p.id = k.id
      LEFT JOIN proco c ON c.hId = p.id
      LEFT JOIN (SELECT t.*, IF(t.proId = 0, h.proId, t.proId) AS barProId FROM probarcodet t
                   JOIN mainprobarcode h ON h.id = t.hId AND h.beId = beId) b ON b.barProId = p.id
      LEFT JOIN unit u ON u.id = b.barCodeUnitId
     ORDER BY p.code, b.barCode;
END$$

-- Mobile product list (MerpPhoneEJB): the products of the SELECT proIds narrowed by the condition
-- proXml (on alias a), sorted and paged by orderLimit (id, code, desc, dDesc, i18nField, priceId =
-- the sale/basic unit, totalPages); their units (hId, unitId = price id, unitCode, ratioN, ratioD);
-- their photos (hId, photoId, photoCode, photoDesc, imgCode: handlePhoto makes its urlLink).
CREATE OR REPLACE PROCEDURE phone_tranPro(IN beId INT, IN proIds LONGTEXT, IN proXml LONGTEXT, IN orderLimit VARCHAR(255))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_tp;
    SET @trdg_sql = CONCAT('CREATE TEMPORARY TABLE tmp_tp AS SELECT a.id, a.code, a.`desc`, a.`desc` AS dDesc, a.i18nField,
        IFNULL((SELECT pr.id FROM price pr WHERE pr.hId = a.id ORDER BY pr.saleUnit DESC, pr.basicUnit DESC, pr.id LIMIT 1), 0) AS priceId
        FROM pro a WHERE a.id IN (SELECT id FROM (', IF(IFNULL(proIds, '') = '', 'SELECT id FROM pro', proIds), ') x) ',
        IFNULL(proXml, ''));
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
    SET @trdg_pages = IF(orderLimit LIKE '%limit%,%',
        CEIL((SELECT COUNT(*) FROM tmp_tp) / NULLIF(CAST(TRIM(SUBSTRING_INDEX(orderLimit, ',', -1)) AS UNSIGNED), 0)), 1);
    SET @trdg_sql = CONCAT('CREATE OR REPLACE TEMPORARY TABLE tmp_tp2 AS SELECT a.*, ? AS totalPages FROM tmp_tp a ', IFNULL(orderLimit, ''));
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt USING @trdg_pages; DEALLOCATE PREPARE stmt;
    SELECT * FROM tmp_tp2;
    SELECT pr.hId, pr.id AS unitId, u.code AS unitCode, IFNULL(NULLIF(pr.ratioN, 0), 1) AS ratioN,
           IFNULL(NULLIF(pr.ratioD, 0), 1) AS ratioD
      FROM price pr LEFT JOIN unit u ON u.id = pr.unitId WHERE pr.hId IN (SELECT id FROM tmp_tp2);
    SELECT f.hId, f.id AS photoId, f.photoCode, f.photoCode AS photoDesc, f.imgCode
      FROM prophoto f WHERE f.hId IN (SELECT id FROM tmp_tp2) AND IFNULL(f.expired, 0) = 0;
END$$

-- Mobile stock take (MerpTemplateUtil): the stock at the location up to tDate of the product/lots
-- not in the counted list (`proId`, `lotNoId`), so they can be counted as zero: proId, lotNoId,
-- locId, lotno, unitId (basic price id), qty.
CREATE OR REPLACE PROCEDURE phone_stockTake(IN beId INT, IN locId INT, IN tDate VARCHAR(30), IN proList LONGTEXT)
BEGIN
    CALL trdg_stk_keys(proList, '');
    SELECT s.proId, s.lotNoId, s.locId, IFNULL(MAX(c.lotno), '') AS lotno,
           IFNULL((SELECT MIN(b.id) FROM price b WHERE b.hId = s.proId AND b.basicUnit = 1), 0) AS unitId,
           SUM(s.qty) AS qty
      FROM allstock s LEFT JOIN lotcost c ON c.id = s.lotNoId
     WHERE s.beId = beId AND s.locId = locId AND s.tDate <= tDate
       AND NOT EXISTS (SELECT 1 FROM tmp_sk k WHERE k.proId = s.proId AND k.lotNoId = s.lotNoId)
     GROUP BY s.proId, s.lotNoId, s.locId
    HAVING SUM(s.qty) <> 0;
END$$

-- Close/reopen lines (ClosedSettingData/PoSoClosedSettingData.updateData, closing screen and REST):
-- for the lines of tranInfo (`tranId` with optional `proId`, `lot`; without them the whole
-- document) of module's document, sets the footer's and comstock's completed flag (isclosing 1
-- closes, 0 reopens) and the document's completed flag when all its lines are closed; returns the
-- lines (tranId, proId, lot, noChange: 1 when the line was so already, closedHeader: the document's flag).
CREATE OR REPLACE PROCEDURE up_tran_closed(IN uId INT, IN beId INT, IN moduleName VARCHAR(30), IN isclosing INT, IN tranInfo LONGTEXT)
BEGIN
    DECLARE mainTbl, footTbl VARCHAR(64);
    SET mainTbl = CASE moduleName WHEN 'oldso' THEN 'mainso' WHEN 'oldqu' THEN 'mainqu' ELSE CONCAT('main', moduleName) END;
    SET footTbl = CASE moduleName WHEN 'oldso' THEN 'sot' WHEN 'oldqu' THEN 'qut' ELSE CONCAT(moduleName, 't') END;
    DROP TEMPORARY TABLE IF EXISTS tmp_cl;
    CREATE TEMPORARY TABLE tmp_cl (tranId INT DEFAULT 0, proId INT DEFAULT 0, lot VARCHAR(255) DEFAULT '');
    CALL trdg_xml_insert('tmp_cl', tranInfo);
    DROP TEMPORARY TABLE IF EXISTS tmp_cl_line;
    SET @trdg_sql = CONCAT('CREATE TEMPORARY TABLE tmp_cl_line AS SELECT t.hId AS tranId, t.proId, t.lot, IFNULL(t.completed, 0) = ? AS noChange FROM ',
        footTbl, ' t JOIN tmp_cl k ON k.tranId = t.hId AND (k.proId = 0 OR (k.proId = t.proId AND k.lot = t.lot))');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt USING isclosing; DEALLOCATE PREPARE stmt;
    SET @trdg_sql = CONCAT('UPDATE ', footTbl, ' t JOIN ', mainTbl, ' h ON h.id = t.hId JOIN tmp_cl k ON k.tranId = h.id',
        ' AND (k.proId = 0 OR (k.proId = t.proId AND k.lot = t.lot)) SET t.completed = ? WHERE h.beId = ?');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt USING isclosing, beId; DEALLOCATE PREPARE stmt;
    UPDATE comstock c JOIN tmp_cl k ON k.tranId = c.tranId AND (k.proId = 0 OR (k.proId = c.proId AND k.lot = c.lot))
       SET c.completed = IF(isclosing = 1, 'Y', 'N')
     WHERE c.beId = beId AND c.tranType = moduleName;
    SET @trdg_sql = CONCAT('UPDATE ', mainTbl, ' h SET h.completed = NOT EXISTS (SELECT 1 FROM ', footTbl,
        ' t WHERE t.hId = h.id AND IFNULL(t.completed, 0) = 0), h.lastModifyUid = ?, h.lastModifyDate = NOW()',
        ' WHERE h.beId = ? AND h.id IN (SELECT tranId FROM tmp_cl)');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt USING uId, beId; DEALLOCATE PREPARE stmt;
    SET @trdg_sql = CONCAT('SELECT l.tranId, l.proId, l.lot, l.noChange, IFNULL(h.completed, 0) AS closedHeader FROM tmp_cl_line l JOIN ',
        mainTbl, ' h ON h.id = l.tranId');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
END$$

-- Internal transfer (IntTransferBean via REST updateMove): stores the delivery date and status of
-- the transfer's stock movement on the transfer; returns id, kDate, kStatus.
CREATE OR REPLACE PROCEDURE update_move(IN pId INT, IN pKDate VARCHAR(30), IN pKStatus VARCHAR(255))
BEGIN
    UPDATE mainmove SET kDate = NULLIF(pKDate, ''), kStatus = pKStatus WHERE id = pId;
    SELECT id, kDate, kStatus FROM mainmove WHERE id = pId;
END$$

-- Footer remarks (CommonEJB.wsLoadRem) of GRN, purchase return, assembly and QC documents: the
-- documents' remarks (serialNo = document code, remark columns), then the remarks of the documents
-- they were made from (first source type found).
CREATE OR REPLACE PROCEDURE trdg_load_remarks(IN mainTable VARCHAR(64), IN remTable VARCHAR(64), IN tranIds TEXT)
BEGIN
    DECLARE srcType VARCHAR(30);
    SET @trdg_sql = CONCAT('SELECT a.code AS serialNo, b.* FROM ', mainTable, ' a JOIN ', remTable,
        ' b ON b.hId = a.id WHERE FIND_IN_SET(a.id, ?)');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt USING tranIds; DEALLOCATE PREPARE stmt;
    DROP TEMPORARY TABLE IF EXISTS tmp_rs;
    SET @trdg_sql = CONCAT('CREATE TEMPORARY TABLE tmp_rs AS SELECT DISTINCT sourceType, sourceId FROM ', mainTable,
        ' WHERE FIND_IN_SET(id, ?) AND sourceId > 0');
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt USING tranIds; DEALLOCATE PREPARE stmt;
    SELECT REPLACE(sourceType, 'old', '') INTO srcType FROM tmp_rs
     WHERE EXISTS (SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE()
                    AND table_name = CONCAT('rem', REPLACE(sourceType, 'old', '')))
     LIMIT 1;
    IF srcType IS NULL THEN
        SET @trdg_sql = CONCAT('SELECT a.code AS serialNo, b.* FROM ', mainTable, ' a JOIN ', remTable, ' b ON b.hId = a.id WHERE 1 = 0');
    ELSE
        SET @trdg_sql = CONCAT('SELECT a.code AS serialNo, b.* FROM main', srcType, ' a JOIN rem', srcType,
            ' b ON b.hId = a.id WHERE a.id IN (SELECT sourceId FROM tmp_rs WHERE REPLACE(sourceType, ''old'', '''') = ''', srcType, ''')');
    END IF;
    PREPARE stmt FROM @trdg_sql; EXECUTE stmt; DEALLOCATE PREPARE stmt;
END$$

-- Unique lot number check (CommonEJB.wsProSoleLotno): the lots already holding lotno, for any
-- product when soleLotno is 1 (lot numbers unique in the business entity) else for proId, leaving
-- out those made by tranCode: id, lotNoId, lotno, proId, proCode, tranType, tranId, tranCode.
CREATE OR REPLACE PROCEDURE sole_lotno(IN beId INT, IN tranCode VARCHAR(255), IN soleLotno TINYINT, IN proId INT, IN lotno VARCHAR(255))
BEGIN
    SELECT c.id, c.id AS lotNoId, c.lotno, c.proId, p.code AS proCode, c.tranType, c.tranId, c.tranCode
      FROM lotcost c LEFT JOIN pro p ON p.id = c.proId
     WHERE c.beId = beId AND c.lotno = lotno AND (soleLotno = 1 OR c.proId = proId)
       AND IFNULL(c.tranCode, '') <> IFNULL(tranCode, '');
END$$

-- Unique lot number check for a document's lots (TradeLotnoUtil.checkDupLotno): for each (`proId`,
-- `lotno`, `lotNoId`) of the list, the other lots holding the same lot number (any product when
-- soleLotno is 1): proId, lotno, lotNoId (the existing lot), newLotNoId (the list's lot id),
-- proCode, tranType, tranId, tranCode (the document that made it). moduleName/tranCode name the
-- checking document.
CREATE OR REPLACE PROCEDURE sole_lotno_multi(IN beId INT, IN moduleName VARCHAR(30), IN tranCode VARCHAR(255),
    IN soleLotno TINYINT, IN lotnoList LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_ln;
    CREATE TEMPORARY TABLE tmp_ln (proId INT DEFAULT 0, lotno VARCHAR(255) DEFAULT '', lotNoId INT DEFAULT 0);
    CALL trdg_xml_insert('tmp_ln', lotnoList);
    SELECT c.proId, c.lotno, c.id AS lotNoId, k.lotNoId AS newLotNoId, p.code AS proCode,
           c.tranType, c.tranId, c.tranCode
      FROM tmp_ln k
      JOIN lotcost c ON c.beId = beId AND c.lotno = k.lotno AND (soleLotno = 1 OR c.proId = k.proId) AND c.id <> k.lotNoId
      LEFT JOIN pro p ON p.id = c.proId;
END$$

-- Availability settings save (AvailConfChecker, after save): copies the business entity of each
-- availability configuration onto its formula and type lines (availformulaconf, availtypeconf).
CREATE OR REPLACE PROCEDURE up_avail_fkdata(IN beId INT)
BEGIN
    UPDATE availformulaconf f JOIN mainavailconf h ON h.id = f.hId SET f.beId = h.beId WHERE h.beId = beId;
    UPDATE availtypeconf f JOIN mainavailconf h ON h.id = f.hId SET f.beId = h.beId WHERE h.beId = beId;
    SELECT ROW_COUNT() AS updCount;
END$$

-- Batch update of a product's unit cost (UpdateProEJB.updateProUc): the basic unit cost (price.basicUc,
-- per basic unit in domestic currency, ucCurId) of product p_proId's price rows becomes, as at
-- p_asAt, per p_funcValue: 'latestGrn' / 'latestPo' the net price (p_upField less the line discount)
-- of its latest approved goods receipt / purchase order line, 'vqu1' that of its latest approved
-- vendor quotation line valid then, 'vqu2' the lowest of those, 'avgUc' the average cost of its
-- last cost balance (costbal). Returns updCount (price rows changed; 0 when there is no cost).
CREATE OR REPLACE PROCEDURE trdg_update_uc(IN p_beId BIGINT, IN p_proId BIGINT, IN p_asAt VARCHAR(30), IN p_funcValue VARCHAR(30),
    IN p_upField VARCHAR(20))
BEGIN
    DECLARE v_module VARCHAR(10) DEFAULT CASE p_funcValue WHEN 'latestGrn' THEN 'an' WHEN 'latestPo' THEN 'po' ELSE 'vqu' END;
    SET @trdg_uc = NULL;
    IF p_funcValue = 'avgUc' THEN
        SELECT SUM(b.qty * b.uc * IF(b.rate = 0, 1, b.rate)) / NULLIF(SUM(b.qty), 0) INTO @trdg_uc
          FROM costbal b
         WHERE b.beId = p_beId AND b.proId = p_proId
           AND b.dateAsAt = (SELECT MAX(dateAsAt) FROM costbal WHERE beId = p_beId AND proId = p_proId AND dateAsAt <= p_asAt);
    ELSEIF p_funcValue IN ('latestGrn', 'latestPo', 'vqu1', 'vqu2') THEN
        CALL trdg_exec(CONCAT('SELECT t.', p_upField, ' * (1 - IFNULL(t.disc, 0) / 100) * IF(m.rate = 0, 1, m.rate)',
            ' * IFNULL(NULLIF(pr.ratioD, 0), 1) / IFNULL(NULLIF(pr.ratioN, 0), 1) INTO @trdg_uc',
            ' FROM ', trdg_module_table(v_module, 'footer'), ' t JOIN ', trdg_module_table(v_module, 'main'), ' m ON m.id = t.hId',
            ' LEFT JOIN price pr ON pr.id = t.unitId',
            ' WHERE m.beId = ', p_beId, ' AND t.proId = ', p_proId, ' AND m.status = ''Y'' AND IFNULL(m.expired, 0) = 0',
            ' AND m.tDate < DATE(', QUOTE(p_asAt), ') + INTERVAL 1 DAY',
            IF(v_module = 'vqu', CONCAT(' AND (m.expDate IS NULL OR m.expDate < ''1901-01-01'' OR m.expDate >= ', QUOTE(p_asAt), ')'), ''),
            ' ORDER BY ', IF(p_funcValue = 'vqu2', '1, ', ''), 'm.tDate DESC, m.id DESC LIMIT 1'));
    END IF;
    IF @trdg_uc IS NULL THEN
        SELECT 0 AS updCount;
    ELSE
        UPDATE price SET basicUc = ROUND(@trdg_uc, 8), ucCurId = IFNULL((SELECT domCurId FROM befile WHERE beId = p_beId LIMIT 1), ucCurId)
         WHERE hId = p_proId;
        SELECT ROW_COUNT() AS updCount;
    END IF;
END$$

-- Batch update of a product's unit cost (UpdateProEJB, p_funcValue 'latestGrn', 'latestPo', 'vqu1',
-- 'vqu2' or 'avgUc'): see trdg_update_uc, at the lines' prices.
CREATE OR REPLACE PROCEDURE update_price_uc(IN p_uId BIGINT, IN p_beId BIGINT, IN p_proId BIGINT, IN p_asAt VARCHAR(30), IN p_funcValue VARCHAR(30))
BEGIN
    CALL trdg_update_uc(p_beId, p_proId, p_asAt, p_funcValue, 'up');
END$$

-- update_price_uc at the lines' prices before tax (preTaxUp), when VAT is on (UpdateProEJB).
CREATE OR REPLACE PROCEDURE update_price_uc_pretaxup(IN p_uId BIGINT, IN p_beId BIGINT, IN p_proId BIGINT, IN p_asAt VARCHAR(30),
    IN p_funcValue VARCHAR(30))
BEGIN
    CALL trdg_update_uc(p_beId, p_proId, p_asAt, p_funcValue, 'preTaxUp');
END$$

-- Batch update of max available / reorder level (UpdateProEJB): sets the product's proco.maxAvail
-- (updAvail) and/or proco.rol (updRol) to percent % of its approved outgoing stock qty in the
-- days days up to asAt, in its basic unit; returns updCount (products changed).
CREATE OR REPLACE PROCEDURE update_pro_avail_rol(IN beId INT, IN proId INT, IN asAt VARCHAR(30), IN updAvail TINYINT,
    IN updRol TINYINT, IN days INT, IN percent DECIMAL(24,8))
BEGIN
    DECLARE vQty DECIMAL(24,8);
    DECLARE vUnitId INT;
    SELECT ROUND(IFNULL(-SUM(s.qty), 0) * percent / 100, 4) INTO vQty FROM allstock s
     WHERE s.beId = beId AND s.proId = proId AND s.qty < 0 AND s.status = 'Y'
       AND s.tDate > DATE_SUB(asAt, INTERVAL days DAY) AND s.tDate <= asAt;
    SELECT MIN(unitId) INTO vUnitId FROM price WHERE hId = proId AND basicUnit = 1;
    UPDATE proco c SET c.maxAvail = IF(updAvail = 1, vQty, c.maxAvail),
           c.maxAvailUnitId = IF(updAvail = 1, IFNULL(vUnitId, c.maxAvailUnitId), c.maxAvailUnitId),
           c.rol = IF(updRol = 1, vQty, c.rol), c.rolUnitId = IF(updRol = 1, IFNULL(vUnitId, c.rolUnitId), c.rolUnitId)
     WHERE c.hId = proId;
    SELECT ROW_COUNT() AS updCount, vQty AS qty;
END$$

-- Lot records after a stock document is saved (status 1) or deleted (0) (StockChecker): the lots
-- the document (tranType, tranCode) made get its id, first stock date and current lot qty, the lots
-- it moves their current lot qty; on
-- delete, those no stock movement uses any more are removed.
CREATE OR REPLACE PROCEDURE uplotcost(IN beId INT, IN tranId INT, IN tranType VARCHAR(30), IN tranCode VARCHAR(255), IN status TINYINT)
BEGIN
    IF status = 1 THEN
        UPDATE lotcost c
           SET c.tranId = tranId,
               c.tranDate = IFNULL((SELECT MIN(s.tDate) FROM allstock s WHERE s.lotNoId = c.id AND s.tranType = tranType
                                     AND s.tranId = tranId), c.tranDate),
               c.lotQty = IFNULL((SELECT SUM(s.qty) FROM allstock s WHERE s.lotNoId = c.id), 0)
         WHERE c.beId = beId AND c.tranType = tranType AND c.tranCode = tranCode;
        UPDATE lotcost c SET c.lotQty = IFNULL((SELECT SUM(s.qty) FROM allstock s WHERE s.lotNoId = c.id), 0)
         WHERE c.id IN (SELECT s.lotNoId FROM allstock s WHERE s.tranType = tranType AND s.tranId = tranId);
    ELSE
        DELETE FROM lotcost
         WHERE lotcost.beId = beId AND lotcost.tranType = tranType AND lotcost.tranCode = tranCode
           AND NOT EXISTS (SELECT 1 FROM allstock s WHERE s.lotNoId = lotcost.id);
    END IF;
END$$

-- Lot unit cost after a stock document is saved (StockChecker, TradingHandler): the lots the
-- document (tranType, tranCode) made take the unit cost (up, in the basic unit), currency and
-- rate of its incoming stock lines; lotIds (an id list) narrows the lots when given. opt is unused.
CREATE OR REPLACE PROCEDURE uplotcostuc(IN beId INT, IN tranId INT, IN tranType VARCHAR(30), IN tranCode VARCHAR(255),
    IN lotIds TEXT, IN opt VARCHAR(255))
BEGIN
    UPDATE lotcost c
      JOIN (SELECT s.lotNoId, SUM(s.qty * s.uc) / NULLIF(SUM(s.qty), 0) AS uc, MAX(s.curId) AS curId, MAX(s.rate) AS rate
              FROM allstock s WHERE s.beId = beId AND s.tranType = tranType AND s.tranId = tranId AND s.qty > 0
             GROUP BY s.lotNoId) x ON x.lotNoId = c.id
       SET c.up = IFNULL(x.uc, c.up), c.curId = IF(x.curId > 0, x.curId, c.curId), c.rate = IF(x.rate > 0, x.rate, c.rate),
           c.tranId = tranId
     WHERE c.beId = beId AND c.tranType = tranType AND c.tranCode = tranCode
       AND (IFNULL(lotIds, '') = '' OR FIND_IN_SET(c.id, lotIds));
END$$

-- The procedures of consignment, consignment accounting, CRM, mfc, projects, purchase requisitions,
-- Singapore GST, vehicles, trading accounting and the VAT extensions.

-- Financial reports add-in (MfcEJB.wsGetInfo, MfcFormulaUtil.calcFormula2): the business entities
-- the user has a role in (every entity for uId 0 and for an administrator), with their domestic currency and chart of
-- accounts; beId other than 0 keeps that entity only. calcFormula2 reads code and id.
CREATE OR REPLACE PROCEDURE mfc_info(IN p_beId BIGINT, IN p_uId BIGINT)
BEGIN
    SELECT d.id, d.code, d.`desc`, d.i18nField, b.domCurId, IFNULL(c.code, '') AS domCurCode,
           b.coaSetId, IFNULL(cs.code, '') AS coaSetCode,
           IFNULL((SELECT p.accPrdType FROM beperiod p WHERE p.beId = d.id LIMIT 1), '') AS accPrdType
      FROM befile b
      JOIN dept d ON d.id = b.beId
      LEFT JOIN cur c ON c.id = b.domCurId
      LEFT JOIN coaset cs ON cs.id = b.coaSetId
     WHERE b.beId != 0 AND (p_beId = 0 OR b.beId = p_beId)
       AND (p_uId = 0 OR EXISTS (SELECT 1 FROM userrole r WHERE r.hId = p_uId AND r.beId = b.beId)
            OR EXISTS (SELECT 1 FROM user u WHERE u.id = p_uId AND u.admin = 1))
     ORDER BY d.code;
END$$

-- Financial reports add-in (MfcEJB.wsFormat): the user's saved report formats of a form type.
-- type 'save' writes the format code (replacing the user's own one of that code; defat 1 makes it
-- the user's default of the form type), 'delete' removes it; every type then lists the formats of
-- frmType that the user made.
CREATE OR REPLACE PROCEDURE mfc_format(IN p_type VARCHAR(50), IN p_frmType VARCHAR(255), IN p_code VARCHAR(255),
                                       IN p_desc VARCHAR(255), IN p_criteriaInfo LONGTEXT, IN p_defat INT, IN p_uId BIGINT)
BEGIN
    IF p_type = 'save' THEN
        IF p_defat = 1 THEN
            UPDATE mfcformat SET defat = 0 WHERE frmType = p_frmType AND createUid = p_uId;
        END IF;
        DELETE FROM mfcformat WHERE frmType = p_frmType AND code = p_code AND createUid = p_uId;
        INSERT INTO mfcformat (frmType, code, `desc`, criteriaInfo, defat, createUid, createDate)
        VALUES (p_frmType, p_code, p_desc, p_criteriaInfo, IFNULL(p_defat, 0), p_uId, NOW());
    ELSEIF p_type = 'delete' THEN
        DELETE FROM mfcformat WHERE frmType = p_frmType AND code = p_code AND createUid = p_uId;
    END IF;
    SELECT id, frmType, code, `desc`, criteriaInfo, defat
      FROM mfcformat
     WHERE frmType = p_frmType AND createUid = p_uId
     ORDER BY code;
END$$

-- Financial reports add-in (MfcEJB.wsFormatChacc): the accounts of the entity's chart that fall in
-- accrange ("A->B;C", ranges and single codes split by ';', empty for all), whose nature code is
-- accNature ("A" or "A->B", empty for all) and in each account group's from/to range (empty bounds
-- are open).
CREATE OR REPLACE PROCEDURE mfc_format_chacc(IN p_beId BIGINT, IN p_uId BIGINT, IN p_accrange TEXT, IN p_accNature VARCHAR(255),
    IN ms1 VARCHAR(255), IN me1 VARCHAR(255), IN ms2 VARCHAR(255), IN me2 VARCHAR(255),
    IN ms3 VARCHAR(255), IN me3 VARCHAR(255), IN ms4 VARCHAR(255), IN me4 VARCHAR(255),
    IN ms5 VARCHAR(255), IN me5 VARCHAR(255), IN ms6 VARCHAR(255), IN me6 VARCHAR(255),
    IN ms7 VARCHAR(255), IN me7 VARCHAR(255), IN ms8 VARCHAR(255), IN me8 VARCHAR(255),
    IN ms9 VARCHAR(255), IN me9 VARCHAR(255), IN ms10 VARCHAR(255), IN me10 VARCHAR(255))
BEGIN
    DECLARE v_part, v_cond TEXT DEFAULT '';
    DECLARE i INT DEFAULT 1;
    WHILE i <= 1 + LENGTH(IFNULL(p_accrange, '')) - LENGTH(REPLACE(IFNULL(p_accrange, ''), ';', '')) DO
        SET v_part = TRIM(SUBSTRING_INDEX(SUBSTRING_INDEX(p_accrange, ';', i), ';', -1));
        IF v_part != '' THEN
            SET v_cond = CONCAT(v_cond, IF(v_cond = '', '', ' OR '),
                IF(LOCATE('->', v_part) > 0,
                   CONCAT('a.code BETWEEN ', QUOTE(SUBSTRING_INDEX(v_part, '->', 1)), ' AND ', QUOTE(SUBSTRING_INDEX(v_part, '->', -1))),
                   CONCAT('a.code = ', QUOTE(v_part))));
        END IF;
        SET i = i + 1;
    END WHILE;
    SET @mfc_sql = CONCAT('SELECT a.id, a.code, a.`desc`, a.i18nField, a.accLvl, a.direction, a.accNatureId,',
        ' a.accGp1, a.accGp2, a.accGp3, a.accGp4, a.accGp5, a.accGp6, a.accGp7, a.accGp8, a.accGp9, a.accGp10',
        ' FROM chacc a JOIN befile b ON b.coaSetId = a.coaSetId AND b.beId = ? LEFT JOIN accnatureconfigt n ON n.id = a.accNatureId',
        ' WHERE a.id != 0', IF(v_cond = '', '', CONCAT(' AND (', v_cond, ')')),
        ' AND (? = '''' OR n.code BETWEEN SUBSTRING_INDEX(?, ''->'', 1) AND SUBSTRING_INDEX(?, ''->'', -1))',
        ' AND (? = '''' OR a.accGp1 >= ?) AND (? = '''' OR a.accGp1 <= ?)',
        ' AND (? = '''' OR a.accGp2 >= ?) AND (? = '''' OR a.accGp2 <= ?)',
        ' AND (? = '''' OR a.accGp3 >= ?) AND (? = '''' OR a.accGp3 <= ?)',
        ' AND (? = '''' OR a.accGp4 >= ?) AND (? = '''' OR a.accGp4 <= ?)',
        ' AND (? = '''' OR a.accGp5 >= ?) AND (? = '''' OR a.accGp5 <= ?)',
        ' AND (? = '''' OR a.accGp6 >= ?) AND (? = '''' OR a.accGp6 <= ?)',
        ' AND (? = '''' OR a.accGp7 >= ?) AND (? = '''' OR a.accGp7 <= ?)',
        ' AND (? = '''' OR a.accGp8 >= ?) AND (? = '''' OR a.accGp8 <= ?)',
        ' AND (? = '''' OR a.accGp9 >= ?) AND (? = '''' OR a.accGp9 <= ?)',
        ' AND (? = '''' OR a.accGp10 >= ?) AND (? = '''' OR a.accGp10 <= ?)',
        ' ORDER BY a.code');
    SET @b = p_beId, @n = IFNULL(p_accNature, ''), @s1 = IFNULL(ms1, ''), @e1 = IFNULL(me1, ''), @s2 = IFNULL(ms2, ''), @e2 = IFNULL(me2, ''),
        @s3 = IFNULL(ms3, ''), @e3 = IFNULL(me3, ''), @s4 = IFNULL(ms4, ''), @e4 = IFNULL(me4, ''),
        @s5 = IFNULL(ms5, ''), @e5 = IFNULL(me5, ''), @s6 = IFNULL(ms6, ''), @e6 = IFNULL(me6, ''),
        @s7 = IFNULL(ms7, ''), @e7 = IFNULL(me7, ''), @s8 = IFNULL(ms8, ''), @e8 = IFNULL(me8, ''),
        @s9 = IFNULL(ms9, ''), @e9 = IFNULL(me9, ''), @s10 = IFNULL(ms10, ''), @e10 = IFNULL(me10, '');
    PREPARE st FROM @mfc_sql;
    EXECUTE st USING @b, @n, @n, @n, @s1, @s1, @e1, @e1, @s2, @s2, @e2, @e2, @s3, @s3, @e3, @e3, @s4, @s4, @e4, @e4,
        @s5, @s5, @e5, @e5, @s6, @s6, @e6, @e6, @s7, @s7, @e7, @e7, @s8, @s8, @e8, @e8,
        @s9, @s9, @e9, @e9, @s10, @s10, @e10, @e10;
    DEALLOCATE PREPARE st;
END$$

-- Financial reports add-in (MfcEJB.wsRetrieveChacc): the entity's accounts within the from/to
-- ranges of account code, upper level account code, settlement method code, the ten account
-- groups, account nature code and account currency code (an empty bound is open). direction is
-- the message key that the caller turns into text.
CREATE OR REPLACE PROCEDURE mfc_retrieve_chacc(IN p_beId BIGINT, IN p_uId BIGINT,
    IN msaccno VARCHAR(255), IN meaccno VARCHAR(255), IN msuplvl VARCHAR(255), IN meuplvl VARCHAR(255),
    IN msslm VARCHAR(255), IN meslm VARCHAR(255),
    IN ms1 VARCHAR(255), IN me1 VARCHAR(255), IN ms2 VARCHAR(255), IN me2 VARCHAR(255),
    IN ms3 VARCHAR(255), IN me3 VARCHAR(255), IN ms4 VARCHAR(255), IN me4 VARCHAR(255),
    IN ms5 VARCHAR(255), IN me5 VARCHAR(255), IN ms6 VARCHAR(255), IN me6 VARCHAR(255),
    IN ms7 VARCHAR(255), IN me7 VARCHAR(255), IN ms8 VARCHAR(255), IN me8 VARCHAR(255),
    IN ms9 VARCHAR(255), IN me9 VARCHAR(255), IN ms10 VARCHAR(255), IN me10 VARCHAR(255),
    IN msnature VARCHAR(255), IN menature VARCHAR(255), IN mscur VARCHAR(255), IN mecur VARCHAR(255))
BEGIN
    SELECT a.id, a.code, a.`desc`, a.descCn, a.i18nField, a.accLvl, IFNULL(NULLIF(a.direction, ''), 'dr') AS direction,
           IFNULL(u.code, '') AS upLvlAccCode, IFNULL(s.code, '') AS slmCode,
           IFNULL(n.code, '') AS accNatureCode, IFNULL(c.code, '') AS curCode,
           a.accGp1, a.accGp2, a.accGp3, a.accGp4, a.accGp5, a.accGp6, a.accGp7, a.accGp8, a.accGp9, a.accGp10,
           a.bankAcc, a.cashAcc, a.expired
      FROM chacc a
      JOIN befile b ON b.coaSetId = a.coaSetId AND b.beId = p_beId
      LEFT JOIN chacc u ON u.id = a.upLvlAccId
      LEFT JOIN settlemth s ON s.id = a.slmId
      LEFT JOIN accnatureconfigt n ON n.id = a.accNatureId
      LEFT JOIN cur c ON c.id = a.curId
     WHERE a.id != 0
       AND (IFNULL(msaccno, '') = '' OR a.code >= msaccno) AND (IFNULL(meaccno, '') = '' OR a.code <= meaccno)
       AND (IFNULL(msuplvl, '') = '' OR IFNULL(u.code, '') >= msuplvl) AND (IFNULL(meuplvl, '') = '' OR IFNULL(u.code, '') <= meuplvl)
       AND (IFNULL(msslm, '') = '' OR IFNULL(s.code, '') >= msslm) AND (IFNULL(meslm, '') = '' OR IFNULL(s.code, '') <= meslm)
       AND (IFNULL(ms1, '') = '' OR a.accGp1 >= ms1) AND (IFNULL(me1, '') = '' OR a.accGp1 <= me1)
       AND (IFNULL(ms2, '') = '' OR a.accGp2 >= ms2) AND (IFNULL(me2, '') = '' OR a.accGp2 <= me2)
       AND (IFNULL(ms3, '') = '' OR a.accGp3 >= ms3) AND (IFNULL(me3, '') = '' OR a.accGp3 <= me3)
       AND (IFNULL(ms4, '') = '' OR a.accGp4 >= ms4) AND (IFNULL(me4, '') = '' OR a.accGp4 <= me4)
       AND (IFNULL(ms5, '') = '' OR a.accGp5 >= ms5) AND (IFNULL(me5, '') = '' OR a.accGp5 <= me5)
       AND (IFNULL(ms6, '') = '' OR a.accGp6 >= ms6) AND (IFNULL(me6, '') = '' OR a.accGp6 <= me6)
       AND (IFNULL(ms7, '') = '' OR a.accGp7 >= ms7) AND (IFNULL(me7, '') = '' OR a.accGp7 <= me7)
       AND (IFNULL(ms8, '') = '' OR a.accGp8 >= ms8) AND (IFNULL(me8, '') = '' OR a.accGp8 <= me8)
       AND (IFNULL(ms9, '') = '' OR a.accGp9 >= ms9) AND (IFNULL(me9, '') = '' OR a.accGp9 <= me9)
       AND (IFNULL(ms10, '') = '' OR a.accGp10 >= ms10) AND (IFNULL(me10, '') = '' OR a.accGp10 <= me10)
       AND (IFNULL(msnature, '') = '' OR IFNULL(n.code, '') >= msnature) AND (IFNULL(menature, '') = '' OR IFNULL(n.code, '') <= menature)
       AND (IFNULL(mscur, '') = '' OR IFNULL(c.code, '') >= mscur) AND (IFNULL(mecur, '') = '' OR IFNULL(c.code, '') <= mecur)
     ORDER BY a.code;
END$$

-- Financial reports add-in (MfcEJB.wsRetrieveRate): the exchange rate periods of currency code cur
-- against domestic currency code domcur (empty codes for all) that overlap msdate..medate
-- (yyyyMMdd or yyyy-MM-dd; empty bounds are open).
CREATE OR REPLACE PROCEDURE mfc_retrieve_rate(IN p_beId BIGINT, IN p_uId BIGINT, IN p_domcur VARCHAR(255),
                                              IN p_cur VARCHAR(255), IN p_msdate VARCHAR(20), IN p_medate VARCHAR(20))
BEGIN
    SELECT dc.code AS domCur, c.code AS cur, t.startDate, t.endDate, t.openRate, t.closeRate, t.avgRate
      FROM drate r
      JOIN curt t ON t.hId = r.id
      JOIN cur c ON c.id = r.curId
      JOIN cur dc ON dc.id = r.domCurId
     WHERE (IFNULL(p_domcur, '') = '' OR dc.code = p_domcur)
       AND (IFNULL(p_cur, '') = '' OR c.code = p_cur)
       AND (IFNULL(p_msdate, '') = '' OR t.endDate >= CAST(p_msdate AS DATE))
       AND (IFNULL(p_medate, '') = '' OR t.startDate <= CAST(p_medate AS DATE))
     ORDER BY dc.code, c.code, t.startDate;
END$$

-- Financial reports add-in, drill-downs of a formula's amount (MfcFormulaUtil.calcFormula, one CALL of the formula's
-- criteria as genCriteria writes them): the voucher lines (maint, t), the external vouchers' (extmaint, extt) of perftype 1,
-- both of 2, none of 3 (events, which the figure counts as 0), or the budget lines (acmainbudt, acbudt: those
-- of the lines' entity, voided or not, with no code, type or post status) of perftype 4, of the entity com (its code) on the accounts of
-- a/c ("A->B;C", empty for all) that have an account nature (as MfcFormulaUtil.genTFormatAcc and genTFormatSql join it),
-- of the user's business units (@mfcBuIds), dated in the formula's range (valuetype 0:
-- up to pdat, btype 0 the day before; 1: by pertype the year, quarter, month or week (from Sunday) of meudat, the days
-- msudat..meudat, or the accounting month / week accper), debits only (perttype 1) or credits only (2),
-- leaving out approved (exa) or unapproved (exna) and posted (exp) or unposted (exup) vouchers; amounts in the
-- currency cur (its code, empty for the entity's) as MfcFormulaUtil.genTFormatSql counts them: home amounts in the
-- entity's currency, else by the account nature's rate, the closing rate at the range's end of the home amount
-- (close) or a line's own amount in cur and the average rate of its date of another's (avg). A balance (valuetype 0) of
-- perftype 1 and 2 also takes the external account balances (extgpt) of their last date up to its end, as lines; exye 1
-- leaves out the ledger's year-end vouchers (in a balance, p_balance 1: valuetype 0 with no voucher or settlement method
-- given, as MfcFormulaUtil.isBalance, those dated after the first day of its end's financial year).
-- Into tmp_mfc_drill, with the ids and columns that mfc_drill_filters and mfc_drill_ai read (mfct 1 for the lines of maint).
CREATE OR REPLACE PROCEDURE mfc_drill_lines(IN p_com VARCHAR(255), IN p_ac TEXT, IN p_pertype INT, IN p_valuetype INT,
    IN p_btype INT, IN p_perttype INT, IN p_pdat VARCHAR(255), IN p_accper VARCHAR(255), IN p_msudat VARCHAR(255),
    IN p_meudat VARCHAR(255), IN p_cur VARCHAR(255), IN p_exa INT, IN p_exna INT, IN p_exp INT, IN p_exup INT, IN p_crp INT,
    IN p_perftype INT, IN p_exye INT, IN p_balance INT)
BEGIN
    DECLARE v_beId BIGINT DEFAULT IFNULL((SELECT id FROM dept WHERE code = p_com LIMIT 1), -1);
    DECLARE v_d DATE DEFAULT CAST(IF(p_valuetype = 0, p_pdat, IFNULL(NULLIF(p_meudat, ''), '99991231')) AS DATE);
    DECLARE v_s, v_e DATE;
    DECLARE v_part, v_cond, v_sql, v_ext, v_gpt TEXT DEFAULT '';
    DECLARE v_first VARCHAR(20);
    DECLARE i INT DEFAULT 1;
    SET @mfcDomCurId = (SELECT domCurId FROM befile WHERE beId = v_beId LIMIT 1);
    SET @mfcCurId = IFNULL(NULLIF((SELECT id FROM cur WHERE code = p_cur LIMIT 1), 0), @mfcDomCurId);
    IF p_valuetype = 0 THEN
        SET v_s = '1900-01-01', v_e = IF(p_btype = 0, v_d - INTERVAL 1 DAY, v_d);
    ELSEIF p_pertype = 0 THEN
        SET v_s = MAKEDATE(YEAR(v_d), 1), v_e = MAKEDATE(YEAR(v_d), 1) + INTERVAL 1 YEAR - INTERVAL 1 DAY;
    ELSEIF p_pertype = 1 THEN
        SET v_s = MAKEDATE(YEAR(v_d), 1) + INTERVAL (QUARTER(v_d) - 1) QUARTER, v_e = v_s + INTERVAL 1 QUARTER - INTERVAL 1 DAY;
    ELSEIF p_pertype = 2 THEN
        SET v_s = v_d - INTERVAL (DAY(v_d) - 1) DAY, v_e = LAST_DAY(v_d);
    ELSEIF p_pertype = 3 THEN
        SET v_s = v_d - INTERVAL (DAYOFWEEK(v_d) - 1) DAY, v_e = v_s + INTERVAL 6 DAY;
    ELSEIF p_pertype = 4 THEN
        SET v_s = CAST(IFNULL(NULLIF(p_msudat, ''), '19000101') AS DATE), v_e = v_d;
    ELSE
        SELECT DATE(startDate), DATE(endDate) INTO v_s, v_e FROM v_beperiodt WHERE beId = v_beId AND code = p_accper
           AND accPrdType = IF(p_pertype = 5, 'monthly', 'weekly') LIMIT 1;
    END IF;
    WHILE i <= 1 + LENGTH(IFNULL(p_ac, '')) - LENGTH(REPLACE(IFNULL(p_ac, ''), ';', '')) DO
        SET v_part = TRIM(SUBSTRING_INDEX(SUBSTRING_INDEX(p_ac, ';', i), ';', -1));
        IF v_part != '' THEN
            SET v_cond = CONCAT(v_cond, IF(v_cond = '', '', ' OR '), IF(LOCATE('->', v_part) > 0,
                CONCAT('a.code BETWEEN ', QUOTE(SUBSTRING_INDEX(v_part, '->', 1)), ' AND ', QUOTE(SUBSTRING_INDEX(v_part, '->', -1))),
                CONCAT('a.code = ', QUOTE(v_part))));
        END IF;
        SET i = i + 1;
    END WHILE;
    SET @mfcCloseRate = (SELECT closeRate FROM v_curt WHERE id = @mfcCurId AND domCurId = @mfcDomCurId AND v_e BETWEEN startDate AND endDate LIMIT 1);
    SET v_part = 'IF(@mfcCurId <=> @mfcDomCurId, t.domAmt, ROUND(IFNULL(CASE g.exRateTran WHEN ''close'' THEN t.domAmt / @mfcCloseRate WHEN ''avg'' THEN IF(t.curId = @mfcCurId, t.amt, t.domAmt / (SELECT r.avgRate FROM v_curt r WHERE r.id = @mfcCurId AND r.domCurId = @mfcDomCurId AND t.tDate BETWEEN r.startDate AND r.endDate LIMIT 1)) END, 0), 2))';
    DROP TEMPORARY TABLE IF EXISTS tmp_mfc_drill;
    SET v_sql = CONCAT('SELECT m.id AS jlId, ',
        IF(p_perftype = 4, '''''', 'm.code'), ' AS jlCode, ', IF(p_perftype = 4, 't', 'm'), '.tDate, ',
        IF(p_perftype = 4, '''acBudget''', 'm.ce01Module'), ' AS tranType,',
        ' m.status, d.code AS beCode, t.itemNo, t.accId, a.code AS accCode, a.`desc` AS accDesc, IFNULL(c.code, '''') AS curCode, t.rate,',
        ' IF(t.c_d + 0 < 0, ', v_part, ', 0) AS drAmt, IF(t.c_d + 0 < 0, 0, ', v_part, ') AS crAmt,',
        ' IFNULL(t.particular, '''') AS particular, t.cusId, t.venId, t.proId, t.cnDeptId, t.staffId, t.virDeptId, t.createDatetime,',
        ' t.AI1, t.AI2, t.AI3, t.AI4, t.AI5, t.AI6, t.AI7, t.AI8, t.AI9, t.AI10, t.AI11, t.AI12, t.AI13, t.AI14, t.AI15,',
        ' t.AI16, t.AI17, t.AI18, t.AI19, t.AI20, t.AI21, t.AI22, t.AI23, t.AI24, t.AI25, t.AI26, t.AI27, t.AI28, t.AI29, t.AI30,',
        IF(p_perftype = 4, ' 0 AS slmId, 0 AS doctypeId, '''' AS interVoucherType, 0 AS toBeId, 0 AS fromInterCoId, 0 AS toInterCoId,'
            ' m.tDate AS toDate, 0 AS sTranId, 0 AS mfct FROM acmainbudt m JOIN acbudt t ON t.hId = m.id', ' t.slmId, m.doctypeId,'
            ' m.interVoucherType, m.toBeId, m.fromInterCoId, m.toInterCoId, m.toDate, m.sTranId, 1 AS mfct FROM maint m JOIN t ON t.hId = m.id'),
        ' JOIN chacc a ON a.id = t.accId',
        ' JOIN dept d ON d.id = ', IF(p_perftype = 4, 't', 'm'), '.beId LEFT JOIN cur c ON c.id = t.curId JOIN accnatureconfigt g ON g.id = a.accNatureId',
        IF(p_perftype = 4, CONCAT(' WHERE t.beId = ', v_beId, ' AND DATE(t.tDate)'), CONCAT(' WHERE m.beId = ', v_beId, ' AND m.expired = 0 AND DATE(m.tDate)')),
        ' BETWEEN ', QUOTE(IFNULL(v_s, '1900-01-01')), ' AND ',
        QUOTE(IFNULL(v_e, '1900-01-01')), ' AND FIND_IN_SET(t.virDeptId, ', QUOTE(IFNULL(@mfcBuIds, '0')), ')',
        IF(v_cond = '', '', CONCAT(' AND (', v_cond, ')')), IF(p_perttype = 1, ' AND t.c_d + 0 < 0', IF(p_perttype = 2, ' AND t.c_d + 0 > 0', '')),
        IF(p_exa = 1, ' AND m.status != ''Y''', ''),
        IF(p_exna = 1, ' AND m.status = ''Y''', ''), IF(p_exp = 1 AND p_perftype != 4, ' AND m.postStatus != ''P''', ''),
        IF(p_exup = 1 AND p_perftype != 4, ' AND m.postStatus != ''U''', ''), IF(p_perftype = 3, ' AND 0', ''));
    -- the external vouchers' lines: the same query over extmaint / extt
    SET v_ext = REPLACE(v_sql, ' 1 AS mfct FROM maint m JOIN t ON', ' 0 AS mfct FROM extmaint m JOIN extt t ON');
    -- a balance's external vouchers are those after the external account balances it takes, as the figure counts them
    IF p_balance THEN
        SET v_ext = REPLACE(v_ext, CONCAT(' BETWEEN ', QUOTE(v_s), ' AND '), CONCAT(' BETWEEN ', QUOTE(IFNULL((SELECT MAX(DATE(tDate))
            + INTERVAL 1 DAY FROM extgpt WHERE beId = v_beId AND DATE(tDate) <= v_e), v_s)), ' AND '));
    END IF;
    -- the external account balances' lines, each its own voucher (counted voided or not, as MfcFormulaUtil.genTFormatSql reads them)
    SET v_gpt = REPLACE(v_sql, ' 1 AS mfct FROM maint m JOIN t ON t.hId = m.id', CONCAT(' 0 AS mfct FROM (SELECT id, '''' AS code, tDate,',
        ' ''extAccountBal'' AS ce01Module, status, postStatus, 0 AS expired, beId, jlTypeId AS doctypeId, '''' AS interVoucherType, 0 AS toBeId,',
        ' 0 AS fromInterCoId, 0 AS toInterCoId, tDate AS toDate, 0 AS sTranId FROM extgpt g WHERE DATE(tDate) = (SELECT MAX(DATE(x.tDate))',
        ' FROM extgpt x WHERE x.beId = g.beId AND DATE(x.tDate) <= ', QUOTE(IFNULL(v_e, '1900-01-01')), ')) m JOIN (SELECT *, '''' AS particular,',
        ' NULL AS createDatetime, 0 AS slmId FROM extgpt) t ON t.id = m.id'));
    IF p_exye = 1 THEN
        SET v_first = IF(p_balance, v_e, '1900-01-01');
        IF p_balance THEN
            CALL getAccprdFirstDate(v_beId, v_e, 1, v_first);
        END IF;
        SET v_sql = CONCAT(v_sql, IF(p_perftype = 4, '', CONCAT(' AND (m.yearEndVoucher != 1 OR DATE(m.tDate) <= ', QUOTE(v_first), ')')));
    END IF;
    CALL trdg_exec(CONCAT('CREATE TEMPORARY TABLE tmp_mfc_drill AS ', IF(p_perftype = 1, v_ext, v_sql)));
    IF p_perftype = 2 THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_mfc_drill ', v_ext));
    END IF;
    IF p_valuetype = 0 AND p_perftype IN (1, 2) THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_mfc_drill ', v_gpt));
    END IF;
END$$

-- Financial reports add-in: whether a value passes a formula's condition of from (ms), to (me) and operator (op) as
-- MfcFormulaUtil.genOpFormatCond builds it: none given passes; op 0 / '' equal, 2 not equal, 3 in, 4 not in (ms a ','
-- list), any other between.
CREATE OR REPLACE FUNCTION mfc_op_match(p_v VARCHAR(255), p_ms VARCHAR(255), p_me VARCHAR(255), p_op VARCHAR(255)) RETURNS TINYINT DETERMINISTIC
    RETURN CONCAT(IFNULL(p_ms, ''), IFNULL(p_me, ''), IFNULL(p_op, '')) = '' OR CASE IFNULL(NULLIF(p_op, ''), '0')
        WHEN '0' THEN p_v = p_ms WHEN '2' THEN p_v <> p_ms WHEN '3' THEN FIND_IN_SET(p_v, p_ms) > 0
        WHEN '4' THEN FIND_IN_SET(p_v, p_ms) = 0 ELSE p_v BETWEEN p_ms AND p_me END$$

-- Financial reports add-in: leaves out of tmp_mfc_drill (mfc_drill_lines) the lines of accounts outside the formula's
-- account groups (accgp1..10: from, to and operator each, as mfc_op_match).
CREATE OR REPLACE PROCEDURE mfc_drill_groups(IN msaccgp1 VARCHAR(255), IN meaccgp1 VARCHAR(255),
    IN opaccgp1 VARCHAR(255), IN msaccgp2 VARCHAR(255), IN meaccgp2 VARCHAR(255), IN opaccgp2 VARCHAR(255),
    IN msaccgp3 VARCHAR(255), IN meaccgp3 VARCHAR(255), IN opaccgp3 VARCHAR(255), IN msaccgp4 VARCHAR(255),
    IN meaccgp4 VARCHAR(255), IN opaccgp4 VARCHAR(255), IN msaccgp5 VARCHAR(255), IN meaccgp5 VARCHAR(255),
    IN opaccgp5 VARCHAR(255), IN msaccgp6 VARCHAR(255), IN meaccgp6 VARCHAR(255), IN opaccgp6 VARCHAR(255),
    IN msaccgp7 VARCHAR(255), IN meaccgp7 VARCHAR(255), IN opaccgp7 VARCHAR(255), IN msaccgp8 VARCHAR(255),
    IN meaccgp8 VARCHAR(255), IN opaccgp8 VARCHAR(255), IN msaccgp9 VARCHAR(255), IN meaccgp9 VARCHAR(255),
    IN opaccgp9 VARCHAR(255), IN msaccgp10 VARCHAR(255), IN meaccgp10 VARCHAR(255), IN opaccgp10 VARCHAR(255))
BEGIN
    DELETE d FROM tmp_mfc_drill d JOIN chacc a ON a.id = d.accId
     WHERE NOT (mfc_op_match(a.accGp1, msaccgp1, meaccgp1, opaccgp1) AND mfc_op_match(a.accGp2, msaccgp2, meaccgp2, opaccgp2)
       AND mfc_op_match(a.accGp3, msaccgp3, meaccgp3, opaccgp3) AND mfc_op_match(a.accGp4, msaccgp4, meaccgp4, opaccgp4)
       AND mfc_op_match(a.accGp5, msaccgp5, meaccgp5, opaccgp5) AND mfc_op_match(a.accGp6, msaccgp6, meaccgp6, opaccgp6)
       AND mfc_op_match(a.accGp7, msaccgp7, meaccgp7, opaccgp7) AND mfc_op_match(a.accGp8, msaccgp8, meaccgp8, opaccgp8)
       AND mfc_op_match(a.accGp9, msaccgp9, meaccgp9, opaccgp9) AND mfc_op_match(a.accGp10, msaccgp10, meaccgp10, opaccgp10));
END$$

-- Financial reports add-in: leaves out of tmp_mfc_drill (mfc_drill_lines) the lines outside the formula's other filters
-- as MfcFormulaUtil.genTFormatSql applies them (from, to and operator each, as mfc_op_match): by the codes of the line's
-- department (dep), customer (cus, v_debtorcode) and its region, vendor (ven, v_creditorcode), product (pro) and its
-- series, staff, virtual department (virdept; svirdept: those of the codes and those under them by virdept.virDeptId),
-- settlement method (slm), voucher (jlno), voucher type (jltype), module (a2) and source document (a3: its code in
-- p_a3table, the main table of module a2); a ledger voucher's (maint, not extmaint) also by its intercompany type (a1),
-- target entity (tibe), from / to vouchers (fijl, tijl; these three only where a code is given, as genOpFormatJoin) and
-- date (tidat); a budget's (perftype 4) by its creation date (cdat) instead of all those. An external balance's lines
-- (module extAccountBal) pass the module and source filters (a2, a3), which the figure applies to voucher lines only, and
-- stay only where no voucher or settlement method is given (the formula a balance, MfcFormulaUtil.isBalance).
CREATE OR REPLACE PROCEDURE mfc_drill_filters(IN p_perftype INT, IN mscdat VARCHAR(255), IN mecdat VARCHAR(255),
    IN msdep VARCHAR(255), IN medep VARCHAR(255), IN opdep VARCHAR(255), IN mscus VARCHAR(255), IN mecus VARCHAR(255),
    IN opcus VARCHAR(255), IN msven VARCHAR(255), IN meven VARCHAR(255), IN opven VARCHAR(255), IN mspro VARCHAR(255),
    IN mepro VARCHAR(255), IN oppro VARCHAR(255), IN msstaff VARCHAR(255), IN mestaff VARCHAR(255), IN opstaff VARCHAR(255),
    IN msvirdept VARCHAR(255), IN mevirdept VARCHAR(255), IN opvirdept VARCHAR(255), IN mssvirdept VARCHAR(255),
    IN mesvirdept VARCHAR(255), IN opsvirdept VARCHAR(255), IN msregion VARCHAR(255), IN meregion VARCHAR(255),
    IN opregion VARCHAR(255), IN msseries VARCHAR(255), IN meseries VARCHAR(255), IN opseries VARCHAR(255),
    IN msslm VARCHAR(255), IN meslm VARCHAR(255), IN opslm VARCHAR(255), IN msjlno VARCHAR(255), IN mejlno VARCHAR(255),
    IN opjlno VARCHAR(255), IN msjltype VARCHAR(255), IN mejltype VARCHAR(255), IN opjltype VARCHAR(255), IN msa1 VARCHAR(255),
    IN mea1 VARCHAR(255), IN opa1 VARCHAR(255), IN msa2 VARCHAR(255), IN mea2 VARCHAR(255), IN opa2 VARCHAR(255), IN msa3 VARCHAR(255),
    IN mea3 VARCHAR(255), IN opa3 VARCHAR(255), IN mstibe VARCHAR(255), IN metibe VARCHAR(255), IN optibe VARCHAR(255),
    IN msfijl VARCHAR(255), IN mefijl VARCHAR(255), IN opfijl VARCHAR(255), IN mstijl VARCHAR(255), IN metijl VARCHAR(255),
    IN optijl VARCHAR(255), IN p_a3table VARCHAR(255), IN mstidat VARCHAR(255), IN metidat VARCHAR(255))
BEGIN
    DELETE d FROM tmp_mfc_drill d
      LEFT JOIN dept dp ON dp.id = d.cnDeptId
      LEFT JOIN v_debtorcode dc ON dc.id = d.cusId AND dc.AIType = 'cus'
      LEFT JOIN v_creditorcode vc ON vc.id = d.venId AND vc.AIType = 'ven'
      LEFT JOIN cus c ON c.id = d.cusId
      LEFT JOIN region r ON r.id = c.regionId
      LEFT JOIN pro p ON p.id = d.proId
      LEFT JOIN series se ON se.id = p.seriesId
      LEFT JOIN staff s ON s.id = d.staffId
      LEFT JOIN virdept v ON v.id = d.virDeptId
      LEFT JOIN settlemth sl ON sl.id = d.slmId
      LEFT JOIN doctype dt ON dt.id = d.doctypeId
      LEFT JOIN dept tb ON tb.id = d.toBeId
      LEFT JOIN maint fj ON fj.id = d.fromInterCoId
      LEFT JOIN maint tj ON tj.id = d.toInterCoId
     WHERE NOT IFNULL(mfc_op_match(dp.code, msdep, medep, opdep) AND mfc_op_match(dc.code, mscus, mecus, opcus)
       AND mfc_op_match(vc.code, msven, meven, opven) AND mfc_op_match(r.code, msregion, meregion, opregion)
       AND mfc_op_match(p.code, mspro, mepro, oppro) AND mfc_op_match(se.code, msseries, meseries, opseries)
       AND mfc_op_match(s.code, msstaff, mestaff, opstaff) AND mfc_op_match(v.code, msvirdept, mevirdept, opvirdept)
       AND (CONCAT(IFNULL(mssvirdept, ''), IFNULL(mesvirdept, ''), IFNULL(opsvirdept, '')) = '' OR d.virDeptId IN
           (WITH RECURSIVE u AS (SELECT id FROM virdept WHERE id != 0 AND mfc_op_match(code, mssvirdept, mesvirdept, opsvirdept)
            UNION SELECT x.id FROM virdept x JOIN u ON x.virDeptId = u.id WHERE x.id != 0) SELECT id FROM u))
       AND IF(p_perftype = 4, d.createDatetime BETWEEN mscdat AND mecdat, IF(d.tranType = 'extAccountBal',
           CONCAT(msjlno, mejlno, msslm, meslm) = '', mfc_op_match(sl.code, msslm, meslm, opslm)
           AND mfc_op_match(d.jlCode, msjlno, mejlno, opjlno) AND mfc_op_match(d.tranType, msa2, mea2, opa2))
           AND mfc_op_match(dt.code, msjltype, mejltype, opjltype) AND (d.mfct = 0 OR mfc_op_match(d.interVoucherType, msa1, mea1, opa1)
           AND d.toDate BETWEEN mstidat AND metidat AND mfc_op_match(tb.code, mstibe, metibe, IF(CONCAT(mstibe, metibe) = '', '', optibe))
           AND mfc_op_match(fj.code, msfijl, mefijl, IF(CONCAT(msfijl, mefijl) = '', '', opfijl))
           AND mfc_op_match(tj.code, mstijl, metijl, IF(CONCAT(mstijl, metijl) = '', '', optijl)))), 0);
    IF p_perftype != 4 AND IFNULL(p_a3table, '') != '' AND CONCAT(msa3, mea3) != '' THEN
        SET @mfc_a3_sql = CONCAT('DELETE d FROM tmp_mfc_drill d LEFT JOIN `', p_a3table, '` s ON s.id = d.sTranId',
            ' WHERE d.tranType != ''extAccountBal'' AND NOT IFNULL(mfc_op_match(s.code, ?, ?, ?), 0)');
        PREPARE mfc_a3_stmt FROM @mfc_a3_sql;
        EXECUTE mfc_a3_stmt USING msa3, mea3, opa3;
        DEALLOCATE PREPARE mfc_a3_stmt;
    END IF;
END$$

-- Financial reports add-in: leaves out of tmp_mfc_drill (mfc_drill_lines) the lines outside the formula's analysis code
-- p_i (from, to and operator, as mfc_op_match, on the code of v_aicode<p_i>) where the entity com shows that code
-- (beaicodesetting.showUI), as MfcFormulaUtil.genTFormatSql applies it.
CREATE OR REPLACE PROCEDURE mfc_drill_ai(IN p_com VARCHAR(255), IN p_i INT, IN ms VARCHAR(255), IN me VARCHAR(255), IN op VARCHAR(255))
BEGIN
    IF CONCAT(IFNULL(ms, ''), IFNULL(me, ''), IFNULL(op, '')) != '' AND EXISTS (SELECT 1 FROM beaicodesetting s
        JOIN dept b ON b.id = s.beId WHERE b.code = p_com AND s.aiCode = p_i AND s.showUI = 1) THEN
        SET @mfc_ai_sql = CONCAT('DELETE d FROM tmp_mfc_drill d LEFT JOIN v_aicode', p_i, ' v ON v.id = d.AI', p_i,
            ' WHERE NOT IFNULL(mfc_op_match(v.code, ?, ?, ?), 0)');
        PREPARE mfc_ai_stmt FROM @mfc_ai_sql;
        EXECUTE mfc_ai_stmt USING ms, me, op;
        DEALLOCATE PREPARE mfc_ai_stmt;
    END IF;
END$$

-- Financial reports add-in (MfcEJB.wsDrillBalance): the balance of a formula by account (mfc_drill_lines): beCode, accId,
-- accCode, accDesc, drAmt, crAmt and bal (debit +, credit + when crp is 1, as the formula's figure).
CREATE OR REPLACE PROCEDURE mfc_drill_balance(
    IN p_uId BIGINT, IN p_com VARCHAR(255), IN p_ac TEXT, IN msaccgp1 VARCHAR(255), IN meaccgp1 VARCHAR(255),
    IN opaccgp1 VARCHAR(255), IN msaccgp2 VARCHAR(255), IN meaccgp2 VARCHAR(255), IN opaccgp2 VARCHAR(255),
    IN msaccgp3 VARCHAR(255), IN meaccgp3 VARCHAR(255), IN opaccgp3 VARCHAR(255), IN msaccgp4 VARCHAR(255),
    IN meaccgp4 VARCHAR(255), IN opaccgp4 VARCHAR(255), IN msaccgp5 VARCHAR(255), IN meaccgp5 VARCHAR(255),
    IN opaccgp5 VARCHAR(255), IN msaccgp6 VARCHAR(255), IN meaccgp6 VARCHAR(255), IN opaccgp6 VARCHAR(255),
    IN msaccgp7 VARCHAR(255), IN meaccgp7 VARCHAR(255), IN opaccgp7 VARCHAR(255), IN msaccgp8 VARCHAR(255),
    IN meaccgp8 VARCHAR(255), IN opaccgp8 VARCHAR(255), IN msaccgp9 VARCHAR(255), IN meaccgp9 VARCHAR(255),
    IN opaccgp9 VARCHAR(255), IN msaccgp10 VARCHAR(255), IN meaccgp10 VARCHAR(255), IN opaccgp10 VARCHAR(255),
    IN p_pertype INT, IN p_valuetype INT, IN p_btype INT, IN p_perftype INT, IN p_perttype INT,
    IN p_pdat VARCHAR(255), IN p_accper VARCHAR(255), IN p_msudat VARCHAR(255), IN p_meudat VARCHAR(255),
    IN p_cur VARCHAR(255), IN p_repext VARCHAR(255), IN p_exa INT, IN p_exna INT, IN p_exp INT, IN p_exup INT,
    IN p_exye INT, IN p_crp INT, IN msdep VARCHAR(255), IN medep VARCHAR(255), IN opdep VARCHAR(255),
    IN mscus VARCHAR(255), IN mecus VARCHAR(255), IN opcus VARCHAR(255), IN msven VARCHAR(255),
    IN meven VARCHAR(255), IN opven VARCHAR(255), IN mspro VARCHAR(255), IN mepro VARCHAR(255),
    IN oppro VARCHAR(255), IN msstaff VARCHAR(255), IN mestaff VARCHAR(255), IN opstaff VARCHAR(255),
    IN msvirdept VARCHAR(255), IN mevirdept VARCHAR(255), IN opvirdept VARCHAR(255), IN mssvirdept VARCHAR(255),
    IN mesvirdept VARCHAR(255), IN opsvirdept VARCHAR(255), IN msregion VARCHAR(255), IN meregion VARCHAR(255),
    IN opregion VARCHAR(255), IN msseries VARCHAR(255), IN meseries VARCHAR(255), IN opseries VARCHAR(255),
    IN msslm VARCHAR(255), IN meslm VARCHAR(255), IN opslm VARCHAR(255), IN msjlno VARCHAR(255),
    IN mejlno VARCHAR(255), IN opjlno VARCHAR(255), IN msjltype VARCHAR(255), IN mejltype VARCHAR(255),
    IN opjltype VARCHAR(255), IN mscdat VARCHAR(255), IN mecdat VARCHAR(255), IN msai1 VARCHAR(255),
    IN meai1 VARCHAR(255), IN opai1 VARCHAR(255), IN msai2 VARCHAR(255), IN meai2 VARCHAR(255),
    IN opai2 VARCHAR(255), IN msai3 VARCHAR(255), IN meai3 VARCHAR(255), IN opai3 VARCHAR(255),
    IN msai4 VARCHAR(255), IN meai4 VARCHAR(255), IN opai4 VARCHAR(255), IN msai5 VARCHAR(255),
    IN meai5 VARCHAR(255), IN opai5 VARCHAR(255), IN msai6 VARCHAR(255), IN meai6 VARCHAR(255),
    IN opai6 VARCHAR(255), IN msai7 VARCHAR(255), IN meai7 VARCHAR(255), IN opai7 VARCHAR(255),
    IN msai8 VARCHAR(255), IN meai8 VARCHAR(255), IN opai8 VARCHAR(255), IN msai9 VARCHAR(255),
    IN meai9 VARCHAR(255), IN opai9 VARCHAR(255), IN msai10 VARCHAR(255), IN meai10 VARCHAR(255),
    IN opai10 VARCHAR(255), IN msai11 VARCHAR(255), IN meai11 VARCHAR(255), IN opai11 VARCHAR(255),
    IN msai12 VARCHAR(255), IN meai12 VARCHAR(255), IN opai12 VARCHAR(255), IN msai13 VARCHAR(255),
    IN meai13 VARCHAR(255), IN opai13 VARCHAR(255), IN msai14 VARCHAR(255), IN meai14 VARCHAR(255),
    IN opai14 VARCHAR(255), IN msai15 VARCHAR(255), IN meai15 VARCHAR(255), IN opai15 VARCHAR(255),
    IN msai16 VARCHAR(255), IN meai16 VARCHAR(255), IN opai16 VARCHAR(255), IN msai17 VARCHAR(255),
    IN meai17 VARCHAR(255), IN opai17 VARCHAR(255), IN msai18 VARCHAR(255), IN meai18 VARCHAR(255),
    IN opai18 VARCHAR(255), IN msai19 VARCHAR(255), IN meai19 VARCHAR(255), IN opai19 VARCHAR(255),
    IN msai20 VARCHAR(255), IN meai20 VARCHAR(255), IN opai20 VARCHAR(255), IN msai21 VARCHAR(255),
    IN meai21 VARCHAR(255), IN opai21 VARCHAR(255), IN msai22 VARCHAR(255), IN meai22 VARCHAR(255),
    IN opai22 VARCHAR(255), IN msai23 VARCHAR(255), IN meai23 VARCHAR(255), IN opai23 VARCHAR(255),
    IN msai24 VARCHAR(255), IN meai24 VARCHAR(255), IN opai24 VARCHAR(255), IN msai25 VARCHAR(255),
    IN meai25 VARCHAR(255), IN opai25 VARCHAR(255), IN msai26 VARCHAR(255), IN meai26 VARCHAR(255),
    IN opai26 VARCHAR(255), IN msai27 VARCHAR(255), IN meai27 VARCHAR(255), IN opai27 VARCHAR(255),
    IN msai28 VARCHAR(255), IN meai28 VARCHAR(255), IN opai28 VARCHAR(255), IN msai29 VARCHAR(255),
    IN meai29 VARCHAR(255), IN opai29 VARCHAR(255), IN msai30 VARCHAR(255), IN meai30 VARCHAR(255),
    IN opai30 VARCHAR(255), IN msa1 VARCHAR(255), IN mea1 VARCHAR(255), IN opa1 VARCHAR(255), IN msa2 VARCHAR(255),
    IN mea2 VARCHAR(255), IN opa2 VARCHAR(255), IN msa3 VARCHAR(255), IN mea3 VARCHAR(255), IN opa3 VARCHAR(255),
    IN mstibe VARCHAR(255), IN metibe VARCHAR(255), IN optibe VARCHAR(255), IN msfijl VARCHAR(255), IN mefijl VARCHAR(255),
    IN opfijl VARCHAR(255), IN mstijl VARCHAR(255), IN metijl VARCHAR(255), IN optijl VARCHAR(255), IN p_a3table VARCHAR(255),
    IN mstidat VARCHAR(255), IN metidat VARCHAR(255))
BEGIN
    CALL mfc_drill_lines(p_com, p_ac, p_pertype, p_valuetype, p_btype, p_perttype, p_pdat, p_accper, p_msudat, p_meudat, p_cur,
        p_exa, p_exna, p_exp, p_exup, p_crp, p_perftype, p_exye, p_valuetype = 0 AND CONCAT(msjlno, mejlno, msslm, meslm) = '');
    CALL mfc_drill_groups(msaccgp1, meaccgp1, opaccgp1, msaccgp2, meaccgp2, opaccgp2, msaccgp3, meaccgp3, opaccgp3, msaccgp4, meaccgp4,
        opaccgp4, msaccgp5, meaccgp5, opaccgp5, msaccgp6, meaccgp6, opaccgp6, msaccgp7, meaccgp7, opaccgp7, msaccgp8, meaccgp8,
        opaccgp8, msaccgp9, meaccgp9, opaccgp9, msaccgp10, meaccgp10, opaccgp10);
    CALL mfc_drill_filters(p_perftype, mscdat, mecdat, msdep, medep, opdep, mscus, mecus, opcus, msven, meven, opven, mspro, mepro,
        oppro, msstaff, mestaff, opstaff, msvirdept, mevirdept, opvirdept, mssvirdept, mesvirdept, opsvirdept, msregion, meregion,
        opregion, msseries, meseries, opseries, msslm, meslm, opslm, msjlno, mejlno, opjlno, msjltype, mejltype, opjltype, msa1, mea1,
        opa1, msa2, mea2, opa2, msa3, mea3, opa3, mstibe, metibe, optibe, msfijl, mefijl, opfijl, mstijl, metijl, optijl, p_a3table,
        mstidat, metidat);
    CALL mfc_drill_ai(p_com, 1, msai1, meai1, opai1); CALL mfc_drill_ai(p_com, 2, msai2, meai2, opai2); CALL mfc_drill_ai(p_com, 3, msai3, meai3, opai3);
    CALL mfc_drill_ai(p_com, 4, msai4, meai4, opai4); CALL mfc_drill_ai(p_com, 5, msai5, meai5, opai5); CALL mfc_drill_ai(p_com, 6, msai6, meai6, opai6);
    CALL mfc_drill_ai(p_com, 7, msai7, meai7, opai7); CALL mfc_drill_ai(p_com, 8, msai8, meai8, opai8); CALL mfc_drill_ai(p_com, 9, msai9, meai9, opai9);
    CALL mfc_drill_ai(p_com, 10, msai10, meai10, opai10); CALL mfc_drill_ai(p_com, 11, msai11, meai11, opai11); CALL mfc_drill_ai(p_com, 12, msai12, meai12, opai12);
    CALL mfc_drill_ai(p_com, 13, msai13, meai13, opai13); CALL mfc_drill_ai(p_com, 14, msai14, meai14, opai14); CALL mfc_drill_ai(p_com, 15, msai15, meai15, opai15);
    CALL mfc_drill_ai(p_com, 16, msai16, meai16, opai16); CALL mfc_drill_ai(p_com, 17, msai17, meai17, opai17); CALL mfc_drill_ai(p_com, 18, msai18, meai18, opai18);
    CALL mfc_drill_ai(p_com, 19, msai19, meai19, opai19); CALL mfc_drill_ai(p_com, 20, msai20, meai20, opai20); CALL mfc_drill_ai(p_com, 21, msai21, meai21, opai21);
    CALL mfc_drill_ai(p_com, 22, msai22, meai22, opai22); CALL mfc_drill_ai(p_com, 23, msai23, meai23, opai23); CALL mfc_drill_ai(p_com, 24, msai24, meai24, opai24);
    CALL mfc_drill_ai(p_com, 25, msai25, meai25, opai25); CALL mfc_drill_ai(p_com, 26, msai26, meai26, opai26); CALL mfc_drill_ai(p_com, 27, msai27, meai27, opai27);
    CALL mfc_drill_ai(p_com, 28, msai28, meai28, opai28); CALL mfc_drill_ai(p_com, 29, msai29, meai29, opai29); CALL mfc_drill_ai(p_com, 30, msai30, meai30, opai30);
    SELECT beCode, accId, accCode, accDesc, SUM(drAmt) AS drAmt, SUM(crAmt) AS crAmt, SUM(crAmt - drAmt) * IF(p_crp = 1, 1, -1) AS bal
      FROM tmp_mfc_drill GROUP BY beCode, accId, accCode, accDesc ORDER BY accCode;
END$$

-- Financial reports add-in (MfcEJB.wsDrillLedger): the voucher or budget lines of a formula (mfc_drill_lines) in date order:
-- tranType (the voucher's module, which the caller names), jlId, jlCode, tDate, status, beCode, itemNo, accId, accCode,
-- accDesc, curCode, rate, drAmt, crAmt, particular.
CREATE OR REPLACE PROCEDURE mfc_drill_ledger(
    IN p_uId BIGINT, IN p_com VARCHAR(255), IN p_ac TEXT, IN msaccgp1 VARCHAR(255), IN meaccgp1 VARCHAR(255),
    IN opaccgp1 VARCHAR(255), IN msaccgp2 VARCHAR(255), IN meaccgp2 VARCHAR(255), IN opaccgp2 VARCHAR(255),
    IN msaccgp3 VARCHAR(255), IN meaccgp3 VARCHAR(255), IN opaccgp3 VARCHAR(255), IN msaccgp4 VARCHAR(255),
    IN meaccgp4 VARCHAR(255), IN opaccgp4 VARCHAR(255), IN msaccgp5 VARCHAR(255), IN meaccgp5 VARCHAR(255),
    IN opaccgp5 VARCHAR(255), IN msaccgp6 VARCHAR(255), IN meaccgp6 VARCHAR(255), IN opaccgp6 VARCHAR(255),
    IN msaccgp7 VARCHAR(255), IN meaccgp7 VARCHAR(255), IN opaccgp7 VARCHAR(255), IN msaccgp8 VARCHAR(255),
    IN meaccgp8 VARCHAR(255), IN opaccgp8 VARCHAR(255), IN msaccgp9 VARCHAR(255), IN meaccgp9 VARCHAR(255),
    IN opaccgp9 VARCHAR(255), IN msaccgp10 VARCHAR(255), IN meaccgp10 VARCHAR(255), IN opaccgp10 VARCHAR(255),
    IN p_pertype INT, IN p_valuetype INT, IN p_btype INT, IN p_perftype INT, IN p_perttype INT,
    IN p_pdat VARCHAR(255), IN p_accper VARCHAR(255), IN p_msudat VARCHAR(255), IN p_meudat VARCHAR(255),
    IN p_cur VARCHAR(255), IN p_repext VARCHAR(255), IN p_exa INT, IN p_exna INT, IN p_exp INT, IN p_exup INT,
    IN p_exye INT, IN p_crp INT, IN msdep VARCHAR(255), IN medep VARCHAR(255), IN opdep VARCHAR(255),
    IN mscus VARCHAR(255), IN mecus VARCHAR(255), IN opcus VARCHAR(255), IN msven VARCHAR(255),
    IN meven VARCHAR(255), IN opven VARCHAR(255), IN mspro VARCHAR(255), IN mepro VARCHAR(255),
    IN oppro VARCHAR(255), IN msstaff VARCHAR(255), IN mestaff VARCHAR(255), IN opstaff VARCHAR(255),
    IN msvirdept VARCHAR(255), IN mevirdept VARCHAR(255), IN opvirdept VARCHAR(255), IN mssvirdept VARCHAR(255),
    IN mesvirdept VARCHAR(255), IN opsvirdept VARCHAR(255), IN msregion VARCHAR(255), IN meregion VARCHAR(255),
    IN opregion VARCHAR(255), IN msseries VARCHAR(255), IN meseries VARCHAR(255), IN opseries VARCHAR(255),
    IN msslm VARCHAR(255), IN meslm VARCHAR(255), IN opslm VARCHAR(255), IN msjlno VARCHAR(255),
    IN mejlno VARCHAR(255), IN opjlno VARCHAR(255), IN msjltype VARCHAR(255), IN mejltype VARCHAR(255),
    IN opjltype VARCHAR(255), IN mscdat VARCHAR(255), IN mecdat VARCHAR(255), IN msai1 VARCHAR(255),
    IN meai1 VARCHAR(255), IN opai1 VARCHAR(255), IN msai2 VARCHAR(255), IN meai2 VARCHAR(255),
    IN opai2 VARCHAR(255), IN msai3 VARCHAR(255), IN meai3 VARCHAR(255), IN opai3 VARCHAR(255),
    IN msai4 VARCHAR(255), IN meai4 VARCHAR(255), IN opai4 VARCHAR(255), IN msai5 VARCHAR(255),
    IN meai5 VARCHAR(255), IN opai5 VARCHAR(255), IN msai6 VARCHAR(255), IN meai6 VARCHAR(255),
    IN opai6 VARCHAR(255), IN msai7 VARCHAR(255), IN meai7 VARCHAR(255), IN opai7 VARCHAR(255),
    IN msai8 VARCHAR(255), IN meai8 VARCHAR(255), IN opai8 VARCHAR(255), IN msai9 VARCHAR(255),
    IN meai9 VARCHAR(255), IN opai9 VARCHAR(255), IN msai10 VARCHAR(255), IN meai10 VARCHAR(255),
    IN opai10 VARCHAR(255), IN msai11 VARCHAR(255), IN meai11 VARCHAR(255), IN opai11 VARCHAR(255),
    IN msai12 VARCHAR(255), IN meai12 VARCHAR(255), IN opai12 VARCHAR(255), IN msai13 VARCHAR(255),
    IN meai13 VARCHAR(255), IN opai13 VARCHAR(255), IN msai14 VARCHAR(255), IN meai14 VARCHAR(255),
    IN opai14 VARCHAR(255), IN msai15 VARCHAR(255), IN meai15 VARCHAR(255), IN opai15 VARCHAR(255),
    IN msai16 VARCHAR(255), IN meai16 VARCHAR(255), IN opai16 VARCHAR(255), IN msai17 VARCHAR(255),
    IN meai17 VARCHAR(255), IN opai17 VARCHAR(255), IN msai18 VARCHAR(255), IN meai18 VARCHAR(255),
    IN opai18 VARCHAR(255), IN msai19 VARCHAR(255), IN meai19 VARCHAR(255), IN opai19 VARCHAR(255),
    IN msai20 VARCHAR(255), IN meai20 VARCHAR(255), IN opai20 VARCHAR(255), IN msai21 VARCHAR(255),
    IN meai21 VARCHAR(255), IN opai21 VARCHAR(255), IN msai22 VARCHAR(255), IN meai22 VARCHAR(255),
    IN opai22 VARCHAR(255), IN msai23 VARCHAR(255), IN meai23 VARCHAR(255), IN opai23 VARCHAR(255),
    IN msai24 VARCHAR(255), IN meai24 VARCHAR(255), IN opai24 VARCHAR(255), IN msai25 VARCHAR(255),
    IN meai25 VARCHAR(255), IN opai25 VARCHAR(255), IN msai26 VARCHAR(255), IN meai26 VARCHAR(255),
    IN opai26 VARCHAR(255), IN msai27 VARCHAR(255), IN meai27 VARCHAR(255), IN opai27 VARCHAR(255),
    IN msai28 VARCHAR(255), IN meai28 VARCHAR(255), IN opai28 VARCHAR(255), IN msai29 VARCHAR(255),
    IN meai29 VARCHAR(255), IN opai29 VARCHAR(255), IN msai30 VARCHAR(255), IN meai30 VARCHAR(255),
    IN opai30 VARCHAR(255), IN msa1 VARCHAR(255), IN mea1 VARCHAR(255), IN opa1 VARCHAR(255), IN msa2 VARCHAR(255),
    IN mea2 VARCHAR(255), IN opa2 VARCHAR(255), IN msa3 VARCHAR(255), IN mea3 VARCHAR(255), IN opa3 VARCHAR(255),
    IN mstibe VARCHAR(255), IN metibe VARCHAR(255), IN optibe VARCHAR(255), IN msfijl VARCHAR(255), IN mefijl VARCHAR(255),
    IN opfijl VARCHAR(255), IN mstijl VARCHAR(255), IN metijl VARCHAR(255), IN optijl VARCHAR(255), IN p_a3table VARCHAR(255),
    IN mstidat VARCHAR(255), IN metidat VARCHAR(255))
BEGIN
    CALL mfc_drill_lines(p_com, p_ac, p_pertype, p_valuetype, p_btype, p_perttype, p_pdat, p_accper, p_msudat, p_meudat, p_cur,
        p_exa, p_exna, p_exp, p_exup, p_crp, p_perftype, p_exye, p_valuetype = 0 AND CONCAT(msjlno, mejlno, msslm, meslm) = '');
    CALL mfc_drill_groups(msaccgp1, meaccgp1, opaccgp1, msaccgp2, meaccgp2, opaccgp2, msaccgp3, meaccgp3, opaccgp3, msaccgp4, meaccgp4,
        opaccgp4, msaccgp5, meaccgp5, opaccgp5, msaccgp6, meaccgp6, opaccgp6, msaccgp7, meaccgp7, opaccgp7, msaccgp8, meaccgp8,
        opaccgp8, msaccgp9, meaccgp9, opaccgp9, msaccgp10, meaccgp10, opaccgp10);
    CALL mfc_drill_filters(p_perftype, mscdat, mecdat, msdep, medep, opdep, mscus, mecus, opcus, msven, meven, opven, mspro, mepro,
        oppro, msstaff, mestaff, opstaff, msvirdept, mevirdept, opvirdept, mssvirdept, mesvirdept, opsvirdept, msregion, meregion,
        opregion, msseries, meseries, opseries, msslm, meslm, opslm, msjlno, mejlno, opjlno, msjltype, mejltype, opjltype, msa1, mea1,
        opa1, msa2, mea2, opa2, msa3, mea3, opa3, mstibe, metibe, optibe, msfijl, mefijl, opfijl, mstijl, metijl, optijl, p_a3table,
        mstidat, metidat);
    CALL mfc_drill_ai(p_com, 1, msai1, meai1, opai1); CALL mfc_drill_ai(p_com, 2, msai2, meai2, opai2); CALL mfc_drill_ai(p_com, 3, msai3, meai3, opai3);
    CALL mfc_drill_ai(p_com, 4, msai4, meai4, opai4); CALL mfc_drill_ai(p_com, 5, msai5, meai5, opai5); CALL mfc_drill_ai(p_com, 6, msai6, meai6, opai6);
    CALL mfc_drill_ai(p_com, 7, msai7, meai7, opai7); CALL mfc_drill_ai(p_com, 8, msai8, meai8, opai8); CALL mfc_drill_ai(p_com, 9, msai9, meai9, opai9);
    CALL mfc_drill_ai(p_com, 10, msai10, meai10, opai10); CALL mfc_drill_ai(p_com, 11, msai11, meai11, opai11); CALL mfc_drill_ai(p_com, 12, msai12, meai12, opai12);
    CALL mfc_drill_ai(p_com, 13, msai13, meai13, opai13); CALL mfc_drill_ai(p_com, 14, msai14, meai14, opai14); CALL mfc_drill_ai(p_com, 15, msai15, meai15, opai15);
    CALL mfc_drill_ai(p_com, 16, msai16, meai16, opai16); CALL mfc_drill_ai(p_com, 17, msai17, meai17, opai17); CALL mfc_drill_ai(p_com, 18, msai18, meai18, opai18);
    CALL mfc_drill_ai(p_com, 19, msai19, meai19, opai19); CALL mfc_drill_ai(p_com, 20, msai20, meai20, opai20); CALL mfc_drill_ai(p_com, 21, msai21, meai21, opai21);
    CALL mfc_drill_ai(p_com, 22, msai22, meai22, opai22); CALL mfc_drill_ai(p_com, 23, msai23, meai23, opai23); CALL mfc_drill_ai(p_com, 24, msai24, meai24, opai24);
    CALL mfc_drill_ai(p_com, 25, msai25, meai25, opai25); CALL mfc_drill_ai(p_com, 26, msai26, meai26, opai26); CALL mfc_drill_ai(p_com, 27, msai27, meai27, opai27);
    CALL mfc_drill_ai(p_com, 28, msai28, meai28, opai28); CALL mfc_drill_ai(p_com, 29, msai29, meai29, opai29); CALL mfc_drill_ai(p_com, 30, msai30, meai30, opai30);
    SELECT tranType, jlId, jlCode, tDate, status, beCode, itemNo, accId, accCode, accDesc, curCode, rate, drAmt, crAmt, particular
      FROM tmp_mfc_drill ORDER BY tDate, jlCode, itemNo;
END$$

-- Financial reports add-in (MfcEJB.wsDrillJournal): the lines of the journal vouchers and of the external vouchers
-- (extmaint / extt) whose codes are listed in p_codes (joined with ',' or '@_@'), with their particulars. crp 1 shows the
-- amounts in the voucher currency, any other value in domestic currency.
CREATE OR REPLACE PROCEDURE mfc_drill_journal(IN p_uId BIGINT, IN p_crp INT, IN p_codes LONGTEXT)
BEGIN
    SET p_codes = REPLACE(IFNULL(p_codes, ''), '@_@', ',');
    SELECT m.id AS jlId, m.code AS jlCode, m.tDate, IFNULL(d.code, '') AS beCode, t.itemNo,
           IFNULL(a.code, '') AS accCode, IFNULL(a.`desc`, '') AS accDesc, IFNULL(c.code, '') AS curCode,
           IF(t.c_d + 0 < 0, IF(p_crp = 1, t.amt, t.domAmt), 0) AS drAmt,
           IF(t.c_d + 0 < 0, 0, IF(p_crp = 1, t.amt, t.domAmt)) AS crAmt,
           t.rate, IFNULL(t.particular, '') AS particular, m.status
      FROM maint m
      JOIN t ON t.hId = m.id
      LEFT JOIN chacc a ON a.id = t.accId
      LEFT JOIN cur c ON c.id = t.curId
      LEFT JOIN dept d ON d.id = m.beId
     WHERE FIND_IN_SET(m.code, p_codes)
    UNION ALL
    SELECT m.id, m.code, m.tDate, IFNULL(d.code, ''), t.itemNo, IFNULL(a.code, ''), IFNULL(a.`desc`, ''), IFNULL(c.code, ''),
           IF(t.c_d + 0 < 0, IF(p_crp = 1, t.amt, t.domAmt), 0), IF(t.c_d + 0 < 0, 0, IF(p_crp = 1, t.amt, t.domAmt)),
           t.rate, IFNULL(t.particular, ''), m.status
      FROM extmaint m
      JOIN extt t ON t.hId = m.id
      LEFT JOIN chacc a ON a.id = t.accId
      LEFT JOIN cur c ON c.id = t.curId
      LEFT JOIN dept d ON d.id = m.beId
     WHERE FIND_IN_SET(m.code, p_codes)
     ORDER BY tDate, jlCode, itemNo;
END$$

-- Financial reports add-in (MfcFormulaUtil.calcFormula2): runs the given select of (mfcId, amt)
-- rows and returns one amount per formula, summed by mfcId in order; genTFormatRepextAmt reads
-- row 1's amt.
CREATE OR REPLACE PROCEDURE mfc_macacc_t2(IN p_sql LONGTEXT)
BEGIN
    SET @mfc_sql = CONCAT('SELECT mfcId, SUM(amt) AS amt FROM (', p_sql, ') AS x GROUP BY mfcId ORDER BY mfcId');
    PREPARE st FROM @mfc_sql;
    EXECUTE st;
    DEALLOCATE PREPARE st;
END$$

-- Financial reports add-in (MfcFormulaUtil.calcFormula): runs each "CALL mfc_xxx(...)" statement of
-- p_calls (split by '@_@') in turn, so the caller gets their result sets in formula order. The
-- user's business unit ids are left in @mfcBuIds for the called procedures.
CREATE OR REPLACE PROCEDURE mfc_macacc_xml(IN p_uId BIGINT, IN p_buIds TEXT, IN p_calls LONGTEXT)
BEGIN
    DECLARE v_rest LONGTEXT DEFAULT IFNULL(p_calls, '');
    DECLARE v_pos INT;
    SET @mfcBuIds = p_buIds, @mfcUid = p_uId;
    WHILE v_rest != '' DO
        SET v_pos = LOCATE('@_@', v_rest);
        SET @mfc_sql = TRIM(IF(v_pos = 0, v_rest, LEFT(v_rest, v_pos - 1)));
        SET v_rest = IF(v_pos = 0, '', SUBSTRING(v_rest, v_pos + 3));
        IF @mfc_sql != '' THEN
            PREPARE st FROM @mfc_sql;
            EXECUTE st;
            DEALLOCATE PREPARE st;
        END IF;
    END WHILE;
END$$

-- Financial reports add-in (MfcFormulaUtil.genTFormatGptDate): sets p_firstDate to the first day
-- of the entity's main period type that holds p_date: of its financial year when p_yearStart is
-- 1, of its period otherwise; leaves p_firstDate as it was when no period holds the date.
CREATE OR REPLACE PROCEDURE getAccprdFirstDate(IN p_beId BIGINT, IN p_date DATE, IN p_yearStart INT, INOUT p_firstDate VARCHAR(20))
BEGIN
    DECLARE v_type VARCHAR(255) DEFAULT (SELECT accPrdType FROM beperiod WHERE beId = p_beId LIMIT 1);
    DECLARE v_finYear INT;
    DECLARE v_start DATE;
    SELECT finYear, startDate INTO v_finYear, v_start FROM accprd
     WHERE beId = p_beId AND accPrdType = IFNULL(v_type, accPrdType) AND isExtra = 0 AND isLeaf = 1
       AND p_date BETWEEN DATE(startDate) AND DATE(endDate)
     ORDER BY startDate LIMIT 1;
    IF v_finYear IS NOT NULL THEN
        IF p_yearStart = 1 THEN
            SELECT MIN(DATE(startDate)) INTO v_start FROM accprd
             WHERE beId = p_beId AND accPrdType = IFNULL(v_type, accPrdType) AND finYear = v_finYear;
        END IF;
        SET p_firstDate = DATE_FORMAT(v_start, '%Y-%m-%d');
    END IF;
END$$

-- Prospect labels (ErpQueryEJB.get_label_data "prospect", PrintProspectLabelBean; ProspectLabelProvider with
-- ''): as get_cuslabel over prospect and its contacts (cust of ce01Module 'prospect'): 1) prospect_id,
-- prospect_i18nField and prospectFields; 2) prospect_id, prospectt_i18nField and prospecttFields.
CREATE OR REPLACE PROCEDURE get_prospectlabel(IN typeIds LONGTEXT, IN prospectFields TEXT, IN prospecttFields TEXT)
BEGIN
    SET @g1ids = IF(IFNULL(typeIds, '') = '', 'SELECT 0 FROM DUAL WHERE 0', typeIds);
    SET @g1sql = CONCAT('SELECT a.id AS prospect_id, a.i18nField AS prospect_i18nField, a.code AS prospect_code, a.`desc` AS prospect_desc,',
                        ' a.ad1 AS prospect_ad1, a.ad2 AS prospect_ad2, a.ad3 AS prospect_ad3, a.ad4 AS prospect_ad4, a.regionId AS prospect_regionId, IFNULL(r.code, '''') AS prospect_regionCode, '''' AS prospect_regionDesc', IFNULL(prospectFields, ''),
                        ' FROM prospect a LEFT JOIN region r ON r.id = a.regionId WHERE a.id IN (', @g1ids, ') ORDER BY a.code');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
    SET @g1sql = CONCAT('SELECT a.hId AS prospect_id, a.i18nField AS prospectt_i18nField, a.code AS prospectt_code, a.man AS prospectt_man', IFNULL(prospecttFields, ''),
                        ' FROM cust a WHERE a.ce01Module = ''prospect'' AND a.hId IN (', @g1ids, ') ORDER BY a.hId, a.itemNo');
    PREPARE s FROM @g1sql; EXECUTE s; DEALLOCATE PREPARE s;
END$$

-- After a customer ('cus') or prospect ('prospect') save (CrmCusChecker, ProspectChecker): mirrors
-- the saved record's link lines on the other side, so a customer's linked prospects
-- (crmcuslinkprospect) and a prospect's linked customers (prospectlinkcus) name each other, with
-- the current names.
CREATE OR REPLACE PROCEDURE up_cus_prospect_link(IN p_type VARCHAR(20), IN p_id BIGINT)
BEGIN
    IF p_type = 'cus' THEN
        DELETE FROM prospectlinkcus WHERE cusId = p_id
           AND hId NOT IN (SELECT prospectId FROM crmcuslinkprospect WHERE hId = p_id);
        INSERT INTO prospectlinkcus (hId, itemNo, cusId, cName)
        SELECT l.prospectId, (SELECT IFNULL(MAX(x.itemNo), 0) + 1 FROM prospectlinkcus x WHERE x.hId = l.prospectId), p_id, c.`desc`
          FROM crmcuslinkprospect l JOIN cus c ON c.id = p_id
         WHERE l.hId = p_id AND l.prospectId != 0
           AND NOT EXISTS (SELECT 1 FROM prospectlinkcus x WHERE x.hId = l.prospectId AND x.cusId = p_id);
        UPDATE prospectlinkcus x JOIN cus c ON c.id = x.cusId SET x.cName = c.`desc` WHERE x.cusId = p_id;
    ELSEIF p_type = 'prospect' THEN
        DELETE FROM crmcuslinkprospect WHERE prospectId = p_id
           AND hId NOT IN (SELECT cusId FROM prospectlinkcus WHERE hId = p_id);
        INSERT INTO crmcuslinkprospect (hId, itemNo, prospectId, pName)
        SELECT l.cusId, (SELECT IFNULL(MAX(x.itemNo), 0) + 1 FROM crmcuslinkprospect x WHERE x.hId = l.cusId), p_id, p.code
          FROM prospectlinkcus l JOIN prospect p ON p.id = p_id
         WHERE l.hId = p_id AND l.cusId != 0
           AND NOT EXISTS (SELECT 1 FROM crmcuslinkprospect x WHERE x.hId = l.cusId AND x.prospectId = p_id);
        UPDATE crmcuslinkprospect x JOIN prospect p ON p.id = x.prospectId SET x.pName = p.code WHERE x.prospectId = p_id;
    END IF;
END$$

-- Project contract screen (ProjectContractBean via PjmBaseEJB.getAllBudgetChangeInfo): the budget
-- changes of the project, project budget changes ('pjchg') and VO budget changes ('vochg'), with
-- their price and cost totals, in date order.
CREATE OR REPLACE PROCEDURE get_budgetchange_info(IN p_beId BIGINT, IN p_pjId BIGINT)
BEGIN
    SELECT * FROM (
        SELECT a.id, a.code, a.`desc`, a.tDate, a.staffId, a.curId, a.doctypeId, a.rate, a.priceTtl, a.costTtl,
               a.status, a.pjmstatusId, 'pjchg' AS tranType
          FROM mainpjchg a WHERE a.beId = p_beId AND a.pjId = p_pjId AND a.id != 0
        UNION ALL
        SELECT a.id, a.code, a.`desc`, a.tDate, a.staffId, a.curId, a.doctypeId, a.rate, a.priceTtl, a.costTtl,
               a.status, a.pjmstatusId, 'vochg' AS tranType
          FROM mainvochg a WHERE a.beId = p_beId AND a.pjId = p_pjId AND a.id != 0
    ) x ORDER BY x.tDate, x.tranType, x.id;
END$$

-- Work done AP screen (WorkDoneBean.cal_workdone_latestbudget): the cost budget changes of the
-- project dated p_from..p_to, from project and VO budget changes, one row per change and cost tree
-- node: the node's itemNo, the change date and its amount.
CREATE OR REPLACE PROCEDURE get_lastbudgetchange_ap(IN p_beId BIGINT, IN p_pjId BIGINT, IN p_from DATE, IN p_to DATE)
BEGIN
    SELECT n.itemNo, m.tDate, c.amt, 'pjchg' AS tranType, m.id AS tranId
      FROM mainpjchg m JOIN costpjchg c ON c.hId = m.id JOIN costpj n ON n.id = c.costpjId
     WHERE m.beId = p_beId AND m.pjId = p_pjId AND DATE(m.tDate) BETWEEN p_from AND p_to
    UNION ALL
    SELECT n.itemNo, m.tDate, c.amt, 'vochg', m.id
      FROM mainvochg m JOIN costvochg c ON c.hId = m.id JOIN costpj n ON n.id = c.costpjId
     WHERE m.beId = p_beId AND m.pjId = p_pjId AND DATE(m.tDate) BETWEEN p_from AND p_to
     ORDER BY itemNo, tDate;
END$$

-- Work done AR screen (WorkDoneBean.cal_workdone_latestbudget): as get_lastbudgetchange_ap, for
-- the price tree.
CREATE OR REPLACE PROCEDURE get_lastbudgetchange_ar(IN p_beId BIGINT, IN p_pjId BIGINT, IN p_from DATE, IN p_to DATE)
BEGIN
    SELECT n.itemNo, m.tDate, c.amt, 'pjchg' AS tranType, m.id AS tranId
      FROM mainpjchg m JOIN pricepjchg c ON c.hId = m.id JOIN pricepj n ON n.id = c.pricepjId
     WHERE m.beId = p_beId AND m.pjId = p_pjId AND DATE(m.tDate) BETWEEN p_from AND p_to
    UNION ALL
    SELECT n.itemNo, m.tDate, c.amt, 'vochg', m.id
      FROM mainvochg m JOIN pricevochg c ON c.hId = m.id JOIN pricepj n ON n.id = c.pricepjId
     WHERE m.beId = p_beId AND m.pjId = p_pjId AND DATE(m.tDate) BETWEEN p_from AND p_to
     ORDER BY itemNo, tDate;
END$$

-- Work done save (WorkDoneChecker.saving1): a project holds one work done document of each kind
-- (module 'wdap' or 'wdar'). Returns in id another such document of the project (0 when none);
-- when there is none, links this one to the project (mainpj.wdapId / wdarId), the link that a
-- delete clears.
CREATE OR REPLACE PROCEDURE upwdInfo(IN p_pjId BIGINT, IN p_id BIGINT, IN p_module VARCHAR(20))
BEGIN
    DECLARE v_other BIGINT DEFAULT 0;
    IF p_module = 'wdap' THEN
        SELECT IFNULL(MIN(id), 0) INTO v_other FROM mainwdap WHERE pjId = p_pjId AND id != p_id AND id != 0;
        IF v_other = 0 AND p_id > 0 THEN
            UPDATE mainpj SET wdapId = p_id, iRev = iRev + 1 WHERE id = p_pjId AND wdapId != p_id;
        END IF;
    ELSEIF p_module = 'wdar' THEN
        SELECT IFNULL(MIN(id), 0) INTO v_other FROM mainwdar WHERE pjId = p_pjId AND id != p_id AND id != 0;
        IF v_other = 0 AND p_id > 0 THEN
            UPDATE mainpj SET wdarId = p_id, iRev = iRev + 1 WHERE id = p_pjId AND wdarId != p_id;
        END IF;
    END IF;
    SELECT v_other AS id;
END$$


-- Tax report generation (IafGenEJB.getGstLoadData, IafExportEJB.export): the entity's tax report
-- setting of the report type (of file format p_expType when given), then its lines, its data maps
-- (module, source table, footerKey), the data maps' sub footers (footerKey, linkKey, fsOption,
-- mapField, udfString) and its special rules.
CREATE OR REPLACE PROCEDURE get_taxrepgensetting(IN p_beId BIGINT, IN p_taxRepTypeId BIGINT, IN p_expType VARCHAR(50))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_g4_trgs;
    CREATE TEMPORARY TABLE tmp_g4_trgs AS
    SELECT id FROM taxrepgensetting
     WHERE beId = p_beId AND taxRepTypeId = p_taxRepTypeId AND (IFNULL(p_expType, '') = '' OR fileFormat = p_expType);
    SELECT s.* FROM taxrepgensetting s WHERE s.id IN (SELECT id FROM tmp_g4_trgs) ORDER BY s.sectionOrder, s.id;
    SELECT t.* FROM taxrepgensettingt t WHERE t.hId IN (SELECT id FROM tmp_g4_trgs) ORDER BY t.hId, t.itemNo;
    SELECT d.* FROM taxrepgendatamap d WHERE d.hId IN (SELECT id FROM tmp_g4_trgs) ORDER BY d.hId, d.id;
    SELECT f.* FROM taxrepgendatasubfooter f WHERE f.hId IN (SELECT id FROM tmp_g4_trgs) ORDER BY f.hId, f.id;
    SELECT r.* FROM taxrepgensprule r WHERE r.hId IN (SELECT id FROM tmp_g4_trgs) ORDER BY r.hId, r.id;
    DROP TEMPORARY TABLE tmp_g4_trgs;
END$$

-- GST return (IafGenEJB, per taxRepGenSetting of the return's formulas): that setting of the
-- entity, its lines limited to the fields in p_fields (',' list; empty for all), its data maps, sub
-- footers and special rules (reverse charge, customer account, realised rate difference).
CREATE OR REPLACE PROCEDURE get_gstret_taxrepsettingdata(IN p_beId BIGINT, IN p_settingId BIGINT, IN p_fields TEXT)
BEGIN
    SELECT s.* FROM taxrepgensetting s WHERE s.id = p_settingId AND s.beId = p_beId;
    SELECT t.* FROM taxrepgensettingt t JOIN taxrepgensetting s ON s.id = t.hId AND s.beId = p_beId
     WHERE t.hId = p_settingId AND (IFNULL(p_fields, '') = '' OR FIND_IN_SET(t.fieldName, p_fields))
     ORDER BY t.itemNo;
    SELECT d.* FROM taxrepgendatamap d JOIN taxrepgensetting s ON s.id = d.hId AND s.beId = p_beId WHERE d.hId = p_settingId ORDER BY d.id;
    SELECT f.* FROM taxrepgendatasubfooter f JOIN taxrepgensetting s ON s.id = f.hId AND s.beId = p_beId WHERE f.hId = p_settingId ORDER BY f.id;
    SELECT r.* FROM taxrepgensprule r JOIN taxrepgensetting s ON s.id = r.hId AND s.beId = p_beId WHERE r.hId = p_settingId ORDER BY r.id;
END$$

-- GST return (IafGenEJB.getRealizeRateDiff): the realised exchange differences that the entity
-- booked from p_sDate to p_eDate, lines of its exchange difference accounts (chacc.adjExAcc) on
-- vouchers in domestic currency p_curId; SupplyValueSGD is the gain (credit positive).
CREATE OR REPLACE PROCEDURE get_iaf_realizedexgain(IN p_beId BIGINT, IN p_curId BIGINT, IN p_sDate DATE, IN p_eDate DATE)
BEGIN
    SELECT t.id, t.hId AS jlId, m.code AS jlCode, t.tDate, t.accId, a.code AS accCode, m.ce01Module, m.sTranId,
           t.domAmt * t.c_d AS SupplyValueSGD
      FROM t
      JOIN maint m ON m.id = t.hId
      JOIN chacc a ON a.id = t.accId
     WHERE m.beId = p_beId AND m.domCurId = p_curId AND m.reverse = 0
       AND DATE(t.tDate) BETWEEN p_sDate AND p_eDate
       AND IFNULL(a.adjExAcc, '') NOT IN ('', '0')
     ORDER BY t.tDate, t.hId, t.itemNo;
END$$

-- Save of a record that a tax audit file holds (IafGenRecChecker): the fields ("table.field", or
-- "table_field#..." for grid fields) that the entity's tax report settings map for the module,
-- when the record is in a generation result not reverted; no rows otherwise.
CREATE OR REPLACE PROCEDURE chk_iaf_lock_rec(IN p_beId BIGINT, IN p_id BIGINT, IN p_module VARCHAR(255))
BEGIN
    SELECT DISTINCT f.mapField
      FROM taxrepgendatasubfooter f
      JOIN taxrepgendatamap d ON d.hId = f.hId AND d.footerKey = f.footerKey
      JOIN taxrepgensetting s ON s.id = d.hId
     WHERE s.beId = p_beId AND d.module = p_module AND IFNULL(f.mapField, '') LIKE '%.%'
       AND EXISTS (SELECT 1 FROM iafgenresultt r JOIN iafgenresult g ON g.id = r.hId
                    WHERE r.module = p_module AND r.tranId = p_id AND IFNULL(g.revert, 0) IN ('', '0'));
END$$

-- Outstanding quantity of a consignment source line (ConsignOutstrandingHelper, the source lookups, footer_source_load):
-- the quantity of p_src transaction p_hId's lines of product p_proId and lot p_lot, less what the lines that take
-- from it took (consignment deliveries and returns, sales invoices, delivery notes), other than record p_tranId's of p_module.
CREATE OR REPLACE FUNCTION consign_calc_outstand(p_beId BIGINT, p_module VARCHAR(50), p_tranId BIGINT, p_src VARCHAR(50),
    p_hId BIGINT, p_proId BIGINT, p_lot VARCHAR(255)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE v_qty DECIMAL(24,8) DEFAULT 0;
    DECLARE v_used DECIMAL(24,8) DEFAULT 0;
    IF p_src = 'consignCo' THEN
        SELECT IFNULL(SUM(qty), 0) INTO v_qty FROM consigncot WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    ELSEIF p_src = 'consignCdn' THEN
        SELECT IFNULL(SUM(qty), 0) INTO v_qty FROM consigncdnt WHERE hId = p_hId AND proId = p_proId AND lot = p_lot;
    END IF;
    SELECT IFNULL(SUM(qty), 0) INTO v_used FROM (
        SELECT 'consignCdn' AS m, hId, qty, sourceType, sourceId, proId, sourceLot FROM consigncdnt
        UNION ALL SELECT 'consignCsr', hId, qty, sourceType, sourceId, proId, sourceLot FROM consigncsrt
        UNION ALL SELECT 'siso', hId, qty, sourceType, sourceId, proId, sourceLot FROM art
        UNION ALL SELECT 'dn', hId, qty, sourceType, sourceId, proId, sourceLot FROM dnt) u
     WHERE sourceType = p_src AND sourceId = p_hId AND proId = p_proId AND sourceLot = p_lot AND NOT (m = p_module AND hId = p_tranId);
    RETURN v_qty - v_used;
END$$

-- Shared by the closed-setting loaders below (get_consigntran_closed, get_co_closed,
-- get_prq_closed): the lines of footer table p_foot (header p_main) of the entity, limited to the
-- footer line ids in p_footerIds (',' list; empty for all), with the quantity still outstanding
-- (qty less p_doneExpr, an expression over the line f), then the quantity decimals. These are the
-- columns TrdgClosedSettingBean.loadData copies; closedFooter and closedHeader are the completed
-- flags.
CREATE OR REPLACE PROCEDURE closedsetting_load(IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT,
                                               IN p_main VARCHAR(64), IN p_foot VARCHAR(64), IN p_doneExpr TEXT)
BEGIN
    SET @cs_sql = CONCAT(
        'SELECT m.beId, ? AS module, m.id AS tranId, m.code AS tranCode, m.tDate AS tranDate,',
        ' m.staffId, IFNULL(s.code, '''') AS staffCode, IFNULL(s.`desc`, '''') AS staffDesc,',
        ' f.id AS footerId, f.proId, IFNULL(p.code, '''') AS proCode, IFNULL(p.`desc`, '''') AS proDesc,',
        ' f.bDesc, f.dDesc, f.lot, f.qty, GREATEST(f.qty - IFNULL(', p_doneExpr, ', 0), 0) AS outQty,',
        ' f.unitId, IFNULL(u.code, '''') AS unitCode, IFNULL(u.code, '''') AS unitDesc,',
        ' f.dualQty, CAST(IF(f.qty = 0, 0, f.dualQty * GREATEST(f.qty - IFNULL(', p_doneExpr, ', 0), 0) / f.qty) AS DECIMAL(24,8)) AS outDualQty,',
        ' f.dualUnitId, IFNULL(du.code, '''') AS dualUnitCode, IFNULL(du.code, '''') AS dualUnitDesc,',
        ' f.completed = 1 AS closedFooter, m.completed = 1 AS closedHeader, m.createUid, 0 AS closed, 0 AS reverted',
        ' FROM `', p_foot, '` f JOIN `', p_main, '` m ON m.id = f.hId',
        ' LEFT JOIN staff s ON s.id = m.staffId LEFT JOIN pro p ON p.id = f.proId',
        ' LEFT JOIN unit u ON u.id = f.unitId LEFT JOIN unit du ON du.id = f.dualUnitId',
        ' WHERE m.beId = ? AND (? = '''' OR FIND_IN_SET(f.id, ?))',
        ' ORDER BY m.tDate, m.code, f.id');
    SET @cs_module = p_module, @cs_beId = p_beId, @cs_ids = IFNULL(p_footerIds, '');
    PREPARE st FROM @cs_sql;
    EXECUTE st USING @cs_module, @cs_beId, @cs_ids, @cs_ids;
    DEALLOCATE PREPARE st;
    SELECT IFNULL((SELECT deciPlace FROM decimall WHERE deciType = 'QTY' AND beId IN (p_beId, 0) ORDER BY beId DESC LIMIT 1), 0) AS qtyDeci,
           IFNULL((SELECT deciPlace FROM decimall WHERE deciType = 'DUALQTY' AND beId IN (p_beId, 0) ORDER BY beId DESC LIMIT 1), 0) AS dualQtyDeci;
END$$

-- Shared by the closed-setting updaters below (up_consigntran_closed, up_prq_closed): closes
-- (p_isclosing 1) or reopens (0) the lines of p_foot named in p_tranInfo ("(`tranId`,`proId`,`lot`)
-- values (...)", quotes doubled as the callers send it), then marks each header completed when
-- none of its lines is open. Returns tranId, proId, lot, closedHeader and noChange (1 when the line
-- was already so, or is not there) per line named.
CREATE OR REPLACE PROCEDURE closedsetting_update(IN p_isclosing INT, IN p_tranInfo LONGTEXT, IN p_main VARCHAR(64), IN p_foot VARCHAR(64))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_cs_tran;
    CREATE TEMPORARY TABLE tmp_cs_tran (tranId BIGINT, proId BIGINT, lot VARCHAR(255), noChange INT DEFAULT 1, closedHeader INT DEFAULT 0);
    IF TRIM(IFNULL(p_tranInfo, '')) != '' THEN
        SET @cs_sql = CONCAT('INSERT INTO tmp_cs_tran ', REPLACE(p_tranInfo, '''''', ''''));
        PREPARE st FROM @cs_sql; EXECUTE st; DEALLOCATE PREPARE st;
        DELETE FROM tmp_cs_tran WHERE tranId <= 0;
    END IF;
    SET @cs_closing = IF(p_isclosing = 1, 1, 0);
    SET @cs_sql = CONCAT('UPDATE tmp_cs_tran t JOIN `', p_foot, '` f ON f.hId = t.tranId AND f.proId = t.proId AND f.lot = t.lot',
                         ' SET t.noChange = (f.completed = ?)');
    PREPARE st FROM @cs_sql; EXECUTE st USING @cs_closing; DEALLOCATE PREPARE st;
    SET @cs_sql = CONCAT('UPDATE `', p_foot, '` f JOIN tmp_cs_tran t ON f.hId = t.tranId AND f.proId = t.proId AND f.lot = t.lot',
                         ' SET f.completed = ?');
    PREPARE st FROM @cs_sql; EXECUTE st USING @cs_closing; DEALLOCATE PREPARE st;
    SET @cs_sql = CONCAT('UPDATE `', p_main, '` m SET m.iRev = m.iRev + 1, m.completed = NOT EXISTS',
                         ' (SELECT 1 FROM `', p_foot, '` f WHERE f.hId = m.id AND f.completed = 0)',
                         ' WHERE m.id IN (SELECT tranId FROM tmp_cs_tran)');
    PREPARE st FROM @cs_sql; EXECUTE st; DEALLOCATE PREPARE st;
    SET @cs_sql = CONCAT('UPDATE tmp_cs_tran t JOIN `', p_main, '` m ON m.id = t.tranId SET t.closedHeader = m.completed');
    PREPARE st FROM @cs_sql; EXECUTE st; DEALLOCATE PREPARE st;
    SELECT tranId, proId, lot, closedHeader, noChange FROM tmp_cs_tran;
    DROP TEMPORARY TABLE tmp_cs_tran;
END$$

-- Closing of consignment documents (ConsignClosedSettingData.loadData): the lines of the
-- consignment orders ('consignCo', outstanding against their consignment deliveries), deliveries
-- ('consignCdn', against their returns and invoices) or returns ('consignCsr') with their
-- outstanding quantities, then the quantity decimals.
CREATE OR REPLACE PROCEDURE get_consigntran_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT)
BEGIN
    CASE p_module
    WHEN 'consignCo' THEN CALL get_co_closed(p_uId, p_beId, p_module, p_footerIds, '');
    WHEN 'consignCdn' THEN
        CALL closedsetting_load(p_beId, p_module, p_footerIds, 'consignmaincdn', 'consigncdnt',
            '(SELECT SUM(x.qty) FROM consigncsrt x WHERE x.sourceType = ''consignCdn'' AND x.sourceId = f.hId AND x.sourceLot = f.lot AND x.proId = f.proId)
             + IFNULL((SELECT SUM(x.qty) FROM art x WHERE x.sourceType = ''consignCdn'' AND x.sourceId = f.hId AND x.sourceLot = f.lot AND x.proId = f.proId), 0)');
    ELSE CALL closedsetting_load(p_beId, p_module, p_footerIds, 'consignmaincsr', 'consigncsrt', '0');
    END CASE;
END$$

-- Closing of consignment orders (CoClosedSettingData.loadData): the order lines with the quantity
-- not yet shipped, by trading delivery notes when p_shipmentType is 'dn', by consignment
-- deliveries otherwise; then the quantity decimals.
CREATE OR REPLACE PROCEDURE get_co_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT, IN p_shipmentType VARCHAR(50))
BEGIN
    CALL closedsetting_load(p_beId, p_module, p_footerIds, 'consignmainco', 'consigncot',
        IF(p_shipmentType = 'dn',
           '(SELECT SUM(x.qty) FROM dnt x WHERE x.sourceType = ''consignCo'' AND x.sourceId = f.hId AND x.sourceLot = f.lot AND x.proId = f.proId)',
           '(SELECT SUM(x.qty) FROM consigncdnt x WHERE x.coId = f.hId AND x.coLot = f.lot AND x.proId = f.proId)'));
END$$

-- Closing or reopening of consignment order, delivery or return lines (ConsignClosedSettingData
-- and CoClosedSettingData.updateData): see closedsetting_update.
CREATE OR REPLACE PROCEDURE up_consigntran_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_isclosing INT, IN p_tranInfo LONGTEXT)
BEGIN
    CALL closedsetting_update(p_isclosing, p_tranInfo,
        CASE p_module WHEN 'consignCo' THEN 'consignmainco' WHEN 'consignCdn' THEN 'consignmaincdn' ELSE 'consignmaincsr' END,
        CASE p_module WHEN 'consignCo' THEN 'consigncot' WHEN 'consignCdn' THEN 'consigncdnt' ELSE 'consigncsrt' END);
END$$

-- Closing of purchase requisitions (PrqClosedSettingData.loadData): the requisition lines with the
-- quantity not yet ordered by purchase orders, then the quantity decimals.
CREATE OR REPLACE PROCEDURE get_prq_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_footerIds TEXT)
BEGIN
    CALL closedsetting_load(p_beId, p_module, p_footerIds, 'prqmainpr', 'prqprt',
        '(SELECT SUM(x.qty) FROM pot x WHERE x.prqSourceType = ''prqPr'' AND x.prqSourceId = f.hId AND x.prqSourceLot = f.lot AND x.proId = f.proId)');
END$$

-- Closing or reopening of purchase requisition lines (PrqClosedSettingData.updateData): see
-- closedsetting_update.
CREATE OR REPLACE PROCEDURE up_prq_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_isclosing INT, IN p_tranInfo LONGTEXT)
BEGIN
    CALL closedsetting_update(p_isclosing, p_tranInfo, 'prqmainpr', 'prqprt');
END$$

-- Account completion of trading invoices (trdgac ClosedSettingData.loadData,
-- FinanceCheckerUtil): the sales ('siso', maintar) or purchase ('pi', maintap) invoices of the
-- entity whose ids are in p_tranIds (',' list; empty for all), with the amount still unsettled by
-- other vouchers (outAmt), the last settlement date and closedHeader = acCompleted; then the
-- quantity decimals and the amount decimals (AcClosedSettingBean: 2, MacUtil.getAmtDecimal's default).
CREATE OR REPLACE PROCEDURE get_trdgac_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_tranIds TEXT)
BEGIN
    SET @cs_sql = CONCAT(
        'SELECT m.beId, ? AS module, m.id AS tranId, m.code AS tranCode, m.tDate AS tranDate,',
        ' m.staffId, IFNULL(s.code, '''') AS staffCode, IFNULL(s.`desc`, '''') AS staffDesc, m.curId, m.amt,',
        ' m.amt - IFNULL(x.settled, 0) AS outAmt, IFNULL(x.settleDate, m.tDate) AS settleDate,',
        ' m.acCompleted = ''1'' AS closedHeader, m.acCompleted = ''1'' AS closedFooter, m.createUid, 0 AS closed, 0 AS reverted',
        ' FROM ', IF(p_module = 'pi', 'maintap', 'maintar'), ' m',
        ' LEFT JOIN staff s ON s.id = m.staffId',
        ' LEFT JOIN (SELECT t.sTranId, ', IF(p_module = 'pi', '-', ''), 'SUM(t.amt * t.c_d) AS settled, MAX(t.tDate) AS settleDate',
        '   FROM t JOIN maint j ON j.id = t.hId',
        '  WHERE t.sTranType = ? AND j.ce01Module != ? AND j.reverse = 0 GROUP BY t.sTranId) x ON x.sTranId = m.id',
        ' WHERE m.beId = ? AND (? = '''' OR FIND_IN_SET(m.id, ?)) ORDER BY m.tDate, m.code');
    SET @cs_module = p_module, @cs_beId = p_beId, @cs_ids = IFNULL(p_tranIds, '');
    PREPARE st FROM @cs_sql;
    EXECUTE st USING @cs_module, @cs_module, @cs_module, @cs_beId, @cs_ids, @cs_ids;
    DEALLOCATE PREPARE st;
    SELECT IFNULL((SELECT deciPlace FROM decimall WHERE deciType = 'QTY' AND beId IN (p_beId, 0) ORDER BY beId DESC LIMIT 1), 0) AS qtyDeci,
           IFNULL((SELECT deciPlace FROM decimall WHERE deciType = 'DUALQTY' AND beId IN (p_beId, 0) ORDER BY beId DESC LIMIT 1), 0) AS dualQtyDeci,
           2 AS amtDeci;
END$$

-- Account completion or reopening of trading invoices (trdgac ClosedSettingData.updateData): sets
-- acCompleted (and acCompletedDate: the settleDate given, else today; cleared on reopening) of the
-- invoices named in p_tranInfo ("(`tranId`) values (...)" or "(`tranId`,`settleDate`) values (...)", as
-- AcClosedSettingBean sends them); returns tranId, closedHeader and noChange (1 when already so).
CREATE OR REPLACE PROCEDURE up_trdgac_closed(IN p_uId BIGINT, IN p_beId BIGINT, IN p_module VARCHAR(50), IN p_isclosing INT, IN p_tranInfo LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_cs_tran;
    CREATE TEMPORARY TABLE tmp_cs_tran (tranId BIGINT, settleDate DATETIME DEFAULT NULL, noChange INT DEFAULT 1, closedHeader INT DEFAULT 0);
    IF TRIM(IFNULL(p_tranInfo, '')) != '' THEN
        SET @cs_sql = CONCAT('INSERT INTO tmp_cs_tran ', REPLACE(p_tranInfo, '''''', ''''));
        PREPARE st FROM @cs_sql; EXECUTE st; DEALLOCATE PREPARE st;
        DELETE FROM tmp_cs_tran WHERE tranId <= 0;
    END IF;
    SET @cs_closing = IF(p_isclosing = 1, 1, 0), @cs_beId = p_beId;
    SET @cs_sql = CONCAT('UPDATE tmp_cs_tran t JOIN ', IF(p_module = 'pi', 'maintap', 'maintar'), ' m ON m.id = t.tranId AND m.beId = ?',
                         ' SET t.noChange = ((m.acCompleted = ''1'') = ?), t.closedHeader = ?');
    PREPARE st FROM @cs_sql; EXECUTE st USING @cs_beId, @cs_closing, @cs_closing; DEALLOCATE PREPARE st;
    SET @cs_sql = CONCAT('UPDATE ', IF(p_module = 'pi', 'maintap', 'maintar'), ' m JOIN tmp_cs_tran t ON t.tranId = m.id AND t.noChange = 0',
                         ' SET m.acCompleted = ?, m.iRev = m.iRev + 1,',
                         ' m.acCompletedDate = IF(? = 1, IF(t.settleDate > ''1901-01-01'', t.settleDate, CURDATE()), ''1900-01-01'')');
    PREPARE st FROM @cs_sql; EXECUTE st USING @cs_closing, @cs_closing; DEALLOCATE PREPARE st;
    SELECT tranId, closedHeader, noChange FROM tmp_cs_tran;
    DROP TEMPORARY TABLE tmp_cs_tran;
END$$

-- The quantity of p_qty in p_unitId (a price row of the product, as the lines keep their unit) expressed in the
-- product's basic unit (the row's ratios; 1:1 without one). Used by the over-quantity rule procedures.
CREATE OR REPLACE FUNCTION bsrule_basic_qty(p_proId BIGINT, p_unitId BIGINT, p_qty DECIMAL(24,8)) RETURNS DECIMAL(24,8)
READS SQL DATA
BEGIN
    RETURN IFNULL(p_qty, 0) * IFNULL((SELECT pr.ratioN / NULLIF(pr.ratioD, 0) FROM price pr
                                       WHERE pr.hId = p_proId AND pr.id = p_unitId LIMIT 1), 1);
END$$

-- Shared by the consignment over-quantity rule procedures (OverDeliveryChecker, OverShipChecker,
-- OverReturnChecker, OverBillChecker, CdnOverDeliveryChecker of consign). The source lines are the
-- lines of record p_recId when p_originType names its module ('consignCo' on consigncot,
-- 'consignCdn' on consigncdnt: the record checked is the source itself, keyed by proId and lot), or
-- else the keys of p_proList ("(`sourceId`,`sourceType`,`sourceLot`,`proId`) values (...)", quotes
-- doubled). For each source line, in basic units: its own quantity (consignCoQty / soQty,
-- consignCdnQty) and what the later documents took from it, approved (status 'Y') and not
-- (<prefix>QtyApv / QtyNApv for consignCdn, consignCsr, dn, sret, art), leaving out the lines of
-- record p_recId of table p_curTable; with sourceCode, proCode and the basic unitId. Then the unit
-- ratios (proId, priceId, ratioN, ratioD) of the products and the units (id, code).
CREATE OR REPLACE PROCEDURE consign_bsrule_qty(IN p_beId BIGINT, IN p_recId BIGINT, IN p_curTable VARCHAR(64),
                                               IN p_proList LONGTEXT, IN p_originType VARCHAR(50))
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_bsq;
    CREATE TEMPORARY TABLE tmp_bsq (sourceId BIGINT, sourceType VARCHAR(255), sourceLot VARCHAR(255), proId BIGINT);
    IF p_originType = 'consignCo' THEN
        INSERT INTO tmp_bsq SELECT DISTINCT hId, p_originType, lot, proId FROM consigncot WHERE hId = p_recId;
    ELSEIF p_originType = 'consignCdn' THEN
        INSERT INTO tmp_bsq SELECT DISTINCT hId, p_originType, lot, proId FROM consigncdnt WHERE hId = p_recId;
    ELSEIF TRIM(IFNULL(p_proList, '')) != '' THEN
        SET @bs_sql = CONCAT('INSERT INTO tmp_bsq ', REPLACE(p_proList, '''''', ''''));
        PREPARE st FROM @bs_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    SELECT q.*, q.consignCoQty AS soQty FROM (
    SELECT k.sourceId, k.sourceType, k.sourceLot, k.proId, k.sourceLot AS lot,
           IFNULL(CASE k.sourceType WHEN 'consignCo' THEN (SELECT code FROM consignmainco WHERE id = k.sourceId)
                                    WHEN 'consignCdn' THEN (SELECT code FROM consignmaincdn WHERE id = k.sourceId)
                                    WHEN 'dn' THEN (SELECT code FROM maindn WHERE id = k.sourceId) END, '') AS sourceCode,
           IFNULL(p.code, '') AS proCode, IFNULL(p.unitId, 0) AS unitId,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM consigncot x
                   WHERE k.sourceType = 'consignCo' AND x.hId = k.sourceId AND x.lot = k.sourceLot AND x.proId = k.proId), 0) AS consignCoQty,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM consigncdnt x
                   WHERE k.sourceType = 'consignCdn' AND x.hId = k.sourceId AND x.lot = k.sourceLot AND x.proId = k.proId), 0) AS consignCdnQty,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM consigncdnt x JOIN consignmaincdn m ON m.id = x.hId
                   WHERE k.sourceType = 'consignCo' AND x.coId = k.sourceId AND x.coLot = k.sourceLot AND x.proId = k.proId
                     AND m.status = 'Y' AND NOT (p_curTable = 'consigncdnt' AND x.hId = p_recId)), 0) AS consignCdnQtyApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM consigncdnt x JOIN consignmaincdn m ON m.id = x.hId
                   WHERE k.sourceType = 'consignCo' AND x.coId = k.sourceId AND x.coLot = k.sourceLot AND x.proId = k.proId
                     AND m.status != 'Y' AND NOT (p_curTable = 'consigncdnt' AND x.hId = p_recId)), 0) AS consignCdnQtyNApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM consigncsrt x JOIN consignmaincsr m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status = 'Y' AND NOT (p_curTable = 'consigncsrt' AND x.hId = p_recId)), 0) AS consignCsrQtyApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM consigncsrt x JOIN consignmaincsr m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status != 'Y' AND NOT (p_curTable = 'consigncsrt' AND x.hId = p_recId)), 0) AS consignCsrQtyNApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM dnt x JOIN maindn m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status = 'Y' AND NOT (p_curTable = 'dnt' AND x.hId = p_recId)), 0) AS dnQtyApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM dnt x JOIN maindn m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status != 'Y' AND NOT (p_curTable = 'dnt' AND x.hId = p_recId)), 0) AS dnQtyNApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM srett x JOIN mainsret m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status = 'Y' AND NOT (p_curTable = 'srett' AND x.hId = p_recId)), 0) AS sretQtyApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM srett x JOIN mainsret m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status != 'Y' AND NOT (p_curTable = 'srett' AND x.hId = p_recId)), 0) AS sretQtyNApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM art x JOIN maintar m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status = 'Y' AND NOT (p_curTable = 'art' AND x.hId = p_recId)), 0) AS artQtyApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM art x JOIN maintar m ON m.id = x.hId
                   WHERE x.sourceType = k.sourceType AND x.sourceId = k.sourceId AND x.sourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status != 'Y' AND NOT (p_curTable = 'art' AND x.hId = p_recId)), 0) AS artQtyNApv
      FROM tmp_bsq k LEFT JOIN pro p ON p.id = k.proId) q;
    SELECT pr.hId AS proId, pr.id AS priceId, pr.unitId, pr.ratioN, pr.ratioD
      FROM price pr WHERE pr.hId IN (SELECT proId FROM tmp_bsq);
    SELECT u.id, u.code FROM unit u
     WHERE u.id IN (SELECT pr.unitId FROM price pr WHERE pr.hId IN (SELECT proId FROM tmp_bsq))
        OR u.id IN (SELECT p.unitId FROM pro p WHERE p.id IN (SELECT proId FROM tmp_bsq));
    DROP TEMPORARY TABLE tmp_bsq;
END$$

-- Over delivery of a consignment order, checked on the order (OverDeliveryChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consign_delivery_co(IN p_beId BIGINT, IN p_id BIGINT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncot', '', 'consignCo');
END$$

-- Over delivery of consignment orders, checked on a delivery note (OverDeliveryChecker):
-- see consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consign_delivery_dn(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'dnt', p_proList, '');
END$$

-- Over delivery of consignment orders, checked on a sales return (OverDeliveryChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consign_delivery_sr(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'srett', p_proList, '');
END$$

-- Over delivery of consignment orders, checked on a sales invoice (OverDeliveryChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consign_delivery_si(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'art', p_proList, '');
END$$

-- Over billing of a consignment delivery, checked on the delivery (OverBillChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncdn_bill(IN p_beId BIGINT, IN p_id BIGINT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncdnt', '', 'consignCdn');
END$$

-- Over billing of consignment deliveries, checked on a sales invoice (OverBillChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncdn_bill_si(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'art', p_proList, '');
END$$

-- Over billing of consignment deliveries, checked on a consignment return (OverBillChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncdn_bill_csr(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncsrt', p_proList, '');
END$$

-- Over delivery of a consignment delivery, checked on the delivery (CdnOverDeliveryChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncdn_delivery(IN p_beId BIGINT, IN p_id BIGINT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncdnt', '', 'consignCdn');
END$$

-- Over delivery of consignment deliveries, checked on a consignment return
-- (CdnOverDeliveryChecker): see consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_dnconsigncdn_csr(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncsrt', p_proList, '');
END$$

-- Over delivery of consignment deliveries, checked on a delivery note (CdnOverDeliveryChecker):
-- see consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_dnconsigncdn_delivery(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'dnt', p_proList, '');
END$$

-- Over delivery of consignment deliveries, checked on a sales return (CdnOverDeliveryChecker):
-- see consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_dnconsigncdn_sr(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'srett', p_proList, '');
END$$

-- Over return of a consignment delivery, checked on the delivery (OverReturnChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncdn_return(IN p_beId BIGINT, IN p_id BIGINT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncdnt', '', 'consignCdn');
END$$

-- Over return of consignment deliveries, checked on a consignment return (OverReturnChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncsr_return(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncsrt', p_proList, '');
END$$

-- Over shipment of a consignment order, checked on the order (consign OverShipChecker): see
-- consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consignco_ship(IN p_beId BIGINT, IN p_id BIGINT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncot', '', 'consignCo');
END$$

-- Over shipment of consignment orders, checked on a consignment delivery (consign
-- OverShipChecker): see consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncdn_ship(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncdnt', p_proList, '');
END$$

-- Over shipment of consignment orders, checked on a consignment return (consign OverShipChecker):
-- see consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_consigncsr_ship(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    CALL consign_bsrule_qty(p_beId, p_id, 'consigncsrt', p_proList, '');
END$$

-- Over ordering of purchase requisitions (OverPrqChecker): keyed by proId and lot of requisition
-- p_id's lines (l_overprq_prq), its own quantity prqQty and the quantities that purchase orders
-- took from each line, approved or not (poQtyApv, poQtyNApv), in basic units; then the unit ratios
-- and the units, as consign_bsrule_qty.
CREATE OR REPLACE PROCEDURE l_overprq_prq(IN p_beId BIGINT, IN p_id BIGINT)
BEGIN
    DECLARE v_list LONGTEXT;
    SELECT CONCAT('(`sourceId`,`sourceType`,`sourceLot`,`proId`) values ',
                  GROUP_CONCAT(DISTINCT CONCAT('(', hId, ',''prqPr'',', QUOTE(lot), ',', proId, ')'))) INTO v_list
      FROM prqprt WHERE hId = p_id;
    CALL l_overprq_po(p_beId, 0, v_list);
END$$

-- Over ordering of purchase requisitions, checked on a purchase order (OverPrqChecker) for the
-- keys of p_proList ("(`sourceId`,`sourceType`,`sourceLot`,`proId`) values (...)", plain quotes as
-- OverPrqChecker sends it), leaving out order p_id's own lines: see l_overprq_prq.
CREATE OR REPLACE PROCEDURE l_overprq_po(IN p_beId BIGINT, IN p_id BIGINT, IN p_proList LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_bsq;
    CREATE TEMPORARY TABLE tmp_bsq (sourceId BIGINT, sourceType VARCHAR(255), sourceLot VARCHAR(255), proId BIGINT);
    IF TRIM(IFNULL(p_proList, '')) != '' THEN
        SET @bs_sql = CONCAT('INSERT INTO tmp_bsq ', p_proList);
        PREPARE st FROM @bs_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    SELECT k.sourceId, k.sourceType, k.sourceLot, k.proId, k.sourceLot AS lot,
           IFNULL((SELECT code FROM prqmainpr WHERE id = k.sourceId), '') AS sourceCode,
           IFNULL(p.code, '') AS proCode, IFNULL(p.unitId, 0) AS unitId,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM prqprt x
                   WHERE x.hId = k.sourceId AND x.lot = k.sourceLot AND x.proId = k.proId), 0) AS prqQty,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM pot x JOIN mainpo m ON m.id = x.hId
                   WHERE x.prqSourceId = k.sourceId AND x.prqSourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status = 'Y' AND x.hId != p_id), 0) AS poQtyApv,
           IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM pot x JOIN mainpo m ON m.id = x.hId
                   WHERE x.prqSourceId = k.sourceId AND x.prqSourceLot = k.sourceLot AND x.proId = k.proId
                     AND m.status != 'Y' AND x.hId != p_id), 0) AS poQtyNApv
      FROM tmp_bsq k LEFT JOIN pro p ON p.id = k.proId;
    SELECT pr.hId AS proId, pr.id AS priceId, pr.unitId, pr.ratioN, pr.ratioD
      FROM price pr WHERE pr.hId IN (SELECT proId FROM tmp_bsq);
    SELECT u.id, u.code FROM unit u
     WHERE u.id IN (SELECT pr.unitId FROM price pr WHERE pr.hId IN (SELECT proId FROM tmp_bsq))
        OR u.id IN (SELECT p.unitId FROM pro p WHERE p.id IN (SELECT proId FROM tmp_bsq));
    DROP TEMPORARY TABLE tmp_bsq;
END$$

-- Shared by the over-deposit rule procedures (TrdgacOverDepositChecker, consignac
-- OverDepositChecker). p_keys is the checker's key list, quotes as SQL wants them. On an order
-- (p_origin 1) the keys are (`ce01Module`,`id`,`curId`,`rate`,`code`,`deposit`) of the order
-- itself; on a receipt or payment register or deposit opening (p_origin 0) they are
-- (`settleType`,`sTranType`,`sTranId`,`curId`,`amt`,`domAmt`) of its lines, of which the deposit
-- lines name the orders. Per order: orderType, orderId, orderCode, curCode, deposit (the order's
-- deposit), recDepositAmt (received by receipt registers not voided and debtor openings) and payDepositAmt
-- (paid by payment registers not voided and creditor openings), record p_tranId of module p_tranType counted
-- by the amounts of its lines in p_keys instead of what is stored.
CREATE OR REPLACE PROCEDURE deposit_bsrule_amt(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT,
                                               IN p_keys LONGTEXT, IN p_origin INT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_depo;
    IF p_origin = 1 THEN
        CREATE TEMPORARY TABLE tmp_depo (ce01Module VARCHAR(255), id BIGINT, curId BIGINT, rate DECIMAL(24,8), code VARCHAR(255), deposit DECIMAL(24,8));
    ELSE
        CREATE TEMPORARY TABLE tmp_depo (settleType VARCHAR(255), sTranType VARCHAR(255), sTranId BIGINT, curId BIGINT, amt DECIMAL(24,8), domAmt DECIMAL(24,8));
    END IF;
    IF TRIM(IFNULL(p_keys, '')) != '' THEN
        SET @dp_sql = CONCAT('INSERT INTO tmp_depo ', p_keys);
        PREPARE st FROM @dp_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    IF p_origin = 1 THEN
        SET @dp_sql = 'SELECT ce01Module AS orderType, id AS orderId, MAX(code) AS orderCode, MAX(curId) AS curId, MAX(deposit) AS deposit, 0 AS docAmt FROM tmp_depo GROUP BY ce01Module, id';
    ELSE
        SET @dp_sql = 'SELECT sTranType AS orderType, sTranId AS orderId, CAST(NULL AS CHAR(255)) AS orderCode, CAST(NULL AS UNSIGNED) AS curId, CAST(NULL AS DECIMAL(24,8)) AS deposit, SUM(amt) AS docAmt FROM tmp_depo WHERE settleType = ''deposit'' GROUP BY sTranType, sTranId';
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_depo_o;
    SET @dp_sql = CONCAT('CREATE TEMPORARY TABLE tmp_depo_o AS ', @dp_sql);
    PREPARE st FROM @dp_sql; EXECUTE st; DEALLOCATE PREPARE st;
    UPDATE tmp_depo_o o LEFT JOIN mainso m ON m.id = o.orderId
       SET o.orderCode = IFNULL(o.orderCode, m.code), o.curId = IFNULL(o.curId, m.curId), o.deposit = IFNULL(o.deposit, m.deposit)
     WHERE o.orderType NOT IN ('po', 'consignCo');
    UPDATE tmp_depo_o o LEFT JOIN mainpo m ON m.id = o.orderId
       SET o.orderCode = IFNULL(o.orderCode, m.code), o.curId = IFNULL(o.curId, m.curId), o.deposit = IFNULL(o.deposit, m.deposit)
     WHERE o.orderType = 'po';
    UPDATE tmp_depo_o o LEFT JOIN consignmainco m ON m.id = o.orderId
       SET o.orderCode = IFNULL(o.orderCode, m.code), o.curId = IFNULL(o.curId, m.curId), o.deposit = IFNULL(o.deposit, m.deposit)
     WHERE o.orderType = 'consignCo';
    SELECT o.orderType, o.orderId, IFNULL(o.orderCode, '') AS orderCode, IFNULL(c.code, '') AS curCode,
           IFNULL(o.deposit, 0) AS deposit,
           IFNULL((SELECT SUM(x.amt) FROM recregt x JOIN mainrecreg h ON h.id = x.hId
                    WHERE h.beId = p_beId AND h.expired = 0 AND x.settleType = 'deposit' AND x.sTranType = o.orderType AND x.sTranId = o.orderId
                      AND NOT (p_tranType = 'recReg' AND x.hId = p_tranId)), 0)
         + IFNULL((SELECT SUM(x.amt) FROM maindrini x
                    WHERE x.beId = p_beId AND x.sTranType = o.orderType AND x.sTranId = o.orderId
                      AND NOT (p_tranType = 'drIni' AND x.id = p_tranId)), 0)
         + IF(p_tranType IN ('recReg', 'drIni'), o.docAmt, 0) AS recDepositAmt,
           IFNULL((SELECT SUM(x.amt) FROM payregt x JOIN mainpayreg h ON h.id = x.hId
                    WHERE h.beId = p_beId AND h.expired = 0 AND x.settleType = 'deposit' AND x.sTranType = o.orderType AND x.sTranId = o.orderId
                      AND NOT (p_tranType = 'payReg' AND x.hId = p_tranId)), 0)
         + IFNULL((SELECT SUM(x.amt) FROM maindpini x
                    WHERE x.beId = p_beId AND x.sTranType = o.orderType AND x.sTranId = o.orderId
                      AND NOT (p_tranType = 'dpIni' AND x.id = p_tranId)), 0)
         + IF(p_tranType IN ('payReg', 'dpIni'), o.docAmt, 0) AS payDepositAmt
      FROM tmp_depo_o o LEFT JOIN cur c ON c.id = o.curId;
    DROP TEMPORARY TABLE tmp_depo;
    DROP TEMPORARY TABLE tmp_depo_o;
END$$

-- Over deposit of a sales order, checked on the order (TrdgacOverDepositChecker): see
-- deposit_bsrule_amt (the key list comes with its quotes doubled).
CREATE OR REPLACE PROCEDURE trdgac_l_over_so_deposit(IN p_beId BIGINT, IN p_orderList LONGTEXT)
BEGIN
    CALL deposit_bsrule_amt(p_beId, '', 0, REPLACE(p_orderList, '''''', ''''), 1);
END$$

-- Over deposit of a purchase order, checked on the order (TrdgacOverDepositChecker): see
-- deposit_bsrule_amt (the key list comes with its quotes doubled).
CREATE OR REPLACE PROCEDURE trdgac_l_over_po_deposit(IN p_beId BIGINT, IN p_orderList LONGTEXT)
BEGIN
    CALL deposit_bsrule_amt(p_beId, '', 0, REPLACE(p_orderList, '''''', ''''), 1);
END$$

-- Over deposit of sales orders, checked on a receipt register or debtor opening (module
-- p_tranType, record p_tranId; TrdgacOverDepositChecker): see deposit_bsrule_amt.
CREATE OR REPLACE PROCEDURE trdgac_l_over_rec_deposit(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_orderList LONGTEXT)
BEGIN
    CALL deposit_bsrule_amt(p_beId, p_tranType, p_tranId, REPLACE(p_orderList, '''''', ''''), 0);
END$$

-- Over deposit of purchase orders, checked on a payment register or creditor opening (module
-- p_tranType, record p_tranId; TrdgacOverDepositChecker): see deposit_bsrule_amt.
CREATE OR REPLACE PROCEDURE trdgac_l_over_pay_deposit(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_orderList LONGTEXT)
BEGIN
    CALL deposit_bsrule_amt(p_beId, p_tranType, p_tranId, REPLACE(p_orderList, '''''', ''''), 0);
END$$

-- Over deposit of a consignment order, checked on the order (consignac OverDepositChecker, whose
-- key list comes with plain quotes): see deposit_bsrule_amt.
CREATE OR REPLACE PROCEDURE l_over_deposit(IN p_beId BIGINT, IN p_orderList LONGTEXT)
BEGIN
    CALL deposit_bsrule_amt(p_beId, '', 0, p_orderList, 1);
END$$

-- Over deposit of consignment orders, checked on a receipt register or debtor opening (consignac
-- OverDepositChecker, plain quotes): see deposit_bsrule_amt.
CREATE OR REPLACE PROCEDURE l_over_rec_deposit(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_orderList LONGTEXT)
BEGIN
    CALL deposit_bsrule_amt(p_beId, p_tranType, p_tranId, p_orderList, 0);
END$$

-- Deposits of consignment orders for a receipt (consignac RecRegListener, DrIniListener): the
-- customer's consignment orders (those of its group companies too when p_loadGpCo is 1) that ask
-- for a deposit (sTranTypeMess filled by the caller; the virtual department's virDeptCode, virDeptDesc), with the deposit already received by other receipts and debtor openings (bal,
-- leaving out record p_tranId of module p_tranType) and what is still to receive (balAmt). Only
-- orders dated up to p_tDate with some deposit outstanding, unless p_loadAll is 1; p_orderList
-- ("(`sTranId`) values (...)" from the listeners, or the JSON array of the REST call, ids or objects
-- with sTranId; '' and [] name none) limits them to the orders named, whatever the customer.
CREATE OR REPLACE PROCEDURE l_consigncoamt2(IN p_beId BIGINT, IN p_uId BIGINT, IN p_AIId BIGINT, IN p_tranType VARCHAR(50),
                                            IN p_tranId BIGINT, IN p_tDate DATE, IN p_orderList LONGTEXT, IN p_loadGpCo INT, IN p_loadAll INT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_co_ids;
    CREATE TEMPORARY TABLE tmp_co_ids (sTranId BIGINT);
    IF LEFT(TRIM(IFNULL(p_orderList, '')), 1) = '[' THEN
        INSERT INTO tmp_co_ids
        SELECT COALESCE(j.sTranId, j.v) FROM JSON_TABLE(p_orderList, '$[*]' COLUMNS (sTranId BIGINT PATH '$.sTranId',
                   v BIGINT PATH '$' NULL ON ERROR)) j
         WHERE COALESCE(j.sTranId, j.v) IS NOT NULL;
    ELSEIF TRIM(IFNULL(p_orderList, '')) != '' THEN
        SET @co_sql = CONCAT('INSERT INTO tmp_co_ids ', REPLACE(p_orderList, '''''', ''''));
        PREPARE st FROM @co_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    SELECT x.*, x.deposit - x.bal AS balAmt FROM (
        SELECT 'consignCo' AS sTranType, '' AS sTranTypeMess, m.id AS sTranId, m.code, m.tDate, m.dDate, m.cusId AS AIId, 'cus' AS AIType,
               m.curId, IFNULL(c.code, '') AS curCode, m.rate, m.rate AS openRate, m.virDeptId,
               IFNULL(v.code, '') AS virDeptCode, IFNULL(v.`desc`, '') AS virDeptDesc, m.deposit,
               IFNULL((SELECT SUM(x.amt) FROM recregt x JOIN mainrecreg h ON h.id = x.hId
                         WHERE h.beId = p_beId AND x.settleType = 'deposit' AND x.sTranType = 'consignCo' AND x.sTranId = m.id
                           AND NOT (p_tranType = 'recReg' AND x.hId = p_tranId)), 0)
                     + IFNULL((SELECT SUM(x.amt) FROM maindrini x
                         WHERE x.beId = p_beId AND x.sTranType = 'consignCo' AND x.sTranId = m.id
                           AND NOT (p_tranType = 'drIni' AND x.id = p_tranId)), 0) AS bal
          FROM consignmainco m
          LEFT JOIN cur c ON c.id = m.curId LEFT JOIN virdept v ON v.id = m.virDeptId
         WHERE m.beId = p_beId AND m.deposit != 0
           AND (EXISTS (SELECT 1 FROM tmp_co_ids i WHERE i.sTranId = m.id)
             OR (NOT EXISTS (SELECT 1 FROM tmp_co_ids)
                 AND (m.cusId = p_AIId OR (p_loadGpCo = 1 AND m.cusId IN
                      (SELECT g.id FROM cus g JOIN cus a ON a.id = p_AIId WHERE a.groupCoId != 0 AND g.groupCoId = a.groupCoId)))
                 AND DATE(m.tDate) <= p_tDate))
    ) x
    WHERE p_loadAll = 1 OR EXISTS (SELECT 1 FROM tmp_co_ids) OR x.deposit - x.bal > 0
    ORDER BY x.tDate, x.code;
    DROP TEMPORARY TABLE tmp_co_ids;
END$$

-- Over credit of a customer, consignment part (ConsignacOverCreditChecker.beforeChkData): coAmt,
-- the amount of the customer's consignment orders (dated up to p_tDate, other than record
-- p_tranId) not yet delivered by consignment deliveries, at each order's rate, less what the
-- document being saved takes from them (p_proInfo lines "(`sourceType`,`sourceId`,`proId`,
-- `sourceLot`,`amt`,`lot`) values (...)", quotes doubled, of source type consignCo).
CREATE OR REPLACE PROCEDURE l_overc_consignac3(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_AIId BIGINT,
                                               IN p_tDate DATE, IN p_includepdc INT, IN p_curId BIGINT, IN p_proInfo LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_oc_src;
    CREATE TEMPORARY TABLE tmp_oc_src (sourceType VARCHAR(255), sourceId BIGINT, proId BIGINT, sourceLot VARCHAR(255), amt DECIMAL(24,8), lot VARCHAR(255));
    IF TRIM(IFNULL(p_proInfo, '')) != '' THEN
        SET @oc_sql = CONCAT('INSERT INTO tmp_oc_src ', REPLACE(p_proInfo, '''''', ''''));
        PREPARE st FROM @oc_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    SELECT CAST(GREATEST(IFNULL(SUM(f.up * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM consigncdnt d
                               WHERE d.coId = f.hId AND d.coLot = f.lot AND d.proId = f.proId), 0), 0)
                               * (1 - f.disc / 100) * IF(m.rate = 0, 1, m.rate)), 0)
             - IFNULL((SELECT SUM(s.amt) FROM tmp_oc_src s WHERE s.sourceType = 'consignCo'), 0), 0) AS DECIMAL(24,8)) AS coAmt
      FROM consignmainco m JOIN consigncot f ON f.hId = m.id
     WHERE m.beId = p_beId AND m.cusId = p_AIId AND m.id != p_tranId AND m.completed = 0 AND f.completed = 0
       AND DATE(m.tDate) <= p_tDate;
    DROP TEMPORARY TABLE tmp_oc_src;
END$$

-- Over credit of a customer (p_isCus 1) or vendor (TrdgOverCreditChecker.beforeChkData): in
-- domestic amounts (document amount times its rate) of documents dated up to p_tDate other than
-- record p_tranId: orderAmt, the orders (sales / purchase) not yet shipped; shipAmt, the delivery
-- or arrival notes not yet invoiced; retAmt, the sales or purchase returns not yet invoiced. What
-- the document being saved takes from them (p_proInfo lines "(`sourceType`,`sourceId`,`proId`,
-- `sourceLot`,`amt`,`lot`) values (...)", quotes doubled) is left out.
CREATE OR REPLACE PROCEDURE l_overc_trdgac3(IN p_beId BIGINT, IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_AIId BIGINT,
                                            IN p_tDate DATE, IN p_includepdc INT, IN p_isCus INT, IN p_curId BIGINT, IN p_proInfo LONGTEXT)
BEGIN
    DECLARE v_order, v_ship, v_ret DECIMAL(24,8) DEFAULT 0;
    DROP TEMPORARY TABLE IF EXISTS tmp_oc_src;
    CREATE TEMPORARY TABLE tmp_oc_src (sourceType VARCHAR(255), sourceId BIGINT, proId BIGINT, sourceLot VARCHAR(255), amt DECIMAL(24,8), lot VARCHAR(255));
    IF TRIM(IFNULL(p_proInfo, '')) != '' THEN
        SET @oc_sql = CONCAT('INSERT INTO tmp_oc_src ', REPLACE(p_proInfo, '''''', ''''));
        PREPARE st FROM @oc_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    IF p_isCus = 1 THEN
        SELECT IFNULL(SUM(IF(f.qty = 0, 0, f.amt * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM dnt d
                   WHERE d.sourceType IN ('so', 'oldso') AND d.sourceId = f.hId AND d.sourceLot = f.lot AND d.proId = f.proId), 0), 0) / f.qty)
                   * IF(m.rate = 0, 1, m.rate)), 0) INTO v_order
          FROM mainso m JOIN sot f ON f.hId = m.id
         WHERE m.beId = p_beId AND m.cusId = p_AIId AND m.id != p_tranId AND m.completed = 0 AND DATE(m.tDate) <= p_tDate;
        SELECT IFNULL(SUM(IF(f.qty = 0, 0, f.amt * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM art d
                   WHERE d.sourceType = 'dn' AND d.sourceId = f.hId AND d.sourceLot = f.lot AND d.proId = f.proId), 0), 0) / f.qty)
                   * IF(m.rate = 0, 1, m.rate)), 0) INTO v_ship
          FROM maindn m JOIN dnt f ON f.hId = m.id
         WHERE m.beId = p_beId AND m.cusId = p_AIId AND m.id != p_tranId AND DATE(m.tDate) <= p_tDate;
        SELECT IFNULL(SUM(IF(f.qty = 0, 0, f.amt * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM art d
                   WHERE d.sourceType = 'sret' AND d.sourceId = f.hId AND d.sourceLot = f.lot AND d.proId = f.proId), 0), 0) / f.qty)
                   * IF(m.rate = 0, 1, m.rate)), 0) INTO v_ret
          FROM mainsret m JOIN srett f ON f.hId = m.id
         WHERE m.beId = p_beId AND m.cusId = p_AIId AND m.id != p_tranId AND DATE(m.tDate) <= p_tDate;
    ELSE
        SELECT IFNULL(SUM(IF(f.qty = 0, 0, f.amt * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM ant d
                   WHERE d.sourceType = 'po' AND d.sourceId = f.hId AND d.sourceLot = f.lot AND d.proId = f.proId), 0), 0) / f.qty)
                   * IF(m.rate = 0, 1, m.rate)), 0) INTO v_order
          FROM mainpo m JOIN pot f ON f.hId = m.id
         WHERE m.beId = p_beId AND m.venId = p_AIId AND m.id != p_tranId AND m.completed = 0 AND DATE(m.tDate) <= p_tDate;
        SELECT IFNULL(SUM(IF(f.qty = 0, 0, f.amt * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM apt d
                   WHERE d.sourceType = 'an' AND d.sourceId = f.hId AND d.sourceLot = f.lot AND d.proId = f.proId), 0), 0) / f.qty)
                   * IF(m.rate = 0, 1, m.rate)), 0) INTO v_ship
          FROM mainan m JOIN ant f ON f.hId = m.id
         WHERE m.beId = p_beId AND m.venId = p_AIId AND m.id != p_tranId AND DATE(m.tDate) <= p_tDate;
        SELECT IFNULL(SUM(IF(f.qty = 0, 0, f.amt * GREATEST(f.qty - IFNULL((SELECT SUM(d.qty) FROM apt d
                   WHERE d.sourceType = 'pret' AND d.sourceId = f.hId AND d.sourceLot = f.lot AND d.proId = f.proId), 0), 0) / f.qty)
                   * IF(m.rate = 0, 1, m.rate)), 0) INTO v_ret
          FROM mainpret m JOIN prett f ON f.hId = m.id
         WHERE m.beId = p_beId AND m.venId = p_AIId AND m.id != p_tranId AND DATE(m.tDate) <= p_tDate;
    END IF;
    SELECT GREATEST(v_order - IFNULL((SELECT SUM(amt) FROM tmp_oc_src WHERE sourceType IN ('so', 'oldso', 'po')), 0), 0) AS orderAmt,
           GREATEST(v_ship - IFNULL((SELECT SUM(amt) FROM tmp_oc_src WHERE sourceType IN ('dn', 'an')), 0), 0) AS shipAmt,
           GREATEST(v_ret - IFNULL((SELECT SUM(amt) FROM tmp_oc_src WHERE sourceType IN ('sret', 'pret')), 0), 0) AS retAmt;
    DROP TEMPORARY TABLE tmp_oc_src;
END$$

-- Shared by the footer loaders of the source lookups (get_consign*, get_*_ztrdgvat): the source
-- lines of type p_srcType (footer table p_foot under p_main) named in p_keys ("(`orderId`,`proId`,
-- `lot`) values (...)", quotes doubled), each with orderId (its header), st_id (its product), orderCode, cusId, curId and rate (its own, else its header's), its locations' types (locTypeId, alocTypeId),
-- the product's expiry days of the entity (expDay, expDayUnit, as trdg_load_footer gives them), outQty and
-- outDualQty (and outQty1 / outQty2, trdg_out_qty12): what is left after the lines of module p_tranType (other than record p_tranId) took
-- from it (of a consignment source, what consign_calc_outstand leaves, of a requisition, what calc_prq_outstand leaves); with p_loadAll 0 qty and dualQty are the outstanding ones. Then, for those headers, the
-- discount lines (p_disc, each with its id as discId too), remarks (p_rem, by hId, or by id when it has no hId), headers (with
-- their contact by name, manCode, as trdg_load_footer gives it), lot lines
-- (p_lot, with their units' ratios, as trdg_lot_ratios gives them), and process (p_proc) and material (p_mat) lines, each row with orderId (the header it
-- belongs to, as the loaders seek it); a table the schema lacks gives an empty set.
CREATE OR REPLACE PROCEDURE footer_source_load(IN p_keys LONGTEXT, IN p_loadAll INT, IN p_srcType VARCHAR(50),
    IN p_tranType VARCHAR(50), IN p_tranId BIGINT, IN p_main VARCHAR(64), IN p_foot VARCHAR(64), IN p_disc VARCHAR(64),
    IN p_rem VARCHAR(64), IN p_lot VARCHAR(64), IN p_proc VARCHAR(64), IN p_mat VARCHAR(64))
BEGIN
    DECLARE v_cols, v_done TEXT;
    DECLARE v_tfoot VARCHAR(64) DEFAULT CASE p_tranType WHEN 'oldqu' THEN 'qut' WHEN 'oldso' THEN 'sot' WHEN 'dn' THEN 'dnt'
        WHEN 'sret' THEN 'srett' WHEN 'siso' THEN 'art' WHEN 'aso' THEN 'asot' WHEN 'qc' THEN 'qct' WHEN 'vqu' THEN 'vqut'
        WHEN 'po' THEN 'pot' WHEN 'an' THEN 'ant' WHEN 'pret' THEN 'prett' WHEN 'pi' THEN 'apt' WHEN 'asi' THEN 'asit'
        WHEN 'consignCo' THEN 'consigncot' WHEN 'consignCdn' THEN 'consigncdnt' WHEN 'consignCsr' THEN 'consigncsrt'
        WHEN 'prqPr' THEN 'prqprt' WHEN 'move' THEN 'movet' WHEN 'vds' THEN 'vdst' END;
    DECLARE i INT DEFAULT 0;
    DROP TEMPORARY TABLE IF EXISTS tmp_fs_keys;
    CREATE TEMPORARY TABLE tmp_fs_keys (orderId BIGINT, proId BIGINT, lot VARCHAR(255));
    IF TRIM(IFNULL(p_keys, '')) != '' THEN
        SET @fs_sql = CONCAT('INSERT INTO tmp_fs_keys ', REPLACE(p_keys, '''''', ''''));
        PREPARE st FROM @fs_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_fs_ids;
    CREATE TEMPORARY TABLE tmp_fs_ids AS SELECT DISTINCT orderId FROM tmp_fs_keys;
    SET v_done = IF(v_tfoot = 'consigncdnt' AND p_srcType = 'consignCo',
        CONCAT('(SELECT SUM(x.qty) FROM consigncdnt x WHERE x.coId = f.hId AND x.coLot = f.lot AND x.proId = f.proId AND x.hId != ', p_tranId, ')'),
        IF(p_srcType IN ('consignCo', 'consignCdn'), CONCAT('(f.qty - consign_calc_outstand(0, ', QUOTE(p_tranType), ', ', p_tranId,
           ', ', QUOTE(p_srcType), ', f.hId, f.proId, f.lot))'),
        IF(p_srcType = 'prqPr', CONCAT('(f.qty - calc_prq_outstand(0, ', QUOTE(p_tranType), ', ', p_tranId,
           ', ''prqPr'', f.hId, f.proId, f.lot) / bsrule_basic_qty(f.proId, f.unitId, 1))'),
        IF((SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = v_tfoot
             AND column_name IN ('sourceType', 'sourceId', 'sourceLot')) = 3,
           CONCAT('(SELECT SUM(x.qty) FROM `', v_tfoot, '` x WHERE x.sourceType = ', QUOTE(p_srcType),
                  ' AND x.sourceId = f.hId AND x.sourceLot = f.lot AND x.proId = f.proId AND x.hId != ', p_tranId, ')'), '0'))));
    SELECT GROUP_CONCAT(CONCAT('f.`', column_name, '`') ORDER BY ordinal_position) INTO v_cols
      FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = p_foot
       AND column_name NOT IN ('orderId', 'orderCode', 'outQty', 'outDualQty', 'qty', 'dualQty', 'cusId', 'curId', 'rate', 'locTypeId')
       AND NOT (p_srcType = 'oldso' AND column_name IN ('soId', 'soLot') OR p_srcType = 'po' AND column_name IN ('poId', 'poLot'));
    SET @fs_sql = CONCAT('SELECT ', v_cols, ', f.hId AS orderId, f.proId AS st_id, m.code AS orderCode, ',
        trdg_col(p_foot, 'f', 'cusId', trdg_col(p_main, 'm', 'cusId', '0')), ' AS cusId, ',
        trdg_col(p_foot, 'f', 'curId', trdg_col(p_main, 'm', 'curId', '0')), ' AS curId, ',
        trdg_col(p_foot, 'f', 'rate', trdg_col(p_main, 'm', 'rate', '1')), ' AS rate, IFNULL(l.locTypeId, 0) AS locTypeId, IFNULL(al.locTypeId, 0) AS alocTypeId,',
        ' IFNULL(c.expDay, 0) AS expDay, IFNULL(c.expDayUnit, '''') AS expDayUnit,',
        ' GREATEST(f.qty - IFNULL(', v_done, ', 0), 0) AS outQty,',
        ' CAST(IF(f.qty = 0, 0, f.dualQty * GREATEST(f.qty - IFNULL(', v_done, ', 0), 0) / f.qty) AS DECIMAL(24,8)) AS outDualQty,',
        ' IF(', p_loadAll, ' = 1, f.qty, GREATEST(f.qty - IFNULL(', v_done, ', 0), 0)) AS qty,',
        ' CAST(IF(', p_loadAll, ' = 1 OR f.qty = 0, f.dualQty, f.dualQty * GREATEST(f.qty - IFNULL(', v_done, ', 0), 0) / f.qty) AS DECIMAL(24,8)) AS dualQty',
        trdg_pack_cols(p_foot, 'f', p_main, 'm'), IF(trdg_col(p_foot, 'f', 'ratioN', '') <> '', '',
        -- a line that keeps no ratios of its unit (a consignment line's) those of its price row, as its lots (trdg_lot_ratios)
        CONCAT(', IFNULL((SELECT NULLIF(p.ratioN, 0) FROM price p WHERE p.id = ', trdg_col(p_foot, 'f', 'unitId', '0'), '), 1) AS ratioN',
               ', IFNULL((SELECT NULLIF(p.ratioD, 0) FROM price p WHERE p.id = ', trdg_col(p_foot, 'f', 'unitId', '0'), '), 1) AS ratioD')),
        trdg_out_qty12(p_foot, 'f', p_srcType, v_tfoot, p_tranId, '-',
        CONCAT('GREATEST(f.qty - IFNULL(', v_done, ', 0), 0)')), ' FROM `', p_foot, '` f JOIN tmp_fs_keys k ON k.orderId = f.hId AND k.proId = f.proId AND k.lot = f.lot',
        ' JOIN `', p_main, '` m ON m.id = f.hId LEFT JOIN loc l ON l.id = ', trdg_col(p_foot, 'f', 'locId', '0'),
        ' LEFT JOIN loc al ON al.id = ', trdg_col(p_foot, 'f', 'alocId', '0'),
        ' LEFT JOIN proco c ON c.id = (SELECT c2.id FROM proco c2 WHERE c2.hId = f.proId AND c2.beId = ', trdg_col(p_main, 'm', 'beId', '0'),
        ' ORDER BY c2.id LIMIT 1) ORDER BY f.hId, f.id');
    PREPARE st FROM @fs_sql; EXECUTE st; DEALLOCATE PREPARE st;
    WHILE i < 6 DO
        SET i = i + 1;
        SET @fs_tab = ELT(i, p_disc, p_rem, p_main, p_lot, p_proc, p_mat);
        SET @fs_key = IF(i = 3 OR (i = 2 AND NOT EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
                         AND table_name = @fs_tab AND column_name = 'hId')), 'id', 'hId');
        IF i = 4 AND p_srcType IN ('consignCdn', 'consignCsr') THEN
            -- a consignment source's lots (its lot rows, else its lines' lots) less what the p_tranType documents other
            -- than p_tranId took of each (trdg_emit_lot, which names the tables by the modules in lower case)
            CALL trdg_emit_lot(LOWER(p_srcType), 'x.hId IN (SELECT orderId FROM tmp_fs_ids)', LOWER(p_tranType), p_tranId, '');
            SET @fs_sql = NULL;
        ELSEIF i = 4 AND trdg_has_table(@fs_tab) THEN
            SET @fs_sql = CONCAT('SELECT x.*', trdg_lot_ratios(@fs_tab), ' FROM `', @fs_tab, '` x WHERE x.hId IN (SELECT orderId FROM tmp_fs_ids) ORDER BY x.id');
            -- a source that keeps each line's lot on the line (no lot rows): the lines that hold a lot, in the lot rows' form
            CALL trdg_exec(CONCAT('SELECT COUNT(*) INTO @fs_lots FROM `', @fs_tab, '` x WHERE x.hId IN (SELECT orderId FROM tmp_fs_ids)'));
            IF @fs_lots = 0 AND trdg_col(p_foot, 'x', 'lotNoId', '') <> '' THEN
                SET @fs_sql = CONCAT('SELECT x.id, x.hId, x.footerKey, x.proId, x.locId, x.unitId, x.lotNoId, x.lotno, ',
                    trdg_col(p_foot, 'x', 'lotnoLot', ''''''), ' AS lotnoLot, ', trdg_col(p_foot, 'x', 'lotnoExpDate', 'NULL'), ' AS lotnoExpDate, x.qty, ',
                    trdg_col(p_foot, 'x', 'dualQty', '0'), ' AS dualQty, ', trdg_col(p_foot, 'x', 'dualUnitId', '0'), ' AS dualUnitId', trdg_lot_ratios(p_foot),
                    ' FROM `', p_foot, '` x WHERE x.hId IN (SELECT orderId FROM tmp_fs_ids) AND x.lotNoId <> 0 ORDER BY x.id');
            END IF;
        ELSEIF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = @fs_tab
                    AND column_name = @fs_key) THEN
            SET @fs_sql = CONCAT('SELECT t.*, ', IF(i = 1, 't.id AS discId, ', ''), IF(i = 3, CONCAT('IFNULL((SELECT c.man FROM ',
                                 IF(trdg_col(p_main, 't', 'cusId', '') <> '', 'cust', 'vent'), ' c WHERE c.id = ', trdg_col(p_main, 't', 'manId', '0'),
                                 '), '''') AS manCode, '), ''), 't.', @fs_key, ' AS orderId FROM `', @fs_tab, '` t WHERE t.', @fs_key,
                                 ' IN (SELECT orderId FROM tmp_fs_ids) ORDER BY t.id');
        ELSE
            SET @fs_sql = 'SELECT 0 AS id, 0 AS hId FROM DUAL WHERE 1 = 0';
        END IF;
        IF @fs_sql IS NOT NULL THEN
            PREPARE st FROM @fs_sql; EXECUTE st; DEALLOCATE PREPARE st;
        END IF;
    END WHILE;
    DROP TEMPORARY TABLE tmp_fs_keys;
    DROP TEMPORARY TABLE tmp_fs_ids;
END$$

-- Consignment order footer lookup (ConsignEJB.getConsFooter 'consignCofooter'): the chosen
-- consignment order lines for a document of module p_tranType, see footer_source_load.
CREATE OR REPLACE PROCEDURE get_consignco(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_loadGpCo INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'consignCo', p_tranType, p_tranId,
        'consignmainco', 'consigncot', 'consigncodisc', 'consignremco', '', '', '');
END$$

-- Consignment delivery footer lookup (ConsignEJB.getConsFooter 'consignCdnfooter'): the chosen
-- consignment delivery lines, with their lot, process and material lines; see
-- footer_source_load.
CREATE OR REPLACE PROCEDURE get_consigncdn(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_loadGpCo INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'consignCdn', p_tranType, p_tranId,
        'consignmaincdn', 'consigncdnt', 'consigncdndisc', 'consignremcdn', 'consigncdntlot', 'consigncdnbompt', 'consigncdnbomt');
END$$

-- Consignment return footer lookup (ConsignEJB.getConsFooter 'consignCsrfooter'): the chosen
-- consignment return lines; see footer_source_load.
CREATE OR REPLACE PROCEDURE get_consigncsr(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_loadGpCo INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'consignCsr', p_tranType, p_tranId,
        'consignmaincsr', 'consigncsrt', 'consigncsrdisc', 'consignremcsr', 'consigncsrtlot', '', '');
END$$

-- Quotation footer lookup with VAT (ZTrdgVatSalesEJB 'qufooter'): the chosen quotation lines;
-- see footer_source_load.
CREATE OR REPLACE PROCEDURE get_qu_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, 1, 'oldqu', p_tranType, p_tranId, 'mainqu', 'qut', 'qudisc', 'remqu', '', 'qubompt', 'qubomt');
END$$

-- Sales order footer lookup with VAT (ZTrdgVatSalesEJB 'sofooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_so_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'oldso', p_tranType, p_tranId, 'mainso', 'sot', 'sodisc', 'remso', '', 'sobompt', 'sobomt');
END$$

-- Delivery note footer lookup with VAT (ZTrdgVatSalesEJB 'dnfooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_dn_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'dn', p_tranType, p_tranId, 'maindn', 'dnt', 'dndisc', 'remdn', 'dntlot', 'dnbompt', 'dnbomt');
END$$

-- Sales return footer lookup with VAT (ZTrdgVatSalesEJB 'sretfooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_sr_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'sret', p_tranType, p_tranId, 'mainsret', 'srett', 'sretdisc', 'remsret', 'srettlot', '', '');
END$$

-- Sales invoice footer lookup with VAT (ZTrdgVatSalesEJB 'sifooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_si_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'siso', p_tranType, p_tranId, 'maintar', 'art', 'sidisc', 'remtar', 'artlot', 'sibompt', 'sibomt');
END$$

-- Advanced ship-out footer lookup with VAT (ZTrdgVatSalesEJB 'asofooter'): see
-- footer_source_load.
CREATE OR REPLACE PROCEDURE get_aso_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_cusId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'aso', p_tranType, p_tranId, 'mainaso', 'asot', 'asodisc', 'remaso', '', '', '');
END$$

-- Quality check footer lookup with VAT (ZTrdgVatSalesEJB and ZTrdgVatPurEJB 'qcfooter'): see
-- footer_source_load.
CREATE OR REPLACE PROCEDURE get_qc_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_aiId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'qc', p_tranType, p_tranId, 'mainqc', 'qct', '', 'remqc', '', '', '');
END$$

-- Vendor quotation footer lookup with VAT (ZTrdgVatPurEJB 'vqufooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_vqu_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, 1, 'vqu', '', 0, 'mainvqu', 'vqut', 'vqudisc', 'remvqu', '', '', '');
END$$

-- Purchase order footer lookup with VAT (ZTrdgVatPurEJB 'pofooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_po_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'po', p_tranType, p_tranId, 'mainpo', 'pot', 'podisc', 'rempo', '', '', '');
END$$

-- Arrival note footer lookup with VAT (ZTrdgVatPurEJB 'anfooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_an_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'an', p_tranType, p_tranId, 'mainan', 'ant', 'andisc', 'reman', 'antlot', '', '');
END$$

-- Purchase return footer lookup with VAT (ZTrdgVatPurEJB 'pretfooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_pr_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'pret', p_tranType, p_tranId, 'mainpret', 'prett', 'pretdisc', 'rempret', 'prettlot', '', '');
END$$

-- Purchase invoice footer lookup with VAT (ZTrdgVatPurEJB 'pifooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_pi_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'pi', p_tranType, p_tranId, 'maintap', 'apt', 'pidisc', 'remtap', 'aptlot', '', '');
END$$

-- Advanced ship-in footer lookup with VAT (ZTrdgVatPurEJB 'asifooter'): see footer_source_load.
CREATE OR REPLACE PROCEDURE get_asi_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_tranType VARCHAR(50), IN p_loadAll INT, IN p_gpInc INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'asi', p_tranType, p_tranId, 'mainasi', 'asit', 'asidisc', 'remasi', '', '', '');
END$$

-- Purchase requisition footer lookup (PrqEJB.getPrqFooter 'prqprfooter'): the chosen requisition
-- lines for a document of module p_moduleType, then their remarks and their headers, the order in which
-- PrqOutstrandingHelper reads them (footer_source_load's discount and remark places carry them); see
-- footer_source_load.
CREATE OR REPLACE PROCEDURE get_prq(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_venId BIGINT, IN p_curId BIGINT,
    IN p_tDate VARCHAR(20), IN p_tranId BIGINT, IN p_moduleType VARCHAR(50), IN p_loadAll INT, IN p_loadGpCo INT)
BEGIN
    CALL footer_source_load(p_proInfo, p_loadAll, 'prqPr', p_moduleType, p_tranId, 'prqmainpr', 'prqprt', 'prqrempr', 'prqmainpr', '', '', '');
END$$

-- Outstanding quantity of a requisition line (PrqOutstrandingHelper: the requisitions and their lines that a purchase
-- order may load): product p_proId, lot p_lot of requisition p_hId, unless completed, less what the purchase order
-- lines other than record p_tranId's took from it (prqSourceId, prqSourceLot), in basic units.
CREATE OR REPLACE FUNCTION calc_prq_outstand(p_beId BIGINT, p_module VARCHAR(50), p_tranId BIGINT, p_srcModule VARCHAR(50),
    p_hId BIGINT, p_proId BIGINT, p_lot VARCHAR(255)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    RETURN IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM prqprt x
                    WHERE x.hId = p_hId AND x.proId = p_proId AND x.lot = p_lot AND x.completed = 0), 0)
         - IFNULL((SELECT SUM(bsrule_basic_qty(x.proId, x.unitId, x.qty)) FROM pot x
                    WHERE x.prqSourceType = p_srcModule AND x.prqSourceId = p_hId AND x.prqSourceLot = p_lot
                      AND x.proId = p_proId AND x.hId != p_tranId), 0);
END$$

-- Stock availability for MRP (PrqUtil.loadAvailStock): [proList, stkList, etdList, etaList] for
-- the products in p_proList ("(`proId`) values (...)"): the products with their basic and purchase
-- units (bUnitId, the basic unit's price row, as the result's lines name their unit); stock on hand
-- per product in basic units (stkList: proId, qty, demandQty 0); the demand
-- lines of the committed-stock ledger (comstock) of the qty types in p_demand dated up to p_etd
-- (etdList); and the supply lines of the qty types in p_supply dated up to p_eta (etaList), each line
-- with its source line (sTranType, sTranId, sLot) and parent product, and demandQty and supplyQty 0: what
-- the MRP nets against it (a purchase order's line against its requisition's). Open lines only; not
-- approved ones too when p_includeNonApv is 1.
CREATE OR REPLACE PROCEDURE mrp_etd_code(IN p_beId BIGINT, IN p_etd DATE, IN p_eta DATE, IN p_includeNonApv INT, IN p_orderPolicy VARCHAR(255),
                                         IN p_proList LONGTEXT, IN p_demand LONGTEXT, IN p_supply LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_mrp_pro;
    DROP TEMPORARY TABLE IF EXISTS tmp_mrp_dem;
    DROP TEMPORARY TABLE IF EXISTS tmp_mrp_sup;
    CREATE TEMPORARY TABLE tmp_mrp_pro (proId BIGINT);
    CREATE TEMPORARY TABLE tmp_mrp_dem (qtyTypeId BIGINT);
    CREATE TEMPORARY TABLE tmp_mrp_sup (qtyTypeId BIGINT);
    IF TRIM(IFNULL(p_proList, '')) != '' THEN
        SET @mrp_sql = CONCAT('INSERT INTO tmp_mrp_pro ', p_proList); PREPARE st FROM @mrp_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    IF TRIM(IFNULL(p_demand, '')) != '' THEN
        SET @mrp_sql = CONCAT('INSERT INTO tmp_mrp_dem ', p_demand); PREPARE st FROM @mrp_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    IF TRIM(IFNULL(p_supply, '')) != '' THEN
        SET @mrp_sql = CONCAT('INSERT INTO tmp_mrp_sup ', p_supply); PREPARE st FROM @mrp_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    SELECT p.id AS proId, p.code AS proCode, p.`desc` AS bDesc, '' AS dDesc, p.i18nField, p.attrib, p.rol, p.leadTime, p.minBQty,
           CAST(p.unitId AS UNSIGNED) AS unitId,
           IFNULL((SELECT pr.id FROM price pr WHERE pr.hId = p.id AND pr.basicUnit = 1 LIMIT 1), 0) AS bUnitId,
           IFNULL((SELECT pr.unitId FROM price pr WHERE pr.hId = p.id AND pr.purUnit = 1 LIMIT 1), CAST(p.unitId AS UNSIGNED)) AS pUnitId,
           IFNULL((SELECT pr.ratioN FROM price pr WHERE pr.hId = p.id AND pr.purUnit = 1 LIMIT 1), 1) AS ratioN,
           IFNULL((SELECT pr.ratioD FROM price pr WHERE pr.hId = p.id AND pr.purUnit = 1 LIMIT 1), 1) AS ratioD,
           0 AS batchQty, IFNULL((SELECT c.maxAvailDef FROM proco c WHERE c.hId = p.id AND c.beId = p_beId LIMIT 1), '') AS maxAvailDef
      FROM pro p WHERE p.id IN (SELECT proId FROM tmp_mrp_pro) ORDER BY p.code;
    SELECT s.proId, SUM(bsrule_basic_qty(s.proId, s.unitId, s.qty)) AS qty, 0 AS demandQty
      FROM allstock s
     WHERE s.beId = p_beId AND s.proId IN (SELECT proId FROM tmp_mrp_pro) AND DATE(s.tDate) <= p_etd
       AND (p_includeNonApv = 1 OR s.status = 'Y')
     GROUP BY s.proId;
    SELECT c.id, c.proId, c.tranType, c.tranId, c.lot, c.tDate AS dDate, c.tDate, c.status, c.qtyTypeId, c.qtySourceId,
           c.bDesc, c.dDesc, c.tUnitId AS unitId, c.sTranType, c.sTranId, c.sLot, c.pproId,
           c.qty AS qty, 0 AS demandQty, 0 AS supplyQty
      FROM comstock c
     WHERE c.beId = p_beId AND c.proId IN (SELECT proId FROM tmp_mrp_pro) AND c.qtyTypeId IN (SELECT qtyTypeId FROM tmp_mrp_dem)
       AND c.completed = 0 AND DATE(c.tDate) <= p_etd AND (p_includeNonApv = 1 OR c.status = 'Y')
     ORDER BY c.proId, c.tDate, c.id;
    SELECT c.id, c.proId, c.tranType, c.tranId, c.lot, c.tDate AS dDate, c.tDate, c.status, c.qtyTypeId, c.qtySourceId,
           c.bDesc, c.dDesc, c.tUnitId AS unitId, c.sTranType, c.sTranId, c.sLot, c.pproId,
           c.qty AS qty, 0 AS demandQty, 0 AS supplyQty
      FROM comstock c
     WHERE c.beId = p_beId AND c.proId IN (SELECT proId FROM tmp_mrp_pro) AND c.qtyTypeId IN (SELECT qtyTypeId FROM tmp_mrp_sup)
       AND c.completed = 0 AND DATE(c.tDate) <= p_eta AND (p_includeNonApv = 1 OR c.status = 'Y')
     ORDER BY c.proId, c.tDate, c.id;
    DROP TEMPORARY TABLE tmp_mrp_pro;
    DROP TEMPORARY TABLE tmp_mrp_dem;
    DROP TEMPORARY TABLE tmp_mrp_sup;
END$$

-- Outstanding quantity of a requisition result's demand line (PrqGenBean, SourcePrqResultListener,
-- PrqEJB.loadPrqResultOutQty): the line's quantity (prqdemandt of result p_hId, footerKey p_footerKey)
-- less what the requisitions and orders generated from it carry (prqdemandgent), in basic units.
CREATE OR REPLACE FUNCTION calc_prqkey_outstand(p_beId BIGINT, p_hId BIGINT, p_footerKey VARCHAR(255), p_tranType VARCHAR(255),
    p_tranId BIGINT, p_pproId BIGINT, p_proId BIGINT, p_lot VARCHAR(255)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    RETURN IFNULL((SELECT SUM(bsrule_basic_qty(d.proId, d.unitId, d.qty)) FROM prqdemandt d
                    WHERE d.hId = p_hId AND d.footerKey = p_footerKey), 0)
         - IFNULL((SELECT SUM(bsrule_basic_qty(g.proId, g.unitId, g.qty)) FROM prqdemandgent g
                    WHERE g.hId = p_hId AND g.footerKey = p_footerKey), 0);
END$$

-- Delivery schedule source lookup of delivery notes (VehdOutstandingUtil 'vds'/'dn'): the lines
-- (orderId, proId, lot, qty) of the entity's delivery notes dated up to p_tDate, of currency p_curId
-- and business unit p_virDeptId when not 0, limited to the notes in p_sourceIds (',' list) when
-- given, that no other delivery schedule than p_vdsId carries yet.
CREATE OR REPLACE PROCEDURE get_lookup_vehd_vdsdn(IN p_beId BIGINT, IN p_refId BIGINT, IN p_curId BIGINT, IN p_virDeptId BIGINT,
    IN p_trade VARCHAR(50), IN p_vdsId BIGINT, IN p_tDate DATE, IN p_sourceIds TEXT, IN p_gpCoData INT)
BEGIN
    SELECT f.hId AS orderId, f.proId, f.lot, f.qty AS outQty, m.code AS orderCode
      FROM maindn m JOIN dnt f ON f.hId = m.id
     WHERE m.beId = p_beId AND DATE(m.tDate) <= p_tDate
       AND (p_curId = 0 OR m.curId = p_curId) AND (p_virDeptId = 0 OR m.virDeptId = p_virDeptId)
       AND (IFNULL(p_sourceIds, '') = '' OR FIND_IN_SET(m.id, p_sourceIds))
       AND NOT EXISTS (SELECT 1 FROM vdst v WHERE v.sourceType = 'dn' AND v.sourceId = m.id AND v.hId != p_vdsId)
     ORDER BY m.tDate, m.code, f.id;
END$$

-- Delivery schedule outstanding (VdScheduleBean, VdsDataHelper): the quantity of product p_proId, lot
-- p_lot on source document p_srcId of module p_srcModule ('oldso', 'dn', 'siso', 'move') less what
-- the other delivery schedules than p_tranId carry of it.
CREATE OR REPLACE FUNCTION calc_outstand_vds(p_beId BIGINT, p_module VARCHAR(50), p_tranId BIGINT, p_srcModule VARCHAR(50),
    p_srcId BIGINT, p_proId BIGINT, p_lot VARCHAR(255)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE v_qty DECIMAL(24,8) DEFAULT 0;
    DECLARE v_used DECIMAL(24,8) DEFAULT 0;
    CASE p_srcModule
    WHEN 'oldso' THEN SELECT IFNULL(SUM(qty), 0) INTO v_qty FROM sot WHERE hId = p_srcId AND proId = p_proId AND IFNULL(lot, '') = IFNULL(p_lot, '');
    WHEN 'dn' THEN SELECT IFNULL(SUM(qty), 0) INTO v_qty FROM dnt WHERE hId = p_srcId AND proId = p_proId AND IFNULL(lot, '') = IFNULL(p_lot, '');
    WHEN 'siso' THEN SELECT IFNULL(SUM(qty), 0) INTO v_qty FROM art WHERE hId = p_srcId AND proId = p_proId AND IFNULL(lot, '') = IFNULL(p_lot, '');
    WHEN 'move' THEN SELECT IFNULL(SUM(qty), 0) INTO v_qty FROM movet WHERE hId = p_srcId AND proId = p_proId AND IFNULL(lot, '') = IFNULL(p_lot, '');
    ELSE SET v_qty = 0;
    END CASE;
    SELECT IFNULL(SUM(p.qty), 0) INTO v_used FROM vdsprot p JOIN mainvds m ON m.id = p.hId
     WHERE m.beId = p_beId AND p.sourceType = p_srcModule AND p.sourceId = p_srcId AND p.proId = p_proId
       AND IFNULL(p.sourceLot, '') = IFNULL(p_lot, '') AND p.hId != p_tranId;
    RETURN v_qty - v_used;
END$$

-- Delivery schedule outstanding of a consignment delivery (ConsignvehdOutstrandingHelper, the consignvehd
-- VdScheduleListener): the quantity of product p_proId, lot p_lot on consignment delivery p_srcId less what
-- the other delivery schedules than p_tranId carry of it.
CREATE OR REPLACE FUNCTION consignvehd_calc_outstand(p_beId BIGINT, p_module VARCHAR(50), p_tranId BIGINT, p_srcModule VARCHAR(50),
    p_srcId BIGINT, p_proId BIGINT, p_lot VARCHAR(255)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    RETURN IFNULL((SELECT SUM(qty) FROM consigncdnt WHERE hId = p_srcId AND proId = p_proId AND IFNULL(lot, '') = IFNULL(p_lot, '')), 0)
         - IFNULL((SELECT SUM(p.qty) FROM vdsprot p JOIN mainvds m ON m.id = p.hId
                    WHERE m.beId = p_beId AND p.sourceType = p_srcModule AND p.sourceId = p_srcId AND p.proId = p_proId
                      AND IFNULL(p.sourceLot, '') = IFNULL(p_lot, '') AND p.hId != p_tranId), 0);
END$$

-- Delivery schedule footer lookup (VdsEJB.getVdsFooter, ConsignvdsEJB): the chosen lines of sales
-- orders ('oldso'), delivery notes ('dn'), sales invoices ('siso'), stock moves ('move') or
-- consignment deliveries ('consigncdn') for schedule p_vdsId; see footer_source_load.
CREATE OR REPLACE PROCEDURE vds_get_footer(IN p_beId BIGINT, IN p_uId BIGINT, IN p_proInfo LONGTEXT, IN p_mode VARCHAR(50),
                                           IN p_vdsId BIGINT, IN p_loadAll INT)
BEGIN
    CASE p_mode
    WHEN 'oldso' THEN CALL footer_source_load(p_proInfo, p_loadAll, 'oldso', 'vds', p_vdsId, 'mainso', 'sot', 'sodisc', 'remso', '', '', '');
    WHEN 'dn' THEN CALL footer_source_load(p_proInfo, p_loadAll, 'dn', 'vds', p_vdsId, 'maindn', 'dnt', 'dndisc', 'remdn', 'dntlot', '', '');
    WHEN 'siso' THEN CALL footer_source_load(p_proInfo, p_loadAll, 'siso', 'vds', p_vdsId, 'maintar', 'art', 'sidisc', 'remtar', 'artlot', '', '');
    WHEN 'move' THEN CALL footer_source_load(p_proInfo, p_loadAll, 'move', 'vds', p_vdsId, 'mainmove', 'movet', '', 'remmove', 'movetlot', '', '');
    ELSE CALL footer_source_load(p_proInfo, p_loadAll, 'consignCdn', 'vds', p_vdsId, 'consignmaincdn', 'consigncdnt', 'consigncdndisc', 'consignremcdn', 'consigncdntlot', '', '');
    END CASE;
END$$

-- Delivery schedule headers (VdsEJB.wsGetMain): the source documents named in p_tranInfo
-- ("(`sourceType`,`sourceId`) values (...)", quotes doubled; types 'oldso', 'dn', 'siso', 'move',
-- 'consignCdn') with code, date, customer and the schedule (vdsId, 0 for none) other than p_vdsId
-- that already carries them.
CREATE OR REPLACE PROCEDURE vds_get_main(IN p_beId BIGINT, IN p_uId BIGINT, IN p_tranInfo LONGTEXT, IN p_vdsId BIGINT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_vds_src;
    CREATE TEMPORARY TABLE tmp_vds_src (sourceType VARCHAR(50), sourceId BIGINT);
    IF TRIM(IFNULL(p_tranInfo, '')) != '' THEN
        SET @vds_sql = CONCAT('INSERT INTO tmp_vds_src ', REPLACE(p_tranInfo, '''''', ''''));
        PREPARE st FROM @vds_sql; EXECUTE st; DEALLOCATE PREPARE st;
    END IF;
    SELECT s.sourceType, s.sourceId, x.code, x.tDate, x.cusId, IFNULL(c.code, '') AS cusCode, IFNULL(c.`desc`, '') AS cusDesc,
           IFNULL((SELECT MIN(v.hId) FROM vdst v WHERE v.sourceType = s.sourceType AND v.sourceId = s.sourceId AND v.hId != p_vdsId), 0) AS vdsId
      FROM tmp_vds_src s
      JOIN (SELECT 'oldso' AS t, id, code, tDate, cusId, beId FROM mainso
            UNION ALL SELECT 'dn', id, code, tDate, cusId, beId FROM maindn
            UNION ALL SELECT 'siso', id, code, tDate, cusId, beId FROM maintar
            UNION ALL SELECT 'move', id, code, tDate, cusId, beId FROM mainmove
            UNION ALL SELECT 'consignCdn', id, code, tDate, cusId, beId FROM consignmaincdn) x ON x.t = s.sourceType AND x.id = s.sourceId
      LEFT JOIN cus c ON c.id = x.cusId
     WHERE x.beId = p_beId
     ORDER BY x.tDate, x.code;
    DROP TEMPORARY TABLE tmp_vds_src;
END$$

-- Unit price list with VAT (ZTrdgVatSalesEJB.wsGetUpList): for the products in p_proIds (',' list),
-- the last unit price per product and unit that the customer (p_isCus 1; sales orders) or vendor
-- (purchase orders) p_aiId got up to p_date, of business unit p_virDeptId when not 0, with its
-- pre-tax price, tax code and VAT rate (the line's).
CREATE OR REPLACE PROCEDURE getuplist_multi_ztrdgvat(IN p_beId BIGINT, IN p_uId BIGINT, IN p_isCus INT, IN p_aiId BIGINT,
                                                     IN p_proIds TEXT, IN p_date DATE, IN p_virDeptId BIGINT)
BEGIN
    SELECT x.proId, x.unitId, x.curId, x.up, x.preTaxUp, x.taxCodeId, x.vatPer, x.tDate, x.tranCode
      FROM (SELECT f.proId, f.unitId, m.curId, f.up, f.preTaxUp, f.taxCodeId, f.vatPer, m.tDate, m.code AS tranCode,
                   ROW_NUMBER() OVER (PARTITION BY f.proId, f.unitId ORDER BY m.tDate DESC, m.id DESC) AS rn
              FROM mainso m JOIN sot f ON f.hId = m.id
             WHERE p_isCus = 1 AND m.beId = p_beId AND m.cusId = p_aiId AND DATE(m.tDate) <= p_date
               AND (p_virDeptId = 0 OR m.virDeptId = p_virDeptId) AND FIND_IN_SET(f.proId, p_proIds)
            UNION ALL
            SELECT f.proId, f.unitId, m.curId, f.up, f.preTaxUp, f.taxCodeId, f.vatPer, m.tDate, m.code,
                   ROW_NUMBER() OVER (PARTITION BY f.proId, f.unitId ORDER BY m.tDate DESC, m.id DESC)
              FROM mainpo m JOIN pot f ON f.hId = m.id
             WHERE p_isCus = 0 AND m.beId = p_beId AND m.venId = p_aiId AND DATE(m.tDate) <= p_date
               AND (p_virDeptId = 0 OR m.virDeptId = p_virDeptId) AND FIND_IN_SET(f.proId, p_proIds)) x
     WHERE x.rn = 1
     ORDER BY x.proId, x.unitId;
END$$

-- Base unit cost with VAT (TradeVatUcUtil.getBaseUc): basicUc, the last pre-tax unit cost of the
-- product from arrival notes (p_ucOption 'an') or purchase invoices ('pi') dated up to p_tranDate,
-- per basic unit, in currency p_curId at rate p_rate (the document's amount times its rate over
-- p_rate), then per unit p_unitId.
CREATE OR REPLACE PROCEDURE getTradeVatBaseUc(IN p_beId BIGINT, IN p_proId BIGINT, IN p_unitId BIGINT, IN p_curId BIGINT,
                                              IN p_rate DECIMAL(24,8), IN p_tranDate DATE, IN p_ucOption VARCHAR(10))
BEGIN
    SELECT CAST(x.basicUc AS DECIMAL(24,8)) AS basicUc,
           CAST(x.basicUc * IFNULL((SELECT pr.ratioN / NULLIF(pr.ratioD, 0) FROM price pr
                                     WHERE pr.hId = p_proId AND pr.unitId = p_unitId LIMIT 1), 1) AS DECIMAL(24,8)) AS uc, x.tDate
      FROM (SELECT IF(f.preTaxUp != 0, f.preTaxUp, f.up) * IF(m.rate = 0, 1, m.rate) / IF(IFNULL(p_rate, 0) = 0, 1, p_rate)
                   / IFNULL((SELECT pr.ratioN / NULLIF(pr.ratioD, 0) FROM price pr WHERE pr.hId = f.proId AND pr.unitId = f.unitId LIMIT 1), 1) AS basicUc,
                   m.tDate, m.id
              FROM mainan m JOIN ant f ON f.hId = m.id
             WHERE p_ucOption = 'an' AND m.beId = p_beId AND f.proId = p_proId AND DATE(m.tDate) <= p_tranDate
            UNION ALL
            SELECT IF(f.preTaxUp != 0, f.preTaxUp, f.up) * IF(m.rate = 0, 1, m.rate) / IF(IFNULL(p_rate, 0) = 0, 1, p_rate)
                   / IFNULL((SELECT pr.ratioN / NULLIF(pr.ratioD, 0) FROM price pr WHERE pr.hId = f.proId AND pr.unitId = f.unitId LIMIT 1), 1),
                   m.tDate, m.id
              FROM maintap m JOIN apt f ON f.hId = m.id
             WHERE p_ucOption = 'pi' AND m.beId = p_beId AND f.proId = p_proId AND DATE(m.tDate) <= p_tranDate) x
     ORDER BY x.tDate DESC, x.id DESC LIMIT 1;
END$$

-- The print procedures of the report providers.
DELIMITER $$

-- Shared by the template prints: the rows of table p_table whose column p_idCol is among p_ids (ids
-- joined with ','), in that order, with udfId (the document's id), for rows with a unitId, unitCode (the
-- quantities' unit that the templates show: the unit of the product's unit row, price, that unitId names,
-- or the unit itself where the column names a unit, fk=unit) and, for rows with a lotNoId, expDate (the
-- lot's expiry date); an empty set when the module has no such table.
CREATE OR REPLACE PROCEDURE prt_doc_rows(IN p_table VARCHAR(64), IN p_idCol VARCHAR(20), IN p_ids TEXT)
BEGIN
    IF IFNULL(p_table, '') <> '' AND trdg_has_table(p_table) THEN
        CALL trdg_exec(CONCAT('SELECT x.*, x.', p_idCol, ' AS udfId', IF(trdg_col(p_table, 'x', 'unitId', '') = ''
            OR trdg_col(p_table, 'x', 'unitCode', '') <> '', '', CONCAT(', IFNULL((SELECT u.code FROM ', IF(EXISTS(SELECT 1 FROM information_schema.columns
            WHERE table_schema = DATABASE() AND table_name = p_table AND column_name = 'unitId' AND column_comment LIKE '%fk=unit%'),
            'unit u WHERE u.id = x.unitId', 'price p JOIN unit u ON u.id = p.unitId WHERE p.id = x.unitId'), '), '''') AS unitCode')),
            IF(trdg_col(p_table, 'x', 'lotNoId', '') = '' OR trdg_col(p_table, 'x', 'expDate', '') <> '', '',
            ', (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate'),
            ' FROM `', p_table, '` x WHERE FIND_IN_SET(x.', p_idCol, ', ',
            QUOTE(p_ids), ') ORDER BY FIND_IN_SET(x.', p_idCol, ', ', QUOTE(p_ids), ')', IF(trdg_col(p_table, 'x', 'itemNo', '') = '', '', ', x.itemNo')));
    ELSE
        SELECT 0 AS udfId, 0 AS id FROM DUAL WHERE 1 = 0;
    END IF;
END$$

-- Shared by the template prints: the rows of table p_ref (by p_refCol, 'id' or 'hId') that column
-- p_col of the documents' rows (p_table by p_idCol among p_ids) names; none when p_table lacks it.
CREATE OR REPLACE PROCEDURE prt_doc_refs(IN p_ref VARCHAR(64), IN p_refCol VARCHAR(20), IN p_table VARCHAR(64), IN p_col VARCHAR(64),
    IN p_idCol VARCHAR(20), IN p_ids TEXT)
BEGIN
    CALL trdg_exec(CONCAT('SELECT r.* FROM `', p_ref, '` r WHERE ',
        IF(IFNULL(p_table, '') <> '' AND trdg_col(p_table, 'x', p_col, '') <> '',
           CONCAT('r.', p_refCol, ' IN (SELECT x.`', p_col, '` FROM `', p_table, '` x WHERE FIND_IN_SET(x.', p_idCol, ', ', QUOTE(p_ids), '))'),
           '1 = 0')));
END$$

-- Shared by the template prints: the user who made (p_col createUid) or last approved
-- (lastApproveUid) each document of p_main among p_ids: udfId, id, code, email.
CREATE OR REPLACE PROCEDURE prt_doc_user(IN p_main VARCHAR(64), IN p_col VARCHAR(64), IN p_ids TEXT)
BEGIN
    CALL trdg_exec(CONCAT('SELECT m.id AS udfId, u.id, u.code, u.email FROM `', p_main, '` m JOIN user u ON u.id = ',
        trdg_col(p_main, 'm', p_col, '-1'), ' WHERE FIND_IN_SET(m.id, ', QUOTE(p_ids), ')'));
END$$

-- Finance document print on the module's own template (FinanceTemplateProvider): documents ids of
-- module p_module, p_tables its tables "(`tableType`,`tableName`) values ('main',..),('t',..)". Result
-- sets: main, t (rows with udfId, the document), cur, dept (cnDeptId), staff, doctype, virdept, chacc
-- (the lines' accounts), siguser (who made it), apvuser (who approved it last).
CREATE OR REPLACE PROCEDURE prtfinancetemplate(IN ids TEXT, IN p_module VARCHAR(50), IN p_tables LONGTEXT)
BEGIN
    DECLARE v_main, v_t VARCHAR(64) DEFAULT '';
    CALL trdg_rows_tmp('tmp_prt_tab', 'tableType VARCHAR(20), tableName VARCHAR(64)', trdg_unquote(p_tables));
    SELECT IFNULL(MAX(IF(tableType = 'main', tableName, NULL)), ''), IFNULL(MAX(IF(tableType = 't', tableName, NULL)), '')
      INTO v_main, v_t FROM tmp_prt_tab;
    DROP TEMPORARY TABLE tmp_prt_tab;
    CALL prt_doc_rows(v_main, 'id', ids);
    CALL prt_doc_rows(v_t, 'hId', ids);
    CALL prt_doc_refs('cur', 'id', v_main, 'curId', 'id', ids);
    CALL prt_doc_refs('dept', 'id', v_main, 'cnDeptId', 'id', ids);
    CALL prt_doc_refs('staff', 'id', v_main, 'staffId', 'id', ids);
    CALL prt_doc_refs('doctype', 'id', v_main, 'doctypeId', 'id', ids);
    CALL prt_doc_refs('virdept', 'id', v_main, 'virDeptId', 'id', ids);
    CALL prt_doc_refs('chacc', 'id', v_t, 'accId', 'hId', ids);
    CALL prt_doc_user(v_main, 'createUid', ids);
    CALL prt_doc_user(v_main, 'lastApproveUid', ids);
END$$

-- Trading document print on the module's own template (InventoryTemplateProvider): documents ids of
-- module p_module, p_tables its tables "(`tableType`,`tableName`) values ('main',..),('t',..),
-- ('tlot',..),('disc',..)" (quotes doubled once more). Result sets: main, t, tlot, disc (rows with
-- udfId, the document), cur, dept (cnDeptId), staff, loc, doctype, virdept, cus, ven, pro, proco
-- and prophoto of the lines' products, price (their units' ratios), chacc (the discounts'
-- accounts), siguser (who made it), apvuser (who approved it last).
CREATE OR REPLACE PROCEDURE prtinventorytemplate(IN ids TEXT, IN p_module VARCHAR(50), IN p_tables LONGTEXT)
BEGIN
    DECLARE v_main, v_t, v_lot, v_disc VARCHAR(64) DEFAULT '';
    CALL trdg_rows_tmp('tmp_prt_tab', 'tableType VARCHAR(20), tableName VARCHAR(64)', trdg_unquote(p_tables));
    SELECT IFNULL(MAX(IF(tableType = 'main', tableName, NULL)), ''), IFNULL(MAX(IF(tableType = 't', tableName, NULL)), ''),
           IFNULL(MAX(IF(tableType = 'tlot', tableName, NULL)), ''), IFNULL(MAX(IF(tableType = 'disc', tableName, NULL)), '')
      INTO v_main, v_t, v_lot, v_disc FROM tmp_prt_tab;
    DROP TEMPORARY TABLE tmp_prt_tab;
    CALL prt_doc_rows(v_main, 'id', ids);
    CALL prt_doc_rows(v_t, 'hId', ids);
    CALL prt_doc_rows(v_lot, 'hId', ids);
    CALL prt_doc_rows(v_disc, 'hId', ids);
    CALL prt_doc_refs('cur', 'id', v_main, 'curId', 'id', ids);
    CALL prt_doc_refs('dept', 'id', v_main, 'cnDeptId', 'id', ids);
    CALL prt_doc_refs('staff', 'id', v_main, 'staffId', 'id', ids);
    CALL prt_doc_refs('loc', 'id', v_main, 'locId', 'id', ids);
    CALL prt_doc_refs('doctype', 'id', v_main, 'doctypeId', 'id', ids);
    CALL prt_doc_refs('virdept', 'id', v_main, 'virDeptId', 'id', ids);
    CALL prt_doc_refs('cus', 'id', v_main, 'cusId', 'id', ids);
    CALL prt_doc_refs('ven', 'id', v_main, 'venId', 'id', ids);
    CALL prt_doc_refs('pro', 'id', v_t, 'proId', 'hId', ids);
    CALL prt_doc_refs('proco', 'hId', v_t, 'proId', 'hId', ids);
    CALL prt_doc_refs('prophoto', 'hId', v_t, 'proId', 'hId', ids);
    CALL prt_doc_refs('price', 'hId', v_t, 'proId', 'hId', ids);
    CALL prt_doc_refs('chacc', 'id', v_disc, 'accId', 'hId', ids);
    CALL prt_doc_user(v_main, 'createUid', ids);
    CALL prt_doc_user(v_main, 'lastApproveUid', ids);
END$$

-- Bank reconciliation (BankRecProvider): account p_accId in currency p_curId as at p_tDate; p_tIds /
-- p_exttIds are the SELECTs of the voucher lines (t) and extra voucher lines (extt) to list, p_balTIds
-- / p_balExttIds those of every line up to p_tDate ('' = none). Lines of voided vouchers (expired) count nowhere. 1) chacc: the account (id, code,
-- accDesc, curId, curCode, curSym, domCurCode, domCurSym, tDate) with bookBal (its lines' balance,
-- debit +, in the currency), unreconDr / unreconCr (the debits and credits not reconciled as at
-- p_tDate), adjAmt (the bank transactions of the account not reconciled then) and bankBal, the
-- statement balance they give (bookBal - unreconDr + unreconCr + adjAmt); 2) t: the listed lines:
-- accId, jlType ('jl' / 'extjl'), id, tDate, code, chequeNo, particular, payee, drAmt, crAmt, amt
-- (debit +), reconciled, reconDate; 3) adjustment: those bank transaction lines (acbanktrant of the
-- account's acmainbanktran, up to p_tDate): mainAccId, id, tDate, code, accId, amt, domAmt (debit +),
-- reconciled, reconDate; 4) reconciled and 5) nonreconciled: the listed lines reconciled by p_tDate
-- and those not.
CREATE OR REPLACE PROCEDURE prtbankrec(IN p_beId BIGINT, IN p_curId BIGINT, IN p_accId BIGINT, IN p_tDate VARCHAR(30),
    IN p_tIds LONGTEXT, IN p_exttIds LONGTEXT, IN p_balTIds LONGTEXT, IN p_balExttIds LONGTEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_brec;
    CREATE TEMPORARY TABLE tmp_brec (listed INT, accId BIGINT, jlType VARCHAR(10), id BIGINT, tDate DATETIME, code VARCHAR(255),
        chequeNo VARCHAR(255), particular TEXT, payee VARCHAR(255), c_d INT, amt DECIMAL(24,8), reconciled INT, reconDate DATETIME);
    IF IFNULL(p_balTIds, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_brec SELECT 0, x.accId, ''jl'', x.id, x.tDate, m.code, x.chequeNo, x.particular, x.payee,',
            ' x.c_d, x.amt, IFNULL(x.reconciled, 0), x.reconDate FROM t x JOIN maint m ON m.id = x.hId WHERE m.expired = 0 AND x.id IN (', p_balTIds, ')'));
    END IF;
    IF IFNULL(p_balExttIds, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_brec SELECT 0, x.accId, ''extjl'', x.id, x.tDate, m.code, x.chequeNo, x.particular, x.payee,',
            ' x.c_d, x.amt, IFNULL(x.reconciled, 0), x.reconDate FROM extt x JOIN extmaint m ON m.id = x.hId WHERE m.expired = 0 AND x.id IN (', p_balExttIds, ')'));
    END IF;
    IF IFNULL(p_tIds, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_brec SELECT 1, x.accId, ''jl'', x.id, x.tDate, m.code, x.chequeNo, x.particular, x.payee,',
            ' x.c_d, x.amt, IFNULL(x.reconciled, 0), x.reconDate FROM t x JOIN maint m ON m.id = x.hId WHERE m.expired = 0 AND x.id IN (', p_tIds, ')'));
    END IF;
    IF IFNULL(p_exttIds, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_brec SELECT 1, x.accId, ''extjl'', x.id, x.tDate, m.code, x.chequeNo, x.particular, x.payee,',
            ' x.c_d, x.amt, IFNULL(x.reconciled, 0), x.reconDate FROM extt x JOIN extmaint m ON m.id = x.hId WHERE m.expired = 0 AND x.id IN (', p_exttIds, ')'));
    END IF;
    DROP TEMPORARY TABLE IF EXISTS tmp_brec_adj;
    CREATE TEMPORARY TABLE tmp_brec_adj AS
    SELECT h.accId AS mainAccId, x.id, x.tDate, h.code, x.accId, -x.amt * x.c_d AS amt, -x.domAmt * x.c_d AS domAmt, IFNULL(x.reconciled, 0) AS reconciled, x.reconDate
      FROM acbanktrant x JOIN acmainbanktran h ON h.id = x.hId
     WHERE h.beId = p_beId AND h.accId = p_accId AND (p_curId = 0 OR x.curId = p_curId) AND DATE(x.tDate) <= DATE(p_tDate)
       AND (IFNULL(x.reconciled, 0) = 0 OR DATE(x.reconDate) > DATE(p_tDate));
    SELECT a.id, a.code, a.`desc` AS accDesc, a.i18nField, c.id AS curId, IFNULL(c.code, '') AS curCode, IFNULL(c.sym, '') AS curSym,
           IFNULL(dc.code, '') AS domCurCode, IFNULL(dc.sym, '') AS domCurSym, DATE(p_tDate) AS tDate,
           b.bookBal, b.unreconDr, b.unreconCr, j.adjAmt, b.bookBal - b.unreconDr + b.unreconCr + j.adjAmt AS bankBal
      FROM chacc a
      LEFT JOIN cur c ON c.id = p_curId
      LEFT JOIN cur dc ON dc.id = (SELECT domCurId FROM befile WHERE beId = p_beId LIMIT 1)
      JOIN (SELECT IFNULL(SUM(-amt * c_d), 0) AS bookBal,
                   IFNULL(SUM(IF(c_d = -1 AND (reconciled = 0 OR DATE(reconDate) > DATE(p_tDate)), amt, 0)), 0) AS unreconDr,
                   IFNULL(SUM(IF(c_d = 1 AND (reconciled = 0 OR DATE(reconDate) > DATE(p_tDate)), amt, 0)), 0) AS unreconCr
              FROM tmp_brec WHERE listed = 0) b
      JOIN (SELECT IFNULL(SUM(amt), 0) AS adjAmt FROM tmp_brec_adj) j
     WHERE a.id = p_accId;
    SELECT p_accId AS accId, jlType, id, tDate, code, chequeNo, particular, payee, IF(c_d = -1, amt, 0) AS drAmt,
           IF(c_d = 1, amt, 0) AS crAmt, -amt * c_d AS amt, reconciled, reconDate
      FROM tmp_brec WHERE listed = 1 ORDER BY tDate, code, id;
    SELECT * FROM tmp_brec_adj ORDER BY tDate, code, id;
    SELECT p_accId AS accId, jlType, id, tDate, code, chequeNo, particular, payee, IF(c_d = -1, amt, 0) AS drAmt,
           IF(c_d = 1, amt, 0) AS crAmt, -amt * c_d AS amt, reconciled, reconDate
      FROM tmp_brec WHERE listed = 1 AND reconciled = 1 AND DATE(reconDate) <= DATE(p_tDate) ORDER BY reconDate, tDate, code;
    SELECT p_accId AS accId, jlType, id, tDate, code, chequeNo, particular, payee, IF(c_d = -1, amt, 0) AS drAmt,
           IF(c_d = 1, amt, 0) AS crAmt, -amt * c_d AS amt, reconciled, reconDate
      FROM tmp_brec WHERE listed = 1 AND (reconciled = 0 OR DATE(reconDate) > DATE(p_tDate)) ORDER BY tDate, code;
    DROP TEMPORARY TABLE tmp_brec;
    DROP TEMPORARY TABLE tmp_brec_adj;
END$$

-- The rate of report currency p_repCurId to the entity's domestic one on p_date (its approved
-- closing rate, else opening rate); 1 for the domestic currency or without a rate.
CREATE OR REPLACE FUNCTION prt_rep_rate(p_beId BIGINT, p_repCurId BIGINT, p_date VARCHAR(30)) RETURNS DECIMAL(24,8) READS SQL DATA
BEGIN
    DECLARE v_dom BIGINT DEFAULT IFNULL((SELECT domCurId FROM befile WHERE beId = p_beId LIMIT 1), 0);
    IF IFNULL(p_repCurId, 0) <= 0 OR p_repCurId = v_dom THEN
        RETURN 1;
    END IF;
    RETURN IFNULL((SELECT NULLIF(IFNULL(NULLIF(a.closeRate, 0), a.openRate), 0) FROM v_curt a JOIN drate d ON d.id = a.hId AND d.status = 'Y'
                    WHERE a.id = p_repCurId AND a.domCurId = v_dom
                      AND DATE(p_date) BETWEEN DATE(a.startDate) AND DATE(IFNULL(a.endDate, '9999-12-31'))
                    ORDER BY a.startDate DESC LIMIT 1), 1);
END$$

-- The condition " AND DATE(tDate) BETWEEN p_sDate AND p_eDate" on the lines of table p_table (none when it has
-- no tDate): the statements' searches select the lines of their filter, the range is the procedure's.
CREATE OR REPLACE FUNCTION prt_rep_range(p_table VARCHAR(64), p_sDate VARCHAR(30), p_eDate VARCHAR(30)) RETURNS VARCHAR(200) READS SQL DATA
BEGIN
    RETURN IF(trdg_col(p_table, 'x', 'tDate', '') = '', '',
              CONCAT(' AND DATE(tDate) BETWEEN DATE(', QUOTE(p_sDate), ') AND DATE(', QUOTE(p_eDate), ')'));
END$$

-- The date of the stored balances (gpt, kind p_cmp of tmp_rep_amt) that a statement's range from p_sDate takes in place of
-- the voucher lines up to it: their last date in the range, when the entity has no approved voucher before the range (a
-- stored balance holds everything up to its date); else none, and the lines alone count.
CREATE OR REPLACE FUNCTION prt_rep_gpt_date(p_beId BIGINT, p_beIds TEXT, p_sDate VARCHAR(30), p_cmp INT) RETURNS DATE READS SQL DATA
BEGIN
    IF EXISTS (SELECT 1 FROM maint m WHERE (m.beId = p_beId OR FIND_IN_SET(m.beId, p_beIds)) AND m.status = 'Y' AND m.expired = 0
                  AND DATE(m.tDate) < DATE(p_sDate)) THEN
        RETURN NULL;
    END IF;
    RETURN (SELECT MAX(tDate) FROM tmp_rep_amt WHERE cmp = p_cmp);
END$$

-- The condition on the lines of table p_table that a statement counts: of vouchers not voided ('t'), and after the
-- stored balances' date p_gptDate (none: all).
CREATE OR REPLACE FUNCTION prt_rep_lines(p_table VARCHAR(64), p_gptDate DATE) RETURNS VARCHAR(200) READS SQL DATA
BEGIN
    RETURN CONCAT(IF(p_table = 't', ' AND hId IN (SELECT id FROM maint WHERE expired = 0)', ''),
                  IF(p_gptDate IS NULL, '', CONCAT(' AND DATE(tDate) > DATE(', QUOTE(p_gptDate), ')')));
END$$

-- Financial statement (AcRepProvider; p_reportType 'acRepcash' is the cash flow statement) on
-- template p_acreptemId for p_sDate..p_eDate and the compared p_sDate2..p_eDate2: p_footerIds /
-- p_footer2Ids are the SELECTs of the lines (table p_dataSource / p_dataSource2: 't' vouchers, voided ones left out, 'b' budgets) whose
-- dates in each range count, p_gptIds / p_gpt2Ids those of the stored period balances (gpt) that stand for the lines up to
-- their date (prt_rep_gpt_date); amounts in the
-- report currency p_repCurId at its closing rate on the range's end (an account's rate of extra report p_acrepextId /
-- p_acrepextId2 where it gives one), each line at its own date's rate where the rate source of its account
-- (p_avgRateSource for an income statement nature's, else p_closeRateSource) is 'tDateRate'. 1) acrep: the template (acmainreptem, acmainrepcash for cash flow) with
-- isAbs, amtType, curId, curCode, curDesc, curSym, decimal (the amounts' decimals, 2, that the Excel print rounds to); 2) acrept: per account with amounts, hId, accId,
-- accCode, desc, accDesc, i18nField, its nature (accNatureId, or cashNatureId for cash flow), dramt,
-- cramt, amt (debit - credit) and dramt2, cramt2, amt2 of the compared range; 3) the template's
-- nature lines (acreptemt, acrepcasht for cash flow) and 4) its formula lines (acreptemudf /
-- acrepcashudf), with every column the provider reads; 5) chacc: the template chart's accounts
-- (accId, accCode, desc, accDesc, i18nField, accLvl, upLvlAccId, topUpLvlAccId, groupAcc, direction, the
-- nature); 6) for cash flow, the titles (acrepcashtitle).
CREATE OR REPLACE PROCEDURE prtacrep5(IN p_beId BIGINT, IN p_beIds TEXT, IN p_reportType VARCHAR(50), IN p_acreptemId BIGINT,
    IN p_sDate VARCHAR(30), IN p_eDate VARCHAR(30), IN p_sDate2 VARCHAR(30), IN p_eDate2 VARCHAR(30), IN p_dataSource VARCHAR(64),
    IN p_dataSource2 VARCHAR(64), IN p_repCurId BIGINT, IN p_footerIds LONGTEXT, IN p_footer2Ids LONGTEXT, IN p_gptIds LONGTEXT,
    IN p_gpt2Ids LONGTEXT, IN p_acrepextId BIGINT, IN p_acrepextId2 BIGINT, IN p_multiPeriod INT, IN p_closeRateSource VARCHAR(50),
    IN p_avgRateSource VARCHAR(50))
BEGIN
    DECLARE v_cash INT DEFAULT IF(p_reportType = 'acRepcash', 1, 0);
    DECLARE v_nat VARCHAR(20) DEFAULT IF(p_reportType = 'acRepcash', 'cashNatureId', 'accNatureId');
    DECLARE v_tem VARCHAR(20) DEFAULT IF(p_reportType = 'acRepcash', 'acrepcasht', 'acreptemt');
    DECLARE v_udf VARCHAR(20) DEFAULT IF(p_reportType = 'acRepcash', 'acrepcashudf', 'acreptemudf');
    DECLARE v_coaSetId BIGINT DEFAULT IFNULL(IF(p_reportType = 'acRepcash', (SELECT coaSetId FROM acmainrepcash WHERE id = p_acreptemId),
        (SELECT coaSetId FROM acmainreptem WHERE id = p_acreptemId)), 0);
    DECLARE v_main VARCHAR(20) DEFAULT IF(p_reportType = 'acRepcash', 'acmainrepcash', 'acmainreptem');
    DECLARE v_curId BIGINT DEFAULT IF(IFNULL(p_repCurId, 0) > 0, p_repCurId, IFNULL((SELECT domCurId FROM befile WHERE beId = p_beId LIMIT 1), 0));
    DECLARE v_rate DECIMAL(24,8) DEFAULT prt_rep_rate(p_beId, p_repCurId, p_eDate);
    DECLARE v_rate2 DECIMAL(24,8) DEFAULT prt_rep_rate(p_beId, p_repCurId, p_eDate2);
    -- an account that the extra report (p_acrepextId, p_acrepextId2 for the compared range) gives a rate (acrepextrate.rate2,
    -- as at its end) converts by it
    DECLARE v_tr TEXT DEFAULT CONCAT('IF(IF(EXISTS(SELECT 1 FROM chacc a JOIN accnatureconfigt n ON n.id = a.accNatureId AND n.incomeStatement = 1',
        ' WHERE a.id = x.accId), ', QUOTE(IFNULL(p_avgRateSource, '')), ', ', QUOTE(IFNULL(p_closeRateSource, '')), ') = ''tDateRate'', prt_rep_rate(',
        p_beId, ', ', IFNULL(p_repCurId, 0), ', x.tDate), ');
    DECLARE v_r TEXT DEFAULT CONCAT('IFNULL((SELECT MAX(e.rate2) FROM acrepextrate e WHERE e.hId = ', IFNULL(p_acrepextId, 0),
        ' AND e.accId = x.accId AND e.rate2 > 0), ', v_tr, v_rate, '))');
    DECLARE v_r2 TEXT DEFAULT CONCAT('IFNULL((SELECT MAX(e.rate2) FROM acrepextrate e WHERE e.hId = ', IFNULL(p_acrepextId2, 0),
        ' AND e.accId = x.accId AND e.rate2 > 0), ', v_tr, v_rate2, '))');
    DECLARE v_gpt, v_gpt2 DATE;
    -- a budget's statement ('b') reads the budgets' lines
    SET p_dataSource = IF(p_dataSource = 'b', 'acbudt', p_dataSource), p_dataSource2 = IF(p_dataSource2 = 'b', 'acbudt', p_dataSource2);
    DROP TEMPORARY TABLE IF EXISTS tmp_rep_amt;
    CREATE TEMPORARY TABLE tmp_rep_amt (cmp INT, accId BIGINT, c_d INT, domAmt DECIMAL(24,8), tDate DATE);
    IF IFNULL(p_gptIds, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_rep_amt SELECT 2, accId, c_d, domAmt, DATE(tDate) FROM gpt WHERE id IN (', p_gptIds, ')', prt_rep_range('gpt', p_sDate, p_eDate)));
    END IF;
    IF IFNULL(p_gpt2Ids, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_rep_amt SELECT 3, accId, c_d, domAmt, DATE(tDate) FROM gpt WHERE id IN (', p_gpt2Ids, ')', prt_rep_range('gpt', p_sDate2, p_eDate2)));
    END IF;
    SET v_gpt = prt_rep_gpt_date(p_beId, p_beIds, p_sDate, 2);
    SET v_gpt2 = prt_rep_gpt_date(p_beId, p_beIds, p_sDate2, 3);
    DELETE FROM tmp_rep_amt WHERE (cmp = 2 AND NOT tDate <=> v_gpt) OR (cmp = 3 AND NOT tDate <=> v_gpt2);
    UPDATE tmp_rep_amt SET cmp = cmp - 2;
    IF IFNULL(p_footerIds, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_rep_amt SELECT 0, accId, c_d, domAmt, DATE(tDate) FROM `', REPLACE(IF(IFNULL(p_dataSource, '') = '', 't',
            p_dataSource), '`', ''), '` WHERE id IN (', p_footerIds, ')', prt_rep_range(IF(IFNULL(p_dataSource, '') = '', 't', p_dataSource), p_sDate, p_eDate),
            prt_rep_lines(IF(IFNULL(p_dataSource, '') = '', 't', p_dataSource), v_gpt)));
    END IF;
    IF IFNULL(p_footer2Ids, '') <> '' THEN
        CALL trdg_exec(CONCAT('INSERT INTO tmp_rep_amt SELECT 1, accId, c_d, domAmt, DATE(tDate) FROM `', REPLACE(IF(IFNULL(p_dataSource2, '') = '', 't',
            p_dataSource2), '`', ''), '` WHERE id IN (', p_footer2Ids, ')', prt_rep_range(IF(IFNULL(p_dataSource2, '') = '', 't', p_dataSource2), p_sDate2, p_eDate2),
            prt_rep_lines(IF(IFNULL(p_dataSource2, '') = '', 't', p_dataSource2), v_gpt2)));
    END IF;
    CALL trdg_exec(CONCAT('SELECT m.id, m.coaSetId, m.beId, IFNULL(', trdg_col(v_main, 'm', 'isAbs', '0'), ', 0) AS isAbs, ', trdg_col(v_main, 'm', 'amtType', ''''''),
        ' AS amtType, ', v_curId, ' AS curId, IFNULL(c.code, '''') AS curCode, IFNULL(c.`desc`, '''') AS curDesc, IFNULL(c.sym, '''') AS curSym, 2 AS `decimal`',
        ' FROM ', v_main, ' m LEFT JOIN cur c ON c.id = ', v_curId, ' WHERE m.id = ', p_acreptemId));
    -- several periods (p_multiPeriod): every account of the template's chart, whose rows take the later periods' amounts
    IF p_multiPeriod = 1 THEN
        INSERT INTO tmp_rep_amt SELECT 0, id, 0, 0, NULL FROM chacc WHERE coaSetId = v_coaSetId;
    END IF;
    CALL trdg_exec(CONCAT('SELECT ', p_acreptemId, ' AS hId, a.id AS accId, a.code AS accCode, a.`desc`, a.`desc` AS accDesc, a.i18nField, ',
        trdg_col('chacc', 'a', v_nat, '0'), ' AS ', v_nat, ', x.dramt, x.cramt, x.dramt - x.cramt AS amt, x.dramt2, x.cramt2,',
        ' x.dramt2 - x.cramt2 AS amt2',
        ' FROM (SELECT accId, ROUND(SUM(IF(cmp = 0 AND c_d = -1, domAmt / ', v_r, ', 0)), 8) AS dramt,',
        ' ROUND(SUM(IF(cmp = 0 AND c_d = 1, domAmt / ', v_r, ', 0)), 8) AS cramt,',
        ' ROUND(SUM(IF(cmp = 1 AND c_d = -1, domAmt / ', v_r2, ', 0)), 8) AS dramt2,',
        ' ROUND(SUM(IF(cmp = 1 AND c_d = 1, domAmt / ', v_r2, ', 0)), 8) AS cramt2 FROM tmp_rep_amt x GROUP BY accId) x',
        ' JOIN chacc a ON a.id = x.accId ORDER BY a.code'));
    CALL trdg_exec(CONCAT('SELECT t.id, t.hId, t.itemNo, ', trdg_col(v_tem, 't', v_nat, '0'), ' AS ', v_nat, ', ',
        trdg_col(v_tem, 't', IF(v_cash = 1, 'cashNatureTitle', 'accNatureTitle'), trdg_col(v_tem, 't', IF(v_cash = 1, 'cashNatureDesc', 'accNatureDesc'), '''''')),
        ' AS ', IF(v_cash = 1, 'cashNatureTitle', 'accNatureTitle'), ', ', trdg_col(v_tem, 't', 'accLvl', '''low'''), ' AS accLvl, ',
        trdg_col(v_tem, 't', 'crp', '0'), ' AS crp, ', trdg_col(v_tem, 't', 'direction', '''debit'''), ' AS direction, ',
        trdg_col(v_tem, 't', 'accAlignment', ''''''), ' AS accAlignment, ', trdg_col(v_tem, 't', 'subttlRequired', '0'), ' AS subttlRequired, ',
        trdg_col(v_tem, 't', 'subttlLine', ''''''), ' AS subttlLine, ', trdg_col(v_tem, 't', 'subttlTitle', ''''''), ' AS subttlTitle, ',
        trdg_col(v_tem, 't', 'pAccPosition', ''''''), ' AS pAccPosition, ',
        trdg_col(v_tem, 't', 'i18nField', 'NULL'), ' AS i18nField FROM ', v_tem, ' t WHERE t.hId = ', p_acreptemId,
        ' ORDER BY ', trdg_col(v_tem, 't', 'priority', '0'), ', t.itemNo, t.id'));
    CALL trdg_exec(CONCAT('SELECT u.id, u.hId, u.itemNo, u.code, ', trdg_col(v_udf, 'u', 'title', ''''''), ' AS title, ',
        trdg_col(v_udf, 'u', 'line', ''''''), ' AS line, ', trdg_col(v_udf, 'u', 'position', ''''''), ' AS position, ',
        trdg_col(v_udf, 'u', 'formula', ''''''), ' AS formula, ', trdg_col(v_udf, 'u', 'crp', '0'), ' AS crp, ',
        trdg_col(v_udf, 'u', 'bold', '0'), ' AS bold, ', trdg_col(v_udf, 'u', 'showPl', '0'), ' AS showPl, ',
        trdg_col(v_udf, 'u', 'showProfit', '0'), ' AS showProfit, ', trdg_col(v_udf, 'u', 'showCashAtBegin', '0'), ' AS showCashAtBegin, ',
        trdg_col(v_udf, 'u', 'showCashAtEnd', '0'), ' AS showCashAtEnd, ', trdg_col(v_udf, 'u', 'reptemId', '0'), ' AS reptemId, ',
        trdg_col(v_udf, 'u', 'reptemProfitId', '0'), ' AS reptemProfitId, ', trdg_col(v_udf, 'u', 'i18nField', 'NULL'), ' AS i18nField',
        ' FROM ', v_udf, ' u WHERE u.hId = ', p_acreptemId, ' ORDER BY u.itemNo, u.id'));
    CALL trdg_exec(CONCAT('SELECT a.id AS accId, a.code AS accCode, a.code, a.`desc`, a.`desc` AS accDesc, a.i18nField, IFNULL(a.accLvl, 1) AS accLvl,',
        ' IFNULL(a.upLvlAccId, 0) AS upLvlAccId, IFNULL(a.topUpLvlAccId, 0) AS topUpLvlAccId, IFNULL(a.groupAcc, 0) AS groupAcc,',
        ' IFNULL(a.direction, '''') AS direction, ', trdg_col('chacc', 'a', v_nat, '0'), ' AS ', v_nat,
        ' FROM chacc a WHERE a.coaSetId = ', v_coaSetId, ' ORDER BY a.code'));
    IF v_cash = 1 THEN
        CALL trdg_exec(CONCAT('SELECT c.id, c.hId, c.itemNo, c.code, c.position, ', trdg_col('acrepcashtitle', 'c', 'title', 'c.code'),
            ' AS title, ', trdg_col('acrepcashtitle', 'c', 'bold', '0'), ' AS bold, ', trdg_col('acrepcashtitle', 'c', 'i18nField', 'NULL'),
            ' AS i18nField FROM acrepcashtitle c WHERE c.hId = ', p_acreptemId, ' ORDER BY c.itemNo, c.id'));
    END IF;
    DROP TEMPORARY TABLE tmp_rep_amt;
END$$

-- Report of account classes (AcRepcnProvider) on class report p_acRepcnId: p_ranges is the amount
-- columns' date ranges "(`sDate`,`eDate`) values (..)", p_balanceDate the date of the stored period
-- balances (gpt) that stand for the vouchers up to it. 1) acrepcn: the report; 2) acrepcnt: its rows
-- (hId, footerKey, groupFieldId, groupFieldTable 'chacc', or 'accnatureconfigt' for a report grouped by
-- accNatureId, groupField (the group's description), i18nField, alignment, crp, showRow); 3) acrepcnacct: the rows' accounts (hId,
-- footerKey, accId, amtType 'dr'/'cr'/net, operator); 4) acrepcnudf: its formula rows; 5) t: the
-- amounts of those accounts up to the last range's end: the balances stored on p_balanceDate and the
-- approved voucher lines after it (voided ones left out), or all of them when no balance is stored on that date (accId, c_d, tDate, domAmt); 6) acrepcnacctSubAcc: each row
-- account (showAccId) with itself and every account under it (accId); 7) chacc: the chart's accounts.
CREATE OR REPLACE PROCEDURE prtacrepcn(IN p_beId BIGINT, IN p_reportType VARCHAR(50), IN p_acRepcnId BIGINT, IN p_balanceDate VARCHAR(30),
    IN p_ranges LONGTEXT)
BEGIN
    DECLARE v_coaSetId BIGINT DEFAULT IFNULL((SELECT coaSetId FROM acmainrepcn WHERE id = p_acRepcnId), 0);
    DECLARE v_groupTable VARCHAR(30) DEFAULT IF((SELECT groupField FROM acmainrepcn WHERE id = p_acRepcnId) = 'accNatureId',
        'accnatureconfigt', 'chacc');
    DECLARE v_to DATE;
    CALL trdg_rows_tmp('tmp_repcn_rng', 'sDate DATETIME, eDate DATETIME', trdg_unquote(p_ranges));
    SET v_to = IFNULL((SELECT MAX(DATE(eDate)) FROM tmp_repcn_rng), '9999-12-31');
    DROP TEMPORARY TABLE tmp_repcn_rng;
    SELECT m.*, 1 AS leftRowNo, 1 AS rightRowNo FROM acmainrepcn m WHERE m.id = p_acRepcnId;
    CALL trdg_exec(CONCAT('SELECT t.id, t.hId, t.footerKey, t.groupFieldId, t.groupFieldCode, ''', v_groupTable, ''' AS groupFieldTable,',
        ' IFNULL(a.`desc`, '''') AS groupField, a.i18nField, IFNULL(NULLIF(t.alignment, ''''), ''left'') AS alignment, ',
        trdg_col('acrepcnt', 't', 'crp', '0'), ' AS crp, IFNULL(t.showRow, 0) AS showRow, t.priority',
        ' FROM acrepcnt t LEFT JOIN ', v_groupTable, ' a ON a.id = t.groupFieldId WHERE t.hId = ', p_acRepcnId, ' ORDER BY t.priority, t.id'));
    SELECT x.id, x.hId, x.footerKey, x.accId, IFNULL(x.amtType, '') AS amtType, IFNULL(x.operator, '+') AS operator
      FROM acrepcnacct x WHERE x.hId = p_acRepcnId ORDER BY x.id;
    CALL trdg_exec(CONCAT('SELECT u.* FROM acrepcnudf u', IF(trdg_col('acrepcnudf', 'u', 'hId', '') = '', '', CONCAT(' WHERE u.hId = ', p_acRepcnId)),
        ' ORDER BY u.id'));
    DROP TEMPORARY TABLE IF EXISTS tmp_repcn_acc;
    CREATE TEMPORARY TABLE tmp_repcn_acc AS
    WITH RECURSIVE sub AS (SELECT DISTINCT x.accId AS showAccId, x.accId FROM acrepcnacct x WHERE x.hId = p_acRepcnId
                           UNION SELECT s.showAccId, a.id FROM sub s JOIN chacc a ON a.upLvlAccId = s.accId AND a.id <> s.accId)
    SELECT showAccId, accId FROM sub;
    SELECT g.accId, g.c_d, DATE(g.tDate) AS tDate, g.domAmt
      FROM gpt g
     WHERE g.beId = p_beId AND DATE(g.tDate) = DATE(p_balanceDate) AND g.accId IN (SELECT accId FROM tmp_repcn_acc)
    UNION ALL
    SELECT t.accId, t.c_d, DATE(m.tDate), t.domAmt
      FROM t JOIN maint m ON m.id = t.hId
     WHERE m.beId = p_beId AND m.status = 'Y' AND IFNULL(m.expired, 0) = 0 AND DATE(m.tDate) <= v_to
       AND (DATE(m.tDate) > DATE(p_balanceDate) OR NOT EXISTS (SELECT 1 FROM gpt g WHERE g.beId = p_beId AND DATE(g.tDate) = DATE(p_balanceDate)))
       AND t.accId IN (SELECT accId FROM tmp_repcn_acc);
    SELECT showAccId, accId FROM tmp_repcn_acc ORDER BY showAccId, accId;
    SELECT a.id AS accId, a.code, a.`desc`, a.i18nField, a.accLvl, a.upLvlAccId, a.groupAcc FROM chacc a WHERE a.coaSetId = v_coaSetId ORDER BY a.code;
    DROP TEMPORARY TABLE tmp_repcn_acc;
END$$

-- Statement of account (CmonProvider): for the clients of types p_debtorType (',' list) in
-- p_debtorList, currencies p_curList, ship codes p_shipList and staff p_staffList (ids joined with
-- ',', '' = all; a line's client is its AIType/AIId, else its debtorType/cusId as the generated vouchers
-- keep it), their lines on AR accounts (debit +) of the entity's approved vouchers (all with
-- p_nonApproved) up to p_eDate, per statement group: groupCoId (the client's group company, with
-- p_groupCo), groupAIId (the client, with p_groupCus), groupCurId (with p_groupCur) and shipCodeId
-- (with p_groupShip). A document (a voucher of no document: the voucher) is an item: invoices and payments on them (sortOrder 1), deposits
-- (refType set, sortOrder 3). p_repType 'balance' lists the items outstanding at p_eDate (settled
-- up to p_settleEDate; what a receipt settles counts against the invoice or deposit it settles); otherwise the items moved from p_sDate to p_eDate, with, when p_prtOpening,
-- those outstanding before p_sDate (sortOrder 0, deposits 2). Groups without a balance (p_exNilBal)
-- or without a movement in the range (p_exNoTran) are left out. 1) main: per group its keys, AIType,
-- AIId, AICode, AIDesc, groupCoCode, curId, curCode, sym, shipCode, shipAd1..4, i18nField, region,
-- staff, stateLevel; 2) query: the items: the group keys and codes, curId, sym, sortOrder, tDate,
-- cpDate, ce01Module, code, statement (the particulars), amt (the document's, or its movement in
-- the range), outAmt (what is outstanding), isVoid; 3) sumbal: dataType ('openbal', 'closebal',
-- 'opendepobal', 'closedepobal'), the group keys, curId, sym, bal; 4) cus: the clients and group
-- companies (AIType, AIId, AICode, AIDesc, AI18nField, ad1..ad4, tel, fax, email); 5) aging, with
-- p_showAging, per group and currency the invoices outstanding at p_eDate by days past p_calcDate
-- (2 the due date, a line's or else its voucher's, else the document date), or by months with p_ptOption 1: amt1 not yet
-- due, amt2..amt5 to p_p2To, p_p3To, p_p4To and over (periodNo buckets), with periodNo, ptOption,
-- calcDate, starting2..5 and ending2..5.
CREATE OR REPLACE PROCEDURE prtcmon2(IN p_beId BIGINT, IN p_repType VARCHAR(30), IN p_debtorType VARCHAR(100), IN p_debtorList TEXT,
    IN p_curList TEXT, IN p_shipList TEXT, IN p_staffList TEXT, IN p_stateLevel VARCHAR(50), IN p_groupCo INT, IN p_groupCus INT,
    IN p_groupCur INT, IN p_groupShip INT, IN p_sDate VARCHAR(30), IN p_eDate VARCHAR(30), IN p_sortOrder VARCHAR(30),
    IN p_moveType VARCHAR(30), IN p_nonApproved INT, IN p_withDeposit INT, IN p_showCpDate INT, IN p_showCusName INT, IN p_exNilBal INT,
    IN p_stateDesc INT, IN p_prtOpening INT, IN p_groupSerial INT, IN p_exNoTran INT, IN p_showAging INT, IN p_ptOption INT,
    IN p_calcDate INT, IN p_calcAccording VARCHAR(30), IN p_p1To INT, IN p_p2To INT, IN p_p3To INT, IN p_p4To INT, IN p_p5To INT,
    IN p_settleEDate VARCHAR(30))
BEGIN
    DECLARE v_s DATE DEFAULT DATE(p_sDate);
    DECLARE v_e DATE DEFAULT DATE(p_eDate);
    DECLARE v_settle DATE DEFAULT DATE(IFNULL(NULLIF(p_settleEDate, ''), '9999-12-31'));
    -- creditors ('sup', the vendors' lines 'ven'): lines on isCorrAccAP accounts, signed so that an invoice prints as owed
    DECLARE v_ap INT DEFAULT FIND_IN_SET('sup', p_debtorType) > 0 OR FIND_IN_SET('ven', p_debtorType) > 0;
    -- a period ends where its field rises above the one before; the last period is over the highest end (0/30/60/90/90: 5, 0/20/45: 4)
    DECLARE v_periods INT DEFAULT LEAST(5, 2 + (p_p2To > p_p1To) + (p_p3To > p_p2To) + (p_p4To > p_p3To) + (p_p5To > p_p4To));
    DROP TEMPORARY TABLE IF EXISTS tmp_cm_line;
    CREATE TEMPORARY TABLE tmp_cm_line AS
    SELECT t.AIType, t.AIId, IF(p_groupCo = 1, IFNULL(NULLIF(c.groupCoId, 0), t.AIId), 0) AS groupCoId,
           IF(p_groupCus = 1, t.AIId, 0) AS groupAIId, IF(p_groupCur = 1, t.curId, 0) AS groupCurId,
           IF(p_groupShip = 1, IFNULL(t.shipCodeId, 0), 0) AS shipCodeId, t.curId,
           IF(IFNULL(t.sTranType, '') <> '', t.sTranType, IF(p_repType = 'balance' AND IF(m.sTranId > 0, m.sTranId, t.sTranId) > 0, m.ce01Module, 'jl')) AS sTranType,
           IF(IFNULL(t.sTranType, '') <> '', t.sTranId, IF(p_repType = 'balance' AND IF(m.sTranId > 0, m.sTranId, t.sTranId) > 0, IF(m.sTranId > 0, m.sTranId, t.sTranId), t.hId)) AS sTranId,
           IF(IFNULL(t.refType, '') <> '' AND p_withDeposit = 1, 1, 0) AS isDepo, DATE(m.tDate) AS lineDate,
           IF(p_repType = 'balance', IFNULL(t.sTranType, '') = '' OR (t.sTranType = m.ce01Module AND t.sTranId = IF(m.sTranId > 0, m.sTranId, t.sTranId)),
              IFNULL(m.sTranType, '') = IFNULL(t.sTranType, '') AND IFNULL(m.sTranId, 0) = IFNULL(t.sTranId, 0)) AS isOwn, IFNULL(tc.code, m.code) AS code, m.tDate,
           COALESCE(NULLIF(t.cpDate, '1900-01-01'), NULLIF(m.cpDate, '1900-01-01')) AS cpDate,
           m.ce01Module, IFNULL(t.particular, '') AS particular, IF(IFNULL(m.expired, 0) = 1 OR IFNULL(m.reverse, 0) = 1, 1, 0) AS isVoid,
           -t.amt * t.c_d * IF(v_ap, -1, 1) AS amt
      FROM (SELECT IF(IFNULL(AIType, '') <> '', AIType, IF(v_ap, creditorType, debtorType)) AS AIType,
                   IF(IFNULL(AIId, 0) <> 0, AIId, IF(v_ap, venId, cusId)) AS AIId, curId,
                   shipCodeId, sTranType, sTranId, hId, refType, cpDate, particular, amt, c_d, accId, staffId FROM t) t
      JOIN maint m ON m.id = t.hId JOIN chacc a ON a.id = t.accId AND IF(v_ap, a.isCorrAccAP, a.isCorrAccAR) = 1
      LEFT JOIN cus c ON t.AIType = 'cus' AND c.id = t.AIId
      LEFT JOIN v_trancode tc ON tc.module = m.ce01Module AND tc.id = IF(m.sTranId > 0, m.sTranId, t.sTranId)
     WHERE m.beId = p_beId AND (p_nonApproved = 1 OR m.status = 'Y') AND DATE(m.tDate) <= GREATEST(v_e, IF(v_settle > '9000-01-01', v_e, v_settle))
       AND (IFNULL(p_debtorType, '') = '' OR FIND_IN_SET(t.AIType, REPLACE(p_debtorType, 'sup', 'ven')))
       AND (IFNULL(p_debtorList, '') = '' OR FIND_IN_SET(t.AIId, p_debtorList))
       AND (IFNULL(p_curList, '') = '' OR FIND_IN_SET(t.curId, p_curList))
       AND (IFNULL(p_shipList, '') = '' OR FIND_IN_SET(t.shipCodeId, p_shipList))
       AND (IFNULL(p_staffList, '') = '' OR FIND_IN_SET(IFNULL(t.staffId, m.staffId), p_staffList));
    -- a balance lists what is outstanding of each document: a receipt's lines stand on the receipt, and what it settles of
    -- each invoice (recregt) and of each deposit it uses (recregdepo, and an AR transaction's artrandepo or a sales invoice's sidepo) moves from the receipt to that document, as what an
    -- allocation settles of each invoice and deposit of a customer (arapallot) moves from the allocation to that document;
    -- a voided document's reversal (isVoid) moves it back; each in the currency of its own line (the document's; a line with
    -- none, the receipt's), whatever other currencies the receipt's voucher holds (a suspense in the home currency)
    IF p_repType = 'balance' THEN
        DROP TEMPORARY TABLE IF EXISTS tmp_cm_rec;
        CREATE TEMPORARY TABLE tmp_cm_rec AS
        SELECT l.AIType, l.AIId, l.groupCoId, l.groupAIId, IF(p_groupCur = 1, IF(d.curId > 0, d.curId, l.curId), 0) AS groupCurId, l.shipCodeId,
               IF(d.curId > 0, d.curId, l.curId) AS curId, l.recType, l.sTranId AS recId, l.lineDate, l.code,
               l.tDate, l.cpDate, l.ce01Module, l.particular, l.isVoid, d.sTranType, d.sTranId, IF(IFNULL(d.refType, '') <> '' AND p_withDeposit = 1, 1, 0) AS isDepo,
               d.amt * d.c_d * IF(v_ap, -1, 1) * IF(l.isVoid = 1, -1, 1) AS amt
          FROM (SELECT MIN(AIType) AS AIType, MIN(AIId) AS AIId, MIN(groupCoId) AS groupCoId, MIN(groupAIId) AS groupAIId,
                       MIN(groupCurId) AS groupCurId, MIN(shipCodeId) AS shipCodeId, MIN(curId) AS curId, sTranType AS recType, sTranId, MIN(lineDate) AS lineDate,
                       MIN(code) AS code, MIN(tDate) AS tDate, MIN(cpDate) AS cpDate, MIN(ce01Module) AS ce01Module, '' AS particular, isVoid
                  FROM tmp_cm_line WHERE sTranType IN ('recReg', 'arapAllo', 'arTran', 'siso', 'payReg', 'apTran', 'pi') AND isOwn GROUP BY sTranType, sTranId, isVoid) l
          JOIN (SELECT 'recReg' AS module, hId, sTranType, sTranId, refType, curId, amt, 1 AS c_d FROM recregt
                UNION ALL SELECT 'recReg', hId, sTranType, sTranId, refType, curId, depoAmt, -1 FROM recregdepo
                UNION ALL SELECT 'arTran', hId, sTranType, sTranId, refType, curId, depoAmt, -1 FROM artrandepo
                UNION ALL SELECT 'siso', hId, sTranType, sTranId, refType, curId, depoAmt, -1 FROM sidepo
                UNION ALL SELECT 'payReg', hId, sTranType, sTranId, refType, curId, amt, -1 FROM payregt
                UNION ALL SELECT 'payReg', hId, sTranType, sTranId, refType, curId, depoAmt, 1 FROM payregdepo
                UNION ALL SELECT 'apTran', hId, sTranType, sTranId, refType, curId, depoAmt, 1 FROM aptrandepo
                UNION ALL SELECT 'pi', hId, sTranType, sTranId, refType, curId, depoAmt, 1 FROM pidepo
                UNION ALL SELECT 'arapAllo', hId, sTranType, sTranId, refType, curId, amt, c_d FROM arapallot WHERE (IFNULL(type, '') = 'creditor') = v_ap) d
            ON d.module = l.recType AND d.hId = l.sTranId AND d.sTranId > 0;
        INSERT INTO tmp_cm_line (AIType, AIId, groupCoId, groupAIId, groupCurId, shipCodeId, curId, sTranType, sTranId, isDepo, lineDate, isOwn,
                                 code, tDate, cpDate, ce01Module, particular, isVoid, amt)
        SELECT AIType, AIId, groupCoId, groupAIId, groupCurId, shipCodeId, curId, sTranType, sTranId, isDepo, lineDate, 0,
               code, tDate, cpDate, ce01Module, particular, isVoid, -amt FROM tmp_cm_rec;
        INSERT INTO tmp_cm_line (AIType, AIId, groupCoId, groupAIId, groupCurId, shipCodeId, curId, sTranType, sTranId, isDepo, lineDate, isOwn,
                                 code, tDate, cpDate, ce01Module, particular, isVoid, amt)
        SELECT AIType, AIId, groupCoId, groupAIId, groupCurId, shipCodeId, curId, recType, recId, 0, lineDate, 0,
               code, tDate, cpDate, ce01Module, particular, isVoid, amt FROM tmp_cm_rec;
        DROP TEMPORARY TABLE tmp_cm_rec;
    END IF;
    -- the items (documents) of each group and currency
    DROP TEMPORARY TABLE IF EXISTS tmp_cm_item;
    CREATE TEMPORARY TABLE tmp_cm_item AS
    SELECT groupCoId, groupAIId, groupCurId, shipCodeId, curId, sTranType, sTranId, MAX(isDepo) AS isDepo, MIN(AIType) AS AIType,
           MIN(AIId) AS AIId, MIN(IF(isOwn, code, NULL)) AS code, MIN(IF(isOwn, tDate, NULL)) AS tDate, MIN(IF(isOwn, cpDate, NULL)) AS cpDate,
           MIN(IF(isOwn, ce01Module, NULL)) AS ce01Module, MAX(IF(isOwn, particular, '')) AS statement, MAX(IF(isOwn, isVoid, 0)) AS isVoid,
           SUM(IF(isOwn AND lineDate <= v_e, amt, 0)) AS docAmt, SUM(IF(lineDate < v_s, amt, 0)) AS openAmt,
           SUM(IF(lineDate BETWEEN v_s AND v_e, amt, 0)) AS moveAmt, SUM(IF(lineDate <= v_e, amt, 0)) AS closeAmt,
           SUM(IF(lineDate <= v_settle, amt, 0)) AS settleAmt
      FROM tmp_cm_line
     GROUP BY groupCoId, groupAIId, groupCurId, shipCodeId, curId, sTranType, sTranId;
    UPDATE tmp_cm_item SET code = IFNULL(code, ''), tDate = IFNULL(tDate, v_s), ce01Module = IFNULL(ce01Module, sTranType);
    DROP TEMPORARY TABLE IF EXISTS tmp_cm_bal;
    CREATE TEMPORARY TABLE tmp_cm_bal AS
    SELECT IF(isDepo = 1, 'opendepobal', 'openbal') AS dataType, groupCoId, groupAIId, groupCurId, shipCodeId, curId, SUM(openAmt) AS bal
      FROM tmp_cm_item GROUP BY isDepo, groupCoId, groupAIId, groupCurId, shipCodeId, curId
    UNION ALL
    SELECT IF(isDepo = 1, 'closedepobal', 'closebal'), groupCoId, groupAIId, groupCurId, shipCodeId, curId, SUM(closeAmt)
      FROM tmp_cm_item GROUP BY isDepo, groupCoId, groupAIId, groupCurId, shipCodeId, curId;
    DROP TEMPORARY TABLE IF EXISTS tmp_cm_grp;
    CREATE TEMPORARY TABLE tmp_cm_grp AS
    SELECT groupCoId, groupAIId, groupCurId, shipCodeId, MIN(AIType) AS AIType, MIN(AIId) AS AIId,
           MAX(closeAmt <> 0) AS hasBal, MAX(moveAmt <> 0 OR (tDate BETWEEN v_s AND v_e)) AS hasTran
      FROM tmp_cm_item GROUP BY groupCoId, groupAIId, groupCurId, shipCodeId;
    DELETE FROM tmp_cm_grp WHERE (p_exNilBal = 1 AND hasBal = 0) OR (p_exNoTran = 1 AND hasTran = 0);
    DROP TEMPORARY TABLE IF EXISTS tmp_cm_main;
    CALL trdg_exec(CONCAT('CREATE TEMPORARY TABLE tmp_cm_main AS SELECT g.groupCoId, g.groupAIId, g.groupCurId, g.shipCodeId, g.AIType,',
        ' IF(g.groupAIId > 0, g.groupAIId, IF(g.groupCoId > 0, g.groupCoId, g.AIId)) AS AIId, IFNULL(c.code, '''') AS AICode,',
        ' IFNULL(c.`desc`, '''') AS AIDesc, IFNULL(gc.code, '''') AS groupCoCode, g.groupCurId AS curId, IFNULL(cu.code, '''') AS curCode,',
        ' IFNULL(cu.sym, '''') AS sym, IFNULL(', trdg_col('cusship', 's', 'shipCode', 'NULL'), ', '''') AS shipCode, IFNULL(',
        trdg_col('cusship', 's', 'shipAd1', 'NULL'), ', '''') AS shipAd1, IFNULL(', trdg_col('cusship', 's', 'shipAd2', 'NULL'),
        ', '''') AS shipAd2, IFNULL(', trdg_col('cusship', 's', 'shipAd3', 'NULL'), ', '''') AS shipAd3, IFNULL(',
        trdg_col('cusship', 's', 'shipAd4', 'NULL'), ', '''') AS shipAd4, ', trdg_col('cusship', 's', 'i18nField', 'NULL'), ' AS i18nField,',
        ' IFNULL(r.code, '''') AS region, IFNULL(st.code, '''') AS staff, ', QUOTE(IFNULL(p_stateLevel, '')), ' AS stateLevel',
        ' FROM tmp_cm_grp g LEFT JOIN ', IF(v_ap, 'ven', 'cus'), ' c ON c.id = IF(g.groupAIId > 0, g.groupAIId, IF(g.groupCoId > 0, g.groupCoId, g.AIId))',
        ' LEFT JOIN ', IF(v_ap, 'ven', 'cus'), ' gc ON gc.id = g.groupCoId LEFT JOIN cur cu ON cu.id = g.groupCurId LEFT JOIN cusship s ON s.id = g.shipCodeId',
        ' LEFT JOIN region r ON r.id = ', trdg_col(IF(v_ap, 'ven', 'cus'), 'c', 'regionId', 'NULL'), ' LEFT JOIN staff st ON st.id = c.staffId'));
    SELECT * FROM tmp_cm_main;
    SELECT i.groupCoId, i.groupAIId, i.groupCurId, i.shipCodeId, mn.AIType, mn.AIId, mn.AICode, mn.AIDesc, mn.groupCoCode, mn.shipCode,
           mn.region, mn.staff, mn.stateLevel, i.curId, IFNULL(cu.code, '') AS curCode, IFNULL(cu.sym, '') AS sym,
           CASE WHEN p_repType = 'balance' THEN IF(i.isDepo = 1, '3', '1')
                WHEN i.tDate < v_s THEN IF(i.isDepo = 1, '2', '0') ELSE IF(i.isDepo = 1, '3', '1') END AS sortOrder,
           i.tDate, IF(p_showCpDate = 1, i.cpDate, NULL) AS cpDate, i.ce01Module, i.code, i.statement,
           CASE WHEN p_repType = 'balance' OR i.tDate >= v_s THEN i.docAmt ELSE i.moveAmt END AS amt,
           CASE WHEN p_repType = 'balance' THEN i.settleAmt WHEN i.tDate < v_s THEN i.openAmt ELSE i.closeAmt END AS outAmt, i.isVoid
      FROM tmp_cm_item i
      JOIN tmp_cm_main mn ON mn.groupCoId = i.groupCoId AND mn.groupAIId = i.groupAIId AND mn.groupCurId = i.groupCurId AND mn.shipCodeId = i.shipCodeId
      LEFT JOIN cur cu ON cu.id = i.curId
     WHERE IF(p_repType = 'balance', i.settleAmt <> 0 AND i.tDate <= v_e,
              (i.tDate >= v_s AND i.tDate <= v_e) OR i.moveAmt <> 0 OR (p_prtOpening = 1 AND i.tDate < v_s AND i.openAmt <> 0))
     ORDER BY i.tDate, i.code;
    SELECT b.dataType, b.groupCoId, b.groupAIId, b.groupCurId, b.shipCodeId, b.curId, IFNULL(cu.sym, '') AS sym, b.bal
      FROM tmp_cm_bal b
      JOIN tmp_cm_grp g ON g.groupCoId = b.groupCoId AND g.groupAIId = b.groupAIId AND g.groupCurId = b.groupCurId AND g.shipCodeId = b.shipCodeId
      LEFT JOIN cur cu ON cu.id = b.curId
     WHERE b.bal <> 0 OR b.dataType IN ('openbal', 'closebal')
     ORDER BY b.dataType, cu.code;
    SELECT 'cus' AS AIType, c.id AS AIId, c.code AS AICode, c.`desc` AS AIDesc, c.i18nField AS AI18nField, c.ad1, c.ad2, c.ad3, c.ad4,
           c.tel, c.fax, c.email
      FROM cus c WHERE NOT v_ap AND c.id IN (SELECT AIId FROM tmp_cm_main UNION SELECT groupCoId FROM tmp_cm_main)
    UNION ALL
    SELECT 'ven', v.id, v.code, v.`desc`, v.i18nField, v.ad1, v.ad2, v.ad3, v.ad4, v.tel, '', v.email
      FROM ven v WHERE v_ap AND v.id IN (SELECT AIId FROM tmp_cm_main UNION SELECT groupCoId FROM tmp_cm_main);
    SELECT x.groupCoId, x.groupAIId, x.groupCurId, x.shipCodeId, x.curId, IFNULL(cu.sym, '') AS sym,
           SUM(IF(d <= p_p1To, out1, 0)) AS amt1,
           SUM(IF(d > p_p1To AND (v_periods = 2 OR d <= p_p2To), out1, 0)) AS amt2,
           SUM(IF(v_periods >= 3 AND d > p_p2To AND (v_periods = 3 OR d <= p_p3To), out1, 0)) AS amt3,
           SUM(IF(v_periods >= 4 AND d > p_p3To AND (v_periods = 4 OR d <= p_p4To), out1, 0)) AS amt4,
           SUM(IF(v_periods >= 5 AND d > p_p4To, out1, 0)) AS amt5,
           v_periods AS periodNo, p_ptOption AS ptOption, p_calcDate AS calcDate, p_p1To + 1 AS starting2, p_p2To AS ending2,
           p_p2To + 1 AS starting3, p_p3To AS ending3, p_p3To + 1 AS starting4, p_p4To AS ending4, p_p4To + 1 AS starting5, p_p5To AS ending5
      -- by months the end date's own month counts 1, so that the first bucket (not yet due) holds only the later months
      FROM (SELECT i.groupCoId, i.groupAIId, i.groupCurId, i.shipCodeId, i.curId, i.closeAmt AS out1,
                   IF(p_ptOption = 1, PERIOD_DIFF(DATE_FORMAT(v_e, '%Y%m'), DATE_FORMAT(IF(p_calcDate = 2, IFNULL(i.cpDate, i.tDate), i.tDate), '%Y%m')) + 1,
                      DATEDIFF(v_e, IF(p_calcDate = 2, IFNULL(i.cpDate, i.tDate), i.tDate))) AS d
              FROM tmp_cm_item i
              JOIN tmp_cm_grp g ON g.groupCoId = i.groupCoId AND g.groupAIId = i.groupAIId AND g.groupCurId = i.groupCurId AND g.shipCodeId = i.shipCodeId
             WHERE p_showAging = 1 AND i.isDepo = 0 AND i.closeAmt <> 0) x
      LEFT JOIN cur cu ON cu.id = x.curId
     GROUP BY x.groupCoId, x.groupAIId, x.groupCurId, x.shipCodeId, x.curId, cu.sym;
    DROP TEMPORARY TABLE tmp_cm_line;
    DROP TEMPORARY TABLE tmp_cm_item;
    DROP TEMPORARY TABLE tmp_cm_bal;
    DROP TEMPORARY TABLE tmp_cm_grp;
    DROP TEMPORARY TABLE tmp_cm_main;
END$$

-- sqlStr (the print) returns no rows, in the same columns: the provider appends the chosen cheques.
CREATE OR REPLACE PROCEDURE get_ac_cheque(IN beId INT, IN sqlStr TEXT)
BEGIN
    DROP TEMPORARY TABLE IF EXISTS tmp_ac_cheque;
    SET @sql = CONCAT('CREATE TEMPORARY TABLE tmp_ac_cheque AS ', IF(IFNULL(sqlStr, '') = '',
        CONCAT('SELECT ''jl'' AS module, ff.id, mm.id AS tranId, mm.code AS tranCode, ff.accId, ff.curId, ff.amt,',
               ' ff.chequeDate, ff.chequeNo, 0 AS printed, ff.payee, ff.slmId, ff.tDate, ff.debtorType AS dAIType,',
               ' ff.cusId AS dAIId, ff.creditorType AS cAIType, ff.venId AS cAIId, ff.staffId, ff.cnDeptId,',
               ' mm.doctypeId FROM maint mm JOIN t ff ON ff.hId = mm.id WHERE mm.beId = ', beId, ' AND 1 = 0'),
        sqlStr));
    PREPARE stmt FROM @sql;
    EXECUTE stmt;
    DEALLOCATE PREPARE stmt;

    SELECT q.*, IFNULL(a.code, '') AS accCode, IFNULL(a.`desc`, '') AS accName, a.i18nField AS acci18nField,
           IFNULL(s.code, '') AS slmCode, IFNULL(s.`desc`, '') AS slmDesc, s.i18nField AS slmi18nField,
           IFNULL(c.code, '') AS curCode, IFNULL(c.`desc`, '') AS curDesc, IFNULL(c.sym, '') AS curSym,
           IFNULL(st.code, '') AS staffCode, IFNULL(st.`desc`, '') AS staffDesc, st.i18nField AS staffi18nField,
           IFNULL(d.code, '') AS cnDeptCode, IFNULL(d.`desc`, '') AS cnDeptDesc, d.i18nField AS cnDepti18nField,
           IFNULL(dt.code, '') AS doctypeCode, IFNULL(dt.`desc`, '') AS doctypeDesc, dt.i18nField AS doctypei18nField,
           COALESCE(v.code, cu.code, '') AS AICode, COALESCE(v.`desc`, cu.`desc`, '') AS AIDesc,
           COALESCE(v.i18nField, cu.i18nField) AS AIi18nField
      FROM tmp_ac_cheque q
      LEFT JOIN chacc a ON a.id = q.accId
      LEFT JOIN settlemth s ON s.id = q.slmId
      LEFT JOIN cur c ON c.id = q.curId
      LEFT JOIN staff st ON st.id = q.staffId
      LEFT JOIN dept d ON d.id = q.cnDeptId
      LEFT JOIN doctype dt ON dt.id = q.doctypeId
      LEFT JOIN ven v ON q.cAIType = 'ven' AND v.id = q.cAIId
      LEFT JOIN cus cu ON q.dAIType = 'cus' AND cu.id = q.dAIId
     ORDER BY q.tDate, q.tranCode, q.id;

    DROP TEMPORARY TABLE tmp_ac_cheque;
END$$

-- Both carry queryId, the customer's id, that links a movement to its customer. A customer's date (tDate, which a
-- mass mail of the report logs as its document's date) is the day it is printed.
CREATE OR REPLACE PROCEDURE prtCusBp(IN beId INT, IN cusIds TEXT)
BEGIN
    SELECT c.*, c.id AS queryId, CURDATE() AS tDate
      FROM cus c
     WHERE IF(IFNULL(cusIds, '') = '', c.beId = beId, FIND_IN_SET(c.id, cusIds))
     ORDER BY c.code;

    SELECT b.*, b.hId AS queryId, IFNULL(s.code, '') AS staffCode, IFNULL(s.`desc`, '') AS staffDesc,
           s.i18nField AS staffi18nField
      FROM cusbalance b
      JOIN cus c ON c.id = b.hId
      LEFT JOIN staff s ON s.id = b.staffId
     WHERE IF(IFNULL(cusIds, '') = '', c.beId = beId, FIND_IN_SET(c.id, cusIds))
       AND (b.beId = beId OR b.beId = 0)
     ORDER BY b.hId, b.itemNo;
END$$

-- subt, staff, ratio, siguser, apvuser, dept, virdept, pro, proco, ven.
CREATE OR REPLACE PROCEDURE prtPrqPr(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS prId, IFNULL(j_cnDeptId.code, '') AS cnDeptCode, IFNULL(j_cnDeptId.`desc`, '') AS cnDeptDesc, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM prqmainpr x
      LEFT JOIN dept j_cnDeptId ON j_cnDeptId.id = x.cnDeptId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS prId
      FROM prqrempr x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS prId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_venId.code, '') AS venCode, IFNULL(j_venId.`desc`, '') AS venDesc
      FROM prqprt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_price ON j_price.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_price.unitId
      LEFT JOIN ven j_venId ON j_venId.id = x.venId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS prId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode
      FROM prqprdemandt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_price ON j_price.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_price.unitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM prqmainpr WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM prqprt WHERE FIND_IN_SET(hId, ids));

    SELECT m.id AS prId, u.id, u.code, u.email
      FROM prqmainpr m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS prId, u.id, u.code, u.email
      FROM prqmainpr m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM prqmainpr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM prqmainpr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM prqprt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM prqprt WHERE FIND_IN_SET(hId, ids));

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM prqprt WHERE FIND_IN_SET(hId, ids));
END$$

-- dbt, cus, ven, staff, cnDept, siguser, apvuser, virdept, chacc.
CREATE OR REPLACE PROCEDURE prtallo(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS alloId, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainarapallo x
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS alloId, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc
      FROM arapallot x
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS alloId
      FROM remarapallo x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS alloId, IFNULL(j_accId.code, '') AS accCode, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc
      FROM arapallodbt x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT dAIId FROM mainarapallo WHERE FIND_IN_SET(id, ids));

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT cAIId FROM mainarapallo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainarapallo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainarapallo WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS alloId, u.id, u.code, u.email
      FROM mainarapallo m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS alloId, u.id, u.code, u.email
      FROM mainarapallo m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainarapallo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM arapallodbt WHERE FIND_IN_SET(hId, ids));
END$$

-- virdept, pro, proco, chacc, loc, lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtan2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS anId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, '' AS faxCountry, '' AS faxArea, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainan x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS anId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, IFNULL((SELECT p.code FROM mainpo p WHERE p.id = x.poId), '') AS porCode
      FROM ant x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS anId, IFNULL(j_accId.code, '') AS aCode
      FROM andisc x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS anId
      FROM reman x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM ant WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM ant d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT x.*, x.hId AS anId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM ant t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM antlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS anId, u.id, u.code, u.email
      FROM mainan m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS anId, u.id, u.code, u.email
      FROM mainan m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT venId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM ant WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM ant WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM andisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM ant WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM ant WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainan WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM antlot WHERE FIND_IN_SET(hId, ids));
END$$

-- sublotno.
CREATE OR REPLACE PROCEDURE prtasb2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS asbId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainasb x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS asbId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM mainasb m WHERE m.id = x.hId) AS beId
      FROM asbt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS asbId
      FROM asbbompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS asbId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode
      FROM asbbomt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN unit j_unitId ON j_unitId.id = x.unitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS asbId
      FROM remasb x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainasb WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainasb WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS asbId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM asbt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM asbtlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS asbId, u.id, u.code, u.email
      FROM mainasb m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS asbId, u.id, u.code, u.email
      FROM mainasb m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainasb WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM asbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM asbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM asbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM asbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainasb WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM asbtlot WHERE FIND_IN_SET(hId, ids));
END$$

-- chacc.
CREATE OR REPLACE PROCEDURE prtasi2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS asiId, IFNULL(j_manId.email, '') AS email, '' AS faxCountry, '' AS faxArea, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainasi x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS asiId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL((SELECT p.code FROM mainpo p WHERE p.id = x.poId), '') AS porCode
      FROM asit x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS asiId
      FROM remasi x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS asiId, IFNULL((SELECT u.code FROM unit u WHERE u.id = x.unitId), '') AS unitCode
      FROM asit x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT asnRefId FROM mainasi WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainasi WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainasi WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM asit WHERE FIND_IN_SET(hId, ids));

    SELECT m.id AS asiId, u.id, u.code, u.email
      FROM mainasi m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS asiId, u.id, u.code, u.email
      FROM mainasi m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT asnRefId FROM mainasi WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainasi WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainasi WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM asit WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM asit WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS asiId
      FROM asidisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM asidisc WHERE FIND_IN_SET(hId, ids));
END$$

-- asodisc, chacc.
CREATE OR REPLACE PROCEDURE prtaso2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS asoId, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainaso x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS asoId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL((SELECT s.code FROM mainso s WHERE s.id = x.soId), '') AS sorCode
      FROM asot x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS asoId
      FROM remaso x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS asoId, IFNULL((SELECT u.code FROM unit u WHERE u.id = x.unitId), '') AS unitCode
      FROM asot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT asnRefId FROM mainaso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainaso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainaso WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM asot WHERE FIND_IN_SET(hId, ids));

    SELECT m.id AS asoId, u.id, u.code, u.email
      FROM mainaso m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS asoId, u.id, u.code, u.email
      FROM mainaso m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT asnRefId FROM mainaso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainaso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainaso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM asot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM asot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM asot WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS asoId
      FROM asodisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM asodisc WHERE FIND_IN_SET(hId, ids));
END$$

-- apvuser, cusacc, dept, virdept, pro, proco, loc, lotcost, mloc, consigncdnbompt, consigncdnbomt.
CREATE OR REPLACE PROCEDURE prtconsigncdn(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS cdnId, IFNULL(j_manId.man, '') AS man, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc
      FROM consignmaincdn x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS cdnId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, (SELECT m.beId FROM consignmaincdn m WHERE m.id = x.hId) AS beId
      FROM consigncdnt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS cdnId
      FROM consignremcdn x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM consigncdnt WHERE FIND_IN_SET(hId, ids));

    SELECT x.id, x.hId, x.itemNo, x.footerKey, x.proId, x.locId, x.alocId, x.unitId, x.qty, x.lotNoId, x.hId AS cdnId,
           IFNULL(j_lotNoId.lotno, x.lotno) AS lotno, IFNULL(j_unitId.code, '') AS unitCode, j_lotNoId.expDate
      FROM consigncdntlot x
      LEFT JOIN consigncdnt j_line ON j_line.hId = x.hId AND j_line.footerKey = x.footerKey
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = IF(x.unitId = 0, j_line.unitId, x.unitId)
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN lotcost j_lotNoId ON j_lotNoId.id = x.lotNoId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS cdnId, u.id, u.code, u.email
      FROM consignmaincdn m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS cdnId, u.id, u.code, u.email
      FROM consignmaincdn m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM consigncdnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM consigncdnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM consigncdnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM consigncdnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM consignmaincdn WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS cdnId
      FROM consigncdnbompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS cdnId
      FROM consigncdnbomt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;
END$$

-- apvuser, cusacc, dept, virdept, pro, proco, chacc.
CREATE OR REPLACE PROCEDURE prtconsignco(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS coId, IFNULL(j_manId.man, '') AS man, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM consignmainco x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS coId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc
      FROM consigncot x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS coId
      FROM consigncodisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS coId
      FROM consignremco x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM consignmainco WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM consignmainco WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM consignmainco WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM consigncot WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM consigncot d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS coId, u.id, u.code, u.email
      FROM consignmainco m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS coId, u.id, u.code, u.email
      FROM consignmainco m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM consignmainco WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM consignmainco WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM consignmainco WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM consigncot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM consigncot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM consigncodisc WHERE FIND_IN_SET(hId, ids));
END$$

-- apvuser, cusacc, dept, virdept, pro, proco, loc, lotcost, mloc.
CREATE OR REPLACE PROCEDURE prtconsigncsr(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS csrId, IFNULL(j_manId.man, '') AS man, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM consignmaincsr x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS csrId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, (SELECT m.beId FROM consignmaincsr m WHERE m.id = x.hId) AS beId
      FROM consigncsrt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS csrId
      FROM consignremcsr x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM consigncsrt WHERE FIND_IN_SET(hId, ids));

    SELECT x.id, x.hId, x.itemNo, x.footerKey, x.proId, x.locId, x.alocId, x.unitId, x.qty, x.lotNoId, x.hId AS csrId,
           IFNULL(j_lotNoId.lotno, x.lotno) AS lotno, IFNULL(j_unitId.code, '') AS unitCode, j_lotNoId.expDate
      FROM consigncsrtlot x
      LEFT JOIN consigncsrt j_line ON j_line.hId = x.hId AND j_line.footerKey = x.footerKey
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = IF(x.unitId = 0, j_line.unitId, x.unitId)
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN lotcost j_lotNoId ON j_lotNoId.id = x.lotNoId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS csrId, u.id, u.code, u.email
      FROM consignmaincsr m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS csrId, u.id, u.code, u.email
      FROM consignmaincsr m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM consigncsrt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM consigncsrt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM consigncsrt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM consigncsrt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM consignmaincsr WHERE FIND_IN_SET(id, ids));
END$$

-- aptranhp, remaptran, ven, cur, domcur, staff, siguser, apvuser, dept, virdept, chacc, aptrandepo.
CREATE OR REPLACE PROCEDURE prtcrn(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS apTranId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc, '' AS faxCountry, '' AS faxArea
      FROM mainaptran x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS apTranId, '' AS sorCode, '' AS refCode, '' AS cuspono
      FROM aptrant x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS apTranId
      FROM aptranhp x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS apTranId
      FROM remaptran x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId, '' AS faxCountry, '' AS faxArea, '' AS fax FROM ven c WHERE c.id IN (SELECT AIId FROM mainaptran WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainaptran WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS apTranId, c.id, c.code, c.`desc`, c.sym
      FROM mainaptran m JOIN cur c ON c.id = m.domCurId
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainaptran WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS apTranId, u.id, u.code, u.email
      FROM mainaptran m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS apTranId, u.id, u.code, u.email
      FROM mainaptran m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainaptran WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainaptran WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM aptrant WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS apTranId, IFNULL(j_sTranId.code, '') AS sTranCode
      FROM aptrandepo x
      LEFT JOIN v_trancode j_sTranId ON j_sTranId.module = x.sTranType AND j_sTranId.id = x.sTranId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;
END$$

-- artranhp, remartran, cli, cur, domcur, staff, siguser, apvuser, dept, virdept, chacc, artrandepo.
CREATE OR REPLACE PROCEDURE prtdbn(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS arTranId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc, '' AS faxCountry, '' AS faxArea
      FROM mainartran x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS arTranId, '' AS sorCode, '' AS refCode, '' AS cuspono
      FROM artrant x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS arTranId
      FROM artranhp x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS arTranId
      FROM remartran x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT AIId FROM mainartran WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainartran WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS arTranId, c.id, c.code, c.`desc`, c.sym
      FROM mainartran m JOIN cur c ON c.id = m.domCurId
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainartran WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS arTranId, u.id, u.code, u.email
      FROM mainartran m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS arTranId, u.id, u.code, u.email
      FROM mainartran m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainartran WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainartran WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM artrant WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS arTranId, IFNULL(j_sTranId.code, '') AS sTranCode
      FROM artrandepo x
      LEFT JOIN v_trancode j_sTranId ON j_sTranId.module = x.sTranType AND j_sTranId.id = x.sTranId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;
END$$

-- proco, loc, aloc, lotcost, mloc, maloc, sublotno.
CREATE OR REPLACE PROCEDURE prtdefstkreg2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS defstkregId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maindefstkreg x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS defstkregId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_alocId.code, '') AS alocCode, (SELECT m.beId FROM maindefstkreg m WHERE m.id = x.hId) AS beId
      FROM defstkregt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS defstkregId
      FROM remdefstkreg x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS defstkregId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM defstkregt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM defstkregtlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maindefstkreg WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS defstkregId, u.id, u.code, u.email
      FROM maindefstkreg m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS defstkregId, u.id, u.code, u.email
      FROM maindefstkreg m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maindefstkreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maindefstkreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM defstkregt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM defstkregt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM defstkregt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM defstkregt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM defstkregt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maindefstkreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM maindefstkreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM defstkregtlot WHERE FIND_IN_SET(hId, ids));
END$$

-- lotcost, mloc, dnbompt, dnbomt, dndisc, chacc, sublotno.
CREATE OR REPLACE PROCEDURE prtdn3(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS dnId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maindn x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS dnId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, (SELECT m.beId FROM maindn m WHERE m.id = x.hId) AS beId, IFNULL((SELECT s.code FROM mainso s WHERE s.id = x.soId), '') AS sorCode
      FROM dnt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dnId
      FROM remdn x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM dnt WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS dnId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM dnt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM dntlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS dnId, u.id, u.code, u.email
      FROM maindn m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS dnId, u.id, u.code, u.email
      FROM maindn m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM dnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM dnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM dnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM dnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maindn WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS dnId
      FROM dnbompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dnId
      FROM dnbomt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dnId, IFNULL(j_accId.code, '') AS aCode
      FROM dndisc x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM dndisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM dntlot WHERE FIND_IN_SET(hId, ids));
END$$

-- sublotno.
CREATE OR REPLACE PROCEDURE prtdsb2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS dsbId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maindsb x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS dsbId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM maindsb m WHERE m.id = x.hId) AS beId
      FROM dsbt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dsbId
      FROM dsbbompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dsbId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode
      FROM dsbbomt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN unit j_unitId ON j_unitId.id = x.unitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dsbId
      FROM remdsb x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maindsb WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maindsb WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS dsbId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM dsbt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM dsbtlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS dsbId, u.id, u.code, u.email
      FROM maindsb m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS dsbId, u.id, u.code, u.email
      FROM maindsb m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maindsb WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM dsbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM dsbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM dsbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM dsbt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maindsb WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM dsbtlot WHERE FIND_IN_SET(hId, ids));
END$$

-- proco, chacc.
CREATE OR REPLACE PROCEDURE prtdso(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS soId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainso x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS soId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc
      FROM sot x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM sodisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM remso x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM sot d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS soId, u.id, u.code, u.email
      FROM mainso m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS soId, u.id, u.code, u.email
      FROM mainso m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM sodisc WHERE FIND_IN_SET(hId, ids));
END$$

-- sublotno.
CREATE OR REPLACE PROCEDURE prtdstn2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS dstnId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maindstn x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS dstnId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM maindstn m WHERE m.id = x.hId) AS beId
      FROM dstnt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS dstnId
      FROM remdstn x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS dstnId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM dstnt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM dstntlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maindstn WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS dstnId, u.id, u.code, u.email
      FROM maindstn m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS dstnId, u.id, u.code, u.email
      FROM maindstn m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maindstn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maindstn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM dstnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM dstnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM dstnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM dstnt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maindstn WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM dstntlot WHERE FIND_IN_SET(hId, ids));
END$$

-- mloc, maloc, sublotno.
CREATE OR REPLACE PROCEDURE prtexstk2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS exstkId, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_locId.code, '') AS dlocCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainexstk x
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS exstkId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_dlocId.code, '') AS dlocCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM mainexstk m WHERE m.id = x.hId) AS beId
      FROM exstkt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN loc j_dlocId ON j_dlocId.id = x.dlocId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS exstkId
      FROM remexstk x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainexstk WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS exstkId
      FROM exstktlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS exstkId, u.id, u.code, u.email
      FROM mainexstk m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS exstkId, u.id, u.code, u.email
      FROM mainexstk m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainexstk WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainexstk WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM exstkt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM exstkt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM exstkt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM exstkt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM exstkt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainexstk WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM mainexstk WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM exstktlot WHERE FIND_IN_SET(hId, ids));
END$$

-- lotcost, mloc, maloc, sublotno.
CREATE OR REPLACE PROCEDURE prtexstkin2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS exstkinId, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_locId.code, '') AS dlocCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainexstkin x
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS exstkinId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_dlocId.code, '') AS dlocCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM mainexstkin m WHERE m.id = x.hId) AS beId, ROUND(x.qty * x.uc, 8) AS ucAmt
      FROM exstkint x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN loc j_dlocId ON j_dlocId.id = x.dlocId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS exstkinId
      FROM remexstkin x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainexstkin WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS exstkinId
      FROM exstkintlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS exstkinId, u.id, u.code, u.email
      FROM mainexstkin m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS exstkinId, u.id, u.code, u.email
      FROM mainexstkin m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainexstkin WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainexstkin WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM exstkint WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM exstkint WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM exstkint WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM exstkint WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM exstkint WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainexstkin WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM mainexstkin WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM exstkintlot WHERE FIND_IN_SET(hId, ids));
END$$

-- chacc.
CREATE OR REPLACE PROCEDURE prtextjl(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS jlId, IFNULL(j_cnDeptId.code, '') AS cnDeptCode, IFNULL(j_cnDeptId.`desc`, '') AS cnDeptDesc, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc
      FROM extmaint x
      LEFT JOIN dept j_cnDeptId ON j_cnDeptId.id = x.cnDeptId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS jlId, IFNULL(j_accId.code, '') AS accCode
      FROM extt x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS jlId
      FROM remextt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM extmaint WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS jlId, c.id, c.code, c.`desc`, c.sym
      FROM extmaint m JOIN cur c ON c.id = m.domCurId
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM extmaint WHERE FIND_IN_SET(id, ids));

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM extt WHERE FIND_IN_SET(hId, ids));

    SELECT m.id AS jlId, u.id, u.code, u.email
      FROM extmaint m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS jlId, u.id, u.code, u.email
      FROM extmaint m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM extt WHERE FIND_IN_SET(hId, ids));
END$$

-- ktlot, siguser, apvuser, dept, virdept, pro, proco, loc, lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtk2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS kId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maink x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS kId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM maink m WHERE m.id = x.hId) AS beId, ROUND(x.qty * x.uc, 8) AS ucAmt
      FROM kt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS kId
      FROM remk x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maink WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maink WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS kId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM kt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM ktlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS kId, u.id, u.code, u.email
      FROM maink m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS kId, u.id, u.code, u.email
      FROM maink m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maink WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maink WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM kt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM kt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM kt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM kt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maink WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM ktlot WHERE FIND_IN_SET(hId, ids));
END$$

-- maloc, sublotno.
CREATE OR REPLACE PROCEDURE prtmove2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS moveId, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_dlocId.code, '') AS dlocCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainmove x
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN loc j_dlocId ON j_dlocId.id = x.dlocId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS moveId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_dlocId.code, '') AS dlocCode, (SELECT m.beId FROM mainmove m WHERE m.id = x.hId) AS beId
      FROM movet x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN loc j_dlocId ON j_dlocId.id = x.dlocId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS moveId
      FROM remmove x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainmove WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS moveId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM movet t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM movetlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS moveId, u.id, u.code, u.email
      FROM mainmove m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS moveId, u.id, u.code, u.email
      FROM mainmove m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainmove WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainmove WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM movet WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM movet WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM movet WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM movet WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM movet WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainmove WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM mainmove WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM movetlot WHERE FIND_IN_SET(hId, ids));
END$$

-- staff, ostlot, siguser, apvuser, dept, virdept, pro, proco, loc, lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtos2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS osId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainos x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS osId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, (SELECT m.beId FROM mainos m WHERE m.id = x.hId) AS beId, ROUND(x.qty * x.uc, 8) AS ucAmt
      FROM ost x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS osId
      FROM remos x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainos WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainos WHERE FIND_IN_SET(id, ids));

    SELECT x.*, x.hId AS osId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM ost t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM ostlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS osId, u.id, u.code, u.email
      FROM mainos m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS osId, u.id, u.code, u.email
      FROM mainos m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainos WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainos WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM ost WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM ost WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM ost WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM ost WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainos WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM ostlot WHERE FIND_IN_SET(hId, ids));
END$$

-- rempack, cli, cur, staff, ratio, unit, siguser, apvuser, cusacc, dept, virdept, pro, proco.
CREATE OR REPLACE PROCEDURE prtpack(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS packId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainpack x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS packId, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode
      FROM packt x
      LEFT JOIN unit j_unitId ON j_unitId.id = x.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS packId
      FROM rempack x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM packt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM unit c WHERE c.id IN (SELECT packingUnitId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS packId, u.id, u.code, u.email
      FROM mainpack m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS packId, u.id, u.code, u.email
      FROM mainpack m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainpack WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM packt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM packt WHERE FIND_IN_SET(hId, ids));
END$$

-- depo, ven, cur, staff, cnDept, siguser, apvuser, virdept, chacc.
CREATE OR REPLACE PROCEDURE prtpet(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS petId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc, '' AS faxCountry, '' AS faxArea, IFNULL((SELECT c.sym FROM cur c WHERE c.id = x.curId), '') AS curSym
      FROM mainpayreg x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS petId, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc, IFNULL(j_curId.sym, '') AS curSym, IFNULL(j_sTranId.code, '') AS sTranCode
      FROM payregt x
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
      LEFT JOIN v_trancode j_sTranId ON j_sTranId.module = x.sTranType AND j_sTranId.id = x.sTranId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS petId
      FROM rempayreg x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS petId, IFNULL(j_accId.code, '') AS accCode, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc, IFNULL(j_curId.sym, '') AS curSym, IFNULL((SELECT IF(m.AIType = 'ven', (SELECT b.bkopNo FROM venbank b WHERE b.id = x.bkopNoId), (SELECT b.bkopNo FROM cusbank b WHERE b.id = x.bkopNoId)) FROM mainpayreg m WHERE m.id = x.hId), '') AS bkopNo
      FROM payregdbt x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS petId, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc, IFNULL(j_curId.sym, '') AS curSym, IFNULL(j_sTranId.code, '') AS sTranCode
      FROM payregdepo x
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
      LEFT JOIN v_trancode j_sTranId ON j_sTranId.module = x.sTranType AND j_sTranId.id = x.sTranId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.*, 'ven' AS AIType, c.id AS AIId, '' AS faxCountry, '' AS faxArea, '' AS fax FROM ven c WHERE c.id IN (SELECT AIId FROM mainpayreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainpayreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainpayreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainpayreg WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS petId, u.id, u.code, u.email
      FROM mainpayreg m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS petId, u.id, u.code, u.email
      FROM mainpayreg m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainpayreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM payregdbt WHERE FIND_IN_SET(hId, ids));
END$$

-- siguser, apvuser, venacc, dept, virdept, proco, chacc, lotcost, sublotno.
CREATE OR REPLACE PROCEDURE prtpi2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS pinId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, '' AS faxCountry, '' AS faxArea, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maintap x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS pinId, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, IFNULL(j_unitId.code, '') AS unitCode, IFNULL((SELECT p.code FROM mainpo p WHERE p.id = x.poId), '') AS porCode, IFNULL((SELECT u.code FROM unit u WHERE u.id = x.packingUnitId), '') AS packingUnitCode
      FROM apt x
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS pinId, IFNULL(j_accId.code, '') AS aCode
      FROM pidisc x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS pinId
      FROM remtap x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS pinId, c.id, c.code, c.`desc`, c.sym
      FROM maintap m JOIN cur c ON c.id = m.domCurId
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM mainpret c WHERE c.id IN (SELECT pretId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM mainpo c WHERE c.id IN (SELECT porId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM mainan c WHERE c.id IN (SELECT panId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM unit c WHERE c.id IN (SELECT unitId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS pinId
      FROM pihp x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS pinId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM apt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM aptlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS pinId, u.id, u.code, u.email
      FROM maintap m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS pinId, u.id, u.code, u.email
      FROM maintap m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT venId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM pidisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM aptlot WHERE FIND_IN_SET(hId, ids));
END$$

-- proco, chacc, loc, lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtpian(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS piId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, '' AS faxCountry, '' AS faxArea, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maintap x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS piId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, IFNULL((SELECT p.code FROM mainpo p WHERE p.id = x.poId), '') AS porCode
      FROM apt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS piId
      FROM pidisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS piId
      FROM remtap x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM apt d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT x.*, x.hId AS piId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM apt t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM aptlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS piId, u.id, u.code, u.email
      FROM maintap m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS piId, u.id, u.code, u.email
      FROM maintap m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT venId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM pidisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM apt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maintap WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM aptlot WHERE FIND_IN_SET(hId, ids));
END$$

-- rempo, cli, cur, staff, ratio, photo, siguser, apvuser, venacc, dept, virdept, pro, proco, chacc.
CREATE OR REPLACE PROCEDURE prtpo(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS poId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainpo x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS poId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc
      FROM pot x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS poId, IFNULL(j_accId.code, '') AS aCode
      FROM podisc x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS poId
      FROM rempo x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM mainpo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainpo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainpo WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM pot WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM pot d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS poId, u.id, u.code, u.email
      FROM mainpo m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS poId, u.id, u.code, u.email
      FROM mainpo m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT venId FROM mainpo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainpo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainpo WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM pot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM pot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM podisc WHERE FIND_IN_SET(hId, ids));
END$$

-- pro, proco, chacc, loc, lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtpret2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS pretId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, '' AS faxCountry, '' AS faxArea, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainpret x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS pretId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, IFNULL((SELECT p.code FROM mainpo p WHERE p.id = x.poId), '') AS porCode
      FROM prett x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS pretId, IFNULL(j_accId.code, '') AS aCode
      FROM pretdisc x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS pretId
      FROM rempret x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM prett WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS pretId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM prett t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM prettlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS pretId, u.id, u.code, u.email
      FROM mainpret m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS pretId, u.id, u.code, u.email
      FROM mainpret m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT venId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM prett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM prett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM pretdisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM prett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM prett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainpret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM prettlot WHERE FIND_IN_SET(hId, ids));
END$$

-- and description and the unit's code.
CREATE OR REPLACE PROCEDURE prtprobarcode(IN ids TEXT)
BEGIN
    SELECT x.*, x.hId AS probarcodeId, s.side AS labelSide,
           IFNULL(p.code, '') AS proCode, IFNULL(p.`desc`, '') AS proDesc,
           IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS barCodeUnitCode
      FROM probarcodet x
      JOIN (SELECT 0 AS side UNION ALL SELECT 1) s
      LEFT JOIN mainprobarcode m ON m.id = x.hId
      LEFT JOIN pro p ON p.id = m.proId
      LEFT JOIN unit u ON u.id = x.unitId
      LEFT JOIN unit bu ON bu.id = x.barCodeUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo, x.id, s.side;
END$$

-- pricepjc, pricepjdetail, paytermpj, rempj, cli, cur, staff, siguser, apvuser, pro, chacc.
CREATE OR REPLACE PROCEDURE prtproject(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS projectId
      FROM mainpj x
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS projectId, IFNULL(p.code, '') AS proCode, IFNULL(u.code, '') AS unitCode
      FROM pricepj x
      LEFT JOIN pro p ON p.id = x.proId
      LEFT JOIN unit u ON u.id = x.pjUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS projectId
      FROM pricepjc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS projectId
      FROM pricepjdetail x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS projectId
      FROM paytermpj x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS projectId
      FROM rempj x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainpj WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainpj WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainpj WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS projectId, u.id, u.code, u.email
      FROM mainpj m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS projectId, u.id, u.code, u.email
      FROM mainpj m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM pricepj WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM pricepj WHERE FIND_IN_SET(hId, ids));
END$$

-- proco, chacc.
CREATE OR REPLACE PROCEDURE prtpso(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS soId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainso x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS soId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc
      FROM sot x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM sodisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM remso x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM sot d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS soId, u.id, u.code, u.email
      FROM mainso m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS soId, u.id, u.code, u.email
      FROM mainso m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM sodisc WHERE FIND_IN_SET(hId, ids));
END$$

-- qcsumt, qcdt, qcmrb, staff, siguser, apvuser, venacc, dept, virdept, pro, proco, qcdefect.
CREATE OR REPLACE PROCEDURE prtqc2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS qcId, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_proId.`desc`, '') AS bDesc, IFNULL(j_proId.`desc`, '') AS dDesc
      FROM mainqc x
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS qcId
      FROM remqc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS qcId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode
      FROM qct x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN unit j_unitId ON j_unitId.id = x.unitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS qcId
      FROM qcsumt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS qcId
      FROM qcdt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS qcId
      FROM qcmrb x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainqc WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS qcId, u.id, u.code, u.email
      FROM mainqc m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS qcId, u.id, u.code, u.email
      FROM mainqc m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT asnRefId FROM mainqc WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainqc WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainqc WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM qct WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM qct WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS qcId
      FROM qcdefect x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;
END$$

-- virdept, pro, proco, chacc.
CREATE OR REPLACE PROCEDURE prtqu(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS quId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainqu x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS quId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, '' AS refdest, '' AS remarks
      FROM qut x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS quId
      FROM qudisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS quId
      FROM remqu x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainqu WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM qut WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM qut d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS quId, u.id, u.code, u.email
      FROM mainqu m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS quId, u.id, u.code, u.email
      FROM mainqu m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT x.*, x.hId AS quId
      FROM qubompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS quId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_venId.code, '') AS venCode
      FROM qubomt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN unit j_unitId ON j_unitId.id = x.unitId
      LEFT JOIN ven j_venId ON j_venId.id = x.venId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM mainqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM qut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM qut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM qudisc WHERE FIND_IN_SET(hId, ids));
END$$

-- depo, cus, cur, staff, cnDept, siguser, apvuser, virdept, chacc.
CREATE OR REPLACE PROCEDURE prtret(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS retId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_multiRecId.code, '') AS multiRecCode, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc, '' AS faxCountry, '' AS faxArea, IFNULL((SELECT c.sym FROM cur c WHERE c.id = x.curId), '') AS curSym
      FROM mainrecreg x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN mainmultirec j_multiRecId ON j_multiRecId.id = x.multiRecId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS retId, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc, IFNULL(j_curId.sym, '') AS curSym, IFNULL(j_sTranId.code, '') AS sTranCode
      FROM recregt x
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
      LEFT JOIN v_trancode j_sTranId ON j_sTranId.module = x.sTranType AND j_sTranId.id = x.sTranId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS retId
      FROM remrecreg x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS retId, IFNULL(j_accId.code, '') AS accCode, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc, IFNULL(j_curId.sym, '') AS curSym, IFNULL((SELECT IF(m.AIType = 'ven', (SELECT b.bkopNo FROM venbank b WHERE b.id = x.bkopNoId), (SELECT b.bkopNo FROM cusbank b WHERE b.id = x.bkopNoId)) FROM mainrecreg m WHERE m.id = x.hId), '') AS bkopNo
      FROM recregdbt x
      LEFT JOIN chacc j_accId ON j_accId.id = x.accId
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS retId, IFNULL(j_curId.code, '') AS curCode, IFNULL(j_curId.`desc`, '') AS curDesc, IFNULL(j_curId.sym, '') AS curSym, IFNULL(j_sTranId.code, '') AS sTranCode
      FROM recregdepo x
      LEFT JOIN cur j_curId ON j_curId.id = x.curId
      LEFT JOIN v_trancode j_sTranId ON j_sTranId.module = x.sTranType AND j_sTranId.id = x.sTranId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT AIId FROM mainrecreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainrecreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainrecreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainrecreg WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS retId, u.id, u.code, u.email
      FROM mainrecreg m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS retId, u.id, u.code, u.email
      FROM mainrecreg m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainrecreg WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM recregdbt WHERE FIND_IN_SET(hId, ids));
END$$

-- sublotno.
CREATE OR REPLACE PROCEDURE prtru2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS ruId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_alocId.code, '') AS alocCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainru x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS ruId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_alocId.code, '') AS alocCode, (SELECT m.beId FROM mainru m WHERE m.id = x.hId) AS beId
      FROM rut x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN loc j_alocId ON j_alocId.id = x.alocId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS ruId
      FROM remru x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS ruId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM rut t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM rutlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainru WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS ruId, u.id, u.code, u.email
      FROM mainru m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS ruId, u.id, u.code, u.email
      FROM mainru m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainru WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainru WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM rut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM rut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM rut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM rut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM rut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainru WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT alocId FROM mainru WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM rutlot WHERE FIND_IN_SET(hId, ids));
END$$

-- lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtsidn2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS siId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maintar x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS siId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, (SELECT m.beId FROM maintar m WHERE m.id = x.hId) AS beId, IFNULL((SELECT s.code FROM mainso s WHERE s.id = x.soId), '') AS sorCode
      FROM art x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS siId
      FROM remtar x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS siId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM art t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM artlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS siId, u.id, u.code, u.email
      FROM maintar m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS siId, u.id, u.code, u.email
      FROM maintar m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM artlot WHERE FIND_IN_SET(hId, ids));
END$$

-- virdept, pro, proco, chacc, lotcost, sibompt, sibomt, sublotno.
CREATE OR REPLACE PROCEDURE prtsiso2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS siId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM maintar x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS siId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, (SELECT m.beId FROM maintar m WHERE m.id = x.hId) AS beId, IFNULL((SELECT s.code FROM mainso s WHERE s.id = x.soId), '') AS sorCode, IF(x.sourceType = 'dn', IFNULL((SELECT d.code FROM maindn d WHERE d.id = x.sourceId), ''), '') AS dnCode, IF(x.sourceType = 'sret', IFNULL((SELECT r.code FROM mainsret r WHERE r.id = x.sourceId), ''), '') AS sretCode
      FROM art x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS siId
      FROM sidisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS siId
      FROM sipaym x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS siId
      FROM sihp x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS siId
      FROM remtar x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS siId, c.id, c.code, c.`desc`, c.sym
      FROM maintar m JOIN cur c ON c.id = m.domCurId
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS siId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM art t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM artlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS siId, u.id, u.code, u.email
      FROM maintar m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS siId, u.id, u.code, u.email
      FROM maintar m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM maintar WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM sidisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM art WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS siId
      FROM sibompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS siId
      FROM sibomt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM artlot WHERE FIND_IN_SET(hId, ids));
END$$

-- dept, virdept, pro, proco, chacc.
CREATE OR REPLACE PROCEDURE prtso(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS soId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_cusId.telCountry, '') AS telCountry, IFNULL(j_cusId.telArea, '') AS telArea, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainso x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS soId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, '' AS refdest, '' AS remarks
      FROM sot x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM sodisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM sopaym x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId
      FROM remso x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM sot d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS soId, u.id, u.code, u.email
      FROM mainso m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS soId, u.id, u.code, u.email
      FROM mainso m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT x.*, x.hId AS soId
      FROM sobompt x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS soId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_venId.code, '') AS venCode
      FROM sobomt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN unit j_unitId ON j_unitId.id = x.unitId
      LEFT JOIN ven j_venId ON j_venId.id = x.venId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainso WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM sot WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM sodisc WHERE FIND_IN_SET(hId, ids));
END$$

-- pro, proco, chacc, loc, lotcost, mloc, sublotno.
CREATE OR REPLACE PROCEDURE prtsret2(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS sretId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, IFNULL(j_manId.telCountry, '') AS telCountry, IFNULL(j_manId.telArea, '') AS telArea, IFNULL(j_manId.tel, '') AS tel, IFNULL(j_cusId.faxCountry, '') AS faxCountry, IFNULL(j_cusId.faxArea, '') AS faxArea, IFNULL(j_manId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainsret x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS sretId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_sourceCliId.code, '') AS sourceCliCode, IFNULL(j_sourceCliId.`desc`, '') AS sourceCliDesc, (SELECT m.beId FROM mainsret m WHERE m.id = x.hId) AS beId, IFNULL((SELECT s.code FROM mainso s WHERE s.id = x.soId), '') AS sorCode, IF(x.sourceType = 'dn', IFNULL((SELECT d.code FROM maindn d WHERE d.id = x.sourceId), ''), '') AS dnCode
      FROM srett x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN cus j_sourceCliId ON j_sourceCliId.id = x.sourceCliId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS sretId
      FROM sretdisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS sretId
      FROM remsret x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'cus' AS AIType, c.id AS AIId FROM cus c WHERE c.id IN (SELECT cusId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM srett WHERE FIND_IN_SET(hId, ids));

    SELECT x.*, x.hId AS sretId, IFNULL((SELECT u.code FROM price p JOIN unit u ON u.id = p.unitId WHERE p.id = IF(x.unitId <> 0, x.unitId, (SELECT t.unitId FROM srett t WHERE t.hId = x.hId AND t.footerKey = x.footerKey LIMIT 1))), '') AS unitCode, (SELECT c.expDate FROM lotcost c WHERE c.id = x.lotNoId) AS expDate
      FROM srettlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT m.id AS sretId, u.id, u.code, u.email
      FROM mainsret m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS sretId, u.id, u.code, u.email
      FROM mainsret m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM cusacc c WHERE c.hId IN (SELECT cusId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM srett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM srett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM sretdisc WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM srett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM srett WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainsret WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM srettlot WHERE FIND_IN_SET(hId, ids));
END$$

-- staff, cndept, siguser, apvuser, virdept, pro, proco, loc, mloc.
CREATE OR REPLACE PROCEDURE prtst(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS stId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainst x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS stId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode
      FROM stt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS stId
      FROM remst x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainst WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainst WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainst WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS stId, u.id, u.code, u.email
      FROM mainst m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS stId, u.id, u.code, u.email
      FROM mainst m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainst WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM stt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM stt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM stt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainst WHERE FIND_IN_SET(id, ids));
END$$

-- remstlot, cur, staff, cndept, siguser, apvuser, virdept, pro, proco, loc, lotcost, mloc.
CREATE OR REPLACE PROCEDURE prtstlot(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS stId, IFNULL(j_locId.code, '') AS locCode, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainstlot x
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS stId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_locId.code, '') AS locCode
      FROM stlott x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN loc j_locId ON j_locId.id = x.locId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS stId
      FROM remstlot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainstlot WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainstlot WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainstlot WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS stId, u.id, u.code, u.email
      FROM mainstlot m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS stId, u.id, u.code, u.email
      FROM mainstlot m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainstlot WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM stlott WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM stlott WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM stlott WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM lotcost c WHERE c.id IN (SELECT lotNoId FROM stlott WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM loc c WHERE c.id IN (SELECT locId FROM mainstlot WHERE FIND_IN_SET(id, ids));
END$$

-- cur, staff, dept, pricetype, ratio, photo, siguser, apvuser, virdept, pro, proco.
CREATE OR REPLACE PROCEDURE prtup(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS upId, 'ven' AS AIType, x.venId AS AIId, IFNULL(j_manId.man, '') AS man, IFNULL(j_cusId.tel, '') AS tel, IFNULL(j_cusId.fax, '') AS fax, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainup x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN cus j_cusId ON j_cusId.id = x.cusId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS upId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode
      FROM upt x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS upId
      FROM remup x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM mainup WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainup WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainup WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainup WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pricetype c WHERE c.id IN (SELECT upTypeId FROM mainup WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM upt WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM upt d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS upId, u.id, u.code, u.email
      FROM mainup m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS upId, u.id, u.code, u.email
      FROM mainup m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainup WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM upt WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM upt WHERE FIND_IN_SET(hId, ids));
END$$

-- vdsprot, vehicle, route, staff, siguser, apvuser.
CREATE OR REPLACE PROCEDURE prtvds(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS vdsId
      FROM mainvds x
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS vdsId, IFNULL(COALESCE(dn.code, so.code, si.code, mv.code, cdn.code), '') AS sourceCode,
           IFNULL(c.code, '') AS sourceCliCode, IFNULL(c.`desc`, '') AS sourceCliDesc
      FROM vdst x
      LEFT JOIN maindn dn ON x.sourceType = 'dn' AND dn.id = x.sourceId
      LEFT JOIN mainso so ON x.sourceType = 'oldso' AND so.id = x.sourceId
      LEFT JOIN maintar si ON x.sourceType = 'siso' AND si.id = x.sourceId
      LEFT JOIN mainmove mv ON x.sourceType = 'move' AND mv.id = x.sourceId
      LEFT JOIN consignmaincdn cdn ON x.sourceType = 'consignCdn' AND cdn.id = x.sourceId
      LEFT JOIN cus c ON c.id = x.cusId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT x.*, x.hId AS vdsId
      FROM vdsprot x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.* FROM vehicle c WHERE c.id IN (SELECT vehicleId FROM mainvds WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM route c WHERE c.id IN (SELECT routeId FROM mainvds WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainvds WHERE FIND_IN_SET(id, ids));

    SELECT m.id AS vdsId, u.id, u.code, u.email
      FROM mainvds m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS vdsId, u.id, u.code, u.email
      FROM mainvds m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);
END$$

-- pro, proco, chacc.
CREATE OR REPLACE PROCEDURE prtvqu(IN ids TEXT)
BEGIN
    SELECT x.*, x.id AS vquId, IFNULL(j_manId.man, '') AS man, IFNULL(j_manId.email, '') AS email, '' AS faxCountry, '' AS faxArea, IFNULL(j_doctypeId.code, '') AS doctypeCode, IFNULL(j_doctypeId.`desc`, '') AS doctypeDesc, IFNULL(j_virDeptId.code, '') AS virDeptCode, IFNULL(j_virDeptId.`desc`, '') AS virDeptDesc
      FROM mainvqu x
      LEFT JOIN cust j_manId ON j_manId.id = x.manId
      LEFT JOIN doctype j_doctypeId ON j_doctypeId.id = x.doctypeId
      LEFT JOIN virdept j_virDeptId ON j_virDeptId.id = x.virDeptId
     WHERE FIND_IN_SET(x.id, ids)
     ORDER BY FIND_IN_SET(x.id, ids);

    SELECT x.*, x.hId AS vquId, IFNULL(j_proId.code, '') AS proCode, IFNULL(j_unitId.code, '') AS unitCode, IFNULL(j_packingUnitId.code, '') AS packingUnitCode, IFNULL(j_innerUnitId.code, '') AS innerUnitCode
      FROM vqut x
      LEFT JOIN pro j_proId ON j_proId.id = x.proId
      LEFT JOIN price j_unitPrice ON j_unitPrice.id = x.unitId
      LEFT JOIN unit j_unitId ON j_unitId.id = j_unitPrice.unitId
      LEFT JOIN unit j_packingUnitId ON j_packingUnitId.id = x.packingUnitId
      LEFT JOIN unit j_innerUnitId ON j_innerUnitId.id = x.innerUnitId
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS vquId
      FROM vqudisc x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids), x.itemNo;

    SELECT x.*, x.hId AS vquId
      FROM remvqu x
     WHERE FIND_IN_SET(x.hId, ids)
     ORDER BY FIND_IN_SET(x.hId, ids);

    SELECT c.*, 'ven' AS AIType, c.id AS AIId FROM ven c WHERE c.id IN (SELECT venId FROM mainvqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM cur c WHERE c.id IN (SELECT curId FROM mainvqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM staff c WHERE c.id IN (SELECT staffId FROM mainvqu WHERE FIND_IN_SET(id, ids));

    SELECT p.*, p.hId AS proId, IFNULL(u.code, '') AS unitCode, IFNULL(bu.code, '') AS basicUnitCode
      FROM price p
      LEFT JOIN unit u ON u.id = p.unitId
      LEFT JOIN price b ON b.hId = p.hId AND b.basicUnit = 1
      LEFT JOIN unit bu ON bu.id = b.unitId
     WHERE p.hId IN (SELECT proId FROM vqut WHERE FIND_IN_SET(hId, ids));

    SELECT DISTINCT d.proId, d.footerKey AS footerKey, ph.id AS photoId, ph.photoCode, ph.photoCode AS photoDesc, ph.imgCode, ph.itemNo
      FROM vqut d JOIN prophoto ph ON ph.hId = d.proId AND ph.print = 1 AND ph.expired = 0
     WHERE FIND_IN_SET(d.hId, ids)
     ORDER BY d.proId, ph.itemNo;

    SELECT m.id AS vquId, u.id, u.code, u.email
      FROM mainvqu m JOIN user u ON u.id = m.createUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT m.id AS vquId, u.id, u.code, u.email
      FROM mainvqu m JOIN user u ON u.id = m.lastApproveUid
     WHERE FIND_IN_SET(m.id, ids);

    SELECT c.* FROM venacc c WHERE c.hId IN (SELECT venId FROM mainvqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM dept c WHERE c.id IN (SELECT cnDeptId FROM mainvqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM virdept c WHERE c.id IN (SELECT virDeptId FROM mainvqu WHERE FIND_IN_SET(id, ids));

    SELECT c.* FROM pro c WHERE c.id IN (SELECT proId FROM vqut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM proco c WHERE c.hId IN (SELECT proId FROM vqut WHERE FIND_IN_SET(hId, ids));

    SELECT c.* FROM chacc c WHERE c.id IN (SELECT accId FROM vqudisc WHERE FIND_IN_SET(hId, ids));
END$$

-- Source orders of a transaction's lines (SourceOrderEJB.updateSourceOrderIdLot / updateNextLevel):
-- each line of vals ("(`proId`,`lot`,`<idCol>`,`<lotCol>`,`sourceType`,`sourceId`,`sourceLot`) values
-- (..)") takes the order it comes from: the line it was made from when that is an order line
-- (sourceType = orderType), else the order recorded for its source line, else the order it names. The
-- transaction's rows in recTable are replaced by its lines with their orders; the answer is the rows
-- of the transactions made from these lines whose order changed, with their new order, which the
-- caller writes into their footers and passes on to the next level.
CREATE OR REPLACE PROCEDURE source_record_multi(IN recTable VARCHAR(64), IN idCol VARCHAR(64), IN lotCol VARCHAR(64),
                                                IN orderType VARCHAR(64), IN pTranId BIGINT, IN pTranType VARCHAR(64),
                                                IN vals LONGTEXT, IN nextLevel INT)
BEGIN
    CALL load_values_tmp('tmp_srcrec', vals, CONCAT('`proId`,`lot`,`', idCol, '`,`', lotCol, '`,`sourceType`,`sourceId`,`sourceLot`'));
    SET @srsql = CONCAT(
        'UPDATE tmp_srcrec t LEFT JOIN `', recTable, '` r ON r.tranType = t.sourceType AND r.tranId = t.sourceId',
        ' AND r.lot = t.sourceLot',
        ' SET t.`', idCol, '` = CASE WHEN t.sourceType = ? THEN t.sourceId WHEN r.id IS NOT NULL THEN r.`', idCol,
        '` ELSE IFNULL(t.`', idCol, '`, 0) END,',
        ' t.`', lotCol, '` = CASE WHEN t.sourceType = ? THEN t.sourceLot WHEN r.id IS NOT NULL THEN r.`', lotCol,
        '` ELSE IFNULL(t.`', lotCol, '`, '''') END');
    SET @srtype = orderType;
    PREPARE s FROM @srsql; EXECUTE s USING @srtype, @srtype; DEALLOCATE PREPARE s;
    SET @srtran = pTranId, @srtt = pTranType;
    SET @srsql = CONCAT('DELETE FROM `', recTable, '` WHERE tranType = ? AND tranId = ?');
    PREPARE s FROM @srsql; EXECUTE s USING @srtt, @srtran; DEALLOCATE PREPARE s;
    SET @srsql = CONCAT('INSERT INTO `', recTable, '` (tranType, tranId, proId, lot, `', idCol, '`, `', lotCol,
        '`, sourceType, sourceId, sourceLot) SELECT ?, ?, IFNULL(proId, 0), IFNULL(lot, ''''), IFNULL(`', idCol,
        '`, 0), IFNULL(`', lotCol, '`, ''''), IFNULL(sourceType, ''''), IFNULL(sourceId, 0), IFNULL(sourceLot, '''')',
        ' FROM tmp_srcrec ORDER BY rowNo');
    PREPARE s FROM @srsql; EXECUTE s USING @srtt, @srtran; DEALLOCATE PREPARE s;
    SET @srsql = CONCAT('SELECT r.tranType, r.tranId, r.proId, r.lot, t.`', idCol, '` AS `', idCol, '`, t.`', lotCol,
        '` AS `', lotCol, '`, r.sourceType, r.sourceId, r.sourceLot',
        ' FROM `', recTable, '` r JOIN tmp_srcrec t ON r.sourceType = ? AND r.sourceId = ? AND r.sourceLot = t.lot',
        ' WHERE r.`', idCol, '` <> t.`', idCol, '` OR r.`', lotCol, '` <> t.`', lotCol, '`');
    PREPARE s FROM @srsql; EXECUTE s USING @srtt, @srtran; DEALLOCATE PREPARE s;
    DROP TEMPORARY TABLE IF EXISTS tmp_srcrec;
END$$

-- The sales order of a delivery note's, invoice's or return's lines (DeliveryNoteChecker and the others).
CREATE OR REPLACE PROCEDURE upsorecord_multi(IN pTranId BIGINT, IN pTranType VARCHAR(64), IN vals LONGTEXT, IN nextLevel INT)
BEGIN
    CALL source_record_multi('sorecord', 'soId', 'soLot', 'oldso', pTranId, pTranType, vals, nextLevel);
END$$

-- The advanced shipment out of a sales transaction's lines.
CREATE OR REPLACE PROCEDURE upasorecord_multi(IN pTranId BIGINT, IN pTranType VARCHAR(64), IN vals LONGTEXT, IN nextLevel INT)
BEGIN
    CALL source_record_multi('asorecord', 'asnId', 'asnLot', 'aso', pTranId, pTranType, vals, nextLevel);
END$$

-- The advanced shipment in of a purchase transaction's lines (PurchaseInvoiceChecker and the others).
CREATE OR REPLACE PROCEDURE upasirecord_multi(IN pTranId BIGINT, IN pTranType VARCHAR(64), IN vals LONGTEXT, IN nextLevel INT)
BEGIN
    CALL source_record_multi('asirecord', 'asnId', 'asnLot', 'asi', pTranId, pTranType, vals, nextLevel);
END$$

-- The purchase order of a purchase transaction's lines.
CREATE OR REPLACE PROCEDURE upporecord_multi(IN pTranId BIGINT, IN pTranType VARCHAR(64), IN vals LONGTEXT, IN nextLevel INT)
BEGIN
    CALL source_record_multi('porecord', 'poId', 'poLot', 'po', pTranId, pTranType, vals, nextLevel);
END$$

-- The consignment order of a consignment delivery's or return's lines.
CREATE OR REPLACE PROCEDURE upcorecord_multi(IN pTranId BIGINT, IN pTranType VARCHAR(64), IN vals LONGTEXT, IN nextLevel INT)
BEGIN
    CALL source_record_multi('corecord', 'coId', 'coLot', 'consignCo', pTranId, pTranType, vals, nextLevel);
END$$

DELIMITER ;
