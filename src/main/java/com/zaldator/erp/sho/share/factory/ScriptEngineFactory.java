/*
 * Hands out Nashorn script engines from one shared ScriptEngineManager. Callers may bind a value
 * map as the engine scope through FormulaBindings. The main method times 9,999 separate
 * evaluations, each on a new engine, against a single evaluation of one long concatenated script.
 */
package com.zaldator.erp.sho.share.factory;

import com.zaldator.erp.sho.share.debug.TimeStateMachine;
import com.zaldator.erp.sho.share.sqltable.FormulaBindings;

import java.util.Map;
import java.util.stream.IntStream;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/** 
* <p>Title: ScriptEngineFactory</p> 
*/
public class ScriptEngineFactory {
    /**engine manager*/
    static ScriptEngineManager manager = new ScriptEngineManager();
    /**
    * get a nashorn script engine whose engine scope is bound to the given values
    * */
    public static ScriptEngine getEngine(Map<String,Object> valMap){
        if(valMap == null){
            // A null map falls back to an engine with its default bindings.
            return getEngine();
        }

        // getEngineByName returns null when no engine of that name is registered, and
        // engine.getContext() would then throw NullPointerException.
        ScriptEngine engine = manager.getEngineByName("nashorn");
        ScriptContext context = engine.getContext();
        // SimpleBindings stores values in the map it is given, so a script's assignments land in
        // the caller's valMap; Date values read from it reach the script as strings.
        Bindings bindings = new FormulaBindings(valMap);
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        return engine;
    }
    public static ScriptEngine getEngine() {
        ScriptEngine engine = manager.getEngineByName("nashorn");

        return engine;
    }
    public static void main(String[] args) {
        TimeStateMachine timer = new TimeStateMachine();

        timer.reset();
        IntStream.range(1, 10_000).forEach(i -> {
            try {
                // Each iteration asks the manager for a fresh engine and evaluates two
                // comparisons.
                getEngine().eval(i + ">= 5000;" + i + "<= 5000;");
            } catch (ScriptException e) {
                e.printStackTrace();
            }
        });
        timer.record("complete");
        timer.reset();
        StringBuffer whereScript = new StringBuffer();

        // Builds one script of 10,000 comparison pairs so the second timed phase evaluates once.
        IntStream.range(0, 10_000).forEach(i -> {
            whereScript.append(i + ">= 5000;" + i +"<= 5000;");
        });
        try {
            // eval returns the value of the last statement, here 9999<= 5000, so false is printed.
            Object data = getEngine().eval(whereScript.toString());
            System.out.println(data);
        } catch (ScriptException e) {
            e.printStackTrace();
        }
        timer.record("compelete1");
    }
}
