/*
 * Holds one export cell: a name, a raw value, a type, and the settings that turn that value into
 * fixed-width text. getGridValueToString is the entry point. It picks the string, date or numeric
 * formatter from gridType. It then cuts the result when it is longer than gridLength and trimming
 * is on, or pads it toward gridLength using gridPadMethod. The formatter methods take the value
 * and patterns as arguments but also read instance fields such as removeHtmlTag, decimal and the
 * grid name.
 */
package com.zaldator.erp.sggst.share.export;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class IafExpGrid implements Cloneable, Serializable {

	private static final long serialVersionUID=1L;

	/** 字段類型 */
	public static final String TYPE_STRING = "string"; // 字符串
	public static final String TYPE_DATE = "date"; // 日期
	/**
	 * TYPE_BOOLEAN, TYPE_LOOKUP and TYPE_COMBO have no case of their own in getGridValueToString,
	 * so they are rendered through getStringGridValue.
	 */
	public static final String TYPE_BOOLEAN = "boolean"; // 布林值
	public static final String TYPE_NUMERIC = "numeric"; // 數值
	public static final String TYPE_LOOKUP = "lookup"; // 連動欄位
	public static final String TYPE_COMBO = "combo"; // 下拉選單

	/** 補位方式 */
	public static final String PM_NO_PAD = "noPad"; // 不補位
	/**
	 * A pad method is applied only when the formatted text is no longer than gridLength; longer
	 * text is never padded.
	 */
	public static final String PM_LEFT_PAD_SPACE = "leftPadSpace"; // 左補空格
	public static final String PM_RIGHT_PAD_SPACE = "rightPadSpace"; // 右補空格
	public static final String PM_LEFT_PAD_ZERO = "leftPadZero"; // 左補零
	public static final String PM_RIGHT_PAD_ZERO = "rightPadZero"; // 右補零

	/** 默認日期格式 */
	public static final String DEFA_DATEPATTERN="yyyyMMdd";
	public static final String DATEFIELD_SEPARATOR = "-"; // 日期欄位中間的分隔符

	/** 選項 */
	public static final int OPTION_WITHOUT = 0; // 否
	/**
	 * Flags are compared with == only. trimWhenOverflow and removeHtmlTag act only on OPTION_WITH,
	 * while decimalPlacePattern and commaPlacePattern strip characters only on OPTION_WITHOUT, so
	 * any other number leaves the text unchanged in all four.
	 */
	public static final int OPTION_WITH = 1; // 是

	/** 默認小數點後之位數 */
	public static final int DEFA_DECIMAL = 2;

	protected String gridName, gridType, gridMess;

	protected Object gridValue;

	protected String gridPadMethod;
	/**
	 * gridLength is both the truncation limit and the padding target.
	 */
	protected int trimWhenOverflow, removeHtmlTag, gridLength;
	protected String datePattern;
	protected int decimalPlacePattern, commaPlacePattern, decimal;
	protected boolean visible;
	protected int indentCtn;
	protected boolean attri;

	/**
	 * <p>
	 * IafExpPanel的表格物件
	 * </p>
	 * @param gridName
	 */
	public IafExpGrid(String gridName) {
		this(gridName, TYPE_STRING);
	}

	public IafExpGrid(String gridName, String gridType) {
		this(gridName, gridType, "");
	}

	/**
	 * The one- and two-argument constructors chain here, so a bare name yields a string grid with
	 * an empty value, no padding, no trimming, length 100, pattern yyyyMMdd and two decimals; the
	 * gridType default is overwritten by the argument.
	 */
	public IafExpGrid(String gridName, String gridType, String gridValue) {
		this.gridType = TYPE_STRING; // 默認字符串
		this.gridPadMethod = PM_NO_PAD; // 默認不補位
		this.trimWhenOverflow = OPTION_WITHOUT; // 默認否
		this.removeHtmlTag = OPTION_WITHOUT; // 默認否
		this.gridLength = 100; // 默認為100個字符長
		this.datePattern = DEFA_DATEPATTERN; // 默認日期格式
		this.decimalPlacePattern = OPTION_WITH; // 默認小數點後有位數
		this.commaPlacePattern = OPTION_WITHOUT; // 默認數字無逗號
		this.decimal = DEFA_DECIMAL; // 默認小數點後保留兩位
		this.visible = true;
		this.indentCtn = 0;
		this.attri = false;
		this.gridName = gridName;
		this.gridType = gridType;
		this.gridValue = gridValue;
	}

	/**
	 * <p>
	 * 取表格內容 String型態
	 * </p>
	 * @param gridValue
	 * @return String
	 */
	public String getStringGridValue(Object gridValue) {
		// HTML handling works on the text form of any value. Trace of "a<br/>b&amp;c": the break
		// becomes "a\r\nb&amp;c", no tag is left to strip, and the entity pass gives "a\r\nb&c".
		String strGridValue = ConvertLib.toString(gridValue);
		// 處理html樣式
		if (removeHtmlTag == OPTION_WITH) {
			// 換行標籤先轉為換行符
			strGridValue = strGridValue.replace("<br/>", "\r\n");
			// html樣式替換成空字符串
			strGridValue = strGridValue.replaceAll("<.+?>", "");
			// Runs after tag removal; "<br/>" was already turned into a line break above, so
			// only the entity replacements take effect here. Entities are decoded last so that
			// "&lt;b&gt;" ends up as literal "<b>" text instead of being stripped as a tag.
			strGridValue = StringUtils.replaceEach
					(strGridValue, htmlStyleSearchList, htmlStyleReplacementList);
		}
		return strGridValue;
	}

	/**
	 * <p>
	 * 取表格內容 數值型態
	 * </p>
	 * @param decimalPlacePattern
	 * @return String
	 */
	public String getNumericGridValue(Object gridValue,int decimalPlacePattern,int commaPlacePattern) {
		String numericGridValue = "";
		double num = ConvertLib.toDouble(gridValue);
		// 合計筆數不含小數點後位數
		if (getGridName().equals("conCntTotal") || getGridName().equals("totalDetailCount") || getGridName().equals("totalRowCount")) {
			// Grids named conCntTotal, totalDetailCount or totalRowCount hold record counts. The
			// double is cast to int, dropping any fraction, and the decimal and comma settings are
			// ignored.
			return ConvertLib.toString((int) num);
		}
		// 處理小數點後位數
		numericGridValue = StringLib.tran(num, decimal, 1);
		// decimal comes from the field, while the two pattern flags come from the arguments.
		// Removing the dot keeps every digit, so a formatted "1,234.50" becomes "1,23450", and
		// with commas also dropped it becomes "123450".
		if (decimalPlacePattern == OPTION_WITHOUT) {
			numericGridValue = numericGridValue.replaceAll("[.]", "");
		}
		// 處理數字分隔逗號
		if (commaPlacePattern == OPTION_WITHOUT) {
			numericGridValue = numericGridValue.replaceAll("[,]", "");
		}
		return numericGridValue;
	}

	/**
	 * <p>
	 * 取表格內容 日期型態
	 * </p>
	 * @param datePattern
	 * @return String
	 */
	public String getDateGridValue(Object gridValue,String datePattern) {
		// The empty-pattern check runs before the try block, so the default pattern also applies
		// to the fallback path.
		String dateGridValue = "";
		// 是否給定轉換日期格式
		if (datePattern.length() == 0) {
			datePattern = DEFA_DATEPATTERN;
		}
		try {
			// A Date value is formatted directly, and an empty date gives an empty string. Any
			// other value type makes the cast throw, which sends it to the string-parsing
			// fallback.
			Date date=(Date)gridValue;
			if(DateLib.isEmptyDate(date)) {
				return "";
			}
			dateGridValue = DateFormatLib.date2Str(date, datePattern);
		} catch (Exception e) {
			try {
				// The fallback parses the value's text form. If parsing or formatting throws, the
				// cell becomes empty, so no such exception reaches the caller.
				Date date=DateLib.parseDate(ConvertLib.toString(gridValue));
				dateGridValue = DateFormatLib.date2Str(date, datePattern);
			} catch (Exception e1) {
				dateGridValue = "";
			}
		}
		return dateGridValue;
	}

	/**
	 * <p>
	 * 取表格內容 String型態
	 * </p>
	 * @return String
	 */
	public String getGridValueToString() {
		// An invisible grid keeps the empty string but still goes through padding below, so with a
		// pad method set it can come out as a run of spaces or zeros.
		String gridValueToString = "";
		// 判斷顯示
		if (visible) {
			switch (gridType) {
			case TYPE_STRING:
				gridValueToString = getStringGridValue(gridValue);
				break;
			case TYPE_DATE:
				gridValueToString = getDateGridValue(gridValue,datePattern);
				break;
			case TYPE_NUMERIC:
				gridValueToString = getNumericGridValue(gridValue,decimalPlacePattern,commaPlacePattern);
				break;
			default:
				gridValueToString = getStringGridValue(gridValue);
				break;
			}
		}
		// 處理補位法
		int valueOriLength = gridValueToString.length();
		// 處理字串長度大於表格長度
		if (valueOriLength > gridLength) {
			// 過長則切掉多餘的字串
			if (trimWhenOverflow == OPTION_WITH) {
				// Example: with gridLength 5 and trimWhenOverflow OPTION_WITH, "ABCDEFG" becomes
				// "ABCDE". With trimming off, the long text passes through whole.
				gridValueToString = gridValueToString
						.substring(0, gridLength);
			}
		} else {
			// 處理字串長度小於表格長度
			switch (gridPadMethod) {
			// A gridPadMethod that matches none of these constants leaves the text as formatted.
			case PM_NO_PAD: // 不補位
				break;
			case PM_LEFT_PAD_SPACE: // 左補空格
				gridValueToString = StringLib.padl(gridValueToString, gridLength, ' ');
				break;
			case PM_RIGHT_PAD_SPACE: // 右補空格
				gridValueToString = StringLib.padr(gridValueToString, gridLength, ' ');
				break;
			case PM_LEFT_PAD_ZERO: // 左補零
				gridValueToString = StringLib.padl(gridValueToString, gridLength, '0');
				break;
			case PM_RIGHT_PAD_ZERO: // 右補零
				gridValueToString = StringLib.padr(gridValueToString, gridLength, '0');
				break;
			}
		}
		return gridValueToString;
	}

	@Override
	public IafExpGrid clone() {
		IafExpGrid c_grid;
		// Builds a fresh grid through the one-argument constructor and copies each setting with
		// its setter. gridValue is assigned by reference, so the clone and the original share the
		// same value object.
		c_grid = new IafExpGrid(this.gridName);
		c_grid.setGridType(this.gridType);
		c_grid.setGridValue(this.gridValue);
		c_grid.setGridMess(this.gridMess);
		c_grid.setGridLength(this.gridLength);
		c_grid.setGridPadMethod(this.gridPadMethod);
		c_grid.setTrimWhenOverflow(this.trimWhenOverflow);
		c_grid.setRemoveHtmlTag(this.removeHtmlTag);
		c_grid.setDatePattern(this.datePattern);
		c_grid.setCommaPlacePattern(this.commaPlacePattern);
		c_grid.setDecimalPlacePattern(this.decimalPlacePattern);
		c_grid.setDecimal(this.decimal);
		c_grid.setVisible(this.visible);
		c_grid.setIndentCtn(this.indentCtn);
		c_grid.setAttri(this.attri);
		return c_grid;
	}

	public String getGridName() {
		return gridName;
	}

	public void setGridType(String gridType) {
		this.gridType = gridType;
	}

	public String getGridType() {
		return gridType;
	}

	public void setGridValue(Object gridValue) {
		this.gridValue = gridValue;
	}

	public Object getGridValue() {
		return gridValue;
	}

	public void setGridMess(String gridMess) {
		this.gridMess = gridMess;
	}

	public String getGridMess() {
		return gridMess;
	}

	public void setGridLength(int gridLength) {
		this.gridLength = gridLength;
	}

	public int getGridLength() {
		return gridLength;
	}

	public void setGridPadMethod(String gridPadMethod) {
		this.gridPadMethod = gridPadMethod;
	}

	public String getGridPadMethod() {
		return gridPadMethod;
	}

	public void setTrimWhenOverflow(int trimWhenOverflow) {
		this.trimWhenOverflow = trimWhenOverflow;
	}

	public int getTrimWhenOverflow() {
		return trimWhenOverflow;
	}

	public void setRemoveHtmlTag(int removeHtmlTag) {
		this.removeHtmlTag = removeHtmlTag;
	}

	public int getRemoveHtmlTag() {
		return removeHtmlTag;
	}

	public void setDatePattern(String datePattern) {
		this.datePattern = datePattern;
	}

	public String getDatePattern() {
		return datePattern;
	}

	public void setDecimalPlacePattern(int decimalPlacePattern) {
		this.decimalPlacePattern = decimalPlacePattern;
	}

	public int getDecimalPlacePattern() {
		return decimalPlacePattern;
	}

	public void setCommaPlacePattern(int commaPlacePattern) {
		this.commaPlacePattern = commaPlacePattern;
	}

	public int getCommaPlacePattern() {
		return commaPlacePattern;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public int getDecimal() {
		return decimal;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getIndentCtn() {
		return indentCtn;
	}
	public void setIndentCtn(int indentCtn) {
		this.indentCtn = indentCtn;
	}

	public boolean isAttri() {
		return attri;
	}
	public void setAttri(boolean attri) {
		this.attri = attri;
	}

	/** html反向轉換 */
	private static final String[] htmlStyleSearchList = new String[] { "&amp;",
			"&lt;", "&gt;", "&apos;", "&quot;", "<br/>", "<br/>", "<br/>",
			"&nbsp;" };
	/**
	 * Each entry replaces the search entry at the same index, so the two arrays must stay the same
	 * length and in step; StringUtils.replaceEach rejects arrays of different lengths.
	 */
	private static final String[] htmlStyleReplacementList = new String[] {
			"&", "<", ">", "'", "\"", "\r\n", "\r", "\n", "" };

}
