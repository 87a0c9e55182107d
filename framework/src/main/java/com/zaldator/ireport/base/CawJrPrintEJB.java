/*
 * Turns a print request into report files on the server. printPdf binds the request's JSON to the
 * named options class and calls print, which resolves the format through loadFormat, builds the
 * provider by reflection and lets it make the data. print then orders the main record ids, drops
 * those the print count setting blocks (via PrintLib and leaveOut), compiles every template once,
 * and fills and exports one file per remaining record. The JSON answer holds the new folder name,
 * one entry per file and the codes of left-out records, and the print is logged last unless
 * skipped.
 */
package com.zaldator.ireport.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.data.ireport.DataSourceMain;
import com.zaldator.core.share.dto.PrintCountType;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.pr.CawReportFormat;
import com.zaldator.core.share.meta.pr.CawReportJrxml;
import com.zaldator.core.share.restful.CawJrPrintRestful;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.JRFileType;
import com.zaldator.core.share.util.ireport.PrintLib;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.ir.CawJrWaterMark;
import com.zaldator.ireport.provider.CawJrProvider;
import com.zaldator.ireport.provider.ModuleProvider;
import com.zaldator.ireport.provider.PrintRestDataAdapter;
import com.zaldator.logging.CawLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * The print service. A format (report code) names its provider and its templates: a print format
 * stored in the jrxml tables, else a report the program registers (by its code, or by the code of
 * one of its formats), whose templates ship in the package it names. The provider makes the data;
 * each main record prints into its own file under ir/reportPdf of the server's folder. The
 * template marked main is the report; every other one is given to it compiled, as the parameter
 * named after its file ("prtsisot" for prtsisot.jrxml).
 */
@Stateless(name = "CawJrPrintEJB")
@Local(CawJrPrintRestful.class)
public class CawJrPrintEJB implements CawJrPrintRestful {

    @Override
    public Response printPdf(String paramDto, String dtoClass, String menuCode, boolean skipLog) {
        try {
            // With initialize false the class loads without running its static initialisers;
            // asSubclass throws ClassCastException when it does not implement IreportParam, which
            // the catch below turns into the error response like any other failure.
            Class<? extends IreportParam> type = Class.forName(dtoClass, false, CawJrPrintEJB.class.getClassLoader()).asSubclass(IreportParam.class);
            IreportParam dto = JSON.parseObject(paramDto, type);
            return Response.ok(print(dto, menuCode, skipLog).toJSONString()).build();
        } catch (Exception e) {
            CawLog.logException(e);
            return CheckMsgLib.createExcepResp(e, "printPdf");
        }
    }

