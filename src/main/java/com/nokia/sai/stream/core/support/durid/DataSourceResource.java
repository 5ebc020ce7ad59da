/*
 * Holds the master and slave database settings for a pooled connection and exposes the first
 * opened instance through static accessors. The expected order is setParams, which records the two
 * config paths, then init, which loads both configs and copies the REST metadata settings from
 * MetaUtil, then open. Under a shared lock, open makes the first caller the singleton, builds the
 * pool from the master config, publishes its REST settings back to MetaUtil and ClientParser, and
 * files the two configs under keys "2" and "1". dbConverter later rebuilds the pool from one of
 * those keyed configs.
 */
package com.nokia.sai.stream.core.support.durid;

import com.nokia.sai.stream.core.config.druid.DruidConfig;
import com.nokia.sai.stream.core.config.meta.ClientEntity;
import com.nokia.sai.stream.core.config.meta.ClientParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.resource.IResource;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.dbutils.DbUtils;

/**
 * 数据源资源
 */

public class DataSourceResource implements IResource {
	private static final long serialVersionUID = 1658884386725437379L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(DataSourceResource.class);
	/**
	 * Set by the first instance whose open runs; the static getters dereference it, so they need
	 * open to have run first.
	 */
	private static DataSourceResource singleDataSourceResource;
	private DruidOperator druidOperator;

	private Map<String, String> dbConfigMap;
	private String dbConfigFilePath;

	private String dbConfigFilePathSlave;
	private Map<String, String> dbConfigMapSlave;
	/**
	 * Key "2" holds the master config and key "1" the slave config; filled in open and read by
	 * dbConverter.
	 */
	private static Map<String, Map<String, String>> dbConfigs;

	private transient MetaService metaService;

	/**
	 * Serializes open across instances so that only one of them becomes the singleton.
	 */
	static final Lock lock = new ReentrantLock();

	// 实时数据库元数据 实时元数据DBS {SYS_LOGIC,ENTITY}
	private boolean restFlag = false;
	private String clientModel = "direct";
	private Map<String, ClientEntity> clientMap;

	public boolean isRestFlag() {
		return restFlag;
	}

	/**
	 * Every exception, including the missing slave path, is caught, logged and rethrown as an
	 * AppException.
	 */
	@Override
	public void init() throws AppException {
		try {
			// 根据主备库 ip和passord 替换处理
			dbConfigMap = DruidConfig.getConfig(dbConfigFilePath, false);
			// Checked only after the master config has loaded, so a bad master path fails first.
			if (null == dbConfigFilePathSlave || "".equals(dbConfigFilePathSlave)) {
				throw new AppException(
						"DataSourceResource init dbConfigFilePathSlave is null,please check config/topology/resource.xml!");
			}
			dbConfigMapSlave = DruidConfig.getConfig(dbConfigFilePathSlave, true);
			this.metaService = MetaUtil.getMetaService();

			// 实时数据库元数据 实时元数据DBS {SYS,LOGIC,ENTITY}
			{
				// The REST settings are only read here; open writes them back to MetaUtil for the
				// singleton.
				this.restFlag = MetaUtil.restFlag;
				if (restFlag) {
					this.clientModel = MetaUtil.clientModel;
					// Reuses the shared client map when ClientParser already holds one, otherwise
					// parses it from Constants.CLIENT_PATH.
					if (ClientParser.clientMap == null) {
						clientMap = ClientParser.initClient(Constants.CLIENT_PATH);
					} else {
						clientMap = ClientParser.clientMap;
					}
				}
			}

			logger.info("DataSourceResource init()");
		} catch (Exception e) {
			logger.error("DataSourceResource init error : ", e);
			throw new AppException("DataSourceResource init error : " + e.getMessage());
		}
	}

