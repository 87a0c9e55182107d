/*
 * Adds photo columns to a report query table and, unless photo printing is switched off, copies
 * photos from a second table into them. The first two overloads find the query table by numeric id
 * or by alias, then hand it to the third, which does the work. The photo table is indexed on the
 * key field joined with footerKey. Each query row whose joined key is found in that index then
 * gets a scan over the matching photos, which fills up to six numbered slots on that row.
 */
package com.zaldator.erp.core.share.data.ireport;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.core.share.data.TableReplaceAllAdapter;
import com.zaldator.erp.core.share.data.TableScanAdapter;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;

import java.io.Serializable;
import java.util.TreeMap;

public class MacJRDataSourceUtil {
	/**
	 * Resolves the query table by numeric id and delegates to the table-based overload.
	 */
	public static void assignPhotoTable(CawReportDataSet myResultSet, int queryId, String inTableAlias, int printPhoto, int photoPerRow, final String keyField) {
		CawReportSqlTable myQuery = myResultSet.getSqlResult(queryId);
		assignPhotoTable(myResultSet, myQuery, inTableAlias, printPhoto, photoPerRow, keyField);
	}

	/**
	 * Resolves the query table by alias and delegates to the table-based overload.
	 */
	public static void assignPhotoTable(CawReportDataSet myResultSet, String queryAlias, String inTableAlias, int printPhoto, int photoPerRow, final String keyField) {
		CawReportSqlTable myQuery = myResultSet.getSqlResult(queryAlias);
		assignPhotoTable(myResultSet, myQuery, inTableAlias, printPhoto, photoPerRow, keyField);
	}

	/**
	 * The table named by inTableAlias must have the columns keyField, footerKey, photoId,
	 * photoCode, photoDesc and imgCode, because all of them are read below. The query table needs
	 * keyField and footerKey too.
	 */
	public static void assignPhotoTable(CawReportDataSet myResultSet, CawReportSqlTable _myQuery, String inTableAlias, final int printPhoto, final int photoPerRow, final String keyField) {
		final SqlTable myQuery = _myQuery;
		final CawReportSqlTable myPhoto = myResultSet.getSqlResult(inTableAlias);

		// Columns are added before the printPhoto check, so they exist even when no photos are
		// printed. Slot 1 has no numeric suffix and slots 2 to 6 end in their number. Each slot
		// holds one photo's id, code, description and image code.
		myQuery.addField(new SqlTableField("photoId", Long.class));
		myQuery.addField(new SqlTableField("photoCode", String.class));
		myQuery.addField(new SqlTableField("photoDesc", String.class));
		myQuery.addField(new SqlTableField("imgCode", String.class));
		myQuery.addField(new SqlTableField("photoId2", Long.class));
		myQuery.addField(new SqlTableField("photoCode2", String.class));
		myQuery.addField(new SqlTableField("photoDesc2", String.class));
		myQuery.addField(new SqlTableField("imgCode2", String.class));
		myQuery.addField(new SqlTableField("photoId3", Long.class));
		myQuery.addField(new SqlTableField("photoCode3", String.class));
		myQuery.addField(new SqlTableField("photoDesc3", String.class));
		myQuery.addField(new SqlTableField("imgCode3", String.class));
		myQuery.addField(new SqlTableField("photoId4", Long.class));
		myQuery.addField(new SqlTableField("photoCode4", String.class));
		myQuery.addField(new SqlTableField("photoDesc4", String.class));
		myQuery.addField(new SqlTableField("imgCode4", String.class));
		myQuery.addField(new SqlTableField("photoId5", Long.class));
		myQuery.addField(new SqlTableField("photoCode5", String.class));
		myQuery.addField(new SqlTableField("photoDesc5", String.class));
		myQuery.addField(new SqlTableField("imgCode5", String.class));
		myQuery.addField(new SqlTableField("photoId6", Long.class));
		myQuery.addField(new SqlTableField("photoCode6", String.class));
		myQuery.addField(new SqlTableField("photoDesc6", String.class));
		myQuery.addField(new SqlTableField("imgCode6", String.class));
		myQuery.addField(new SqlTableField("photoOrder", String.class));

		// Leaves the new columns unfilled when the print type is the "no" constant.
		if (printPhoto != ReportBaseDto.PrtPhotoType.no.getType()) {
			// The index key joins the key field and footerKey with "^v^". For example, key "A1"
			// and footer "F" give "A1^v^F". photoId is returned as the tail key.
			TableStaticIndexAdapter myPhotoStaticIndex = new TableStaticIndexAdapter(myPhoto) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, keyField) + "^v^" + src.getValueStr(srcRow, "footerKey");
				}

