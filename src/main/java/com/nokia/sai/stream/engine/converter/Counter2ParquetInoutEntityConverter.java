/*
 * Turns each generated counter entity into a ParquetInOutEntity that holds typed dimension and
 * counter values for the output config matching the entity's class. init keeps output configs with
 * type 5 or higher and maps each destination's generated counter class name to its code. prepare
 * then builds one Locale.ROOT NumberFormat for each distinct decimalsDigit. convert runs the
 * entity's KPI formula for output type 6, copies the dims after restoreSliceTime2Dims, rounds
 * Double and Float counters through the formatter, and adds a slash-joined directory path when
 * directory dims are configured.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.IKpiEntityFormula;
import com.nokia.sai.stream.core.entity.ParquetInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Counter2ParquetInoutEntityConverter extends BaseConverter
{
	private static final long serialVersionUID = 1763565699582124662L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(Counter2ParquetInoutEntityConverter.class);
	
	private Map<String, String>	className2Code;

	private Map<String, FileOutputerConfig>	outputConfigs;
	
	private transient Map<Integer, NumberFormat>	decimalsDigitNumberFormats;
	
	public Counter2ParquetInoutEntityConverter()
	{

	}
	
	@Override
	public Object convert(Object data)
	{
		CounterEntity counterEntity = (CounterEntity)data;
		String bizCode = className2Code.get(counterEntity.getClass().getName());
		FileOutputerConfig outputerConfig = outputConfigs.get(bizCode);
		if (outputerConfig.getOutPutType() == 6)
        {
			//calculate kpi
        	IKpiEntityFormula kpiEntityFormula = (IKpiEntityFormula)counterEntity;
			try
            {
				kpiEntityFormula.calculate();
            }
            catch (AppException e)
            {
	            logger.error("kpiEntityFormula.calculate() AppException",e);
            }
        }
		ParquetInOutEntity outputEntity = new ParquetInOutEntity(counterEntity.getMetaResource().getDimArrLength(),
				counterEntity.getMetaResource().getCountArrLength());
		outputEntity.setBizCode(bizCode);
		outputEntity.setLineCount(1);
		outputEntity.setSliceTime(counterEntity.getSliceTime());
		
		// Called before the dim copy, so whatever it writes into the dims array is included in the
		// output.
		counterEntity.restoreSliceTime2Dims();
		for (int i = 0; i < counterEntity.getMetaResource().getDimArrLength(); i++)
		{
			outputEntity.addDim(i, counterEntity.getDims()[i], counterEntity.getMetaResource().getDimTypes()[i]);
		}
		
		for (int i = 0; i < counterEntity.getMetaResource().getCountArrLength(); i++) //add counter
		{
			Object obj = counterEntity.getCounts()[i];
			short dataType = counterEntity.getMetaResource().getCountTypes()[i];
			// Only non-null counters of type 1 (Double) or 3 (Float) are rounded: they are
			// formatted to decimalsDigit fraction digits and parsed back. Example: 3.14159 with
			// decimalsDigit 2 formats as 3.14 and is stored as 3.14; other types and nulls pass
			// through unchanged.
			if (obj != null && (dataType == 1 || dataType == 3))
            {
				String val = decimalsDigitNumberFormats.get(outputerConfig.getDecimalsDigit()).format(obj);
				if (dataType == 1)
                {
					obj = Double.parseDouble(val);
                }
				else
                {
					obj = Float.parseFloat(val);
                }
            }
			outputEntity.addCount(i, obj, dataType);
		}
		
		if (outputerConfig.getDirectoryDims() != null)
		{
			String value = null;
			StringBuilder sb = Constants.getLocalStringBuilder();
			for (String dim : outputerConfig.getDirectoryDimsArray())
			{
				Object dimValue = counterEntity.getDim(dim);
				value = dimValue == null ? null : dimValue.toString();
				// A missing dim value is written as null, and every value ends with a slash, for
				// example A/null/.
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
				// Locale.ROOT keeps the decimal separator a dot, and grouping is off, so text such
				// as 12345.6 rather than 12,345.6 parses back with Double.parseDouble and
				// Float.parseFloat in convert.
				NumberFormat decimalsDigitNumberFormat = NumberFormat.getInstance(Locale.ROOT);
				decimalsDigitNumberFormat.setGroupingUsed(false);
				decimalsDigitNumberFormat.setMaximumFractionDigits(outputerConfig.getDecimalsDigit());
				decimalsDigitNumberFormats.put(outputerConfig.getDecimalsDigit(), decimalsDigitNumberFormat);
			}
		}
	}
	
	/**
	 * Uses the same type codes as the counter rounding in convert, where 1 and 3 are the
	 * fractional types; any code outside 0 to 3 yields an empty string.
	 */
	private Object getDefaultValue(short dataType)
    {
		if (dataType == 0)
		{
			//Long
			return new Long(0);
		}
		else if (dataType == 1)
		{
			//Double
			return new Double(0);
		}
		else if (dataType == 2)
		{
			//Integer
			return new Integer(0);
		}
		else if (dataType == 3)
		{
			//Float
			return new Float(0);
		}
		else
		{
			//String
			return "";
		}
    }
}
