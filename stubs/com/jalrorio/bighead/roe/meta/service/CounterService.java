/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.CounterService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.entity.bone.CounterExchangeStormEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.CounterInfo4StormEntity;

import java.util.List;

/**
 * Counter metadata: output layout of a counter, its exchanges to KPI tables and its slice type.
 */
public interface CounterService {

	CounterInfo4StormEntity getCounterInfo4Storm(String destCode) throws MetaException;

	List<CounterExchangeStormEntity> getCounterExchange4Storm(String destCode, List<String> fTableNames) throws MetaException;

	String getCounterSliceType4HBone(String destCode) throws MetaException;

}