    /** Prints the records of dto; see printPdf for the answer. */
    public JSONObject print(IreportParam dto, String menuCode, boolean skipLog) throws Exception {
        PrintFormat format = loadFormat(dto.getReportCode());
        // An unknown code ends the print here with IllegalArgumentException, so printPdf answers
        // with the exception response.
        if (format == null) {
            throw new IllegalArgumentException("No print format " + dto.getReportCode());
        }
        // Only the text before "@" is the class name, e.g. "a.b.SoProvider@label" loads
        // a.b.SoProvider; the full code still keys the print count setting, the count query and
        // the log.
        String providerClass = format.provider.split("@")[0];
        CawJrProvider provider = (CawJrProvider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
        UserDto user = CawContext.getUser();
        provider.setUser(user);
        // A ModuleProvider takes the options through initReportDto; other providers through
        // setReportDto.
        if (provider instanceof ModuleProvider) {
            ((ModuleProvider) provider).initReportDto(dto);
        } else {
            provider.setReportDto(dto);
        }
        provider.addParam("macparam", dto);
        // The templates read the options as macparam and macvar; macvar gets the user, an empty
        // company and watermark set, and the options' language.
        provider.addParam("macvar", new CawJrVar(user, new CawJrCompany(), new CawJrWaterMark(), dto.getLangCode()));
        CawReportDataSet data = provider.genData();
        // The after-data hook runs only for module providers that produced data.
        if (data != null && provider instanceof ModuleProvider) {
            restData(providerClass).afterGenIdsData((ModuleProvider) provider, data, dto);
        }

        // A random UUID without dashes names the folder, so each call writes into its own folder,
        // which the answer hands back for fetching the files.
        String fileDir = UUID.randomUUID().toString().replace("-", "");
        JSONObject result = new JSONObject();
        JSONArray fileNames = new JSONArray();
        result.put("fileDir", fileDir);
        result.put("fileNames", fileNames);
        // No data or no main rows: the answer keeps an empty fileNames and at most the provider's
        // message, and nothing is written or logged.
        if (data == null || data.getMainData() == null || data.getMainData().reccount() == 0) {
            if (data != null && data.getMessage() != null) {
                result.put("message", data.getMessage());
            }
            return result;
        }

        // the main records by id, printed in the order of the ids asked for
        CawReportSqlTable main = data.getMainData().getData();
        // Without an id column every record goes into a single file and the count checks and log
        // are skipped.
        boolean byId = main.isFieldExist("id");
        Map<Long, Integer> rowOfId = new LinkedHashMap<>();
        for (int row = 1; byId && row <= main.size(); row++) {
            // putIfAbsent keeps the first row of a repeated id, e.g. id 7 on rows 2 and 5 maps to
            // row 2.
            rowOfId.putIfAbsent(main.getLong(row, "id"), row);
        }
        Set<Long> ids = new LinkedHashSet<>();
        // Only a ReportBaseDto carries the asked order; for other options the ids keep row order.
        Object askedIds = dto instanceof ReportBaseDto ? ((ReportBaseDto) dto).getIdListMap().get("main") : null;
        if (askedIds instanceof List) {
            for (Object id : (List<?>) askedIds) {
                // Asked ids that are not numbers or have no row in the data are skipped.
                if (id instanceof Number && rowOfId.containsKey(((Number) id).longValue())) {
                    ids.add(((Number) id).longValue());
                }
            }
        }
        // The rest follow in row order; the set ignores ids already added, e.g. asked [9, 4] over
        // rows with ids 4, 5, 9 gives 9, 4, 5.
        ids.addAll(rowOfId.keySet());

        PrintCountType countType = PrintLib.getPrintCountSetting(dto.getBeId(), menuCode, format.provider);
        if (countType != null && byId) {
            // When unapproved records may not print, any record whose status is not exactly "Y",
            // null included, is left out; without a status column this step drops nothing.
            if (!countType.isAllowNoApv() && main.isFieldExist("status")) {
                Set<Long> noApv = new LinkedHashSet<>();
                for (Long id : ids) {
                    if (!"Y".equals(main.getValueStr(rowOfId.get(id), "status"))) {
                        noApv.add(id);
                    }
                }
                leaveOut(result, "noApvInfo", noApv, ids, main, rowOfId);
            }
            // Runs after the approval step, so the count query sees only ids still in the set and
            // a record in both lists is named only under noApvInfo.
            leaveOut(result, "fulCountInfo", PrintLib.checkPrintCount(ids, dto.getBeId(), menuCode, format.provider, countType), ids, main, rowOfId);
        }

        // A copy, so the compiled sub-templates that compile adds go into this map and not into
        // the provider's own.
        Map<String, Object> params = new HashMap<>(provider.getParaMap());
        // Compiled once and reused for every file of this call.
        JasperReport report = compile(format, params);
        File dir = new File(String.valueOf(CawLib.getPath_Jboss()), "ir" + File.separator + "reportPdf" + File.separator + fileDir);
        dir.mkdirs();
        JRFileType fileType = dto.getFileType() == null ? JRFileType.pdf : dto.getFileType();
        List<List<Integer>> prints = new ArrayList<>();
        // With ids, one print per record, each given a one-row list holding that record's row.
        if (byId) {
            for (Long id : ids) {
                prints.add(Collections.singletonList(rowOfId.get(id)));
            }
        } else {
            // A null row list stands for one file over all the data.
            prints.add(null);
        }
        Set<String> usedNames = new HashSet<>();
        for (List<Integer> rows : prints) {
            // A new data source for each file; a DataSourceMain is given the row list of that
            // file.
            JRDataSource ds = provider.create(report);
            if (ds instanceof DataSourceMain) {
                ((DataSourceMain) ds).setRows(rows);
            }
            JasperPrint print = JasperFillManager.fillReport(report, params, ds);
            // The single all-rows file reports id 0.
            long id = rows == null ? 0L : main.getLong(rows.get(0), "id");
            // Without ids the file is named after the main template less ".jrxml"; with ids after
            // the record's code, else its id, then cleaned by fileName.
            String fileName = fileName(rows == null ? format.mainName.replaceFirst("\\.jrxml$", "") : main.isFieldExist("code") ? main.getValueStr(rows.get(0), "code") : String.valueOf(id));
            // A name already used gets "_" and the id, e.g. codes "A/1" and "A 1" both clean to
            // "A_1", so the second becomes "A_1_12" for id 12.
            if (!usedNames.add(fileName)) {
                fileName = fileName + "_" + id;
            }
            // The extension is the enum's name, e.g. SO01.pdf.
            export(print, fileType, new File(dir, fileName + "." + fileType));
            JSONObject file = new JSONObject();
            file.put("fileName", fileName);
            file.put("id", id);
            file.put("preview", false);
            fileNames.add(file);
        }

        Module module = format.module == null ? null : CawGlobal.getModule(format.module);
        // Logs only the ids that printed, under print.printPdf; checkPrintCount counts only
        // print.clickPrint rows, so these prints do not count toward the limit.
        if (!skipLog && byId && module != null) {
            PrintLib.insterPrintInfo(ids, dto.getBeId(), "print.printPdf", menuCode, format.module, module.getMainTable(), format.provider, 0L);
        }
        return result;
    }

    /** Compiles the format's templates: returns the main one and puts each other one in params, named after its file. */
    static JasperReport compile(PrintFormat format, Map<String, Object> params) throws Exception {
        // Stays null only when the format has no templates, since add always names a main once one
        // is added.
        JasperReport report = null;
        for (Map.Entry<String, byte[]> et : format.templates.entrySet()) {
            JasperReport compiled = JasperCompileManager.compileReport(new ByteArrayInputStream(et.getValue()));
            if (et.getKey().equals(format.mainName)) {
                report = compiled;
            } else {
                // E.g. prtsub.jrxml becomes parameter prtsub, replacing any provider parameter of
                // that name.
                params.put(et.getKey().replaceFirst("\\.jrxml$", ""), compiled);
            }
        }
        return report;
    }

    /** Takes the records of outIds out of ids and names their codes under key in the answer. */
    private static void leaveOut(JSONObject result, String key, Set<Long> outIds, Set<Long> ids, SqlTable main, Map<Long, Integer> rowOfId) {
        StringBuilder codes = new StringBuilder();
        for (Long id : outIds) {
            // remove returns false for ids no longer in the set, so each left-out record is named
            // once.
            if (ids.remove(id)) {
                String code = main.isFieldExist("code") ? main.getValueStr(rowOfId.get(id), "code") : String.valueOf(id);
                // Codes join with "; ", e.g. "SO01; SO02".
                codes.append(codes.length() == 0 ? "" : "; ").append(code);
            }
        }
        if (codes.length() > 0) {
            result.put(key, codes.toString());
        }
    }

    private static String fileName(String name) {
        // Every character outside letters, digits, dot, underscore and dash becomes "_", e.g. "SO
        // 01/A" gives "SO_01_A"; null or empty gives "report".
        String clean = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return clean.isEmpty() ? "report" : clean;
    }

    private static void export(JasperPrint print, JRFileType fileType, File file) throws Exception {
        // html, xlsx and rtf have their own exporters; every other value, pdf, takes the PDF
        // branch.
        switch (fileType) {
            case html:
                JasperExportManager.exportReportToHtmlFile(print, file.getPath());
                break;
            case xlsx:
                JRXlsxExporter xlsx = new JRXlsxExporter();
                xlsx.setExporterInput(new SimpleExporterInput(print));
                xlsx.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
                xlsx.exportReport();
                break;
            case rtf:
                JRRtfExporter rtf = new JRRtfExporter();
                rtf.setExporterInput(new SimpleExporterInput(print));
                // RTF is text, so it goes through a writer output rather than a byte stream.
                rtf.setExporterOutput(new SimpleWriterExporterOutput(file));
                rtf.exportReport();
                break;
            default:
                JasperExportManager.exportReportToPdfFile(print, file.getPath());
        }
    }

    /** The provider's RestData class (named as the provider, "RestData" in place of "Provider"), else the adapter. */
    private static PrintRestDataAdapter restData(String providerClass) {
        try {
            // E.g. a.b.SoProvider gives a.b.SoRestData; only a trailing "Provider" is replaced,
            // and a missing or wrongly typed class falls back to the plain adapter.
            return (PrintRestDataAdapter) Class.forName(providerClass.replaceFirst("Provider$", "RestData")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return new PrintRestDataAdapter();
        }
    }

    /** The format of a report code: a stored print format, else a registered report's. */
    static PrintFormat loadFormat(String reportCode) throws Exception {
        // A stored format wins over a registered report of the same code.
        PrintFormat format = loadStoredFormat(reportCode);
        if (format != null) {
            return format;
        }
        CawReport report = reportCode == null ? null : CawGlobal.getCawReport(reportCode);
        // A code that names no report may be one of a report's format codes.
        if (report == null && reportCode != null) {
            report = reportOfFormat(reportCode);
        }
        if (report == null || report.getFormat() == null || report.getFormat().isEmpty()) {
            return null;
        }
        CawReportFormat reportFormat = report.getFormat().get(reportCode);
        if (reportFormat == null) {
            // When the code named the report itself, its first format in the map's order is used.
            reportFormat = report.getFormat().values().iterator().next();
        }
        format = new PrintFormat(report.getProviderCode(), report.getModule());
        for (CawReportJrxml jrxml : reportFormat.getJrxml().values()) {
            // E.g. package com.x.rep and prtso.jrxml give the class path resource
            // com/x/rep/prtso.jrxml.
            String resource = reportFormat.getPackageName().replace('.', '/') + "/" + jrxml.getName();
            try (InputStream in = CawJrPrintEJB.class.getClassLoader().getResourceAsStream(resource)) {
                if (in == null) {
                    // One missing template fails the whole print.
                    throw new IllegalStateException("No template " + resource);
                }
                format.add(jrxml.getName(), in.readAllBytes(), jrxml.isMain());
            }
        }
        return format;
    }

    /** The registered report that has a format of this code (the label and batch screens print by format code). */
    private static CawReport reportOfFormat(String formatCode) {
        // Returns the first cached report holding the code, in the cache's key order.
        for (Object key : CawCache.getCache(CawGlobal.REPORT_CACHE).getKeys()) {
            CawReport report = CawCache.getObject(CawGlobal.REPORT_CACHE, key);
            if (report != null && report.getFormat() != null && report.getFormat().containsKey(formatCode)) {
                return report;
            }
        }
        return null;
    }

    private static PrintFormat loadStoredFormat(String reportCode) throws Exception {
        // Only an unexpired row counts, and only the first row found is used.
        MacQuery query = new MacQuery("select id, provider from jrxml where code = :code and expired = 0");
        query.addParam("code", reportCode);
        SqlTable jrxml;
        try {
            jrxml = CawDs.getSqlResult(query);
        } catch (RuntimeException e) {
            CawLog.logException(e);
            return null;
        }
        if (jrxml == null || jrxml.size() == 0) {
            return null;
        }
        query = new MacQuery("select baseFileId, fileName, mainFile from jrxmlfile where hId = :hId");
        query.addParam("hId", jrxml.getLong(1, "id"));
        SqlTable files = CawDs.getSqlResult(query);
        // A stored header without files counts as no stored format.
        if (files == null || files.size() == 0) {
            return null;
        }
        String provider = jrxml.getString(1, "provider");
        // The module comes from the report registered under the provider code; without one it is
        // null and print writes no log.
        CawReport report = CawGlobal.getReportByProviderCode(provider);
        PrintFormat format = new PrintFormat(provider, report == null ? null : report.getModule());
        FileLocal fileEJB = JNDILocator.getInstance().lookupEJB("FileEJB", FileLocal.class);
        for (int i = 1; i <= files.size(); i++) {
            // FileEJB gives the stored file's path, and each template is read whole into memory.
            byte[] content = Files.readAllBytes(Paths.get(fileEJB.getFilePath(files.getLong(i, "baseFileId"))));
            format.add(files.getString(i, "fileName"), content, files.getBoolean(i, "mainFile"));
        }
        return format;
    }

    /** A format's provider, module and templates (file name to content); the main one is the first marked main, else the first. */
    static class PrintFormat {
        final String provider;
        final String module;
        /**
         * Insertion order is the order compile walks; a repeated file name replaces the earlier
         * content.
         */
        final Map<String, byte[]> templates = new LinkedHashMap<>();
        String mainName;
        boolean mainMarked;

        PrintFormat(String provider, String module) {
            this.provider = provider;
            this.module = module;
        }

        void add(String name, byte[] content, boolean main) {
            templates.put(name, content);
            // E.g. a (unmarked), b (marked), c (marked) gives b: a takes the place first, b
            // replaces it as the first marked, and c is ignored.
            if (mainName == null || main && !mainMarked) {
                mainName = name;
                mainMarked = main;
            }
        }
    }
}
