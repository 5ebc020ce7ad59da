/*
 * Writes rows into one HBase table through a BufferedMutator that is opened lazily and can be
 * reopened. The constructor builds a Hadoop Configuration, either from site files or from
 * zookeeper settings, and logs in with Kerberos first when that is enabled. putData turns each
 * entity into a Put under qualifier "VALUES", and mutate collects Puts in putList and hands them
 * to the mutator in batches of bathLimit. checkClose reports an idle timeout, and release sends
 * what is pending and closes the mutator and connection; the next write opens new ones through
 * getMutator.
 */
package com.nokia.sai.stream.core.support.hbase;

import com.nokia.sai.stream.core.config.hbase.HbaseConfig;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.LoginUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.BufferedMutatorParams;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;

public class HbaseOperator {

	private static final AppLogger logger = AppLoggerFactory.getLogger(HbaseOperator.class);
	
	private Configuration configuration;
	private BufferedMutator mutator = null;
	/**
	 * Set to SKIP_WAL by the constructor when WAL is disabled in the config; every Put copies this
	 * value.
	 */
	private Durability walFlag = Durability.ASYNC_WAL;
	/**
	 * Seconds from TimerUtil, set at construction; nothing in the class refreshes it afterwards,
	 * so checkClose measures time since creation.
	 */
	private long updateTime;
	private String service;
	private String tableName;
	/**
	 * 8 MiB (8388608 bytes) by default, but the constructor always replaces it with the configured
	 * write buffer.
	 */
	private long writeBufferSize = 1024 * 1024 * 8;
	private boolean walEnabled;
	private long timeout;
	private Connection connection = null;
	private boolean isKerberos ;
	private String principal;
	private String keytabFile;
	private String krb5File;
	private String zkDfaultLoginContextName ;
	private int bathLimit = 100;
	/**
	 * Puts not yet handed to the mutator; it is drained when it reaches bathLimit or when release
	 * runs.
	 */
	private List<Put> putList = new ArrayList<Put>();
	private boolean hbaseBufferSyncSumbit = false;
	//hbase缓存异步提交计数器
	private int bufferAsyncSubmitCount = 0;
	//当前批量put累计的heapsize
	private long currentWriteBufferSize = 0;
	
	/**
	 * hbaseConfig must be non-null. Any failure to load a site file or to log in aborts
	 * construction with AppException.
	 */
	public HbaseOperator(String service, HbaseConfig hbaseConfig, String htableName, long timeout, boolean hbaseBufferSyncSumbit) throws AppException {
		super();
		isKerberos = hbaseConfig.isKerberos();
		writeBufferSize = hbaseConfig.getWriteBuffer();
		walEnabled = hbaseConfig.isWalFlag();
		if (!walEnabled) {
			walFlag = Durability.SKIP_WAL;
		}
		this.tableName = htableName;
		this.timeout = timeout;
		this.updateTime = TimerUtil.currentTimeSeconds;
		this.bathLimit = hbaseConfig.getBathLimit();
		this.service = service;
		// Built before the Kerberos login, because LoginUtil.login receives this configuration.
		configuration = getConfiguration(hbaseConfig);
		
		this.hbaseBufferSyncSumbit = hbaseBufferSyncSumbit;
		
		if(isKerberos) {
			this.principal = hbaseConfig.getPrincipalName();
		    this.keytabFile = hbaseConfig.getKeytabFile();
		    this.krb5File = hbaseConfig.getKrb5File();
		    this.zkDfaultLoginContextName = hbaseConfig.getZkDfaultLoginContextName();
		    // A null or empty JAAS context name falls back to "Client".
		    if(zkDfaultLoginContextName == null || "".equals(zkDfaultLoginContextName)) {
		    	zkDfaultLoginContextName = "Client";
		    }
		    try {
				LoginUtil.setJaasConf(zkDfaultLoginContextName, principal, keytabFile);
				LoginUtil.login(principal, keytabFile, krb5File, configuration);
			} catch (Exception e) {
				throw new AppException("HbaseOutputService loginKerberos error," , e);
			}
		}
		
	}

