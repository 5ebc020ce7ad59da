/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.service.OutputShareService, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.service;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.entity.share.VerSchemaEntity;

import java.util.List;

/**
 * Versions of the business schemas shared by the outputs.
 */
public interface OutputShareService {

	List<VerSchemaEntity> getVerSchemaList() throws MetaException;

	VerSchemaEntity getVerSchemaByBizCodeAndBizType(String bizCode, int bizType) throws MetaException;

	VerSchemaEntity getVerSchemaByVerId(int verId) throws MetaException;

}
