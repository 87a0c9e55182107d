/*
 * Renders a FreeMarker template from the classpath with three module/table entries and a message
 * string, then prints the generated text to standard output. It runs as a JUnit test, not from
 * main.
 */
package com.zaldator.erp.sho.share.debug;

import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateNotFoundException;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GenModuleDict {
    /**
     * Inner, non-static row type, so each instance needs an enclosing GenModuleDict, which the
     * test method supplies through this.
     */
    public class Dto {
        private String value;
        private String module;
        private String table;

        public Dto(String module, String table) {
            // value falls back to module when table is empty: ("oldso", "") gives value "oldso",
            // while ("oldso", "sot") gives "sot". A null table throws NullPointerException here.
            this.value = table.equals("") ? module : table;
            this.module = module;
            this.table = table;
        }

        public String getValue() {
            return value;
        }

        /**
         * The getters upper-case on each call, so the template gets "OLDSO" and "SOT", while value
         * keeps its original case.
         */
        public String getModule() {
            return module.toUpperCase();
        }

        public String getTable() {
            return table.toUpperCase();
        }
    }

    @Test
    public void genModuleDict() throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException, TemplateException {
        List<Dto> list = new ArrayList<>();
        list.add(new Dto("oldso", ""));
        list.add(new Dto("oldso", "mainso"));
        list.add(new Dto("oldso", "sot"));
        Configuration cfg = new Configuration(new Version("2.3.23"));
        // Template names resolve against the classpath root, so the name passed to getTemplate is
        // a path from that root.
        cfg.setClassForTemplateLoading(this.getClass(), "/");
        cfg.setDefaultEncoding("UTF-8");
        Template template = cfg.getTemplate("META-INF/template/ModuleDataDict.ftl");
        Map<String, Object> templateData = new HashMap<>();
        templateData.put("msg", "Today is a beautiful day");
        try (StringWriter out = new StringWriter()) {
            templateData.put("dataList", list);
            template.process(templateData, out);
            System.out.println(out.getBuffer().toString());
            out.flush();
        }
    }

}
