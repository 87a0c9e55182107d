/*
 * Debug helpers for reports and business-rule parameters. One logs a list of BsRuleParam entries,
 * one compiles a JasperReports .jrxml source into a serialized .jasper file, and one loads a
 * compiled .jasper file back. The methods share no state, and main runs the compile helper on a
 * fixed sample.
 */
package com.zaldator.erp.sho.share.debug;

import com.zaldator.core.share.lib.FileLib;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleParam;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

public class DebugUtil {
    /**
     * Writes one info line per parameter with its name, runtime class and value; an empty list
     * logs nothing.
     */
    public static void printBsRuleParamListForDebug(List<BsRuleParam> paramList) {
        for (BsRuleParam bsRuleParam : paramList) {
            CawLog.info("name: " + bsRuleParam.getName() + "; type: " + bsRuleParam.getClass() + "; value: " + bsRuleParam.getValue());
        }
    }


    /**
     * Compiles a .jrxml file and saves the result into destPath under the source file's base name
     * with a .jasper extension, so "PrtAcRep.jrxml" is written as "PrtAcRep.jasper" in the target folder. A missing source is
     * only logged; any load, compile or save failure is logged and swallowed.
     */
    public static void jasperreportCompileTest(String filePath, String destPath) {
        File temp = new File(filePath);
        if (!temp.exists()) {
            CawLog.error("File not exists: " + filePath);
            return;
        }
        String name = temp.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name whose only dot is its first character whole, so ".jrxml" stays
        // ".jrxml"; only the last extension is cut, so "a.b.jrxml" becomes "a.b".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        File dirJasper = new File(destPath);
        // Creates the target folder and any missing parents before the save, since JRSaver writes
        // the file into that folder.
        if (!dirJasper.exists()) {
            boolean ok = dirJasper.mkdirs();
        }
        File jsFile = new File(destPath + File.separator + name + ".jasper");
        try {
            JasperDesign design = JRXmlLoader.load(temp);
            JasperReport jasperReport = JasperCompileManager.compileReport(design);
            JRSaver.saveObject(jasperReport, jsFile);

        } catch (Exception ex) {
            CawLog.logException(ex);
        }
    }

    public static void jasperreportExecuteTest() {
        // Reads a compiled report from a fixed path; a JRException is printed and not rethrown.
        File file = FileLib.createJavaFile("d:/dptest/PrtAcRep.jasper");
        try {
            JasperReport report = (JasperReport) JRLoader.loadObject(file);

        } catch (JRException e) {
            e.printStackTrace();
        }
    }
    public static void main(String[] args) {
        jasperreportCompileTest("D:/dptest/src/PrtAcRep.jrxml","D:/dptest/tar");
    }
}