	@Override
	public void open() throws AppException {
		try {
			lock.lock();
			// Only the first instance to open does the setup; later ones just log.
			if (singleDataSourceResource == null) {
				singleDataSourceResource = this;
				// createDataSource is static, so the call resolves through the DruidOperator class
				// whatever the field holds, and it has no effect once a pool exists.
				druidOperator.createDataSource(dbConfigMap);

				// 实时数据库元数据 实时元数据DBS {SYS,LOGIC,ENTITY}
				{
					// 全局
					MetaUtil.restFlag = this.restFlag;
					if (restFlag) {
						metaService = MetaUtil.getMetaService();
						MetaUtil.clientModel = this.clientModel;
						if (ClientParser.clientMap == null) {
							// Fills the global client map only if it has not been set yet.
							ClientParser.clientMap = this.clientMap;
						}
					}
				}
				dbConfigs = new HashMap<String, Map<String, String>>();
				dbConfigs.put("2", dbConfigMap);
				dbConfigs.put("1", dbConfigMapSlave);
			}
			logger.info("DataSourceResource open()");
		} catch (Exception e) {
			// Failures are logged but not rethrown, so open returns normally even if setup did not
			// finish.
			logger.error("DataSourceResource open error : ", e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
		// Parameter names match case-insensitively; a repeated name overwrites the earlier value,
		// and unknown names are ignored.
		for (ParamDefConfig param : params) {
			if ("dbConfig".equalsIgnoreCase(param.getParamName())) {
				dbConfigFilePath = param.getParamValue();
			}
			if ("dbConfig_slave".equalsIgnoreCase(param.getParamName())) {
				dbConfigFilePathSlave = param.getParamValue();
			}
		}

	}

	public static MetaService getMetaService() {
		return singleDataSourceResource.metaService;
	}

	public static DruidOperator getDruidOperator() {
		DruidOperator druidOperator = null;
		try {
			// If no instance has opened yet, the resulting NullPointerException is caught and
			// logged, and null is returned.
			druidOperator = singleDataSourceResource.druidOperator;
		} catch (Exception e) {
			logger.error("DataSourceResource getConnection error : ", e);
		}
		return druidOperator;
	}

	public static DataSourceResource getInstance() {
		return singleDataSourceResource;
	}

	public static void dbConverter(String key) {
		// Any key other than "1" or "2" does nothing; "1" switches the pool to the slave config
		// and "2" switches it back to the master.
		if ("1".equals(key)) {
			singleDataSourceResource.druidOperator.reCreateDataSource(dbConfigs.get("1"));
			logger.info("DataSourceResource dbConverter from master to slave!");
		} else if ("2".equals(key)) {
			singleDataSourceResource.druidOperator.reCreateDataSource(dbConfigs.get("2"));
			logger.info("DataSourceResource dbConverter from slave to master!");
		}

	}

	/**
	 * Standalone timing check that builds a pool from the local druid properties, counts the rows
	 * of one query and prints the count and the elapsed time.
	 */
	public static void main(String[] arg) {
		PreparedStatement pstmt = null;
		ResultSet rs1 = null;
		Connection conn = null;
		try {
			String sql = "SELECT DOMAIN,1 FROM UP_ILLEGAL_URL_LIST_TAB WHERE IS_EXPIRED=0";
			Map<String, String> map = DruidConfig.getConfig("config/commons/druid.properties", false);
			DruidOperator.createDataSource(map);
			conn = DruidOperator.getConnection();

			long a = System.currentTimeMillis();

			pstmt = conn.prepareStatement(sql);
			// Asks the driver to fetch 10000 rows per round trip.
			pstmt.setFetchSize(10000);
			rs1 = pstmt.executeQuery();
			int x=0;
			while (rs1.next()) {
				x++;
			}
			System.err.println("-------size="+x);
			long b=System.currentTimeMillis();
			// Integer division truncates to whole seconds, e.g. 2500 ms prints 2 s.
			System.err.println("cost="+(b-a)/1000+" s");
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭jdbc对象,释放数据库连接
			if(rs1!=null) {
				try {
					rs1.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(pstmt!=null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				DbUtils.closeQuietly(conn);
			}
		}

	}

}
