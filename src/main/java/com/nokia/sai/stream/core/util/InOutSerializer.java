/*
 * Converts the hdfs, hbase, ftp, sdtp and es access entities to and from a single text line whose
 * fields are joined by COL_SPLITE. writeObject picks an encoder by the entity's runtime type, and
 * readObject picks a decoder by the tag in the first field, so the tag an encoder writes must
 * equal the string the decoder compares against. Fields are positional: each encoder's append
 * order and the matching decoder's array indexes must change together. Both public entry points
 * log any exception and return null rather than throwing.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessKafkaInOutEntity;
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class InOutSerializer {
	private static final AppLogger logger = AppLoggerFactory.getLogger(InOutSerializer.class);
	
	/**
	 * The same separator is used to join and to split, so data that contains it yields more parts
	 * than expected; the decoders handle that case by dropping the data.
	 */
	private static String COL_SPLITE = "`^`";

	/**
	 * Returns null for a null argument, for any type not matched below, and when an encoder
	 * throws, for example on empty data.
	 */
	public static String writeObject(InOutEntity inOutEntity) {
		try {
			if (inOutEntity instanceof AccessHdfsInOutEntity) {
				return hdfsObj2Str(inOutEntity);
			} else if (inOutEntity instanceof AccessHbaseInOutEntity) {
				return hbaseObj2Str(inOutEntity);
			} else if (inOutEntity instanceof AccessFtpInOutEntity) {
				return ftpObj2Str(inOutEntity);
			} else if (inOutEntity instanceof AccessSdtpInOutEntity) {
				return sdtpObj2Str(inOutEntity);
			} else if (inOutEntity instanceof AccessEsInOutEntity) {
				return esObj2Str(inOutEntity);
			}
		} catch (Exception e) {
			logger.error("InOutSerializer writeObject error,", e);
		}
		
		return null;
	}

	/**
	 * An unknown tag, too few parts (ArrayIndexOutOfBoundsException) or a non-numeric line count
	 * all end in the catch below and a null result.
	 */
	public static InOutEntity readObject(String counterString) {
		try {
			String[] stringArray = StringUtil.split(counterString, COL_SPLITE);
			String classcode = stringArray[0];
			if (classcode.equals("hdfs")) {
				return str2hdfsObj(stringArray);
			} else if (classcode.equals("hbase")) {
				return str2hbaseObj(stringArray);
			} else if (classcode.equals("ftp")) {
				return str2ftpObj(stringArray);
			} else if (classcode.equals("sdtp")) {
				return str2sdtpObj(stringArray);
			} else if (classcode.equals("es")) {
				return str2esObj(stringArray);
			}
		} catch (Exception e) {
			logger.error("InOutSerializer readObject error,", e);
		}
		return null;
	}

	/**
	 * Seven parts, in order: hdfs, bizCode, slice time, line count, dispatcher name, add path,
	 * data; str2hdfsObj reads them back by these positions.
	 */
	private static String hdfsObj2Str(InOutEntity inOutEntity) throws Exception {
		AccessHdfsInOutEntity hdfsoe = (AccessHdfsInOutEntity) inOutEntity;

		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("hdfs").append(COL_SPLITE).append(hdfsoe.getBizCode()).append(COL_SPLITE)
				.append(hdfsoe.getSliceTimeStr()).append(COL_SPLITE)
				.append(hdfsoe.getLineCount()).append(COL_SPLITE)
				.append(hdfsoe.getDispatherName()).append(COL_SPLITE)
				.append(hdfsoe.getAddPath()).append(COL_SPLITE)
				.append(hdfsoe.getData().toString());
		// The emptiness check runs after the builder is filled, so an empty payload still throws
		// and writeObject turns it into null.
		if(hdfsoe.getData().isEmpty()) throw new AppException("hdfsObj2Str data is empty");
		String result = sb.toString();
		return result;
	}

	/**
	 * Nine parts: hbase, bizCode, slice time, line count, dispatcher name, table name, row key,
	 * column family, data.
	 */
	private static String hbaseObj2Str(InOutEntity inOutEntity) throws Exception {
		AccessHbaseInOutEntity hbaseoe = (AccessHbaseInOutEntity) inOutEntity;

		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("hbase").append(COL_SPLITE).append(hbaseoe.getBizCode()).append(COL_SPLITE)
				.append(hbaseoe.getSliceTimeStr()).append(COL_SPLITE)
				.append(hbaseoe.getLineCount()).append(COL_SPLITE)
				.append(hbaseoe.getDispatherName()).append(COL_SPLITE)
				.append(hbaseoe.getTableName()).append(COL_SPLITE)
				.append(hbaseoe.getRowKeyStr()).append(COL_SPLITE)
				.append(hbaseoe.getColumFamlily()).append(COL_SPLITE)
				.append(hbaseoe.getData().toString());
		if(hbaseoe.getData().isEmpty()) throw new AppException("hbaseObj2Str data is empty");
		String result = sb.toString();
		return result;
	}

	/**
	 * Eight parts, with topic at index 5, key at 6 and data at 7.
	 */
	private static String kafkaObj2Str(InOutEntity inOutEntity) throws Exception {
		AccessKafkaInOutEntity kafkaoe = (AccessKafkaInOutEntity) inOutEntity;

		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("kafka").append(COL_SPLITE).append(kafkaoe.getBizCode()).append(COL_SPLITE)
				.append(kafkaoe.getSliceTimeStr()).append(COL_SPLITE)
				.append(kafkaoe.getLineCount()).append(COL_SPLITE)
				.append(kafkaoe.getDispatherName()).append(COL_SPLITE)
				.append(kafkaoe.getTopic()).append(COL_SPLITE)
				.append(kafkaoe.getKey()).append(COL_SPLITE)
				.append(kafkaoe.getData().toString());
		if(kafkaoe.getData().isEmpty()) throw new AppException("kafkaObj2Str data is empty");
		String result = sb.toString();
		return result;
	}

	/**
	 * Eight parts: ftp, bizCode, slice time, line count, dispatcher name, add path, key, data; the
	 * key has to print as an integer because str2ftpObj parses index 6 with Integer.parseInt.
	 */
	private static String ftpObj2Str(InOutEntity inOutEntity) throws Exception {
		AccessFtpInOutEntity ftpoe = (AccessFtpInOutEntity) inOutEntity;

		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("ftp").append(COL_SPLITE).append(ftpoe.getBizCode()).append(COL_SPLITE)
				.append(ftpoe.getSliceTimeStr()).append(COL_SPLITE)
				.append(ftpoe.getLineCount()).append(COL_SPLITE)
				.append(ftpoe.getDispatherName()).append(COL_SPLITE)
				.append(ftpoe.getAddPath()).append(COL_SPLITE)
				.append(ftpoe.getKey()).append(COL_SPLITE)
				.append(ftpoe.getData().toString());
		if(ftpoe.getData().isEmpty()) throw new AppException("ftpObj2Str data is empty");
		String result = sb.toString();
		return result;
	}
	/**
	 * Same eight-part layout as ftp under the tag sdtp, with key at index 6 and data at index 7.
	 */
	private static String sdtpObj2Str(InOutEntity inOutEntity) throws Exception {
		AccessSdtpInOutEntity sdtpoe = (AccessSdtpInOutEntity) inOutEntity;

		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("sdtp").append(COL_SPLITE).append(sdtpoe.getBizCode()).append(COL_SPLITE)
				.append(sdtpoe.getSliceTimeStr()).append(COL_SPLITE)
				.append(sdtpoe.getLineCount()).append(COL_SPLITE)
				.append(sdtpoe.getDispatherName()).append(COL_SPLITE)
				.append(sdtpoe.getAddPath()).append(COL_SPLITE)
				.append(sdtpoe.getKey()).append(COL_SPLITE)
				.append(sdtpoe.getData().toString());
		
		if(sdtpoe.getData().isEmpty()) throw new AppException("sdtpObj2Str data is empty");
		String result = sb.toString();
		return result;
	}

	/**
	 * Nine parts: es, bizCode, slice time, line count, dispatcher name, index, type, id, data.
	 */
	private static String esObj2Str(InOutEntity inOutEntity) throws Exception {
		AccessEsInOutEntity esoe = (AccessEsInOutEntity) inOutEntity;

		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append("es").append(COL_SPLITE).append(esoe.getBizCode()).append(COL_SPLITE)
				.append(esoe.getSliceTimeStr()).append(COL_SPLITE)
				.append(esoe.getLineCount()).append(COL_SPLITE)
				.append(esoe.getDispatherName()).append(COL_SPLITE)
				.append(esoe.getIndex()).append(COL_SPLITE)
				.append(esoe.getType()).append(COL_SPLITE)
				.append(esoe.getId()).append(COL_SPLITE)
				.append(esoe.getData().toString());
		if(esoe.getData().isEmpty()) throw new AppException("esObj2Str data is empty");
		String result = sb.toString();
		return result;
	}

	private static InOutEntity str2hdfsObj(String[] stringArray) throws Exception {
		AccessHdfsInOutEntity hdfsoe = new AccessHdfsInOutEntity();
		
		hdfsoe.setBizCode(stringArray[1]);
		hdfsoe.setSliceTime(stringArray[2]+"");
		// A non-numeric count throws NumberFormatException, which readObject catches and turns
		// into null.
		hdfsoe.setLineCount(Integer.parseInt(stringArray[3]));
		hdfsoe.setDispatherName(stringArray[4]);
		hdfsoe.setAddPath(stringArray[5]);
		// Data sits at index 6, so more than seven parts means the separator occurred inside the
		// data and split it; data is then set to "" rather than to a fragment. Fewer than seven
		// parts throws before this point.
		if(stringArray.length > 7) hdfsoe.setData("");
		else hdfsoe.setData(stringArray[6]);
		return hdfsoe;
	}

	private static InOutEntity str2hbaseObj(String[] stringArray) throws Exception {
		AccessHbaseInOutEntity hbaseoe = new AccessHbaseInOutEntity();
		hbaseoe.setBizCode(stringArray[1]);
		hbaseoe.setSliceTimeStr(String.valueOf(stringArray[2]));
		hbaseoe.setLineCount(Integer.parseInt(stringArray[3]));
		hbaseoe.setDispatherName(stringArray[4]);
		hbaseoe.setTableName(stringArray[5]);
		hbaseoe.setRowKeyStr(stringArray[6]);
		hbaseoe.setColumFamlily(stringArray[7]);
		// Data sits at index 8, so any length above nine means the data was split by the
		// separator, and data becomes "".
		if(stringArray.length > 9) hbaseoe.setData("");
		else hbaseoe.setData(stringArray[8]);
		return hbaseoe;
	}

	private static InOutEntity str2ftpObj(String[] stringArray) throws Exception {
		AccessFtpInOutEntity ftpoe = new AccessFtpInOutEntity();
		ftpoe.setBizCode(stringArray[1]);
		ftpoe.setSliceTime(String.valueOf(stringArray[2]));
		ftpoe.setLineCount(Integer.parseInt(stringArray[3]));
		ftpoe.setDispatherName(stringArray[4]);
		ftpoe.setAddPath(stringArray[5]);
		// "12" parses to 12, while "" or "abc" throws NumberFormatException, so the whole read
		// returns null.
		ftpoe.setKey(Integer.parseInt(stringArray[6]));
		// Data sits at index 7, so more than eight parts means it was split and is replaced with
		// "".
		if(stringArray.length > 8) ftpoe.setData("");
		else ftpoe.setData(stringArray[7]);
		return ftpoe;
	}
	private static InOutEntity str2sdtpObj(String[] stringArray) throws Exception {
		AccessFtpInOutEntity ftpoe = new AccessFtpInOutEntity();
		ftpoe.setBizCode(stringArray[1]);
		ftpoe.setSliceTime(String.valueOf(stringArray[2]));
		ftpoe.setLineCount(Integer.parseInt(stringArray[3]));
		ftpoe.setDispatherName(stringArray[4]);
		ftpoe.setAddPath(stringArray[5]);
		ftpoe.setKey(Integer.parseInt(stringArray[6]));
		if(stringArray.length > 8) ftpoe.setData("");
		else ftpoe.setData(stringArray[7]);
		return ftpoe;
	}
	private static InOutEntity str2esObj(String[] stringArray) {
		AccessEsInOutEntity esoe = new AccessEsInOutEntity();
		esoe.setBizCode(stringArray[1]);
		esoe.setSliceTimeStr(stringArray[2]+"");
		esoe.setLineCount(Integer.parseInt(stringArray[3]));
		esoe.setDispatherName(stringArray[4]);
		esoe.setIndex(stringArray[5]);
		esoe.setType(stringArray[6]);
		esoe.setId(stringArray[7]);
		// As in the hbase decoder, data is at index 8 and is set to "" when there are more than
		// nine parts.
		if(stringArray.length > 9) esoe.setData("");
		else esoe.setData(stringArray[8]);
		return esoe;
	}

	/**
	 * Round-trip demo: builds an hdfs entity, serializes it, reads the line back and prints each
	 * field so the two sides can be compared.
	 */
	public static void main(String[] args) {
		AccessHdfsInOutEntity ahoe = new AccessHdfsInOutEntity();
		ahoe.setBizCode("test");
		ahoe.setSliceTime("201608281010101");
		ahoe.setLineCount(1);
		ahoe.setData("aaa,a,aa,assssssssssssss");
		ahoe.setDispatherName("hdfs");
		ahoe.setAddPath("path1");
		String serliazeStr = InOutSerializer.writeObject(ahoe);

		System.out.println(serliazeStr);

		AccessHdfsInOutEntity ahoed = (AccessHdfsInOutEntity) InOutSerializer.readObject(serliazeStr);

		System.out.println(ahoed.getBizCode() + "\n" + ahoed.getSliceTimeStr() + "\n" + ahoed.getLineCount()
		+ "\n" + ahoed.getData() + "\n" + ahoed.getDispatherName() + "\n" + ahoed.getAddPath());


	}
}
