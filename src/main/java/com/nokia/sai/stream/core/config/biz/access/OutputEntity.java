/*
 * Resolves an access service's output configuration from column names to column positions. convert
 * loads the service's data-source attributes through the metadata service and builds an
 * upper-cased name-to-field-number map. It then walks each DispatchEntity and writes resolved
 * indexes, hex-decoded separators and split lists back onto it. Every lookup upper-cases the
 * configured name, so matching ignores case, and an unknown name stops the conversion with
 * AppException. serviceName and dispatchs must be set before convert, which changes the dispatches
 * in place; main runs convert over every parsed output config and prints the results.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OutputEntity implements Serializable {

	private static final long serialVersionUID = 3895506898101015379L;
	private String serviceName;
	/**
	 * Dispatch targets that convert resolves in place. If this is null, the loop throws, and that
	 * error reaches the caller wrapped in AppException.
	 */
	private List<DispatchEntity> dispatchs;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public List<DispatchEntity> getDispatchs() {
		return dispatchs;
	}

	public void setDispatchs(List<DispatchEntity> dispatchs) {
		this.dispatchs = dispatchs;
	}

	/**
	 * 将列名转换成下标index，并解析分隔符等配置
	 * 
	 * @throws AppException
	 */
	public OutputEntity convert() throws AppException {

		// Map(fieldName,index)
		HashMap<String, Integer> dsAttrIndexMap = new HashMap<String, Integer>();
		// Every exception raised inside, including the specific AppExceptions thrown below, is
		// caught at the end. It is rethrown as one per-service AppException that keeps the
		// original as its cause.
		try {
			MetaService metaService = MetaDataResource.getMetaService();
			List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
			for (DataSourceAttrEntity dataSourceAttr : attrList) {
				// Keys are upper-cased so that later lookups, which upper-case too, ignore case.
				// If two fields differ only in case, the one later in attrList overwrites the
				// earlier.
				dsAttrIndexMap.put(StringUtils.upperCase(dataSourceAttr.getFieldName()),
						dataSourceAttr.getFieldNumber());
			}
			// for all the dispatchs
			for (DispatchEntity dispatchE : dispatchs) {

				// 1=====kafka Header配置的列序号
				if (null != dispatchE.getKafkaHeaderSuffix() && !"".equals(dispatchE.getKafkaHeaderSuffix())) {
					// The literal #sliceTime# token is not looked up as a column. The dispatch
					// stores -2 instead of a field number.
					if ("#sliceTime#".equals(dispatchE.getKafkaHeaderSuffix())) {
						dispatchE.setKafkaHeaderSuffixI(-2);
					} else {
						String str = StringUtils.upperCase(dispatchE.getKafkaHeaderSuffix());
						if (!dsAttrIndexMap.containsKey(str)) {
							throw new AppException("access service: " + serviceName + ",dipatch: "
									+ dispatchE.getDispatchName() + ",output config: kafkaHeaderSuffix is error, please check!");
						} else {
							dispatchE.setKafkaHeaderSuffixI(dsAttrIndexMap.get(str));
						}
					}
				}
				// 2====keyNum配置的列序号
				keyNumConvert(dsAttrIndexMap, dispatchE);
				// 3====filterNum配置的列序号
				if (null != dispatchE.getFilterNum() && !"".equals(dispatchE.getFilterNum())) {
					String str = StringUtils.upperCase(dispatchE.getFilterNum());
					if (!dsAttrIndexMap.containsKey(str)) {
						throw new AppException("access service: " + serviceName + ",dipatch: "
								+ dispatchE.getDispatchName() + ",output config: filterNum is error, please check!");
					} else {
						dispatchE.setFilterNumI(dsAttrIndexMap.get(str));
					}
				}
				// 4====hbaseKeyCol配置的列序号
				if (null != dispatchE.getHbaseKeyCol() && !"".equals(dispatchE.getHbaseKeyCol())) {
					String str = StringUtils.upperCase(dispatchE.getHbaseKeyCol());
					if (!dsAttrIndexMap.containsKey(str)) {
						throw new AppException("access service: " + serviceName + ",dipatch: "
								+ dispatchE.getDispatchName() + ",output config: hbaseKeyCol is error, please check!");
					} else {
						dispatchE.setHbaseKeyColI(dsAttrIndexMap.get(str));
					}
				}
				// 5====flat========flatNum配置的列序号
				if (null != dispatchE.getFlats() && dispatchE.getFlats().size() > 0) {
					for (FlatEntity f : dispatchE.getFlats()) {
						String col = StringUtils.upperCase(f.getCol());
						if (!dsAttrIndexMap.containsKey(col)) {
							throw new AppException("access service: " + serviceName + ",dipatch: "
									+ dispatchE.getDispatchName() + ",output config: flat col is error, please check!");
						} else {
							f.setColI(dsAttrIndexMap.get(col));
						}
						if (null == f.getSplite() || "".equals(f.getSplite())) {
							throw new AppException("access service: " + serviceName + ",dipatch: "
									+ dispatchE.getDispatchName() + ",output config: flat splite is error, please check!");
						} else {
							// The splitter is configured as a hex string. It is decoded to bytes,
							// then to a String using the platform default charset.
							f.setSpliteE(new String(StringUtil.convertHexStringToByte(f.getSplite())));
						}

					}
				}
				// 6=======fieldSeparator（字段分割符）
				if (null != dispatchE.getFieldSeparator() && !"".equals(dispatchE.getFieldSeparator())) {
					// Separators are optional; when the configured value is null or empty, the
					// decoded field is left unset.
					dispatchE.setFieldSeparatorE(
							new String(StringUtil.convertHexStringToByte(dispatchE.getFieldSeparator())));
				}
				// 7=======行分隔符lineSplit
				if (null != dispatchE.getLineSplit() && !"".equals(dispatchE.getLineSplit())) {
					dispatchE.setLineSplitE(new String(StringUtil.convertHexStringToByte(dispatchE.getLineSplit())));
				}
				// 8=======kafka Header分隔符
				if (null != dispatchE.getKfkHeaderSeparator() && !"".equals(dispatchE.getKfkHeaderSeparator())) {
					dispatchE.setKfkHeaderSeparatorE(
							new String(StringUtil.convertHexStringToByte(dispatchE.getKfkHeaderSeparator())));
				}
				// 9=======addPath=array
				addPathConvert(dsAttrIndexMap, dispatchE);
				// 11=======sendMessageArry=array
				if (null != dispatchE.getSendMessage() && !"".equals(dispatchE.getSendMessage())) {
					// The comma-separated message types become an array kept on the dispatch.
					String[] msgTypes = StringUtil.split(dispatchE.getSendMessage(), ",");
					dispatchE.setSendMessageArray(msgTypes);
				}
				// 12=======elasticSearch================
				esConfigConvert(dsAttrIndexMap, dispatchE);

			}

		} catch (Exception e) {
			// Only this generic message reaches callers; the specific column error survives only
			// as the cause.
			throw new AppException("access service: " + serviceName + ",output config error,please check!", e);
		}
		// Returns the same instance so a caller can chain convert after construction or parsing.
		return this;
	}

	/**
	 * Reads addPath as literal text alternating with column names, split on '#'. Even positions
	 * are kept as strings, with empty ones dropped, and odd positions are resolved to Integer
	 * field numbers. All of them are appended in order to addPathList. For example, if the split
	 * yields ["/data/", "CITY", "/"] and CITY has field number 3, the list gains "/data/", 3, "/".
	 * The list is appended to, not cleared, so running convert twice adds the entries again.
	 */
	private void addPathConvert(HashMap<String, Integer> dsAttrIndexMap, DispatchEntity dispatchconfig) throws Exception {
		String addPathStr = dispatchconfig.getAddPath();
		if (null != dispatchconfig.getAddPath() && !"".equals(dispatchconfig.getAddPath())) {
			String fields[] = StringUtil.split(addPathStr, "#");
			for (int j = 0; j < fields.length; j++) {
				if (j % 2 == 0) {
					if (!"".equals(fields[j])) {
						dispatchconfig.getAddPathList().add(fields[j]);
					}
				} else {
					String str = StringUtils.upperCase(fields[j]);
					int index = 0;
					if (!dsAttrIndexMap.containsKey(str)) {
						throw new AppException("access service: " + serviceName + ",dipatch: "
								+ dispatchconfig.getDispatchName() + ",output config: addPath is error,fieldName=" + str
								+ " is not found, please check!");
					} else {
						index = dsAttrIndexMap.get(str);
						dispatchconfig.getAddPathList().add(index);
					}
				}
			}
		}
	}

	/**
	 * Splits keyNum on commas and appends each column's field number to keyNumList in the
	 * configured order. For example, "ID,NAME" with field numbers 0 and 1 adds 0 then 1. Any
	 * unknown name aborts, and a repeated convert appends again.
	 */
	private void keyNumConvert(HashMap<String, Integer> dsAttrIndexMap, DispatchEntity dispatchconfig) throws Exception {
		String keyNum = dispatchconfig.getKeyNum();
		if (null != keyNum && !"".equals(keyNum)) {
			String fields[] = StringUtil.split(keyNum, ",");
			for (int i = 0; i < fields.length; i++) {
				String str = StringUtils.upperCase(fields[i]);
				int index = 0;
				if (!dsAttrIndexMap.containsKey(str)) {
					throw new AppException("access service: " + serviceName + ",dipatch: "
							+ dispatchconfig.getDispatchName() + ",output config: keyNum is error, please check!");
				} else {
					index = dsAttrIndexMap.get(str);
					dispatchconfig.getKeyNumList().add(index);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void rehashConvert(DispatchEntity dispatchconfig) throws Exception {
		String rehash = dispatchconfig.getRehashValue();
		if (null != rehash && !"".equals(rehash)) {
			String fields[] = StringUtil.split(rehash, ",");
			for (int i = 0; i < fields.length; i++) {
				dispatchconfig.getRehashList().add(fields[i]);
			}
		}
	}

	// 12=======elasticSearch================
	private void esConfigConvert(HashMap<String, Integer> dsAttrIndexMap, DispatchEntity dispatchconfig) throws Exception {
		// Only dispatches of type "es" are resolved; others are left untouched. The index and type
		// suffixes are column references only when they start with '#'. In that case the second
		// token of the '#' split names the column; otherwise they stay literal.
		if (dispatchconfig.getDispatchType().equals("es")) {
			String index = dispatchconfig.getEsIndexSuffix();
			String type = dispatchconfig.getEsTypeSuffix();
			String id = dispatchconfig.getEsId();
			if (index.startsWith("#")) {
				String col = StringUtils.upperCase(StringUtil.split(index, "#")[1]);
				if (!dsAttrIndexMap.containsKey(col)) {
					throw new AppException("access service: " + serviceName + ",dipatch: "
							+ dispatchconfig.getDispatchName() + ",output config: esIndex is error, please check!");
				} else {
					dispatchconfig.setEsIndexSuffixE(dsAttrIndexMap.get(col));
				}
			}
			if (type.startsWith("#")) {
				String col = StringUtils.upperCase(StringUtil.split(type, "#")[1]);
				if (!dsAttrIndexMap.containsKey(col)) {
					throw new AppException("access service: " + serviceName + ",dipatch: "
							+ dispatchconfig.getDispatchName() + ",output config: esType is error, please check!");
				} else {
					dispatchconfig.setEsTypeSuffixE(dsAttrIndexMap.get(col));
				}
			}
			// esId is always treated as a column name. A null esId upper-cases to null, which is
			// never a key, so it also raises AppException.
			String col = StringUtils.upperCase(id);
			if (!dsAttrIndexMap.containsKey(col)) {
				throw new AppException("access service: " + serviceName + ",dipatch: "
						+ dispatchconfig.getDispatchName() + ",output config: esId is error, please check!");
			} else {
				dispatchconfig.setEsIdE(dsAttrIndexMap.get(col));
			}

		}
	}

	@Override
	public String toString() {
		return "OutputEntity [serviceName=" + serviceName + ", dispatchs=" + dispatchs + "]";
	}

	/**
	 * Loads every output config through the parser singleton and converts each one. It prints each
	 * dispatch to stderr, plus its backup path when isBak is true.
	 */
	public static void main(String[] args) throws Exception {

		HashMap<String, OutputEntity> outputConfigMap = AccessConfigParser.getInstance().getOutputConfigMap();
		for (OutputEntity out : outputConfigMap.values()) {
			out.convert();
			for (DispatchEntity dis : out.getDispatchs()) {
				System.err.println(dis.toString());
				if (dis.isBak()) {
					System.err.println(dis.getBakPath());
				}
			}
		}
	}

}
