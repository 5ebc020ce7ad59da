/*
 * Chain step that derives column values by applying the service's ordered list of attribute
 * functions to a record. Each function reads one source column of the split record, transforms it
 * by an adapter, an ODM lookup table or an encryption key, and writes it into a target column of
 * the same array, so later functions see earlier results. A record is rejected, counted as an
 * error row and written to the batch's error text when a target column is out of range or a
 * function fails.
 */
package com.nokia.sai.stream.access.abs.service;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.AccessStatEntity;
import com.nokia.sai.stream.access.entity.KeyEntity;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.service.AESencrp;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.HashMap;
import java.util.List;

public class DataDerived extends AbsStep {
	private static final long serialVersionUID = -8306814915592393694L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(DataDerived.class);

	private HashMap<String, InputEntity> inputConfigs;
	private HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
	/**
	 * Lookup tables keyed by ODM id; each maps a source value to a row of replacement columns.
	 */
	private Object2ObjectMap<String, Object2ObjectMap<String, String[]>> odmMaps;

	@Override
	public void init() throws AppException {
	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		this.inputConfigs = stepContext.getInputConfigs();
		this.attrFuncMap = stepContext.getAttrFuncMap();
		this.odmMaps = stepContext.getOdmMap();

	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters, QueueEntity queueEntity) throws AppException {
		try {

			StringBuilder strBuilder = batchParameters.getStrBuilder();
			AccessStatEntity logStatE = (AccessStatEntity) batchParameters.getAbsStatEntity();
			String serviceName = batchParameters.getServiceName();
			InputEntity inputConfig = inputConfigs.get(serviceName);

			List<MetaAttrFuncEntity> array = attrFuncMap.get(serviceName);
			// The batch's data time selects which encryption key applies in the KEY branch.
			long dateDataLong = batchParameters.getDatatTime();

			// An empty or missing function list returns null, so records of such services stop
			// here.
			if (array != null && array.size() != 0) {
				String[] tempSub = queueEntity.getDataSplit();
				int n = array.size();
				int attrSize = tempSub.length;
				for (int i = 0; i < n; i++) {
					MetaAttrFuncEntity attrFuncEntity = array.get(i);
					String fieldValue = "";
					int srcIndex = attrFuncEntity.getColumnX();
					int destIndex = attrFuncEntity.getColumnY();

					// Only the target index is checked up front: with 5 fields, columnY 5 rejects
					// the record; a bad source index instead throws below and is caught as a
					// function failure.
					if (destIndex >= attrSize) {
						strBuilder.append("err reason:attrFunc err row:" + queueEntity.getLineNum() +
								inputConfig.getLineSplitE() + 
								queueEntity.getData() + 
								inputConfig.getLineSplitE());
	
						if (logStatE!=null) {
							logStatE.setErrorRow(logStatE.getErrorRow()+1);
						}
						logger.error("function fail--service:" + serviceName + " columnY:" + destIndex
								+ " out of maxindex:" + attrSize);
						return null;
					}

					try {
						fieldValue = tempSub[srcIndex];

						// Functions named with the com.jalrorio. prefix go through their adapter; a
						// null result from the adapter rejects the record.
						if (attrFuncEntity.getFunction().indexOf("com.jalrorio.") > -1) {
							DataFilterAdapter adapter = attrFuncEntity.getAdapter();
							try {
								// The adapter gets the whole row as well as the current value and
								// source index.
								fieldValue = adapter.handleBuffer(tempSub, fieldValue, srcIndex, serviceName);
								if (fieldValue == null) {
									strBuilder.append("err reason:attrFunc err row:" + queueEntity.getLineNum() +
											inputConfig.getLineSplitE() + 
											queueEntity.getData() + 
											inputConfig.getLineSplitE());
	
									if (logStatE!=null) {
										logStatE.setErrorRow(logStatE.getErrorRow()+1);
									}
									logger.error("function fail--service:" + serviceName + " columnY:" + destIndex
											+ " data:" + fieldValue + " " + attrFuncEntity.getFunction() + " "
											+ queueEntity.getLineNum());
									return null;
								}
							} catch (Exception e) {
								strBuilder.append("err reason:attrFunc err row:" + queueEntity.getLineNum() +
										inputConfig.getLineSplitE() + 
										queueEntity.getData() + 
										inputConfig.getLineSplitE());

								if (logStatE!=null) {
									logStatE.setErrorRow(logStatE.getErrorRow()+1);
								}
								logger.error("function fail--service:" + serviceName + " columnY:" + destIndex
										+ " data:" + fieldValue + " " + attrFuncEntity.getFunction() + " "
										+ queueEntity.getLineNum(), e);
								return null;
							}
						} else if (attrFuncEntity.getFunction().equals("ODM")) {
							// ODM
							Object2ObjectMap<String, String[]> odmMap = odmMaps.get(attrFuncEntity.getOdmOid());
							// With no table for the id, the source value is copied unchanged. A
							// hit takes column odmCol of the matched row, or an empty string if
							// the row is too short (odmCol 2 on a 2-entry row); a miss falls back
							// to the first entry of the odm_df row, else empty.
							if (odmMap != null) {
								if (odmMap.containsKey(fieldValue)) {
									String[] subsub = odmMap.get(fieldValue);
									if (attrFuncEntity.getOdmCol() >= subsub.length) {
										fieldValue = "";
									} else {
										fieldValue = subsub[attrFuncEntity.getOdmCol()];
									}
								} else if (odmMap.containsKey("odm_df")) {
									String[] subsub = odmMap.get("odm_df");
									fieldValue = subsub[0];
								} else {
									fieldValue = "";
								}
							}
						} else if ("KEY".equals(attrFuncEntity.getFunction())) {

							List<KeyEntity> keyList = StaticGlobalControl.keyMap.get(attrFuncEntity.getKeyOid());
							if (keyList != null) {
								// Keys are tried in list order and the first whose minTime is not
								// after the data time is used; the encrypted bytes are stored as
								// hex. If none qualifies, the value is copied as is.
								for (KeyEntity keyEntity : keyList) {
									if (dateDataLong < keyEntity.getMinTime()){
										continue;
									}
									try {
										byte[] bt = keyEntity.getCipher().doFinal(fieldValue.getBytes());
										fieldValue = AESencrp.byte2HexStr(bt);
									} catch (Exception e) {
										logger.error("service:" + serviceName + " columnY:" + destIndex + " data:"
												+ fieldValue + " ASCII encode error,", e);
										// An encryption failure blanks the field but does not
										// reject the record.
										fieldValue = "";
									}
									break;
								}
							}
						} else {
							// unknown function: leave the target column untouched
							continue;
						}
					} catch (Exception e) {
						strBuilder.append("err reason:attrFunc err row:" + queueEntity.getLineNum() +
								inputConfig.getLineSplitE() + 
								queueEntity.getData() + 
								inputConfig.getLineSplitE());

						if (logStatE!=null) {
							logStatE.setErrorRow(logStatE.getErrorRow()+1);
						}
						logger.error("function fail--service:" + serviceName + " columnY:" + destIndex
								+ " data:" + fieldValue + " " + attrFuncEntity.getFunction() + " " + queueEntity.getLineNum(), e);
						return null;
					}

					// Writes in place, so a later function whose source is this column reads the
					// derived value.
					tempSub[destIndex] = fieldValue;

				}
			}else{
				return null;
			}

			return queueEntity;
		} catch (Exception e) {
			throw new AppException("DataDerived error,", e);
		}
	}

}