				@Override
				public String getTailKey() {
					return src.getValueStr(srcRow, "photoId");
				}

			};
			// Builds the index once. Its map is what each later photo scan walks.
			final TreeMap<String, Serializable> myPhotoIndex = myPhotoStaticIndex.action();

			// Visits the rows of the query table. condition() must build its key exactly as
			// getIndexKey() does, or the seek never matches.
			TableReplaceAllAdapter myQueryReplace = new TableReplaceAllAdapter(myQuery) {
				// Holds the number of photos placed on the current query row. It is shared across
				// rows, so replacing() resets it first.
				int count = 0;

				@Override
				public boolean condition() {
					// Only rows whose joined key gives a seek result above zero go on to
					// replacing().
					return myPhotoStaticIndex.seek(src.getValueStr(srcRow, keyField) + "^v^" + src.getValueStr(srcRow, "footerKey"), true) > 0;
				}

				@Override
				public void replacing() {
					count = 0;
					// Copied to a final local so the scan callback writes to this query row.
					final int queryRow = srcRow;
					TableScanAdapter photoScan = new TableScanAdapter(myPhotoIndex) {
						@Override
						public boolean operation(int row) {
							// Once photoPerRow photos have been counted, every further photo
							// returns false.
							if (count < photoPerRow) {
								// Checks keyField and footerKey separately on both tables before
								// the photo is counted.
								if (myPhoto.getValueStr(row, keyField).equals(myQuery.getValueStr(queryRow, keyField)) && myPhoto.getValueStr(row, "footerKey").equals(myQuery.getValueStr(queryRow, "footerKey"))) {
									count++;
									String photoIdField = "";
									String photoCodeField = "";
									String photoDescField = "";
									String imgCodeField = "";
									// The count picks the slot. For example, with photoPerRow 3
									// and five matching photos, the first three fill slots 1 to 3
									// and the other two return false.
									switch (count) {
										case 1:
											photoIdField = "photoId";
											photoCodeField = "photoCode";
											photoDescField = "photoDesc";
											imgCodeField = "imgCode";
											break;
										case 2:
											photoIdField = "photoId2";
											photoCodeField = "photoCode2";
											photoDescField = "photoDesc2";
											imgCodeField = "imgCode2";
											break;
										case 3:
											photoIdField = "photoId3";
											photoCodeField = "photoCode3";
											photoDescField = "photoDesc3";
											imgCodeField = "imgCode3";
											break;
										case 4:
											photoIdField = "photoId4";
											photoCodeField = "photoCode4";
											photoDescField = "photoDesc4";
											imgCodeField = "imgCode4";
											break;
										case 5:
											photoIdField = "photoId5";
											photoCodeField = "photoCode5";
											photoDescField = "photoDesc5";
											imgCodeField = "imgCode5";
											break;
										case 6:
											photoIdField = "photoId6";
											photoCodeField = "photoCode6";
											photoDescField = "photoDesc6";
											imgCodeField = "imgCode6";
											break;
									}

									// If photoPerRow is above 6, counts 7 and up leave the names
									// empty. Then nothing is written, yet the photo still returns
									// true.
									if (!photoIdField.equals("") && !photoCodeField.equals("") && !photoDescField.equals("")) {
										myQuery.setLong(queryRow, photoIdField, myPhoto.getLong(row, "photoId"));
										myQuery.setString(queryRow, photoCodeField, myPhoto.getString(row, "photoCode"));
										myQuery.setString(queryRow, photoDescField, myPhoto.getString(row, "photoDesc"));
										myQuery.setString(queryRow, imgCodeField, myPhoto.getString(row, "imgCode"));
									}
									return true;
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
					};
					// seekScan takes no key. It works from the seek made in condition() for this
					// same row.
					myPhotoStaticIndex.seekScan(photoScan);
				}
			};
			myQueryReplace.action();
		}
	}
}
