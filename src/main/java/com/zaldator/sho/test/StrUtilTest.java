/*
 * Checks that captilizeFrist and lowerizeFrist change the case of only the first character.
 */
package com.zaldator.sho.test;

import com.zaldator.erp.sho.share.StrUtil;

import org.junit.Assert;
import org.junit.Test;

public class StrUtilTest {
	@Test
	public void test1() {
		String a=StrUtil.captilizeFrist("afeferet");
		Assert.assertEquals(a, "Afeferet");
		// A leading digit has no case, so both helpers leave such a string unchanged; a string
		// already starting lower-case also stays as is.
		String b=StrUtil.captilizeFrist("0afeferet");	
		Assert.assertEquals(b, "0afeferet");
		String c=StrUtil.lowerizeFrist("0afeferet");
		Assert.assertEquals(c, "0afeferet");
		String d=StrUtil.lowerizeFrist("afeferet");
		Assert.assertEquals(d, "afeferet");
		String e=StrUtil.lowerizeFrist("Afeferet");
		Assert.assertEquals(e, "afeferet");
	}

}