	/**
	 * Any site path that is given must exist, or an AppException is thrown. The counter i records
	 * how many site files were added; for example, with only hbaseSite set, i is 1 and the
	 * zookeeper settings are not applied.
	 */
	private Configuration getConfiguration(HbaseConfig hbaseConfig) throws AppException{
		Configuration config = HBaseConfiguration.create();
		String hbaseSite = hbaseConfig.getHbaseSite();
		String hdfsSite = hbaseConfig.getHdfsSite();
		String coreSite = hbaseConfig.getCoreSite();
		File file;
		int i = 0;
		if(hbaseSite != null && !"".equals(hbaseSite)) {
			file = new File(hbaseSite);
			if(file.exists()) {
				config.addResource(new Path(hbaseSite));
				i ++;
			}else {
				throw new AppException("hbase-site.xml not exist:" + hbaseSite);
			}
		}
		
		if(hdfsSite != null && !"".equals(hdfsSite)) {
			file = new File(hdfsSite);
			if(file.exists()) {
				config.addResource(new Path(hdfsSite));
				i ++;
			}else {
				throw new AppException("hdfs-site.xml not exist:" + hdfsSite);
			}
		}
		
		if(coreSite != null && !"".equals(coreSite)) {
			file = new File(coreSite);
			if(file.exists()) {
				config.addResource(new Path(coreSite));
				i ++;
			}else {
				throw new AppException("core-site.xml not exist:" + coreSite);
			}
		}
		
		// no site files given: fall back to the zookeeper settings
		if(i == 0){
			config.set("hbase.zookeeper.quorum", hbaseConfig.getZookeeperConnect());
			config.set("zookeeper.znode.parent", hbaseConfig.getZnodeParent());
		}
		
		// Extra properties are applied last, so they override values from the site files or from
		// the zookeeper fallback.
		if(hbaseConfig.getProperties() != null) {
			for(ParamDefConfig paramDefConfig : hbaseConfig.getProperties()) {
				config.set(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		
		return config;
	}
	
	/**
	 * Opens the connection and mutator on first use, or again after release. On failure it logs
	 * and leaves mutator null, so the next call tries again.
	 */
	private BufferedMutator getMutator(){
		if(mutator == null){
			try {
				BufferedMutatorParams params = new BufferedMutatorParams(TableName.valueOf(tableName));
				params.writeBufferSize(writeBufferSize);
				connection = ConnectionFactory.createConnection(configuration);
				mutator = connection.getBufferedMutator(params);
				logger.info("Hbase service:{} table:{} open.", service, tableName);
			} catch (Exception e) {
				logger.error("HbaseOperator getMutator error, tableName={}, ", tableName, e);
			}
		}
		return mutator;
	}
	
	/**
	 * Row key, family and value are encoded with String.getBytes, which uses the platform default
	 * charset. Any exception is logged and reported as false.
	 */
	public boolean putData(AccessHbaseInOutEntity hbaseOutEntity){
		try {
			Put put = new Put(hbaseOutEntity.getRowKeyStr().getBytes());
			put.setDurability(walFlag);
			put.addImmutable(hbaseOutEntity.getColumFamlily().getBytes(), "VALUES".getBytes(),
					hbaseOutEntity.getData().getBytes());
			mutate(put);
			return true;
		} catch (Exception e) {
			logger.error("HbaseOperator putData error, tableName={}", hbaseOutEntity.getTableName(), e);
			return false;
		}
	}
	
	/**
	 * With sync submit on, the heap size of each Put is added up; each time the sum reaches
	 * writeBufferSize it resets to 0 and bufferAsyncSubmitCount rises. On the 101st such crossing,
	 * putList is handed over and the mutator is flushed, before the current Put is added.
	 */
	private void mutate(Put put){
		try {
			
			if(hbaseBufferSyncSumbit){
				currentWriteBufferSize = currentWriteBufferSize + put.heapSize();
				if (currentWriteBufferSize >= writeBufferSize) {
					currentWriteBufferSize = 0;
					bufferAsyncSubmitCount++;
					if (bufferAsyncSubmitCount > 100) {
						bufferAsyncSubmitCount = 0;
						getMutator().mutate(putList);
						putList.clear();
						getMutator().flush();
					}
				}
			}
			
			// Every Put joins putList; at bathLimit (for example 100) the whole list goes to the
			// mutator, which buffers it on its own side until its buffer fills or it is flushed.
			putList.add(put);
			if (putList.size() >= bathLimit){
				getMutator().mutate(putList);
				putList.clear();
			}
		} catch (IOException e) {
			logger.error("HbaseOperator mutate error , tableName={}", tableName, e);
			release();
		}
	}
	
	/**
	 * Returns true when isClose is set or at least timeout seconds have passed. For example,
	 * updateTime 1000, now 1030 and timeout 60 give 30 < 60, so false. An updateTime of 0 is first
	 * set to now, so that case reads as not idle.
	 */
	public boolean checkClose(boolean isClose) {
		if(updateTime == 0 ) {
			updateTime = TimerUtil.currentTimeSeconds;
		}
		if(!isClose && (TimerUtil.currentTimeSeconds - updateTime) < timeout) {
			return false;
		}
		return true;
	}
	
	/**
	 * Pending Puts are handed over first, which may open a connection just for this. Both
	 * references are set to null even if close fails, so the next use starts fresh.
	 */
	public void release() {
		if(!putList.isEmpty()) {
			try {
				getMutator().mutate(putList);
				putList.clear();
			} catch (Exception e) {
				logger.error("HbaseOperator release, pending puts mutate error, tableName={}", tableName, e);
			}
		}
		if(mutator != null) {
			try {
				mutator.close();
				logger.info("Hbase service:{} table:{} close.", service, tableName);
			} catch (IOException e) {
				logger.error("HbaseOperator release, table close error, tableName=" + tableName + ", " , e );
			}
			mutator = null;
		}
		if(connection != null) {
			try {
				connection.close();
				logger.info("Hbase service:{} connection:{} close.", service, configuration);
			} catch (IOException e) {
				logger.error("HbaseOperator release, connection close error, config=" + configuration + ", " , e);
			}
			connection = null;
		}
	}

}
