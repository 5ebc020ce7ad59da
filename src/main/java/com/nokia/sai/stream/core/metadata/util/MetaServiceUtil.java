/*
 * Static factories that each return a typed handle to one metadata web service. Each method builds
 * a new WebServiceClientUtil, asks it for the service named by a WebServiceEnum value, using the
 * configuration file given by Constants.WS_CONFIG_FILE, and casts the returned object to the
 * matching service interface. Nothing is cached here, so every call repeats the lookup. Any
 * failure, including a ClassCastException when the returned object does not implement the expected
 * interface, is rethrown as an AppException whose message begins with MetaServiceUtil.
 */
package com.nokia.sai.stream.core.metadata.util;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.jalrorio.bighead.roe.meta.common.WebServiceEnum;
import com.jalrorio.bighead.roe.meta.service.CounterService;
import com.jalrorio.bighead.roe.meta.service.DatasourceService;
import com.jalrorio.bighead.roe.meta.service.OutputShareService;
import com.jalrorio.bighead.roe.meta.service.RuleService;
import com.jalrorio.bighead.roe.meta.service.ScriptService;
import com.jalrorio.bighead.roe.meta.service.SourceService;
import com.jalrorio.bighead.roe.meta.service.StoreService;
import com.jalrorio.bighead.roe.meta.webservice.util.WebServiceClientUtil;

public class MetaServiceUtil {
	
	public static SourceService getSourceService() throws AppException{
		try {
			// The getValue string of the enum constant is the only thing that selects which
			// service getWebService returns, so pairing a constant with the wrong interface only
			// fails at the cast.
			return (SourceService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.SOURCE_SERVICE.getValue());
		} catch (Exception e) {
			throw new AppException("MetaServiceUtil getWebService error ! ", e);
		}		
	}
	
	public static RuleService getRuleService() throws AppException{
		try {
			return (RuleService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.RULE_SERVICE.getValue());
		}  catch (Exception e) {
			throw new AppException("MetaServiceUtil getRuleService error ! ", e);
		}		
	}

	public static CounterService getCounterService() throws AppException{
		try {
			return (CounterService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.COUNTER_SERVICE.getValue());
		}  catch (Exception e) {
			throw new AppException("MetaServiceUtil getCounterService error ! ", e);
		}
	}

	public static ScriptService getScriptService() throws AppException{
		try {
			return (ScriptService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.SCRIPT_SERVICE.getValue());
		}  catch (Exception e) {
			throw new AppException("MetaServiceUtil getScriptService error ! ", e);
		}
	}

	public static StoreService getStoreService() throws AppException{
		try {
			return (StoreService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.STORE_SERVICE.getValue());
		}  catch (Exception e) {
			throw new AppException("MetaServiceUtil getStoreService error ! ", e);
		}
	}

	public static DatasourceService getDatasourceService() throws AppException{
		try {
			return (DatasourceService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.DATASOURCE_SERVICE.getValue());
		}  catch (Exception e) {
			throw new AppException("MetaServiceUtil getDatasourceService error ! ", e);
		}
	}
	
	public static OutputShareService getOutputShareService() throws AppException{
		try {
			// Callers that use a service repeatedly can keep the returned reference rather than
			// calling again, since each call rebuilds the client helper and redoes the lookup.
			return (OutputShareService) new WebServiceClientUtil().getWebService(Constants.WS_CONFIG_FILE, WebServiceEnum.OUTPUT_SHARE_SERVICE.getValue());
		}  catch (Exception e) {
			throw new AppException("MetaServiceUtil getOutputShareService error ! ", e);
		}
	}
}
