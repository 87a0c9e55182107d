/*
 * Renders the FreeMarker template ModuleDataDict.ftl with a data model that holds a list of Dto
 * entries and a msg string, then prints the output. The template is loaded from the classpath
 * root, so the path must match a classpath resource.
 */
package com.zaldator.sho.test.module.dict;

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

public class GenModuleDictTest {
  
  
  /**
   * Dto is a non-static inner class, so it can only be created through an instance of the test.
   * The template sees it through its getters.
   */
  public class Dto {
    private String value;
    private String module;
    private String table;
    
    public Dto(String module, String table) {
      // For an empty table, value falls back to the module. Dto("oldso", "") gives value "oldso",
      // while Dto("oldso", "sot") gives "sot". A null table throws NullPointerException.
      this.value=table.equals("")?module:table;
      this.module=module;
      this.table=table;
    }
    
    public String getValue() {
      return value;
    }
    
    public String getModule() {
      // Module and table are stored as given and upper-cased only when read, so "oldso" is exposed
      // as "OLDSO".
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
    
    /* Create and adjust the configuration */
    Configuration cfg = new Configuration(new Version("2.3.23"));
    // Template names are resolved against the root of the classpath of this class's loader.
    cfg.setClassForTemplateLoading(GenModuleDictTest.class, "/");
    cfg.setDefaultEncoding("UTF-8");
    Template template = null;
    
    
    
    template = cfg.getTemplate("/ce01_xsho_share/src/main/resources/META-INF/template/ModuleDataDict.ftl");
    /* Create a data-model */
    Map<String, Object> root = new HashMap<>();
    root.put("msg", "Today is a beautiful day");
    try (StringWriter out = new StringWriter()) {
      root.put("dataList", list);
      /* Merge data-model with template */
      template.process(root, out);
      
      System.out.println(out.getBuffer().toString());
      out.flush();
    } 
    
  }
  
  
  
}
