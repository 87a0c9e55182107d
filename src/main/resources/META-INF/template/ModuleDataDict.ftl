package com.zaldator.datadict;

import com.zaldator.core.share.lib.ListLib;

import java.lang.reflect.Field;
import java.util.List;

public class ModuleDataDict {

<#list dataList as d>
<#if d.table == "">
	public static final String ${d.module} = "${d.value}";
<#else>
	public static final String ${d.module}__${d.table} = "${d.value}";
</#if>
</#list>
}
