/*
 * Base for collectors that decide which slices of one output's aggregated counters to emit. The
 * constructor fills sliceMap with one SliceEntity per slice type. createCurrentSliceTime uses that
 * entry to turn the shared TimerUtil clock, minus a delay, into the numeric key of the current
 * slice.
 */
package com.nokia.sai.stream.exchange.service;

import com.nokia.sai.stream.core.constants.SliceEnum;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.ICache;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.exchange.entity.ReduceInfoEntity;
import com.nokia.sai.stream.exchange.entity.SliceEntity;

import it.unimi.dsi.fastutil.chars.Char2ObjectMap;
import it.unimi.dsi.fastutil.chars.Char2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public abstract class BaseCollectService {

	private static final AppLogger logger = AppLoggerFactory.getLogger(BaseCollectService.class);

	/**
	 * Keyed by each SliceEnum short name. createSliceMap fills and returns this same instance, so
	 * the constructor's assignment keeps it.
	 */
	protected Char2ObjectMap<SliceEntity> sliceMap = new Char2ObjectOpenHashMap<>();

	protected Map<String, ReduceInfoEntity> reduceInfoMap;
	protected long lastDebugOutTime = 0L;
	protected boolean isOut = false;
	protected boolean debugOutExecuted = false;

	public BaseCollectService(Map<String, ReduceInfoEntity> reduceInfoMap) {
		this.reduceInfoMap = reduceInfoMap;
		sliceMap = createSliceMap();
	}

	public abstract Collection<CounterEntity> collect(ReduceInfoEntity reduceInfoEntity,
			final Long2ObjectMap<ICache<CacheKeyEntity, CounterEntity>> sliceTimeMap) throws AppException;

	/**
	 * sliceType must be one of the registered short names; any other char finds no entry. The
	 * clock minus delayTimeSeconds is rounded down to a multiple of the slice length and converted
	 * to milliseconds. That instant is formatted with the slice's pattern in the default time zone
	 * and the digits are parsed as a long.
	 */
	protected long createCurrentSliceTime(char sliceType, int delayTimeSeconds) {

		SliceEntity sliceEntity = sliceMap.get(sliceType);
		int modSecond = sliceEntity.getModSecond();
		SimpleDateFormat sdf = sliceEntity.getSdf();

		// Integer division drops the remainder, so every second inside a slice maps to its start.
		// With a 300-second slice and no delay, clock values 900 through 1199 all give 900
		// seconds, or 900000 ms.
		Long sliceTimeMillis = ((TimerUtil.currentTimeSeconds - delayTimeSeconds) / modSecond) * modSecond * 1000L;

		return Long.parseLong(sdf.format(new Date(sliceTimeMillis)));

	}

	/**
	 * Slices under an hour format down to the minute, the hour slice to the hour, day and week to
	 * the day, month to the month and year to the year, so coarser slices give shorter keys. The
	 * week key is the day its rounded start falls on.
	 */
	protected Char2ObjectMap<SliceEntity> createSliceMap() {

		sliceMap.put(SliceEnum.SLICE_1MIN.getShortName(),
				new SliceEntity(SliceEnum.SLICE_1MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
		sliceMap.put(SliceEnum.SLICE_5MIN.getShortName(),
				new SliceEntity(SliceEnum.SLICE_5MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
		sliceMap.put(SliceEnum.SLICE_10MIN.getShortName(),
				new SliceEntity(SliceEnum.SLICE_10MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
		sliceMap.put(SliceEnum.SLICE_15MIN.getShortName(),
				new SliceEntity(SliceEnum.SLICE_15MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
		sliceMap.put(SliceEnum.SLICE_30MIN.getShortName(),
				new SliceEntity(SliceEnum.SLICE_30MIN.getValue(), new SimpleDateFormat("yyyyMMddHHmm")));
		sliceMap.put(SliceEnum.SLICE_60MIN.getShortName(),
				new SliceEntity(SliceEnum.SLICE_60MIN.getValue(), new SimpleDateFormat("yyyyMMddHH")));
		sliceMap.put(SliceEnum.SLICE_DAY.getShortName(),
				new SliceEntity(SliceEnum.SLICE_DAY.getValue(), new SimpleDateFormat("yyyyMMdd")));
		sliceMap.put(SliceEnum.SLICE_WEEK.getShortName(),
				new SliceEntity(SliceEnum.SLICE_WEEK.getValue(), new SimpleDateFormat("yyyyMMdd")));
		sliceMap.put(SliceEnum.SLICE_MONTH.getShortName(),
				new SliceEntity(SliceEnum.SLICE_MONTH.getValue(), new SimpleDateFormat("yyyyMM")));
		sliceMap.put(SliceEnum.SLICE_YEAR.getShortName(),
				new SliceEntity(SliceEnum.SLICE_YEAR.getValue(), new SimpleDateFormat("yyyy")));

		return sliceMap;
	}

}
