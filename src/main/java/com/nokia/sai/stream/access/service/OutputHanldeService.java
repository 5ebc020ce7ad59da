/*
 * Turns a queued record's split fields into output for several dispatch targets: delimited text
 * lines, value arrays, HDFS sub-paths, Kafka topic names and HBase table names. Most methods
 * project the record through an index array (sfieldNum) that picks and orders source fields, then
 * wrap and join them using the DispatchEntity's wrapper, separator and line terminator settings.
 * An instance keeps state between calls. getTopic overwrites topicStr, and getHbaseTableName
 * stores the table descriptor that getHbaseColumFamily later reads, so the table name must be
 * resolved before the column family is asked for.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.bighead.hbase.RowKeyBuild;
import com.nokia.bighead.hbase.entity.HbaseTableDTO;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.util.HashMap;
import java.util.List;

public class OutputHanldeService {
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(OutputHanldeService.class);

	/**
	 * Overwritten on every getTopic call, so an instance only ever holds the most recent topic.
	 */
	private String topicStr = "";

	/**
	 * Set by getHbaseTableName and read by getHbaseColumFamily; until a lookup succeeds it stays
	 * null and the family falls back to "C".
	 */
	private HbaseTableDTO hbaseTableDTO;
	/**
	 * Assigned only by the WebServiceEntity constructor; getHbaseTableName uses it only when
	 * MetaUtil.restFlag is false.
	 */
	private RowKeyBuild rowkeyBuilder;

	/**
	 * Leaves rowkeyBuilder unset, so getHbaseTableName can only resolve a table here through the
	 * MetaUtil.restFlag branch.
	 */
	public OutputHanldeService() {

	}

	public OutputHanldeService(WebServiceEntity webServiceE) {
		rowkeyBuilder = RowKeyBuild.getInstance(webServiceE);
	}

	/**
	 * Joins the selected fields in sfieldNum order, wrapping each one and separating them.
	 * Example: dataSplit [a,b,c], sfieldNum [2,0], wrapper "'" and separator "," give 'c','a',
	 * followed by the line terminator unless the type is kafka or hbase.
	 */
	public String transOutStr(QueueEntity queueEntity, int[] sfieldNum,
			DispatchEntity dispatchEntity) throws Exception {
		String[] dsAttrs = queueEntity.getDataSplit();
		StringBuilder sbs = Constants.getLocalStringBuilder();
		if (dsAttrs != null && dsAttrs.length > 0) {
			if (sfieldNum != null) {
				// This check compares counts only, so each value in sfieldNum must also be a valid
				// index into dsAttrs.
				if (sfieldNum.length <= dsAttrs.length) {
					for (int i = 0; i < sfieldNum.length; i++) {
						if (i != 0) {
							sbs.append(dispatchEntity.getFieldSeparatorE());
						}
						sbs.append(dispatchEntity.getFieldWrapper());
						sbs.append(dsAttrs[sfieldNum[i]]);
						sbs.append(dispatchEntity.getFieldWrapper());
					}
				} else {
					throw new Exception("service:" + queueEntity.getServiceName() + "  exCounter column size"
							+ " > dataSource attr size,please check meta!");
				}
			} else {
				// A missing index array or missing data is logged rather than thrown, so the
				// method still returns without appending any fields.
				logger.error("service:" + queueEntity.getServiceName() + " dispatchName:"
						+ queueEntity.getDispatherName() + " transOutStr excounterIndexMap is null!");
			}
		} else {
			logger.error("service:" + queueEntity.getServiceName() + " dispatchName:"
					+ queueEntity.getDispatherName() + " transOutStr dataSplit is null!");
		}
		/**如果是以hbase/kafka 方式写入 就不加行结束符了*/
		String dispatchType = dispatchEntity.getDispatchType();
		// Every other dispatch type, including a null one, gets getLineSplitE appended.
		if ("kafka".equals(dispatchType) || "hbase".equals(dispatchType)) {
			return sbs.toString();
		}
		sbs.append(dispatchEntity.getLineSplitE());
		return sbs.toString();
	}

	/**
	 * Uses the same projection as transOutStr, but also switches the HDFS entity into a columnar
	 * format. When that format is set, it hands the entity the raw selected values alongside the
	 * text.
	 */
	public String transOutStr4Hdfs(QueueEntity queueEntity, int[] sfieldNum, DispatchEntity dispatchEntity,
			AccessHdfsInOutEntity hdfsOutputEntity) throws Exception {
		String[] dsAttrs = queueEntity.getDataSplit();
		StringBuilder sbs = Constants.getLocalStringBuilder();
		if (dsAttrs != null && dsAttrs.length > 0) {
			if (sfieldNum != null) {
				if (sfieldNum.length <= dsAttrs.length) {
					String fileType = dispatchEntity.getFileType();
					if (fileType != null) {
						// The match ignores case. A null or unrecognised fileType leaves whatever
						// outFormatType the entity already had, and any value above zero turns on
						// the value array.
						if ("parquet".equalsIgnoreCase(fileType)) {
							hdfsOutputEntity.setOutFormatType(1);
						} else if ("orc".equalsIgnoreCase(fileType)) {
							hdfsOutputEntity.setOutFormatType(2);
						}
					}
					String[] excounterDatas = null;
					int outFormatType = hdfsOutputEntity.getOutFormatType();
					if (outFormatType > 0) {
						// The array is passed to setValues before the loop fills it, so it
						// receives the selected values in the same order as the text columns.
						excounterDatas = new String[sfieldNum.length];
						hdfsOutputEntity.setValues(excounterDatas);
					}
					for (int i = 0; i < sfieldNum.length; i++) {
						if (outFormatType > 0) {
							excounterDatas[i] = dsAttrs[sfieldNum[i]];
						}
						if (i != 0) {
							sbs.append(dispatchEntity.getFieldSeparatorE());
						}
						sbs.append(dispatchEntity.getFieldWrapper());
						sbs.append(dsAttrs[sfieldNum[i]]);
						sbs.append(dispatchEntity.getFieldWrapper());
					}
				} else {
					throw new Exception("service:" + queueEntity.getServiceName() + "  exCounter column size"
							+ " > dataSource attr size,please check meta!");
				}
			} else {
				logger.error("service:" + queueEntity.getServiceName() + " dispatchName:"
						+ queueEntity.getDispatherName() + " transOutStr excounterIndexMap is null!");
			}
		} else {
			logger.error("service:" + queueEntity.getServiceName() + " dispatchName:"
					+ queueEntity.getDispatherName() + " transOutStr dataSplit is null!");
		}
		// Unlike transOutStr, the line terminator is appended here for every dispatch type.
		sbs.append(dispatchEntity.getLineSplitE());
		return sbs.toString();
	}

	/**
	 * Returns the selected fields as a new array. When there are more indices than fields, it logs
	 * and returns null. Both sfieldNum and the record's dataSplit must be non-null.
	 */
	public String[] transOut2StrArray(QueueEntity queueEntity, int[] sfieldNum) throws Exception {
		String[] dsAttrs = queueEntity.getDataSplit();
		String[] excounterDatas = null;
		if (sfieldNum.length <= dsAttrs.length) {
			excounterDatas = new String[sfieldNum.length];
			for (int i = 0; i < sfieldNum.length; i++) {
				excounterDatas[i] = dsAttrs[sfieldNum[i]];
			}
		} else {
			logger.error("OutputHanldeService transOut2StrArray service:" + queueEntity.getServiceName()
					+ "  datasourceAttr'size " + "< excounter'size,please check meta_datasource_attr_func!");
		}
		return excounterDatas;
	}

	/**
	 * Applies the same projection as transOut2StrArray but writes it back as the record's new
	 * dataSplit. Example: [a,b,c] with sfieldNum [2,0] becomes [c,a]. On a size mismatch the
	 * record is left unchanged.
	 */
	public void attrToExcounterConvert(QueueEntity queueEntity, int[] sfieldNum) throws Exception {
		String[] dsAttrs = queueEntity.getDataSplit();
		String[] excounterDatas = null;
		if (sfieldNum.length <= dsAttrs.length) {
			excounterDatas = new String[sfieldNum.length];
			for (int i = 0; i < sfieldNum.length; i++) {
				excounterDatas[i] = dsAttrs[sfieldNum[i]];
			}
			queueEntity.setDataSplit(excounterDatas);
		} else {
			logger.error("service:" + queueEntity.getServiceName() + "  datasourceAttr'size "
					+ "< excounter'size,please check meta_datasource_attr_func!");
		}
	}

	/**
	 * Joins every field of the record in its original order, with no index array.
	 */
	public String transOutStrBak(QueueEntity queueEntity, DispatchEntity dispatchEntity) throws Exception {
		StringBuilder sbs = Constants.getLocalStringBuilder();
		if (queueEntity.getDataSplit() != null && queueEntity.getDataSplit().length > 0) {
			for (int i = 0; i < queueEntity.getDataSplit().length; i++) {
				if (i != 0) {
					sbs.append(dispatchEntity.getFieldSeparatorE());
				}
				sbs.append(dispatchEntity.getFieldWrapper());
				sbs.append(queueEntity.getDataSplit()[i]);
				sbs.append(dispatchEntity.getFieldWrapper());
			}
		} else {
			logger.error("service:" + queueEntity.getServiceName() + " dispatchName:"
					+ queueEntity.getDispatherName() + " transOutStr dataSplit is null!");
		}
		// Kafka skips the terminator only when the terminator is exactly "~^"; with any other
		// terminator it is still appended.
		if ("kafka".equals(dispatchEntity.getDispatchType()) && ("~^".equals(dispatchEntity.getLineSplitE()))) {
			// 如果是kafka 不添加行终止符
			return sbs.toString();
		}
		sbs.append(dispatchEntity.getLineSplitE());
		return sbs.toString();
	}

	/**
	 * Returns null to drop the record and 1 to keep it; callers only need to test for null.
	 */
	public Object filter(String[] dataSourceAttrDatas, HashMap filterStr, DispatchEntity dispatchEntity)
			throws Exception {
		int filterNum = dispatchEntity.getFilterNumI();
		// A filter index below zero means no filter column is set, so every record is kept.
		if (filterNum > -1) {
			// Type "1" keeps only records whose filter-column value is a key in filterStr; any
			// other type drops those records instead. Example: with filterStr {X} and value "X",
			// the record is kept under "1" and dropped otherwise.
			if (dispatchEntity.getFilterType().equals("1")) {
				String mapStr = dataSourceAttrDatas[filterNum];
				if (!filterStr.containsKey(mapStr)) {
					return null;
				}
			} else {
				String mapStr = dataSourceAttrDatas[filterNum];
				if (filterStr.containsKey(mapStr)) {
					return null;
				}
			}
		}
		return 1;
	}

	/***
	 * 需要返回true，不需要返回false
	 * 
	 * @param lineNum
	 *            当前行数
	 * @param totalNumber
	 *            总数 10表示1/10 20表示1/20
	 * @param valueNumber
	 *            取值数 0到1
	 * @return
	 * @throws Exception
	 */
	public boolean getRateSampling(long lineNum, int totalNumber, int valueNumber) throws Exception {
		// Example: totalNumber 10, valueNumber 1. For lineNum 20, 20 % 10 = 0, which is below 1,
		// so false; for lineNum 23 the remainder is 3, so true. One line in every ten is skipped.
		if (lineNum % totalNumber >= valueNumber) {
			return true;
		}
		return false;
	}

	/**
	 * Builds "/seg/seg/.../" from addPathList. String entries are literal text and Integer entries
	 * index into the record's fields.
	 */
	public String getAddPath(String[] dataSourceAttrDatas, DispatchEntity dispatchEntity) throws Exception {
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("/");
		List addPathList = dispatchEntity.getAddPathList();
		boolean flag = false; // 处理类似sub=xx这种情况
		if (addPathList != null) {
			for (int j = 0; j < addPathList.size(); j++) {
				Object addOne = addPathList.get(j);
				String toAdd = "OTHER";
				if (addOne instanceof String) {
					toAdd = (String) addOne;
					// A literal ending in "=" makes the next segment attach with no slash between
					// them.
					if (toAdd.endsWith("=")) {
						flag = true;
					}
				} else {
					// Non-string entries are cast to Integer and used as a field index; an empty
					// value becomes "OTHER".
					toAdd = dataSourceAttrDatas[(Integer) addOne];
				}
				if ("".equals(toAdd)) {
					toAdd = "OTHER";
				}
				// Example: ["day=", 3, "x"] with field 3 = "17" gives "/day=" + "17" with no
				// slash, then "/x", then a closing "/", for "/day=17/x/". An "=" entry in last
				// place sets flag but has no effect.
				if (j == 0) {
					sb.append(toAdd);
				} else {
					if (flag) {
						sb.append(toAdd);
						flag = false;
					} else {
						sb.append("/").append(toAdd);
					}
				}
			}
			sb.append("/");
			String result = sb.toString();
			// Clears the builder after the result has been copied out.
			sb.setLength(0);
			return result;
		} else {
			// With no addPathList the result is "", not "/".
			return "";
		}
	}

	public String getTopic(String[] dataSourceAttrDatas, DispatchEntity dispatchEntity, String sliceTime)
			throws Exception {
		// An index of -1 or above picks a record field as the suffix, -2 uses sliceTime, and any
		// other value gives the bare topic. Example: topic "evt" with an empty field gives
		// "evt_OTHER"; index -2 with sliceTime "S1" gives "evt_S1".
		int index = dispatchEntity.getKafkaHeaderSuffixI();
		if (index > -1) {
			topicStr = dataSourceAttrDatas[index];
			if (topicStr.equals("")) {
				topicStr = "OTHER";
			}
			topicStr = dispatchEntity.getKafkaTopic() + "_" + topicStr;
		} else if (index == -2) {
			topicStr = dispatchEntity.getKafkaTopic() + "_" + sliceTime;
		} else {
			topicStr = dispatchEntity.getKafkaTopic();
		}
		return topicStr;
	}

	public String getHbaseTableName(DispatchEntity dispatchEntity, String sliceTime) throws Exception {
		String htableName = "";
		// In this mode the name is built locally from fileSourceCode and sliceTime, and the fresh
		// descriptor is marked as existing with family "C".
		if (MetaUtil.restFlag) {
			if (dispatchEntity.getFileSourceCode() == null) {
				throw new Exception("Get hbase table name fail,dispatchName=" + dispatchEntity.getDispatchName()
						+ " fileSourceCode is null please check! ");
			}
			hbaseTableDTO = new HbaseTableDTO();
			String suffix = sliceTime;
			// sliceTime is cut or right-padded with '0' to exactly 8 characters: "123456789012"
			// becomes "12345678" and "123456" becomes "12345600".
			if (sliceTime.length() > 8) {
				suffix = sliceTime.substring(0, 8);
			} else if (sliceTime.length() < 8) {
				int length = 8 - sliceTime.length();
				suffix = sliceTime + ("00000000".substring(0, length));
			}

			hbaseTableDTO.setTableExist(true);
			hbaseTableDTO.setColumnFamily("C");
			hbaseTableDTO.setTableName(dispatchEntity.getFileSourceCode() + "_" + suffix);
		} else {
			// Otherwise rowkeyBuilder resolves the table using the slice time type. A null result
			// makes this method return null and leaves getHbaseColumFamily on its "C" default.
			hbaseTableDTO = rowkeyBuilder.getHTableInfo(dispatchEntity.getFileSourceCode(),
					sliceTime, dispatchEntity.getSliceTimeType());
		}

		if (hbaseTableDTO == null) {
			return null;
		}
		hbaseTableDTO.isTableExist();
		htableName = hbaseTableDTO.getTableName();
		return htableName;
	}

	/**
	 * Reads the descriptor left by the last getHbaseTableName call. It returns "C" when there is
	 * no descriptor or no family.
	 */
	public String getHbaseColumFamily() throws Exception {
		if (hbaseTableDTO == null) {
			return "C";
		}
		String columFamily = hbaseTableDTO.getColumnFamily();
		if (columFamily == null) {
			return "C";
		}
		return columFamily;
	}

	public boolean overTime(Long sliceTime, int overTimeMin) {
		// Elapsed milliseconds are divided down to whole seconds before comparing. With
		// overTimeMin 5, 300999 ms gives 300 s, which is not above 300, so false; 301000 ms gives
		// true.
		if (((((TimerUtil.currentTimeMillis - sliceTime)) / 1000L)) > (overTimeMin * 60L)) {
			return true;
		}
		return false;
	}

	/**
	 * Times 100000 calls of getHbaseTableName and prints the elapsed milliseconds to standard
	 * error. A failing call prints its stack trace and the loop carries on.
	 */
	public static void main(String[] args) {
		OutputHanldeService os = new OutputHanldeService();
		DispatchEntity dispatchEntity = new DispatchEntity();
		dispatchEntity.setFileSourceCode("MLTE_S1U_HTTP");
		dispatchEntity.setSliceTimeType("H");
		long a = System.currentTimeMillis();
		for (int i = 0; i < 100000; i++) {
			try {
				os.getHbaseTableName(dispatchEntity, "201610181300");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long b = System.currentTimeMillis();
		System.err.println((b - a));
	}
}
