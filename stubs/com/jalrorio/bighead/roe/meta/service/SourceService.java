/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.SourceService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.entity.glassfish.SourceInfo;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceInfo4StormEntity;

import java.util.List;
import java.util.Set;

/**
 * Source metadata: record layouts of sources and the destinations fed by a source.
 */
public interface SourceService {

	SourceInfo4StormEntity getSourceInfo4Storm(String sourceCode, Set<String> destCodes) throws MetaException;

	List<String> getDestCodeListBySourceCode(String sourceCode) throws MetaException;

	List<SourceInfo> getSourceInfo4Access() throws MetaException;

}
