/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.RuleService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.entity.bone.JavaStringEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.RuleStringEntity;

import java.util.List;
import java.util.Set;

/**
 * Rules and Java calculation code of a source, per destination.
 */
public interface RuleService {

	List<RuleStringEntity> getRuleDrlBySourceCode4StormUnit(String sourceCode, Set<String> destCodes) throws MetaException;

	List<JavaStringEntity> getJavaStringBySourceCode4StormUnit(String sourceCode, Set<String> destCodes) throws MetaException;

}
