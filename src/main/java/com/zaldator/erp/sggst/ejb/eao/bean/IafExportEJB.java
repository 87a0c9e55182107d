/*
 * Produces a report export file, either line-based text or XML, for one business entity and date
 * range from configurable generation settings. export() stores the entity id, dates and a fresh
 * output folder in fields, then exportTxt or exportXml walks each main setting row. For each row
 * it narrows the child setting tables by hId and merges data-map and sub-footer rows, so the
 * link-key fields are ready before body data is built through IafGenEJB. The body then gains
 * generated rows (opening and closing balances, copied purchase rows with replacement tax codes,
 * rate-difference rows). Header and footer aggregates are computed from it and the result is
 * written out.
 */
package com.zaldator.erp.sggst.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.export.IafExpForm;
import com.zaldator.erp.sggst.share.export.IafExpGrid;
import com.zaldator.erp.sggst.share.export.IafExpPanel;
import com.zaldator.erp.sggst.share.interfaces.local.IafExportLocal;
import com.zaldator.erp.sggst.share.interfaces.local.IafGenLocal;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;

/**
 * Keeps per-export state in instance fields (folder path, entity id, dates, link keys), so
 * export() must run before the exportTxt or exportXml methods that read them, and a second export
 * on the same instance overwrites that state.
 */
@Stateless(name = "ce01_sggst/IafExportEJB")
@Local(IafExportLocal.class)
public class IafExportEJB implements IafExportLocal {
	/**
	 * Output folder made by export(); both writers build their file name inside it, so calling
	 * them without export() first leaves it null.
	 */
	private String path;
	/**
	 * Reached only through the accessors at the end of the class; export() takes the format from
	 * its expType argument instead.
	 */
	private String exportFormat = "txt";
	private int mpfEmpType;

	/**
	 * Link keys and their settingt field names for the setting being processed, filled by the
	 * three-argument mergeDataMapAndSubfooter and handed to IafGenEJB by getBodyDataSrc; each
	 * merge clears them first.
	 */
	private List<String> linkKeyList = new ArrayList<>();
	private Map<String, String> lkFieldMap = new HashMap<>();

	private List<SqlTable> purchaseDataList = new ArrayList<>();
	private List<SqlTable> supplyDataList = new ArrayList<>();

	/**
	 * Copied from export()'s arguments; handleAccBal and handleRealizeRateDiff read the entity and
	 * dates, and both writers use the entity id to name the file.
	 */
	private Long beId;
	private Date sDate;
	private Date eDate;
	
	/**
	 * Resolved once by the constructor; a failed lookup is only logged and leaves it null.
	 */
	private IafGenLocal iafGenEJB = null;
	
	public IafExportEJB() {
		initIafGenEJB();
	}
	
	/**
	 * Looks up only while the field is null, so calls after a successful lookup do nothing; a
	 * NamingException is logged, not rethrown.
	 */
	public void initIafGenEJB() {
		if(iafGenEJB == null) {
			try {
				iafGenEJB = JNDILocator.getInstance()
						.lookupEJB("ce01_sggst/IafGenEJB", IafGenLocal.class);
			} catch (NamingException e) {
				CawLog.logException(e);
			}
		}
	}

	/**
	 * Returns the written file, or null when expType is neither "txt" nor "xml" or when writing
	 * failed; expType must not be null since equals is called on it.
	 */
	public File export(Long beId, Long taxRepTypeId, SqlTable loadDataTable, String expType, Date sDate, Date eDate) {
		// The writers read this list by position: 0 main setting, 1 settingt, 2 datamap, 3
		// datasubfooter, 4 sprule, so it must hold at least five tables.
		List<SqlTable> settingData = iafGenEJB.getTaxRepGenSetting(beId, taxRepTypeId, expType);

		// Stored before either writer runs because the balance, rate-difference and file-naming
		// steps read these fields rather than parameters.
		this.beId = beId;
		this.sDate = sDate;
		this.eDate = eDate;

		purchaseDataList.clear();
		supplyDataList.clear();

		/* Load Setting */
		SqlTable mainSetting = settingData.get(0);
		SqlTable settingt    = settingData.get(1);
		SqlTable datamap     = settingData.get(2);
		SqlTable datasubfooter = settingData.get(3);

		/* Make directory for output the text or XML file */
		path = CawLib.getPath_Jboss() + File.separator + CawLib.getUqKey();
		// A unique key per call gives every export its own folder, so files from earlier exports
		// with the same department code stay apart.
		FileLib.createFolder(path);

		/* Exported file, stays null for an unsupported type */
		File file = null;

		/* Export to text file */
		if (expType.equals("txt")) {
			file = exportTxt(settingData, loadDataTable);
		}

		/* Export to XML file */
		else if (expType.equals("xml")) {			
			file = exportXml(settingData, loadDataTable);
		}

		return file;
	}

	/***
	 * 
	 * write the export data into a text file
	 * 
	 * @param settingData
	 * @param loadDataTable
	 * @return file
	 */
	public File exportTxt(List<SqlTable> settingData, SqlTable loadDataTable) {
		/* Load Setting */
		SqlTable mainSetting = settingData.get(0);
		SqlTable settingt    = settingData.get(1);
		SqlTable datamap     = settingData.get(2);
		SqlTable datasubfooter = settingData.get(3);
		SqlTable sprule      = settingData.get(4);
		SqlTable m_expSqlTable = null;	/* main export sql table */
		SqlTable c_expSqlTable = null;	/* combined export sql table */
		SqlTable v_mainsetting = null;	

		// For each main setting row, every child table is cut down to rows whose hId equals that
		// row's id, one export table is built from them, and it is joined onto the running
		// combined table, so the output follows mainSetting row order.
		for (int i : mainSetting) {
			/* mainsetting */
			v_mainsetting = mainSetting.genEmptyTable();
			// TableAppendAuto copies the source rows for which condition() holds; incRow is the
			// source row being tested and i is the captured main setting row.
			ITableAppend append = new TableAppendAuto(v_mainsetting, mainSetting) {

				@Override
				public boolean condition() {
					return mainSetting.getLong(incRow, "id")
							== mainSetting.getLong(i, "id");
				}

			};
			append.action();

			/* settingt */
			SqlTable v_settingt = settingt.genEmptyTable();
			append = new TableAppendAuto(v_settingt, settingt) {

				@Override
				public boolean condition() {
					return settingt.getLong(incRow, "hId")
							== mainSetting.getLong(i, "id");
				}

			};
			append.action();

			/* datamap */
			SqlTable v_datamap = datamap.genEmptyTable();
			append = new TableAppendAuto(v_datamap, datamap) {

				@Override
				public boolean condition() {
					return datamap.getLong(incRow, "hId")
							== mainSetting.getLong(i, "id");
				}

			};
			append.action();

			/* datasubfooter */
			SqlTable v_datasubfooter = datasubfooter.genEmptyTable();
			append = new TableAppendAuto(v_datasubfooter, datasubfooter) {

				@Override
				public boolean condition() {
					return datasubfooter.getLong(incRow, "hId")
							== mainSetting.getLong(i, "id");
				}

			};
			append.action();
			
			/* Merge Data Map and Sub Footer with settingt*/
			mergeDataMapAndSubfooter(v_settingt, v_datamap, v_datasubfooter);

			/* sprule */
			SqlTable v_sprule = sprule.genEmptyTable();
			append = new TableAppendAuto(v_sprule, sprule) {

				@Override
				public boolean condition() {
					return sprule.getLong(incRow, "hId")
							== mainSetting.getLong(i, "id");
				}

			};
			append.action();

			/* Get export sql data table by every condition */
			m_expSqlTable = getExpSqlTable(v_mainsetting, v_settingt, v_datamap, v_sprule, loadDataTable);

			// c_expSqlTable is null on the first pass and picks up one setting's table per pass.
			c_expSqlTable = SgGstUtil.directJoinTable(c_expSqlTable, m_expSqlTable, true);

			SqlTableLib.printSqlTable(c_expSqlTable, null);
		}

		// The file is named after the code of the department lookup for beId; a code of D01 gives
		// the file D01.txt inside the export folder.
		String deptCode = StLookupLib.getDto("dept", beId).getCode();
		String filePath = path + File.separator + deptCode + ".txt";
		File file = FileLib.createJavaFile(filePath);

		/* Write data into text file */
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			// With no main setting rows the table stays null and an empty file is still returned.
			if (c_expSqlTable != null) {
				for (int i : c_expSqlTable) {
					// Columns are written back to back with no separator; fields are indexed from
					// 0 while rows run from 1, hence j - 1.
					for (int j = 1; j <= c_expSqlTable.getFieldCount(); j++) {
						writer.write(ConvertLib.toString(c_expSqlTable.getValue(i, c_expSqlTable.getFields().get(j -1).getName())));
					}

					/* Change to next line for ROW end without writing to the last row*/
					if (i != c_expSqlTable.size()) {
						// Rows run from 1 to size, so a line break follows every row but the last;
						// three rows give breaks after rows 1 and 2.
						writer.write("\r\n");
					}
				}
			}
		} catch (Exception e) {
			// Any write failure is logged and yields null; the file created before the write stays
			// in the folder.
			CawLog.logException(e);
			return null;
		}

