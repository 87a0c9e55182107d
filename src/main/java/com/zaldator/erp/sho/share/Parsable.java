package com.zaldator.erp.sho.share;

import java.util.Map;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 可解析接口
 */
 public interface Parsable {

	/**
	 * 获取解析结果
	 */
	Map<String, Object> getContext();

	/**
	 * 获取解析键
	 */
	default String getKey() {
		// The empty string means no key was set.
		return "";
	}

	/**
	 * 行验证
	 * 
	 * @param raw_row_num
	 *            行序号
	 * @param rows
	 *            行数据
	 */
	default boolean vaild_row(final int raw_row_num, final Elements rows) {
		// By default every row and cell is accepted.
		return true;
	}

	/**
	 * 单元格验证
	 * 
	 * @param cell
	 *            单元格
	 */
	default boolean vaild_cell(final Element cell) {
		return true;
	}

	default void setDefaultValues() {}
}
