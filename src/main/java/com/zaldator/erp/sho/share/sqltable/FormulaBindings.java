/*
 * Script bindings that pass every operation on to an inner SimpleBindings. The one exception is
 * get, which returns Date values as the string made by DateUtil.dateToString. ScriptEngineFactory
 * installs these as a Nashorn engine scope, so scripts reading a variable see dates as text.
 * Equality and hashing follow the Map contract through the entry set. Bulk views and
 * default-method reads such as entrySet, values, getOrDefault and forEach still expose the raw
 * Date objects.
 */
package com.zaldator.erp.sho.share.sqltable;

import com.zaldator.erp.sho.share.DateUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.script.Bindings;
import javax.script.SimpleBindings;

public class FormulaBindings implements Bindings {
    private SimpleBindings binding;

    public FormulaBindings()
    {
        this.binding = new SimpleBindings();
    }
    public FormulaBindings(Map<String,Object> map)
    {
        // The given map becomes the backing store, so changes made through these bindings also
        // change that map and the reverse.
        this.binding = new SimpleBindings(map);
    }
    @Override
    public Object put(String name,Object value)
    {
        // SimpleBindings rejects a null name with NullPointerException and an empty name with
        // IllegalArgumentException.
        return binding.put(name, value);
    }
    @Override
    public int hashCode() {
        // Hashing the entry set gives the same value as any Map with equal entries, which keeps
        // hashCode consistent with equals.
        return binding.entrySet().hashCode();
    }
    @Override
    public void putAll(Map<? extends String,? extends Object> toMerge)
    {
        binding.putAll(toMerge);
    }
    @Override
    public void clear()
    {
        binding.clear();
    }
    @Override
    public boolean containsKey(Object key)
    {
        return binding.containsKey(key);
    }
    @Override
    public boolean containsValue(Object value)
    {
        return binding.containsValue(value);
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Map)) {
            return false;
        }
        // Compares the raw stored entries, so bindings holding a Date equal a HashMap holding that
        // same Date, even though get returns a string for it.
        return binding.entrySet().equals(((Map<?,?>) obj).entrySet());
    }
    @Override
    public Set<Entry<String,Object>> entrySet()
    {
        return binding.entrySet();
    }
    @Override
    public Object get(Object key)
    {
        // SimpleBindings.get throws NullPointerException for a null key, ClassCastException for a
        // non-String key and IllegalArgumentException for an empty key.
        Object obj = binding.get(key);
        if(obj instanceof Date)
        {
            // E.g. a Date stored under d makes get("d") return its string form, while a Number or
            // String under another key is returned unchanged.
            return DateUtil.dateToString(obj);
        }
        // Reads the map a second time; unless the entry changed in between, this is the same
        // non-Date object.
        return binding.get(key);
    }
    @Override
    public boolean isEmpty()
    {
        return binding.isEmpty();
    }
    @Override
    public Set<String> keySet()
    {
        return binding.keySet();
    }
    @Override
    public Object remove(Object key)
    {
        return binding.remove(key);
    }
    @Override
    public int size()
    {
        return binding.size();
    }
    @Override
    public Collection<Object> values()
    {
        return binding.values();
    }
    @Override
    public String toString()
    {
        return binding.toString();
    }
    @Override
    public Object getOrDefault(Object key,Object defaultValue)
    {
        // Bypasses the conversion in get, so a stored Date comes back as a Date here.
        return binding.getOrDefault(key, defaultValue);
    }
    @Override
    public void forEach(BiConsumer<? super String, ? super Object> action)
    {
        // The action receives the raw values, with Dates not converted.
        binding.forEach(action);
    }
    @Override
    public void replaceAll(BiFunction<? super String,? super Object,? extends Object> function)
    {
        binding.replaceAll(function);
    }
    @Override
    public Object putIfAbsent(String key,Object value)
    {
        return binding.putIfAbsent(key, value);
    }
    @Override
    public boolean remove(Object key,Object value)
    {
        return binding.remove(key, value);
    }
    @Override
    public boolean replace(String key,Object oldValue,Object newValue)
    {
        return binding.replace(key, oldValue, newValue);
    }
    @Override
    public Object replace(String key,Object value)
    {
        return binding.replace(key, value);
    }
    @Override
    public Object computeIfAbsent(String key,Function<? super String,? extends Object> mappingFunction)
    {
        return binding.computeIfAbsent(key, mappingFunction);
    }
    @Override
    public Object computeIfPresent(String key,BiFunction<? super String,? super Object,? extends Object> remappingFunction)
    {
        return binding.computeIfPresent(key, remappingFunction);
    }
    @Override
    public Object compute(String key,BiFunction<? super String,? super Object,? extends Object> remappingFunction)
    {
        return binding.compute(key, remappingFunction);
    }
    @Override
    public Object merge(String key,Object value,BiFunction<? super Object,? super Object,? extends Object> remappingFunction)
    {
        return binding.merge(key, value, remappingFunction);
    }
}
