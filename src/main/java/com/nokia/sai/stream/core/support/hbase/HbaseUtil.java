/*
 * Builds an HBase Configuration from zookeeper settings and extra properties, and logs in with
 * Kerberos before returning it when the config asks for that. getAdmin opens an HBaseAdmin on such
 * a configuration. The login takes one of two paths, depending on whether a JAAS context name is
 * configured.
 */
package com.nokia.sai.stream.core.support.hbase;

import com.nokia.sai.stream.core.config.hbase.HbaseConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.LoginUtil;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.security.UserGroupInformation;

public class HbaseUtil {

	private static final AppLogger logger = AppLoggerFactory.getLogger(HbaseUtil.class);

	
	/**
	 * Extra properties are set after the quorum values, so they can override them, and the login
	 * runs after both, so it sees the final configuration.
	 */
	public Configuration getConfig(HbaseConfig hbaseConfig) throws AppException {
		Configuration configuration = HBaseConfiguration.create();
		configuration.set("hbase.zookeeper.quorum", hbaseConfig.getZookeeperConnect());
		configuration.set("zookeeper.znode.parent", hbaseConfig.getZnodeParent());
		if(hbaseConfig.getProperties() != null) {
			for(ParamDefConfig paramDefConfig : hbaseConfig.getProperties()) {
				configuration.set(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		
		boolean isKerberos = hbaseConfig.isKerberos();
		if(isKerberos) {
			loginKerberos(hbaseConfig, configuration);
		}
		
		return configuration;
	}
	
	/**
	 * Each call opens a new admin; the caller owns it and must close it.
	 */
	public HBaseAdmin getAdmin(Configuration configuration) throws Exception {
		return new HBaseAdmin(configuration);
	}
	
	/**
	 * With a context name, it delegates to LoginUtil. Without one, it requires a non-empty
	 * principal and an existing keytab, then logs in through UserGroupInformation, which sets the
	 * login user for the whole process.
	 */
	private void loginKerberos(HbaseConfig hbaseConfig, Configuration configuration) throws AppException {
		String principal = hbaseConfig.getPrincipalName();
		String keytabFile = hbaseConfig.getKeytabFile();
		String krb5File = hbaseConfig.getKrb5File();
		String zkDfaultLoginContextName = hbaseConfig.getZkDfaultLoginContextName();
		if(zkDfaultLoginContextName != null && !"".equals(zkDfaultLoginContextName)) {
			try {
				LoginUtil.setJaasConf(zkDfaultLoginContextName, principal, keytabFile);
				LoginUtil.login(principal, keytabFile, krb5File, configuration);
				logger.info("====== hbase login kerberos success =========");
			} catch (Exception e) {
				throw new AppException("HbaseUtil loginKerberos error," , e);
			}
		}else {
			logger.warn("HbaseUtil zkDfaultLoginContextName is null!");
			if(principal == null || keytabFile == null || principal.length() <= 0 || keytabFile.length() <= 0) {
				throw new AppException("HbaseUtil kerberos param null," +
						"please check hbaseConfig," +
						"principalName or keytabFile is null!");
			}
			if(krb5File != null && !"".equals(krb5File)) {
				// A JVM-wide system property, so it affects every Kerberos use in the process.
				System.setProperty("java.security.krb5.conf", krb5File);
				logger.info("HbaseUtil get java.security.krb5.conf:" + System.getProperty("java.security.krb5.conf"));
			}else {
				logger.warn("HbaseUtil krb5File is null!");
			}
			File file = new File(keytabFile);
			if(!file.exists()) {
				throw new AppException("HbaseUtil kerberos param null," +
						"please check hbaseConfig," +
						"keytabFile is not exist!");
			}
			try {
				UserGroupInformation.setConfiguration(configuration);
				UserGroupInformation.loginUserFromKeytab(principal, keytabFile);
				logger.info("====== hbase login kerberos success =========");
			} catch (Exception e) {
				throw new AppException("HbaseUtil kerberos login error,", e);
			}
			
		}
		
		
	}
	
}
