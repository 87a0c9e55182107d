/*
 * Hands out the JavaScript engine that formula evaluation runs on, from one shared
 * ScriptEngineManager. The main method evaluates a sample expression on its own engine and prints
 * the result and its class.
 */
package com.zaldator.erp.sho.share;

import java.io.FileNotFoundException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class SHOFormulaUtil {
  /**
   * A single static manager serves every getEngine call.
   */
  static ScriptEngineManager manager = new ScriptEngineManager();

  public static ScriptEngine getEngine() {
    // ScriptEngineManager returns null when no engine is registered under this name, and callers
    // then get null.
    return manager.getEngineByName("nashorn");
  }

  public static void main(String[] args)
      throws FileNotFoundException, ScriptException, NoSuchMethodException {
    ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");

    // In JavaScript 1/0 is Infinity and not an error, so this prints Infinity with class
    // java.lang.Double and throws no ScriptException.
    Object result = engine.eval("1+1/0");
    System.out.println(result);
    System.out.println(result.getClass());

  }
}
