/*
 * Turns each generated counter entity into a single InOutEntity line for the output config whose
 * destination code matches the entity's class. init must run first: it keeps output configs with
 * type 5 or higher and maps each destination's generated counter class name back to its code.
 * prepare then builds one NumberFormat for each distinct decimalsDigit. convert passes that
 * format, together with the config's separators and null replacement, to the entity's own
 * toString.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Counter2InoutEntityConverter extends BaseConverter
{
	private static final long serialVersionUID = 1763565699582124662L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(Counter2InoutEntityConverter.class);
	
	private Map<String, String>	className2Code;

	private Map<String, FileOutputerConfig>	outputConfigs;
	
	/**
	 * Transient, so it is not serialized with the converter; convert needs prepare to have built
	 * it in the running instance.
	 */
	private transient Map<Integer, NumberFormat>	decimalsDigitNumberFormats;
	
	public Counter2InoutEntityConverter()
	{

	}
	
	@Override
	public Object convert(Object data)
	{
		CounterEntity counterEntity = (CounterEntity)data;
		// Looked up by runtime class name, so only the classes registered in init resolve to a
		// config.
		String bizCode = className2Code.get(counterEntity.getClass().getName());
		FileOutputerConfig outputerConfig = outputConfigs.get(bizCode);
		InOutEntity outputEntity = new InOutEntity();
		outputEntity.setBizCode(bizCode);
		outputEntity.setData(counterEntity.toString(null, outputerConfig.getColSplitChar(), outputerConfig.getLineSplitChar(),
		        outputerConfig.getNullCharReplace(), decimalsDigitNumberFormats.get(outputerConfig.getDecimalsDigit()), outputerConfig.isForceFormat(), outputerConfig.getDecimalsDigit()));
		// Each counter entity becomes exactly one output line.
		outputEntity.setLineCount(1);
		outputEntity.setSliceTime(counterEntity.getSliceTime());
		if (outputerConfig.getDirectoryDims() != null)
		{
			String value = null;
			StringBuilder sb = Constants.getLocalStringBuilder();
			for (String dim : outputerConfig.getDirectoryDimsArray())
			{
				Object dimValue = counterEntity.getDim(dim);
				value = dimValue == null ? null : dimValue.toString();
				// Example: directory dims [city, day] with values A and null give the path
				// A/null/; every value is followed by a slash, and a missing value is written as
				// null.
				sb.append(value == null ? "null" : value).append("/");
			}
			outputEntity.setDimPath(sb.toString());
		}
		return outputEntity;
	}
	
	@Override
	public void init() throws AppException
	{
		className2Code = new HashMap<String, String>();
		outputConfigs = new HashMap<String, FileOutputerConfig>();
		
		Set<String> destCodes = new HashSet<String>();
		// biz outputer configs
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList)
		{
			if (fileOutputerConfig.getOutPutType() >= 5)
			{
				destCodes.add(fileOutputerConfig.getDestCode());
				outputConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
			}
		}

		for (String destCode : destCodes)
		{
			String counterClassName = JavassistUtil.getCounterClassName(destCode);
			className2Code.put(counterClassName, destCode);
		}
	}

	@Override
	public void prepare() throws AppException
	{
		decimalsDigitNumberFormats = new HashMap<Integer, NumberFormat>();
		for (FileOutputerConfig outputerConfig : outputConfigs.values())
		{
			if (decimalsDigitNumberFormats.get(outputerConfig.getDecimalsDigit()) == null)
			{
				// Uses the default locale and no grouping, so the decimal separator depends on the
				// JVM locale; configs with the same decimalsDigit share one instance.
				NumberFormat decimalsDigitNumberFormat = NumberFormat.getInstance();
				decimalsDigitNumberFormat.setGroupingUsed(false);
				decimalsDigitNumberFormat.setMaximumFractionDigits(outputerConfig.getDecimalsDigit());
				decimalsDigitNumberFormats.put(outputerConfig.getDecimalsDigit(), decimalsDigitNumberFormat);
			}
		}
	}
	
	/**
	 * Runs init only and prints the first directory dimension of the config for one destination
	 * code.
	 */
	public static void main(String[] args) throws AppException
	{
		Counter2InoutEntityConverter counter2InoutEntityConverter = new Counter2InoutEntityConverter();
		counter2InoutEntityConverter.init();
		System.out.println(counter2InoutEntityConverter.outputConfigs.get("F_DO_S1_U_FTP_H").getDirectoryDimsArray()[0]);
	}
	
}
