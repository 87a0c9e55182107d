/*
 * Keeps a lazily created value as a variable of the current view controller. get(tryReload) fills
 * a missing variable through set, which stores create's result; with no controller, get returns
 * null and set stores nothing.
 */
package com.zaldator.erp.sho.web.function;

import com.zaldator.bean.view.ViewController;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

public abstract class SimpleControlVariableWrapper<T> implements SimpleControlVariable<T> {

    /**
     * Key is the runtime class name, so instances of one subclass share one variable per
     * controller.
     */
    final String key = this.getClass().getName();

    @Override
    public void set() {
        ViewController controller = WebUtil.getViewController();
        if (controller == null) return;
        // Cast fails with ClassCastException unless create returns a Serializable value or null.
        controller.setVariable(this.key, (Serializable) create());
    }

    public abstract T create();

    @Override
    public T get() {
        return get(true);
    }

    public T get(boolean tryReload) {
        ViewController controller = WebUtil.getViewController();
        if (controller == null) return null;
        if (controller.getVariable(this.key) == null && tryReload)
            set();
        return (T) controller.getVariable(key);
    }


    public static void main(String[] args) {
        SimpleControlVariable<String> sv =
                new SimpleControlVariableWrapper<String>() {
                    @Override
                    public String getKey() {
                        return this.getClass().getName();
                    }

                    @Override
                    public String create() {
                        return "i am here";
                    }
                };
        System.out.println(sv);
    }
}
