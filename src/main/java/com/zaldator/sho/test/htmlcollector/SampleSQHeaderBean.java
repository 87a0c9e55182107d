/*
 * Subclass of AbstractParsableBean that adds no members to what it inherits.
 */
package com.zaldator.sho.test.htmlcollector;

import com.zaldator.htmlcollector.dto.AbstractParsableBean;

public class SampleSQHeaderBean extends AbstractParsableBean {
}
