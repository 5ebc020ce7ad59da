package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.util.KerberosUtil;

/**
 * Kerberos login for the Hadoop clients (HBase, HDFS) when their config asks for Kerberos.
 */
public class LoginUtil {

	private static final AppLogger logger = AppLoggerFactory.getLogger(LoginUtil.class);

	private static final String ZK_CLIENT_CONFIG_KEY = "zookeeper.sasl.clientconfig";

	/**
	 * Registers a JAAS login entry named loginContextName that logs in with the principal's
	 * keytab, and makes the ZooKeeper client use that entry. Entries of other names keep coming
	 * from the JAAS configuration in place before.
	 */
	public static void setJaasConf(String loginContextName, String principal, String keytabFile) {
		Configuration previous = null;
		try {
			previous = Configuration.getConfiguration();
		} catch (SecurityException e) {
			// no JAAS configuration was set up before
		}
		Configuration.setConfiguration(new KeytabJaasConfiguration(loginContextName, principal, keytabFile, previous));
		System.setProperty(ZK_CLIENT_CONFIG_KEY, loginContextName);
		logger.info("JAAS login entry {} set for principal {}", loginContextName, principal);
	}

	/**
	 * Logs the process in from a keytab through UserGroupInformation. A non-empty krb5File is set
	 * as java.security.krb5.conf first.
	 */
	public static void login(String principal, String keytabFile, String krb5File, org.apache.hadoop.conf.Configuration conf)
			throws IOException {
		if (krb5File != null && !"".equals(krb5File)) {
			System.setProperty("java.security.krb5.conf", krb5File);
		}
		UserGroupInformation.setConfiguration(conf);
		UserGroupInformation.loginUserFromKeytab(principal, keytabFile);
		logger.info("Kerberos login success, user={}", UserGroupInformation.getLoginUser());
	}

	/**
	 * JAAS configuration with one keytab entry; other names go to the configuration it replaced.
	 */
	private static class KeytabJaasConfiguration extends Configuration {

		private final String loginContextName;
		private final AppConfigurationEntry[] entries;
		private final Configuration previous;

		KeytabJaasConfiguration(String loginContextName, String principal, String keytabFile, Configuration previous) {
			this.loginContextName = loginContextName;
			this.previous = previous;
			Map<String, String> options = new HashMap<String, String>();
			options.put("useKeyTab", "true");
			options.put("keyTab", keytabFile);
			options.put("principal", principal);
			options.put("storeKey", "true");
			options.put("useTicketCache", "false");
			this.entries = new AppConfigurationEntry[] { new AppConfigurationEntry(
					KerberosUtil.getKrb5LoginModuleName(), LoginModuleControlFlag.REQUIRED, options) };
		}

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			if (loginContextName.equals(name)) {
				return entries;
			}
			return previous == null ? null : previous.getAppConfigurationEntry(name);
		}
	}
}
