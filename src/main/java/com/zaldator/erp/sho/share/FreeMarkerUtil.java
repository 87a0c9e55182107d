/*
 * Renders a FreeMarker template over the entries of the "moduleCache" cache, writing either a Java
 * source file or standard output. The shared Configuration is built once in the static block and
 * loads templates from the class path root as UTF-8. genModuleDict prepares the target file,
 * collects one ModuleDto per module and per table, then processes the template with that list
 * bound to "dataList".
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.erp.sho.share.dto.ModuleDto;
import com.zaldator.logging.CawLog;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.Version;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;

public class FreeMarkerUtil {


    public static final String VER = "2.3.23";
    public static final String MODULEDATADICTPATH = "META-INF/template/ModuleDataDict.ftl";
    public static Configuration cfg = null;

    static {
        cfg = new Configuration(new Version(VER));
        cfg.setClassForTemplateLoading(FreeMarkerUtil.class, "/");
        cfg.setDefaultEncoding("UTF-8");
    }

    /**
     * A null dir sends the result to standard output. Otherwise ModuleDataDict.java in dir is
     * deleted and recreated empty, and a dir that is not a directory ends the call. File.mkdir
     * creates only one missing directory level.
     */
    public static void genModuleDict(Path dir) {
        Path javaFile = null;
        if(dir !=null){
            if(!dir.toFile().exists()){
                dir.toFile().mkdir();
            }
            if(dir.toFile().isDirectory()){
                javaFile = dir.resolve("ModuleDataDict.java");
            }
            if(javaFile == null) return;
            if(javaFile.toFile().exists()) {
                javaFile.toFile().delete();
            }
            try {
                Files.createFile(javaFile);
            } catch (IOException e) {
                CawLog.error("无法创建文件"+javaFile.toString());
                e.printStackTrace();
                return;
            }
        }
        // With no cache under this name the method logs and stops, leaving any prepared file
        // empty.
        Ehcache modules = CawCache.getCache("moduleCache");
        if(modules == null){
            CawLog.error("无法读取任何modules 信息，请注意执行的上下文");
            return;
        }
        List<ModuleDto> list = ListLib.newList();
        for (Object o : modules.getKeys()) {
            String key = o.toString();
            Module m = (Module)modules.get(key).getObjectValue();
            String app = m.getApp();
            String mName = m.getName();
            // Names containing "@" are skipped; for a module this also skips all its tables. Each
            // kept module adds a (name, "", app) entry followed by one (name, table, "") entry per
            // table.
            if (mName.contains("@")) continue;
            list.add(new ModuleDto(mName, "", app));
            for (String tableName : m.getTable().keySet()) {
                if(tableName.contains("@")) continue;
                list.add(new ModuleDto(mName, tableName, ""));
            }
        }
        Template template = null;
        try {
            template = cfg.getTemplate(MODULEDATADICTPATH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (template == null){
            CawLog.error("无法读取模版文件");
            return;
        }
        Map<String,Object> templateData  = new HashMap<>();
        templateData.put("dataList",list);
        // 未指定目录时输出到控制台
        if(javaFile == null){
            try (StringWriter out = new StringWriter()) {
                template.process(templateData, out);
                System.out.println(out.getBuffer().toString());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
    		try (BufferedWriter w = Files.newBufferedWriter(javaFile)) {
    			template.process(templateData, w);
    		} catch (Exception e) {
    		}
        }
    }
}
