-- The program's procedures and functions: the print procedures that the report providers call
-- ("{CALL prtjl('1,2')}"), each taking the ids of the records to print, joined with ',', and
-- returning the result sets that its provider names in initReportStru, in that order; and the
-- functions and data fix procedures that the parts' SQL calls. start.sh and the tests load this
-- file after db/schema.sql, with the mariadb client's DELIMITER.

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

DELIMITER ;
