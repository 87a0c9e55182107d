-- The print procedures that the report providers call ("{CALL prtjl('1,2')}"): each takes the ids of
-- the records to print, joined with ',', and returns the result sets that its provider names in
-- initReportStru, in that order. start.sh and the tests load this file after db/schema.sql, with
-- the mariadb client's DELIMITER.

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

DELIMITER ;
