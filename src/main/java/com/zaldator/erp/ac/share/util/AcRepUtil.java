/*
 * Rebuilds the item lists of global option patterns from report template tables, so position
 * dropdowns match the rows currently in those tables. Each update method reads rows 1 to size and
 * skips rows with a zero id or an empty code. It then replaces the pattern's items, using a single
 * "--" item when no row qualifies. The get...PositionType helpers build the "prefix.value" strings
 * used as option values. Two lookups map a group field to its label and to its lookup type.
 */
package com.zaldator.erp.ac.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;

public class AcRepUtil {

	/**
	 * update position type list
	 * 
	 * @param acreptemt
	 */
	public static void updatePositionList(SqlTable acreptemt) {
		ArrayList<OptionItem> items = new ArrayList<>();
		for (int i = 1; i <= acreptemt.size(); i++) {
			// The label shows the nature code while the value carries the id as text.
			if (acreptemt.getLong(i, "accNatureId") != 0) {
				OptionItem item = new OptionItem();
				item.setLabel(acreptemt.getValueStr(i, "accNatureCode"));
				item.setValue(acreptemt.getValueStr(i, "accNatureId"));
				items.add(item);
			}
		}

		// The placeholder keeps the pattern from ending up with no items.
		if (items.size() == 0) {
			OptionItem item = new OptionItem();
			item.setLabel("--");
			item.setValue("--");

			items.add(item);
		}

		// The shared global pattern is changed in place, so later users of "acPositionType" see
		// the new items.
		OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("acPositionType");
		pattern.setItems(items);
	}

	/**
	 * update cash title position type list
	 * 
	 * @param acrepcasht
	 */
	public static void updateCashTitlePositionList(SqlTable acrepcasht) {

		ArrayList<OptionItem> items = new ArrayList<>();
		for (int i = 1; i <= acrepcasht.size(); i++) {
			// Same rules as updatePositionList, applied to cash nature ids and codes for the
			// "acCashTitlePositionType" pattern.
			if (acrepcasht.getLong(i, "cashNatureId") != 0) {
				OptionItem item = new OptionItem();
				item.setLabel(acrepcasht.getValueStr(i, "cashNatureCode"));
				item.setValue(acrepcasht.getValueStr(i, "cashNatureId"));
				items.add(item);
			}
		}

		if (items.size() == 0) {
			OptionItem item = new OptionItem();
			item.setLabel("--");
			item.setValue("--");

			items.add(item);
		}

		OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("acCashTitlePositionType");
		pattern.setItems(items);
	}

	/**
	 * update cash nature, cash title and customize position type list
	 * 
	 * @param acrepcasht
	 * @param acrepcashtitle
	 */
	public static void updateCashUdfPositionList(SqlTable acrepcasht, SqlTable acrepcashtitle) {
		// Cash nature rows and cash title rows share one list, and each value is prefixed with its
		// source table. For example, nature id 12 gives "acrepcasht.12" and title code "C01" gives
		// "acrepcashtitle.C01".
		ArrayList<OptionItem> items = new ArrayList<>();
		for (int i = 1; i <= acrepcasht.size(); i++) {
			if (acrepcasht.getLong(i, "cashNatureId") != 0) {
				OptionItem item = new OptionItem();
				item.setLabel(acrepcasht.getValueStr(i, "cashNatureCode"));
				item.setValue(getCashNaturePositionType(acrepcasht.getValueStr(i, "cashNatureId")));
				items.add(item);
			}
		}

		for (int i = 1; i <= acrepcashtitle.size(); i++) {
			// Title rows are filtered by an empty code rather than a zero id.
			if (!acrepcashtitle.getValueStr(i, "code").isEmpty()) {
				OptionItem item = new OptionItem();
				item.setLabel(acrepcashtitle.getValueStr(i, "code"));
				item.setValue(getCashTitlePositionType(acrepcashtitle.getValueStr(i, "code")));
				items.add(item);
			}
		}

		if (items.size() == 0) {
			OptionItem item = new OptionItem();
			item.setLabel("--");
			item.setValue("--");

			items.add(item);
		}
		OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("acCashUdfPositionType");
		pattern.setItems(items);
	}

	/**
	 * get cash nature position string
	 */
	public static String getCashNaturePositionType(String value) {
		return new StringBuilder().append("acrepcasht").append(".").append(value).toString();
	}

	/**
	 * get cash title position string
	 */
	public static String getCashTitlePositionType(String value) {
		return new StringBuilder().append("acrepcashtitle").append(".").append(value).toString();
	}

	/**
	 * update cn customize position type list
	 * 
	 * @param acrepcnt
	 */
	public static void updateCnUdfPositionList(SqlTable acrepcnt) {
		ArrayList<OptionItem> items = new ArrayList<>();
		for (int i = 1; i <= acrepcnt.size(); i++) {
			// Each group field adds two options, one above it and one below it. The label is the
			// localized message with %code% replaced by the group field code. The value is
			// "above.<id>" or "below.<id>", e.g. id 7 gives "above.7" and "below.7".
			if (acrepcnt.getLong(i, "groupFieldId") != 0) {
				OptionItem item = new OptionItem();
				item.setLabel(CawGlobal.getMess("ce01_ac.cnPosAbove")
						.replace("%code%", acrepcnt.getValueStr(i, "groupFieldCode")));
				item.setValue(getCnAbovePositionType(acrepcnt.getValueStr(i, "groupFieldId")));
				items.add(item);

				item = new OptionItem();
				item.setLabel(CawGlobal.getMess("ce01_ac.cnPosBelow")
						.replace("%code%", acrepcnt.getValueStr(i, "groupFieldCode")));
				item.setValue(getCnBelowPositionType(acrepcnt.getValueStr(i, "groupFieldId")));
				items.add(item);
			}
		}

		if (items.size() == 0) {
			OptionItem item = new OptionItem();
			item.setLabel("--");
			item.setValue("--");

			items.add(item);
		}
		OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("acCnUdfPositionType");
		pattern.setItems(items);
	}

	/**
	 * get cn above position string
	 */
	public static String getCnAbovePositionType(String value) {
		return new StringBuilder().append("above").append(".").append(value).toString();
	}

	/**
	 * get cn below position string
	 */
	public static String getCnBelowPositionType(String value) {
		return new StringBuilder().append("below").append(".").append(value).toString();
	}

	/**
	 * get group field Mess
	 */
	public static String getCnGroupFieldMess(String groupField) {
		String groupFieldMess = "";

		// Returns the label of the first option whose value equals groupField. The result is an
		// empty string when the pattern is missing, is not an options pattern, or has no match.
		CawPattern pattern = CawGlobal.getPattern("ac_cnGroupField");
		if (pattern != null && (Object) pattern instanceof OptionsPattern) {
			OptionsPattern opPattern = (OptionsPattern) (Object) pattern;

			for (OptionItem item : opPattern.getItems()) {
				if (item.getValue().equals(groupField)) {
					groupFieldMess = item.getLabel();
					break;
				}
			}
		}
		return groupFieldMess;
	}

	/**
	 * get group field lookup type
	 */
	public static String getCnGroupFieldLookupType(String groupField) {

		String groupFieldLookupType = "";

		// "accNatureId" maps to "npAccNature", and names starting with "accGp" map to their
		// lower-case form, e.g. "accGp3" gives "accgp3". Anything else gives an empty string.
		if (groupField.equals("accNatureId")) {
			groupFieldLookupType = "npAccNature";
		} else if (groupField.startsWith("accGp")) {
			groupFieldLookupType = groupField.toLowerCase();
		}

		return groupFieldLookupType;
	}
}
