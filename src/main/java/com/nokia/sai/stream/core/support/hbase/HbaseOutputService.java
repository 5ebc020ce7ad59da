/*
 * Writes rows to an HBase table through the HTable client API, driven by its caller step by step.
 * The caller may check tableExists, calls openHtable, then putData for each row, then flushCommit
 * to send the collected Puts once bathLimit is reached. It uses isCloseHTable to spot an idle
 * timeout and closeHtable to write what is left and close. On write errors, the table is closed
 * and reopened once and the put retried. currentLines and currentSize count rows and data
 * characters since the last clear.
 */
package com.nokia.sai.stream.core.support.hbase;

import com.nokia.sai.stream.core.config.hbase.HbaseConfig;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseOutputService {

	private static final AppLogger logger = AppLoggerFactory.getLogger(HbaseOutputService.class);
	
	private Configuration configuration;
	private List<Put> putList = new ArrayList<Put>();
	private HTable htable = null;
	private Durability walFlag = Durability.ASYNC_WAL;
	private long updateTime;
	/**
	 * Sum of data string lengths in characters, not bytes, since the last clear.
	 */
	private double currentSize;
	private long currentLines;
	private String bizCode;
	private String htableName;
	private long writeBufferSize;
	//hbase缓存计数器
	private long batchHeapSize;
	private boolean autoFlush;
	private boolean walEnabled;
	private int bathLimit;
	private long timeout;
	/**
	 * Result of the last tableExists call; false until that method runs.
	 */
	private boolean isExists;
	private HBaseAdmin admin;
	private String sliceTime;
	private boolean hbaseBufferSyncSumbit;
	//hbase缓存异步提交计数器
	private int hbaseBufferAsyncSubmitCount = 0;
	
	public boolean isExists() {
		return isExists;
	}

	/**
	 * Opens nothing; openHtable must run before flushCommit or closeHtable. admin may be null, in
	 * which case tableExists creates one.
	 */
	public HbaseOutputService(String bizCode, HBaseAdmin admin, HbaseConfig hbaseConfig, Configuration configuration, String htableName, String sliceTime, long timeout, boolean hbaseBufferSyncSumbit) throws AppException {
		super();
		this.admin = admin;
		this.configuration = configuration;
		writeBufferSize = hbaseConfig.getWriteBuffer();
		autoFlush = hbaseConfig.isAutoFlush();
		walEnabled = hbaseConfig.isWalFlag();
		this.htableName = htableName;
		this.timeout = timeout;
		this.bathLimit = hbaseConfig.getBathLimit();
		this.bizCode = bizCode ;
		this.sliceTime = sliceTime;
		this.hbaseBufferSyncSumbit = hbaseBufferSyncSumbit;
	}

	/**
	 * Also resets updateTime, so the idle timeout counts from the latest open, including reopens
	 * after errors.
	 */
	public void openHtable() throws AppException {
		try {
			this.updateTime = TimerUtil.currentTimeMillis / 1000;
			//get WAL set
			if (!walEnabled) {
				walFlag = Durability.SKIP_WAL;
			}
			// Each call makes a new HTable; the retry paths in this class close the old one before
			// calling this.
			htable = new HTable(configuration, htableName);
			htable.setWriteBufferSize(writeBufferSize);
			// AUTOFLUSH = false: the cache has to be flushed to write; AUTOFLUSH = true: no
			htable.setAutoFlush(autoFlush, true);
			logger.info(bizCode + " open htable " + htableName + " ok !");
		} catch (Exception e) {
			throw new AppException("HbaseOutputService openHtable exception:", e);
		} 
	}



	/**
	 * The entity must be an AccessHbaseInOutEntity, or the cast fails inside the try and is
	 * rethrown as AppException. The row key is UTF-8 through Bytes.toBytes, while the family and
	 * value use the platform default charset. Puts only collect in putList here.
	 */
	public void putData(InOutEntity inOutEntity) throws AppException {
		try {
			AccessHbaseInOutEntity accessHbaseInOutEntity = (AccessHbaseInOutEntity) inOutEntity;
			Put put = new Put(Bytes.toBytes(accessHbaseInOutEntity.getRowKeyStr()));
			put.setDurability(walFlag);
			put.add(accessHbaseInOutEntity.getColumFamlily().getBytes(), "VALUES".getBytes(), accessHbaseInOutEntity.getData().getBytes());
			putList.add(put);
			batchHeapSize += put.heapSize();
			currentLines ++;
			currentSize += accessHbaseInOutEntity.getData().length();
		} catch (Exception e) {
			throw new AppException("HbaseOutputService putData exception:", e);
		}
	}
	
	/**
	 * Returns false and sends nothing while fewer than bathLimit Puts are waiting, for example 99
	 * with a limit of 100.
	 */
	public boolean flushCommit() throws AppException {
		try {
			if (putList.size() < bathLimit) {
				return false;
			}
			if (hbaseBufferSyncSumbit) {
				// Adds the heap of the HTable's own write buffer to batchHeapSize. Each time the
				// total reaches writeBufferSize the counter rises, and on its 101st rise
				// flushCommits is forced.
				long currentWriteBufferSize = bufferedHeapSize();
				if (currentWriteBufferSize + batchHeapSize >= writeBufferSize) {// hbase缓存会超过阈值（累计缓存），则同步提交
					hbaseBufferAsyncSubmitCount ++;
					if(hbaseBufferAsyncSubmitCount > 100){
						hbaseBufferAsyncSubmitCount = 0;
						try {
							htable.flushCommits();
						} catch (IOException e) {
							if(htable!=null){
								try {
									htable.close();
								} catch (IOException e1) {
									htable = null;
								}
							}
							openHtable();
						}finally{
							// batchHeapSize（计数器）需要清0
							batchHeapSize = 0;
						}
					}
				}
			}
			// Hands the list to the table, which with autoFlush off keeps the Puts in its
			// client-side write buffer.
			htable.put(putList);
			putList.clear();
			return true;
		} catch (Exception e) {
			if(htable!=null){
				try {
					htable.close();
				} catch (IOException e1) {
					htable = null;
				}
			}
			openHtable();
			try {
				htable.put(putList);
				putList.clear();
				return true;
			} catch (IOException e1) {
				try {
					htable.close();
				} catch (IOException e2) {
				}
				htable = null;
				putList.clear();
				throw new AppException("HbaseOutputService flushCommit exception:", e1);
			}
		} 
	}
	
	/**
	 * Sums the heap size of the Puts in the HTable's client write buffer; other row types are
	 * skipped.
	 */
	private long bufferedHeapSize() {
		long size = 0;
		for (Row row : htable.getWriteBuffer()) {
			if (row instanceof Put) {
				size += ((Put) row).heapSize();
			}
		}
		return size;
	}
	
	/**
	 * Resets only the counters; putList and batchHeapSize stay as they are.
	 */
	public void clear() throws AppException {
		this.currentLines = 0;
		this.currentSize = 0d;
	}
	
	/**
	 * Writes any remaining Puts, then closes, which sends the table's buffered writes. On failure
	 * it reopens and retries once; a second failure drops the Puts, sets htable to null and only
	 * logs.
	 */
	public void closeHtable(){
		try {
			htable.put(putList);
			htable.close();
			putList.clear();
			logger.info(bizCode + " close htable " + htableName + " ok !");
		} catch (Exception e) {
			if(htable!=null){
				try {
					htable.close();
				} catch (IOException e1) {
					htable = null;
				}
			}
			try {
				openHtable();
				htable.put(putList);
				htable.close();
				putList.clear();
				logger.info(bizCode + " close htable " + htableName + " ok !");
			} catch (Exception e1) {
				htable = null;
				putList.clear();
				logger.error("HbaseOutputService closeHtable exception:", e1);
			}
		}
	}
	
	/**
	 * For example, updateTime 1000, now 1060 and timeout 60 give 60 >= 60, so true.
	 */
	public boolean isCloseHTable(){
		return TimerUtil.currentTimeMillis / 1000 - updateTime >= timeout;
	}
	
	/**
	 * Creates admin on first need and keeps it for later calls; the answer is also stored in
	 * isExists.
	 */
	public boolean tableExists() throws AppException {
		try {
			if(admin == null) {
				try {
					admin = new HBaseAdmin(configuration);
				} catch (Exception e) {
					throw new AppException("HbaseOutputService get hbaseAdmin error, configuration=" + configuration +"; " , e);
				}
			}
			isExists = admin.tableExists(htableName);
			return isExists;
		} catch (Exception e) {
			throw new AppException("HbaseOutputService tableExists exception, tableName=" + htableName + "; " , e);
		}
	}
	
	
	 
	public double getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(double currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentLines() {
		return currentLines;
	}

	public void setCurrentLines(long currentLines) {
		this.currentLines = currentLines;
	}

	public String getHtableName() {
		return htableName;
	}

	public void setHtableName(String htableName) {
		this.htableName = htableName;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public String getSliceTime() {
		return sliceTime;
	}

	public void setSliceTime(String sliceTime) {
		this.sliceTime = sliceTime;
	}

	/**
	 * Times one tableExists call against a fixed quorum and prints the result and the elapsed
	 * milliseconds to stderr.
	 */
	public static void main(String args[]){
		Configuration configuration = HBaseConfiguration.create();
		configuration.set("hbase.zookeeper.quorum", "zk-node1.example:2181,zk-node2.example:2181,zk-node3.example:2181,zk-node4.example:2181,zk-node5.example:2181");
		configuration.set("zookeeper.znode.parent", "/hbase");
		try {
			
				for(int i = 0; i< 1; i ++){
					long a = System.currentTimeMillis();
					HBaseAdmin admin = new HBaseAdmin(configuration);
					boolean flag = admin.tableExists("MLTE_S1U_HTTP_20170420");
					System.err.println("flag:" + flag);
					admin.close();
					long b =  System.currentTimeMillis();
					System.err.println("cost:" + (b - a));
				}
			
		} catch (MasterNotRunningException e) {
			e.printStackTrace();
		} catch (ZooKeeperConnectionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