		return file;
	}

	/**
	 * Builds one setting's output rows. The generated-row steps run before the header and footer
	 * aggregates so sums and counts include the added rows; sprule is read at row 1 only, so it
	 * must hold a row for the setting.
	 */
	public SqlTable getExpSqlTable(SqlTable mainsetting, SqlTable settingt, SqlTable datamap, SqlTable sprule, SqlTable loadDataTable) {
		/* Get body / header / footer SqlTable from settingt (settingtSql) */
		SqlTable bodyDataSrc = getBodyDataSrc(settingt, datamap, sprule, loadDataTable);

		/* Auto create records - Account balance */
		if (sprule.getBoolean(1, "prtOpenBal") ||
				sprule.getBoolean(1, "prtCloseBal")) {
			// Runs first: its re-sort by account and date covers only the rows present now, and
			// rows added by the later steps are appended after the sorted block.
			handleAccBal(sprule, bodyDataSrc);
		}

		/* Auto create records - Reverse charge, Customer Account */
		if ((sprule.getBoolean(1, "reverseCharge") && sprule.getLong(1, "rcTaxCodeId") != 0)
				|| (sprule.getBoolean(1, "cusAcc") && sprule.getLong(1, "caTaxCodeId") != 0)) {
			// Either flag with a nonzero tax code id triggers one call, which itself checks both
			// the reverse-charge and the customer-account code lists.
			handleCopyRec(mainsetting, sprule, loadDataTable, bodyDataSrc);
		}

		/* Auto create records - Rate Difference */
		if (sprule.getBoolean(1, "realizeRateDiff") && sprule.getLong(1, "rrdTaxCodeId") != 0) {
			handleRealizeRateDiff(sprule, bodyDataSrc);
		}

		/* Customized standard header by "sum/avg/cnt/max/min" */
		SqlTable headerDataSrc = getHeaderDataSrc(settingt, bodyDataSrc, true);
		// Same aggregation as the header, taken from the settingt rows positioned as footer.
		SqlTable footerDataSrc = getHeaderDataSrc(settingt, bodyDataSrc, false);

		/* separate header / body / footer sql table */
		SqlTable headerFormat = settingt.genEmptyTable();
		// Rows are split by fmPosition; a row with any other value lands in none of the three
		// format tables.
		ITableAppend append = new TableAppendAuto(headerFormat, settingt) {
			@Override
			public boolean condition() {
				return settingt.getValueStr(incRow, "fmPosition").equals("header");
			}
		};
		append.action();

		SqlTable bodyFormat = settingt.genEmptyTable();
		append = new TableAppendAuto(bodyFormat, settingt) {

			@Override
			public boolean condition() {
				return settingt.getValueStr(incRow, "fmPosition").equals("body");
			}
		};
		append.action();

		SqlTable footerFormat = settingt.genEmptyTable();
		append = new TableAppendAuto(footerFormat, settingt) {

			@Override
			public boolean condition() {
				return settingt.getValueStr(incRow, "fmPosition").equals("footer");
			}
		};
		append.action();

		/* Generate export file by three part (header, body, footer) */
		IafExpPanel myPayrollExpPanel = new IafExpPanel(headerFormat, bodyFormat, footerFormat);
		// init() precedes the data-source setters; the panel then builds the table returned below
		// from the three formats and their sources.
		myPayrollExpPanel.init();
		myPayrollExpPanel.setHeaderDataSrc(headerDataSrc);
		myPayrollExpPanel.setBodyDataSrc(bodyDataSrc);
		myPayrollExpPanel.setFooterDataSrc(footerDataSrc);

		return myPayrollExpPanel.getExpSqlTable();
	}

	/******************************************* Start of xml object *******************************************/
	public void mergeDataMapAndSubfooter(SqlTable settingt, SqlTable datamap, SqlTable datasubfooter) {
		mergeDataMapAndSubfooter(settingt, datamap, datasubfooter, this.linkKeyList, this.lkFieldMap);
	}

	/**
	 * Gives datamap three string columns per link key and copies each sub-footer row's fsOption,
	 * mapField and udfString into them on the datamap row with the same footerKey. For example, a
	 * settingt row with linkKey A and a sub-footer row with footerKey F1, linkKey A and fsOption X
	 * set field_linkKey_A to X on the datamap row whose footerKey is F1.
	 */
	public void mergeDataMapAndSubfooter(SqlTable settingt, SqlTable datamap, SqlTable datasubfooter, 
			List<String> m_linkKeyList, Map<String, String> m_lkFieldMap) {
		/* Clear link key list */
		m_linkKeyList.clear();
		// Clearing the passed collections keeps keys from a previous setting out of this one,
		// since the instance overload reuses the same list and map.
		m_lkFieldMap.clear();

		/* Define the settingt link key list by fieldname (settingt) , mapfield (datamap), udfstring (datasubfooter) */
		for (int i : settingt) {
			String curLk = settingt.getString(i, "linkKey");

			if (!StringLib.isEmpty(curLk)) {
				m_linkKeyList.add(curLk);
				// A repeated link key is listed twice while the map keeps the last field name.
				m_lkFieldMap.put(curLk, settingt.getString(i, "fieldName"));
				// Column names use the trimmed key, while the list and map keep it as read.
				datamap    .addField(new SqlTableField("field_linkKey_" + curLk.trim(), String.class));
				datamap    .addField(new SqlTableField("map_linkKey_"   + curLk.trim(), String.class));
				datamap    .addField(new SqlTableField("udf_linkKey_"   + curLk.trim(), String.class));	
			}
		}

		TableStaticIndexAdapter mapIndex = new TableStaticIndexAdapter(datamap) {
			public String getIndexKey() {
				return src.getValueStr(srcRow, "footerKey");
			}
		};
		// Builds a footerKey index so each sub-footer row finds its datamap row by seek.
		mapIndex.action();

		for (int i : datasubfooter) {
			String curFk = datasubfooter.getString(i, "footerKey");
			String curLk = datasubfooter.getString(i, "linkKey");

			int seekRow = mapIndex.seek(curFk);
			// Sub-footer rows whose footerKey matches no datamap row are skipped.
			if (seekRow > 0) {
				datamap.setValue(seekRow, "field_linkKey_" + curLk.trim(), datasubfooter.getValue(i, "fsOption"));
				datamap.setValue(seekRow, "map_linkKey_"   + curLk.trim(), datasubfooter.getValue(i, "mapField"));
				datamap.setValue(seekRow, "udf_linkKey_"   + curLk.trim(), datasubfooter.getValue(i, "udfString"));
			}
		}
	}

	/**
	 * Delegates to IafGenEJB with the instance link-key fields, looking the bean up again on each
	 * call instead of using the field.
	 */
	public SqlTable getBodyDataSrc(SqlTable settingt, SqlTable datamap, SqlTable sprule, SqlTable loadDataTable) {
		/* Get Generate Setting EJB */
		IafGenLocal iafGenEJB = null;
		try {
			iafGenEJB = JNDILocator.getInstance().lookupEJB("ce01_sggst/IafGenEJB", IafGenLocal.class);
		} catch (Exception e) {
			CawLog.error(e);
		}

		return iafGenEJB.getBodyDataSrc(settingt, datamap, sprule, loadDataTable, linkKeyList, lkFieldMap);
	}

	/**
	 * Returns one row holding an aggregate per header (or footer, when isHeader is false) settingt
	 * row whose component is field and whose hfField is not empty; each value comes from the body
	 * column of the same name using sumType. With body values 10, 20 and 30, sum gives 60, avg 20,
	 * cnt 3, max 30 and min 10.
	 */
	public SqlTable getHeaderDataSrc(SqlTable settingt, SqlTable bodysrc, boolean isHeader) {
		SqlTable headersrc = new SqlTable();
		// Row 1 exists before any column is added so the setValue(1, ...) calls below have a
		// target.
		headersrc.addRow();
		String hfField;
		String sumType;

		/* Identify the header or footer field*/
		Map<String, String> hfFieldMap = new HashMap<>();
		for (int i : settingt) {
			if (settingt.getString(i, "fmPosition").equals(isHeader ? "header" : "footer")) {
				String component = settingt.getString(i, "component");
				if (component.equals("field") &&
						!settingt.getString(i, "hfField").equals("")) {
					hfField       = settingt.getString(i, "hfField");
					sumType = settingt.getString(i, "sumType");

					headersrc.addField(new SqlTableField(hfField, String.class));
					// Repeated hfField names keep the last sumType.
					hfFieldMap.put(hfField, sumType);
				}
			}
		}

		/* Sum up the data */
		for (Map.Entry<String, String> entry : hfFieldMap.entrySet()) {
			hfField = entry.getKey();
			sumType = entry.getValue();

			// Columns the body lacks, and sumType values outside the five cases, leave the header
			// value unset.
			if (bodysrc.isFieldExist(hfField)) {
				double val = 0;
				int cnt = 0;

				switch (sumType) {
				case "sum" :
					for (int i : bodysrc) {
						val += ConvertLib.toDouble(bodysrc.getValue(i, hfField));
					}
					headersrc.setValue(1, hfField, val);
					break;
				case "avg" :
					for (int i : bodysrc) {
						val += ConvertLib.toDouble(bodysrc.getValue(i, hfField));
						cnt++;
					}
					headersrc.setValue(1, hfField, val / cnt);
					break;
				case "cnt" :
					// Counts every body row, whether or not the field has a value.
					headersrc.setValue(1, hfField, bodysrc.size());
					break;
				case "max" :
					// Starts from a large negative bound and replaces on <=, so any value at or
					// above it wins; with no body rows the bound itself is stored.
					val = -9.99999999E08;
					for (int i : bodysrc) {
						if (val <= ConvertLib.toDouble(bodysrc.getValue(i, hfField))) {
							val = ConvertLib.toDouble(bodysrc.getValue(i, hfField));
						}
					}
					headersrc.setValue(1, hfField, val);
					break;
				case "min" :
					// Mirror of max: starts from a large positive bound and replaces on >=.
					val = 9.99999999E08;
					for (int i : bodysrc) {
						if (val >= ConvertLib.toDouble(bodysrc.getValue(i, hfField))) {
							val = ConvertLib.toDouble(bodysrc.getValue(i, hfField));
						}
					}
					headersrc.setValue(1, hfField, val);
					break;
				}
			}
		}

		return headersrc;
	}

	/**
	 * Writes the XML declaration and a Company root, then each main setting's content through
	 * assignXmlField inside it; as in exportTxt, failures are logged and give null.
	 */
	public File exportXml(List<SqlTable> settingData, SqlTable loadDataTable) {
		/* Load Setting */
		SqlTable mainSetting = settingData.get(0);
		SqlTable settingt    = settingData.get(1);
		SqlTable datamap     = settingData.get(2);
		SqlTable datasubfooter = settingData.get(3);
		SqlTable sprule      = settingData.get(4);
		SqlTable v_mainsetting = null;

		String deptCode = StLookupLib.getDto("dept", beId).getCode();
		// Built directly from the path rather than through FileLib, so the folder made by export()
		// must already exist when the stream opens.
		File file = new File(path + File.separator + deptCode + ".xml");

		// Set to 1 once the root is opened; because ints pass by value, each setting starts from
		// that same depth and its own increments go no further.
		int indentCtn = 0;

		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); writer.write("\r\n");
			writer.write("<Company>"); writer.write("\r\n");
			indentCtn++;

			// Same per-setting narrowing by hId as in exportTxt, but each setting is written
			// straight into the stream instead of joined into one table.
			for (int i : mainSetting) {
				/* mainsetting */
				v_mainsetting = mainSetting.genEmptyTable();
				ITableAppend append = new TableAppendAuto(v_mainsetting, mainSetting) {

					@Override
					public boolean condition() {
						return mainSetting.getLong(incRow, "id")
								== mainSetting.getLong(i, "id");
					}

				};
				append.action();

				/* settingt */
				SqlTable v_settingt = settingt.genEmptyTable();
				append = new TableAppendAuto(v_settingt, settingt) {

					@Override
					public boolean condition() {
						return settingt.getLong(incRow, "hId")
								== mainSetting.getLong(i, "id");
					}

				};
				append.action();

				/* datamap */
				SqlTable v_datamap = datamap.genEmptyTable();
				append = new TableAppendAuto(v_datamap, datamap) {

					@Override
					public boolean condition() {
						return datamap.getLong(incRow, "hId")
								== mainSetting.getLong(i, "id");
					}

				};
				append.action();

				/* datasubfooter */
				SqlTable v_datasubfooter = datasubfooter.genEmptyTable();
				append = new TableAppendAuto(v_datasubfooter, datasubfooter) {

					@Override
					public boolean condition() {
						return datasubfooter.getLong(incRow, "hId")
								== mainSetting.getLong(i, "id");
					}

				};
				append.action();
				
				/* Merge Data Map and Sub Footer with settingt*/
				mergeDataMapAndSubfooter(v_settingt, v_datamap, v_datasubfooter);

				/* sprule */
				SqlTable v_sprule = sprule.genEmptyTable();
				append = new TableAppendAuto(v_sprule, sprule) {

					@Override
					public boolean condition() {
						return sprule.getLong(incRow, "hId")
								== mainSetting.getLong(i, "id");
					}

				};
				append.action();

				/* Get export sql data table by every condition */
				assignXmlField(v_mainsetting, v_settingt, v_datamap, v_sprule, loadDataTable, writer, indentCtn);
			}

			writer.write("</Company>"); writer.write("\r\n");
			writer.flush();
		} catch (Exception e) {
			CawLog.logException(e);
			return null;
		}

		return file;
	}

	/**
	 * Writes one setting as XML. Header rows become nested opening tags whose following field rows
	 * are attributes, body data rows become element blocks, and the header tags are closed in
	 * reverse after the body. The generated-row steps run in the same order as in getExpSqlTable,
	 * so both formats see the same body rows.
	 */
	public void assignXmlField(SqlTable mainsetting, SqlTable settingt, SqlTable datamap, SqlTable sprule, 
			SqlTable loadDataTable, OutputStreamWriter writer, int indentCtn) throws IOException {
		/* Get body / header / footer SqlTable from settingt (settingtSql) */
		SqlTable bodyDataSrc = getBodyDataSrc(settingt, datamap, sprule, loadDataTable);

		/* Auto create records - Account balance */
		if (sprule.getBoolean(1, "prtOpenBal") ||
				sprule.getBoolean(1, "prtCloseBal")) {
			handleAccBal(sprule, bodyDataSrc);
		}

		/* Auto create records - Reverse charge, Customer Account */
		if ((sprule.getBoolean(1, "reverseCharge") && sprule.getLong(1, "rcTaxCodeId") != 0)
				|| (sprule.getBoolean(1, "cusAcc") && sprule.getLong(1, "caTaxCodeId") != 0)) {
			handleCopyRec(mainsetting, sprule, loadDataTable, bodyDataSrc);
		}

		/* Auto create records - Rate Difference */
		if (sprule.getBoolean(1, "realizeRateDiff") && sprule.getLong(1, "rrdTaxCodeId") != 0) {
			handleRealizeRateDiff(sprule, bodyDataSrc);
		}

		/* Customized standard header by "sum/avg/cnt/max/min" */
		SqlTable headerDataSrc = getHeaderDataSrc(settingt, bodyDataSrc, true);
		getHeaderDataSrc(settingt, bodyDataSrc, false);

		/* separate header / body sql table */
		SqlTable headerFormat = settingt.genEmptyTable();
		ITableAppend append = new TableAppendAuto(headerFormat, settingt) {
			@Override
			public boolean condition() {
				return settingt.getValueStr(incRow, "fmPosition").equals("header");
			}
		};
		append.action();

		SqlTable bodyFormat = settingt.genEmptyTable();
		append = new TableAppendAuto(bodyFormat, settingt) {

			@Override
			public boolean condition() {
				return settingt.getValueStr(incRow, "fmPosition").equals("body");
			}
		};
		append.action();

		/* obtain data exp sql table */
		//Head
		List<IafExpGrid> headerTags = new ArrayList<>();
		Map<String, List<IafExpGrid>> headerAttri = new LinkedHashMap<>(); //Store the attribute of the value
		IafExpForm headerForm = new IafExpForm();
		// Makes sure both lists exist before grids are added to them.
		if(headerForm.getExpGridContent() == null) {
			headerForm.setExpGridContent(new ArrayList<>());
		}
		if(headerForm.getExpGridList() == null) {
			headerForm.setExpGridList(new ArrayList<>());
		}

		headerForm.setDataSrc(headerDataSrc);
		for(int i : headerFormat) {
			// An addNewRow row writes nothing itself but deepens the indent of the tags that
			// follow.
			if(headerFormat.getString(i, "component").equals("addNewRow")) {
				indentCtn++;
				continue;
			}
			IafExpGrid contentGrid = null;
			boolean isField = false;
			// Field grids are attributes written inline, so they carry no indent.
			if(headerFormat.getString(i, "component").equals("field")) {
				contentGrid = new IafExpGrid(headerFormat.getString(i, "hfField"));
				contentGrid.setAttri(true);
				contentGrid.setIndentCtn(0);
				isField = true;
			} else if(headerFormat.getString(i, "component").equals("udfString")) {
				contentGrid = new IafExpGrid(headerFormat.getString(i, "udfString"));
				contentGrid.setAttri(false);
				contentGrid.setIndentCtn(indentCtn);
			}
			// Type and value columns are optional in the format table; a fixed value is read here
			// only for udfString rows.
			if(headerFormat.isFieldExist(headerForm.getTypeField())) {
				contentGrid.setGridType(headerFormat.getString(i, headerForm.getTypeField()));
			}
			if(headerFormat.getString(i, "component").equals("udfString") && 
					headerFormat.isFieldExist(headerForm.getValueField())) {
				contentGrid.setGridValue(headerFormat.getString(i, headerForm.getValueField()));
			}
			headerForm.setDefProperty(contentGrid, headerFormat, i);		
			headerForm.getExpGridContent().add(contentGrid);
			if(isField) {
				// A field row before any tag is kept in the grid content but recorded under no
				// tag.
				if(headerTags.size() != 0) {
					IafExpGrid lastTagGrid = headerTags.get(headerTags.size() - 1);
					if(headerAttri.containsKey(lastTagGrid.getGridName())) {
						List<IafExpGrid> m_List = headerAttri.get(lastTagGrid.getGridName());
						m_List.add(contentGrid);
						headerAttri.put(lastTagGrid.getGridName(), m_List);
					} else {
						List<IafExpGrid> m_List = new ArrayList<IafExpGrid>();
						m_List.add(contentGrid);
						headerAttri.put(lastTagGrid.getGridName(), m_List);
					}
				}
			} else {
				headerTags.add(contentGrid);
			}
		}
		// Called after all header grids are added and before getExpGridList is read below.
		headerForm.infuseDataToArrayList();

		//Body (Core)
		IafExpForm bodyForm = new IafExpForm();
		if(bodyForm.getExpGridContent() == null) {
			bodyForm.setExpGridContent(new ArrayList<>());
		}
		if(bodyForm.getExpGridList() == null) {
			bodyForm.setExpGridList(new ArrayList<>());
		}

		bodyForm.setDataSrc(bodyDataSrc);
		List<String> coreContentList = new ArrayList<>();
		int lastRow = 0;
		// Body tags start one level below the depth reached after the header's addNewRow rows.
		indentCtn++;
		for(int i : bodyFormat) {
			if(bodyFormat.getString(i, "component").equals("addNewRow")) {	
				// lastRow remembers the last addNewRow; rows after it are the innermost entries
				// written with their values, earlier ones are wrappers opened and closed around
				// them.
				lastRow = i;
				indentCtn++;
				continue;
			}
			IafExpGrid contentGrid = null;
			if(bodyFormat.getString(i, "component").equals("field")) {	
				contentGrid = new IafExpGrid(bodyFormat.getString(i, "fieldName"));
				contentGrid.setIndentCtn(indentCtn);
			} else if(bodyFormat.getString(i, "component").equals("udfString")) {
				contentGrid = new IafExpGrid(bodyFormat.getString(i, "udfString"));
				contentGrid.setIndentCtn(indentCtn);
			}
			if(bodyFormat.isFieldExist(headerForm.getTypeField())) {
				contentGrid.setGridType(bodyFormat.getString(i, bodyForm.getTypeField()));
			}
			if(bodyFormat.getString(i, "component").equals("udfString") && 
					bodyFormat.isFieldExist(headerForm.getValueField())) {
				contentGrid.setGridValue(bodyFormat.getString(i, bodyForm.getValueField()));
			}
			bodyForm.setDefProperty(contentGrid, bodyFormat, i);
			bodyForm.getExpGridContent().add(contentGrid);
		}
		// Collects the core names; with no addNewRow, lastRow is 0 and every body row is core. For
		// rows udfString Line, addNewRow, field InvoiceNo, field Amount, lastRow is 2 and each
		// data row writes <Line>, then <InvoiceNo>v</InvoiceNo> and <Amount>v</Amount> one level
		// deeper, then </Line>.
		for(int i = lastRow + 1; i <= bodyFormat.size(); i++) {
			if(bodyFormat.getString(i, "component").equals("field")) {
				coreContentList.add(bodyFormat.getString(i, "fieldName"));
			} else if(bodyFormat.getString(i, "component").equals("udfString")) {
				coreContentList.add(bodyFormat.getString(i, "udfString"));
			}
		}
		bodyForm.infuseDataToArrayList();

		//Write the head part
		if(headerForm.getExpGridList().size() > 0) {
			// Only the first grid row of the header form is written.
			List<IafExpGrid> headerGrids = headerForm.getExpGridList().get(0);
			boolean first = true; //If is the first row of <>value, then can't use ">" to close the attri part.
			int c_indentCtn;
			String tagName;
			boolean isAttri;
			for(int i = 0; i < headerGrids.size(); i++) {
				IafExpGrid grid = headerGrids.get(i);
				c_indentCtn = grid.getIndentCtn();
				isAttri = grid.isAttri();
				tagName = grid.getGridName();
				// Attributes are appended to the open tag; its > is written only when the next tag
				// starts or the loop ends, which keeps the following attributes inside it, e.g.
				// <Header Total="60">.
				if(isAttri) {
					writer.write(" " + grid.getGridName() + "=\"" + escapeXml(grid.getGridValueToString()) + "\"");
				} else {
					if(first) {
						first = false;
					} else {
						writer.write(">");
						writer.write("\r\n");
					}
					for(int j = 0; j < c_indentCtn; j++) {
						writer.write("\t");
					}
					writer.write("<" + tagName);
				}
			}
			// Closes the last opened tag; when no tag was opened, first is still true and no > is
			// written.
			if(!first) {
				writer.write(">");
				writer.write("\r\n");
			}
		}

		//Write the body part
		if(bodyForm.getExpGridList().size() > 0) {
			ArrayList<ArrayList<IafExpGrid>> expGridList = bodyForm.getExpGridList();
			int rowCnt = expGridList.size();
			if(rowCnt > 0) {
				for(int row = 0; row < rowCnt; row++) {
					ArrayList<IafExpGrid> bodyGrids = expGridList.get(row);
					int c_indentCtn;
					String tagName;
					for(int i = 0; i < bodyGrids.size(); i++) {
						IafExpGrid grid = bodyGrids.get(i);
						c_indentCtn = grid.getIndentCtn();
						tagName = grid.getGridName();
						for(int j = 0; j < c_indentCtn; j++) {
							writer.write("\t");
						}
						// Core names are written with their escaped value on one line; others are
						// opened here and closed by the reverse loop. Matching is by name, so a
						// wrapper sharing a name with a core entry is written as a leaf.
						if(coreContentList.contains(tagName)) {
							writer.write("<" + tagName + ">");
							writer.write(escapeXml(grid.getGridValueToString()));
							writer.write("</" + tagName + ">");
						} else {
							writer.write("<" + tagName + ">");
						}
						writer.write("\r\n");
					}
					// Walking backwards closes inner wrappers before outer ones.
					for(int i = bodyGrids.size() - 1; i >= 0; i--) {
						IafExpGrid grid = bodyGrids.get(i);
						c_indentCtn = grid.getIndentCtn();
						tagName = grid.getGridName();
						if(!coreContentList.contains(tagName)) {
							for(int j = 0; j < c_indentCtn; j++) {
								writer.write("\t");
							}
							writer.write("</" + tagName + ">");
							writer.write("\r\n");
						}
					}
				}
			}
		}

		//Write the footer part
		if(headerForm.getExpGridList().size() > 0) {
			// Closes the header tags opened above, innermost first, skipping attribute grids; this
			// runs after every body row.
			List<IafExpGrid> headerGrids = headerForm.getExpGridList().get(0);
			int c_indentCtn;
			String tagName;
			boolean isAttri;
			for(int i = headerGrids.size() - 1; i >= 0; i--) {
				IafExpGrid grid = headerGrids.get(i);
				c_indentCtn = grid.getIndentCtn();
				isAttri = grid.isAttri();
				tagName = grid.getGridName();
				if(!isAttri) {
					for(int j = 0; j < c_indentCtn; j++) {
						writer.write("\t");
					}
					writer.write("</" + tagName + ">");
					writer.write("\r\n");
				}
			}
		}
	}

	/**
	 * Returns the lookup code for id through the data-dictionary column's defPattern, and falls
	 * back to id as text when the table, column or lookup entry is missing; id 42 with no such
	 * column gives "42".
	 */
	public String getLookupStringValue(String tableName, String fieldName, Long id) {
		String val = id + "";
		DdTable ddTable = CawGlobal.getDDTable(tableName);
		if(ddTable != null) {
			DdColumn col = ddTable.getColumn().get(fieldName);
			if(col != null ) {
				StLookupDto dto = StLookupLib.getDto(col.getDefPattern(), id);
				if(dto != null) {
					val = dto.getCode();
				}
			}
		}

		return val;
	}
	private String escapeXml(String val) {
		if (val == null) {
			return val;
		}
		// & is replaced first so the entities added by later replacements are not escaped again;
		// a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	/******************************************* End of xml object *******************************************/

	/******************************************* Start of data handled object *******************************************/
	public void handleAccBal(SqlTable sprule, SqlTable bodyDataSrc) {
		// Adds opening and/or closing balance rows per account and fills a running Balance. It
		// needs the six listed columns, adds Balance and balStatus (1 opening, 0 transaction, -1
		// closing), builds the new rows in a separate table, appends them, sorts, then walks the
		// rows once to carry the total.
		if(bodyDataSrc.isFieldExist("TransactionDate") && bodyDataSrc.isFieldExist("AccountID") &&
				bodyDataSrc.isFieldExist("AccountName") && bodyDataSrc.isFieldExist("TransactionDescription") 
				&& bodyDataSrc.isFieldExist("Debit") && bodyDataSrc.isFieldExist("Credit")) {
			SqlTable accBal = iafGenEJB.getAccBal(beId, DateLib.dateAdd(sDate, -1, DatePart.Day));
			// A null balance table skips the step entirely, adding neither columns nor rows.
			if(accBal != null) {
				bodyDataSrc.addField(new SqlTableField("Balance", Object.class));
				bodyDataSrc.addField(new SqlTableField("balStatus", Integer.class)); //0: normal, 1: opening, -1: closing

				// Clones keep the new rows from sharing the Date objects held in the sDate and
				// eDate fields.
				Date c_sDate = (Date)sDate.clone();
				Date c_eDate = (Date)eDate.clone();

				SqlTable c_bodyDataSrc = bodyDataSrc.genEmptyTable();
				for(int i : accBal) {
					if(sprule.getBoolean(1, "prtOpenBal")) {
						int rec = c_bodyDataSrc.addRow();
						c_bodyDataSrc.setValue(rec, "TransactionDate", c_sDate);
						c_bodyDataSrc.setValue(rec, "AccountID", accBal.getValue(i, "AccountID"));
						c_bodyDataSrc.setValue(rec, "AccountName", accBal.getValue(i, "AccountName"));
						c_bodyDataSrc.setValue(rec, "TransactionDescription", "OPENING BALANCE");

						// Positive domAmt goes to Debit and negative to Credit as an absolute
						// value: -250 gives Debit 0, Credit 250, Balance -250.
						c_bodyDataSrc.setValue(rec, "Debit", accBal.getValueNum(i, "domAmt") > 0.0d ? MathLib.abs(accBal.getValueNum(i, "domAmt")) : 0d);
						c_bodyDataSrc.setValue(rec, "Credit", accBal.getValueNum(i, "domAmt") < 0.0d ? MathLib.abs(accBal.getValueNum(i, "domAmt")) : 0d);
						c_bodyDataSrc.setValue(rec, "Balance", accBal.getValue(i, "domAmt"));
						c_bodyDataSrc.setValue(rec, "balStatus", 1);
					}
					if(sprule.getBoolean(1, "prtCloseBal")) {
						int rec = c_bodyDataSrc.addRow();
						c_bodyDataSrc.setValue(rec, "TransactionDate", c_eDate);
						c_bodyDataSrc.setValue(rec, "AccountID", accBal.getValue(i, "AccountID"));
						c_bodyDataSrc.setValue(rec, "AccountName", accBal.getValue(i, "AccountName"));
						c_bodyDataSrc.setValue(rec, "TransactionDescription", "CLOSING BALANCE");
						// Closing rows start at zero; the running-total pass fills them.
						c_bodyDataSrc.setValue(rec, "Debit", 0);
						c_bodyDataSrc.setValue(rec, "Credit", 0);
						c_bodyDataSrc.setValue(rec, "Balance", 0);
						c_bodyDataSrc.setValue(rec, "balStatus", -1);
					}
				}			

				/* Get all AccountID without any balance */
				TableStaticIndexAdapter accBalIndex = new TableStaticIndexAdapter(accBal) {
					public String getIndexKey() {
						return ConvertLib.toString(src.getValue(srcRow, "AccountID"));
					}
				};
				accBalIndex.action();

				// Taken from the body before the new rows are appended, so only accounts already
				// in the body are checked for a missing balance.
				SqlTable distAccId = MacSqlTableLib.selectDistinctTable(bodyDataSrc, new String[] {"AccountID", "AccountName"});
				for(int i : distAccId) {
					String c_accId = ConvertLib.toString(distAccId.getValue(i, "AccountID"));
					String c_accName = ConvertLib.toString(distAccId.getValue(i, "AccountName"));

					// A negative seek means the account has no balance row, so it gets zero-valued
					// opening and/or closing rows as the flags request.
					if(accBalIndex.seek(c_accId) < 0) {
						if(sprule.getBoolean(1, "prtOpenBal")) {
							int rec = c_bodyDataSrc.addRow();
							c_bodyDataSrc.setValue(rec, "TransactionDate", c_sDate);
							c_bodyDataSrc.setValue(rec, "AccountID", c_accId);
							c_bodyDataSrc.setValue(rec, "AccountName", c_accName);
							c_bodyDataSrc.setValue(rec, "TransactionDescription", "OPENING BALANCE");
							c_bodyDataSrc.setValue(rec, "Debit", 0);
							c_bodyDataSrc.setValue(rec, "Credit", 0);
							c_bodyDataSrc.setValue(rec, "Balance", 0);
							c_bodyDataSrc.setValue(rec, "balStatus", 1);
						}
						if(sprule.getBoolean(1, "prtCloseBal")) {
							int rec = c_bodyDataSrc.addRow();
							c_bodyDataSrc.setValue(rec, "TransactionDate", c_eDate);
							c_bodyDataSrc.setValue(rec, "AccountID", c_accId);
							c_bodyDataSrc.setValue(rec, "AccountName", c_accName);
							c_bodyDataSrc.setValue(rec, "TransactionDescription", "CLOSING BALANCE");
							c_bodyDataSrc.setValue(rec, "Debit", 0);
							c_bodyDataSrc.setValue(rec, "Credit", 0);
							c_bodyDataSrc.setValue(rec, "Balance", 0);
							c_bodyDataSrc.setValue(rec, "balStatus", -1);
						}
					}
				}

				SqlTableLib.append(bodyDataSrc, c_bodyDataSrc);

				List<SortField> sortFields = new ArrayList<>();
				SortField sortField = new SortField();
				sortField.setFieldName("AccountID");
				sortField.setAscending(true);
				sortFields.add(sortField);
				sortField = new SortField();
				sortField.setFieldName("TransactionDate");
				sortField.setAscending(true);
				sortFields.add(sortField);
				sortField = new SortField();
				sortField.setFieldName("balStatus");
				// Descending balStatus puts opening (1) before transactions (0) before closing
				// (-1) when dates tie.
				sortField.setAscending(false);
				sortFields.add(sortField);

				SqlTableLib.sort(sortFields, bodyDataSrc); //Sort by account id, transaction date and balance status

				// For one account with opening 100, Debit 50 then Credit 30, the transaction rows
				// get 150 and 120 and the closing row gets Debit 120, Credit 0, Balance 120.
				String c_AccountID = "";
				double bal = 0;

				for(int i : bodyDataSrc) {
					if(bodyDataSrc.getInteger(i, "balStatus") == 1) {
						// An opening row starts its account's running total from its stored
						// balance, so the opening amount carries into the next transaction row
						// of the same account.
						c_AccountID = ConvertLib.toString(bodyDataSrc.getValue(i, "AccountID"));
						bal = ConvertLib.toDouble(bodyDataSrc.getValue(i, "Balance"));
					} else  if(bodyDataSrc.getInteger(i, "balStatus") == 0) {
						// The total resets to zero at the first transaction row of a new account
						// that had no opening row.
						if(!c_AccountID.equals(ConvertLib.toString(bodyDataSrc.getValue(i, "AccountID")))) {
							c_AccountID = ConvertLib.toString(bodyDataSrc.getValue(i, "AccountID"));
							bal = (double) 0;
						}
						double debitAmt = ConvertLib.toDouble(bodyDataSrc.getValue(i, "Debit"));
						double creditAmt = ConvertLib.toDouble(bodyDataSrc.getValue(i, "Credit"));
						bal = bal + debitAmt + (-1 * creditAmt);
						bodyDataSrc.setValue(i, "Balance", bal);
					} else if(bodyDataSrc.getInteger(i, "balStatus") == -1) {
						if(!c_AccountID.equals(ConvertLib.toString(bodyDataSrc.getValue(i, "AccountID")))) {
							c_AccountID = ConvertLib.toString(bodyDataSrc.getValue(i, "AccountID"));
							bal = (double) 0;
						}
						// A closing row takes the running total, split by sign into Debit or
						// Credit like the opening row; one for an account not seen before gets
						// zero.
						bodyDataSrc.setValue(i, "Debit", bal > 0.0d ? MathLib.abs(bal) : 0d);
						bodyDataSrc.setValue(i, "Credit", bal < 0.0d ? MathLib.abs(bal) : 0d);
						bodyDataSrc.setValue(i, "Balance", bal);
					}
				}
			}
		} else {
			CawLog.info("bodyDataSrc does not have the required fields");
		}
	}

	/**
	 * Works only on supply-side bodies with the ten listed columns. It finds the other settings of
	 * the same entity, report type and file format whose settingt includes PurchaseValueSGD, and
	 * builds their body data from the same loaded data. Each purchase row whose TaxCode is a
	 * reverse-charge or customer-account code is copied into the supply body under the configured
	 * replacement code; a row whose code is in both lists is copied twice.
	 */
	public void handleCopyRec(SqlTable mainsetting, SqlTable sprule, SqlTable loadDataTable, 
			SqlTable bodyDataSrc) {
		/* Check if bodyDataSrc have enough minimum requirement */
		if(bodyDataSrc.isFieldExist("CustomerName") && bodyDataSrc.isFieldExist("CustomerUEN") &&
				bodyDataSrc.isFieldExist("InvoiceDate") && bodyDataSrc.isFieldExist("InvoiceNo") &&
				bodyDataSrc.isFieldExist("LineNo") && bodyDataSrc.isFieldExist("ProductDescription") && 
				bodyDataSrc.isFieldExist("SupplyValueSGD") && bodyDataSrc.isFieldExist("GSTValueSGD") &&
				bodyDataSrc.isFieldExist("TaxCode") && bodyDataSrc.isFieldExist("FCYCode")) { //Supply Side
			// beId here is the setting's own column and shadows the field.
			Long m_id = mainsetting.getLong(1, "id");           /* current setting id */
			Long beId = mainsetting.getLong(1, "beId");         /* for checking only the same beId */
			Long taxRepTypeId = mainsetting.getLong(1, "taxRepTypeId"); /* for checking only the same tax rep type id */
			String fileFormat = mainsetting.getString(1, "fileFormat");	/* for checking only the same file format */

			/* Retrieve the second setting which will be used for acquiring the source of the information */
			// Only the second setting which contains the "PurchaseValueSGD" field will be used
			StringBuilder sb = new StringBuilder();
			sb.append("select distinct a.id");
			sb.append(" from taxrepgensetting a, taxrepgensettingt b");
			sb.append(" where a.id = b.hId");
			sb.append(" and a.id != " + m_id);
			sb.append(" and a.beId = " + beId);
			sb.append(" and a.taxRepTypeId = " + taxRepTypeId);
			// Quotes inside the format are doubled so it stays within the SQL string literal.
			sb.append(" and a.fileFormat = '" + (fileFormat == null ? null : fileFormat.replace("'", "''")) + "'");
			sb.append(" and b.fieldName = 'PurchaseValueSGD'");
			
			SqlTable purTable = CawDs.getResult(sb.toString());
			if(purTable != null && purTable.size() != 0) {
				/* All possible reverse charge tax codes */
				List<String> rcNeedTcList = new ArrayList<>();
				sb = new StringBuilder();
				// Reverse-charge codes exclude the row with id 0; customer-account codes below are
				// gathered the same way.
				sb.append("select id, code from taxcode where reverseCharge = 1 and id != 0");
				SqlTable chk = CawDs.getResult(sb.toString());

				if(chk != null) {
					for(int i : chk) {
						rcNeedTcList.add(chk.getString(i, "code"));
					}
				}

				/* All possible customer account tax codes */
				List<String> caNeedTcList = new ArrayList<>();
				sb = new StringBuilder();
				sb.append("select id, code from taxcode where cusAcc = 1 and id != 0");
				chk = CawDs.getResult(sb.toString());

				if(chk != null) {
					for(int i : chk) {
						caNeedTcList.add(chk.getString(i, "code"));
					}
				}
				/* If no any available possible tax code can be checked, stop the action */
				if(ListLib.isEmpty(rcNeedTcList) && ListLib.isEmpty(caNeedTcList)) {
					// The step stops only when both code lists are empty; one empty list just
					// means no row matches it.
					CawLog.info("There is no valid reverse charge tax code or customer account");
					return;
				}

				/* Object tax code */
				String rcTaxCode = "";
				// A zero id leaves the replacement code empty, and rows matching that list are
				// then copied with an empty TaxCode.
				if(sprule.getLong(1, "rcTaxCodeId") != 0) {
					rcTaxCode = StLookupLib.getDto("taxCode", sprule.getLong(1, "rcTaxCodeId")).getCode();
				}
				String caTaxCode = "";
				if(sprule.getLong(1, "caTaxCodeId") != 0) {
					caTaxCode = StLookupLib.getDto("taxCode", sprule.getLong(1, "caTaxCodeId")).getCode();
				}

		        /* Get Entity EJB Object */
				SqlEntityEAOLocal entityEAO = null;
				try {
					entityEAO = JNDILocator.getInstance().lookupEJB("SqlEntityEAO", SqlEntityEAOLocal.class);
				} catch (NamingException e) {
					e.printStackTrace();
				}
				
				/* Get Generate Setting EJB */
				IafGenLocal iafGenEJB = null;
				try {
					iafGenEJB = JNDILocator.getInstance().lookupEJB("ce01_sggst/IafGenEJB", IafGenLocal.class);
				} catch (Exception e) {
					CawLog.error(e);
				}

				// Each matching setting is loaded as an entity; an id that loads nothing is
				// skipped.
				for(int i : purTable) {
					/* generate the second setting according to each id within purTable */
			        SeReadParam taxRepParam = new SeReadParam("taxRepGenSetting");
			        taxRepParam.setEntityId(purTable.getLong(i, "id"));
			        SqlEntity taxRepEntity = entityEAO.loadEntity(taxRepParam);
			        
			        if(taxRepEntity == null) continue;
			        
			        taxRepEntity.getMainData();
			        
			        SqlTable p_settingt = taxRepEntity.getData("taxrepgensettingt");
					SqlTable p_datamap  = taxRepEntity.getData("taxrepgendatamap"); 
					SqlTable p_datasubfooter  = taxRepEntity.getData("taxrepgendatasubfooter");
					SqlTable p_sprule   = taxRepEntity.getData("taxrepgensprule");

					// Fresh collections keep this purchase setting's link keys out of the instance
					// fields that describe the current supply setting.
					List<String> purLinkKeyList = new ArrayList<>();
					Map<String, String> purLkFieldMap = new HashMap<>();
					mergeDataMapAndSubfooter(p_settingt, p_datamap, p_datasubfooter, purLinkKeyList, purLkFieldMap);

					SqlTable pur_bodydata = iafGenEJB.getBodyDataSrc(
							p_settingt, p_datamap, p_sprule, loadDataTable, purLinkKeyList, purLkFieldMap);
					
					/* Copy the corresponding field to the bodyDataSrc (Supply side) */
					//If not all required fields exist, this setting is skipped
					if(pur_bodydata != null && pur_bodydata.size() != 0 && pur_bodydata.isFieldExist("SupplierName") &&
							pur_bodydata.isFieldExist("SupplierUEN") && pur_bodydata.isFieldExist("InvoiceDate") &&
							pur_bodydata.isFieldExist("InvoiceNo") && pur_bodydata.isFieldExist("LineNo") &&
							pur_bodydata.isFieldExist("ProductDescription") && pur_bodydata.isFieldExist("PurchaseValueSGD") &&
							pur_bodydata.isFieldExist("GSTValueSGD") && pur_bodydata.isFieldExist("TaxCode") &&
							pur_bodydata.isFieldExist("FCYCode") && pur_bodydata.isFieldExist("PurchaseFCY") &&
							pur_bodydata.isFieldExist("GSTFCY")) {
						// Reached only when the purchase body has rows and all twelve columns the
						// copy reads.
						for(int j : pur_bodydata) {
							if(rcNeedTcList.contains(ConvertLib.toString(pur_bodydata.getValue(j, "TaxCode")))) {
								//Copy the record with new tax code (Reverse Charge)
								handleCopyRecToDataSrc(pur_bodydata, bodyDataSrc, rcTaxCode, j);
							}
							if(caNeedTcList.contains(ConvertLib.toString(pur_bodydata.getValue(j, "TaxCode")))) {
								//Copy the record with new tax code (Customer Account)
								handleCopyRecToDataSrc(pur_bodydata, bodyDataSrc, caTaxCode, j);
							}
						}
					}
				}
			} else {
				CawLog.info("The purchase data does not exist");
				return;
			}
		} else {
			CawLog.info("bodyDataSrc does not have the required fields (Supply Side)");
		}
	}

	/**
	 * pur_bodydata record will copy to the bodyDataSrc
	 * 
	 * @param pur_bodydata
	 * @param bodyDataSrc
	 * @param reqTaxCode
	 * @param pur_index
	 */
	public void handleCopyRecToDataSrc(SqlTable pur_bodydata, SqlTable bodyDataSrc, String reqTaxCode, int pur_index) {
		// Supplier columns fill the customer columns and purchase amounts fill the supply amounts;
		// only these twelve columns are set on the new row.
		int rec = bodyDataSrc.addRow();
		bodyDataSrc.setValue(rec, "CustomerName", pur_bodydata.getValue(pur_index, "SupplierName"));
		bodyDataSrc.setValue(rec, "CustomerUEN", pur_bodydata.getValue(pur_index, "SupplierUEN"));
		bodyDataSrc.setValue(rec, "InvoiceDate", pur_bodydata.getValue(pur_index, "InvoiceDate"));
		bodyDataSrc.setValue(rec, "InvoiceNo", pur_bodydata.getValue(pur_index, "InvoiceNo"));
		bodyDataSrc.setValue(rec, "LineNo", pur_bodydata.getValue(pur_index, "LineNo"));
		bodyDataSrc.setValue(rec, "ProductDescription", pur_bodydata.getValue(pur_index, "ProductDescription"));
		bodyDataSrc.setValue(rec, "SupplyValueSGD", pur_bodydata.getValue(pur_index, "PurchaseValueSGD"));
		bodyDataSrc.setValue(rec, "GSTValueSGD", pur_bodydata.getValue(pur_index, "GSTValueSGD"));
		bodyDataSrc.setValue(rec, "TaxCode", reqTaxCode);
		bodyDataSrc.setValue(rec, "FCYCode", pur_bodydata.getValue(pur_index, "FCYCode"));
		bodyDataSrc.setValue(rec, "SupplyFCY", pur_bodydata.getValue(pur_index, "PurchaseFCY"));
		bodyDataSrc.setValue(rec, "GSTFCY", pur_bodydata.getValue(pur_index, "GSTFCY"));
	}

	/**
	 * Appends one row per realized rate difference for sDate to eDate in the entity's domestic
	 * currency, with a fixed description and currency code, line number 1, zero GST and the tax
	 * code from rrdTaxCodeId, which the caller checks is nonzero. Bodies missing any of the eight
	 * listed columns are left unchanged.
	 */
	public void handleRealizeRateDiff(SqlTable sprule, SqlTable bodyDataSrc) {
		/* Check if bodyDataSrc have enough minimum requirement */
		if(bodyDataSrc.isFieldExist("InvoiceDate") && bodyDataSrc.isFieldExist("SupplyValueSGD") &&
				bodyDataSrc.isFieldExist("CustomerName") && bodyDataSrc.isFieldExist("CustomerUEN") &&
				bodyDataSrc.isFieldExist("InvoiceNo") && bodyDataSrc.isFieldExist("ProductDescription") &&
				bodyDataSrc.isFieldExist("GSTValueSGD") && bodyDataSrc.isFieldExist("FCYCode")) {
			/* Object tax code */
			String rrdTaxCode = StLookupLib.getDto("taxCode", sprule.getLong(1, "rrdTaxCodeId")).getCode();

			/* Call Data EJB */
			SqlTable rateInfo = iafGenEJB.getRealizeRateDiff(beId, MacUtil.getDomCurId(beId),
					sDate, eDate);
			/* Add new rate difference records into SqlTable */
			if(rateInfo != null) {
				// Columns not set here, such as SupplyFCY, stay empty on the new rows.
				for(int i : rateInfo) {
					int rec = bodyDataSrc.addRow();
					bodyDataSrc.setValue(rec, "InvoiceNo", rateInfo.getValue(i, "InvoiceNo"));
					bodyDataSrc.setValue(rec, "InvoiceDate", rateInfo.getValue(i, "InvoiceDate"));
					bodyDataSrc.setValue(rec, "CustomerName", rateInfo.getValue(i, "CustomerName"));
					bodyDataSrc.setValue(rec, "CustomerUEN", rateInfo.getValue(i, "CustomerUEN"));
					bodyDataSrc.setValue(rec, "ProductDescription", "Realized exchange gain");
					bodyDataSrc.setValue(rec, "LineNo", "1");
					bodyDataSrc.setValue(rec, "SupplyValueSGD", rateInfo.getValue(i, "SupplyValueSGD"));
					bodyDataSrc.setValue(rec, "GSTValueSGD", 0);
					bodyDataSrc.setValue(rec, "TaxCode", rrdTaxCode);
					bodyDataSrc.setValue(rec, "FCYCode", "XXX");
				}
			}
		} else {
			CawLog.info("bodyDataSrc does not have the required fields");
		}
	}

	/**
	 * Maps a field type name to its Java class; Combo and any name not listed fall back to String.
	 * A null name throws NullPointerException, as switching on a null String does.
	 */
	public Class<?> getClassByFieldType(String fieldType) {
		switch (fieldType) {
		case "String":
			return String.class;
		case "Date":
			return Date.class;
		case "Boolean":
			return Boolean.class;
		case "Numeric":
			return Double.class;
		case "Lookup":
			return Long.class;
		case "Combo":
			return String.class;
		}
		return String.class;
	}
	/******************************************* End of data handled object *******************************************/
	
	public String getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(String exportFormat) {
		this.exportFormat = exportFormat;
	}

	public int getMpfEmpType() {
		return mpfEmpType;
	}

	public void setMpfEmpType(int mpfEmpType) {
		this.mpfEmpType = mpfEmpType;
	}
}
