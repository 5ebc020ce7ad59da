/*
 * A batch unit whose framework hooks do almost nothing: init and prepare only log, prepare also
 * fetches the shared StatCollector, and execute returns null without reading its input. The test
 * method is a self-contained HBase write load. It connects through a ZooKeeper quorum, writes
 * 9,999 batches of 1,000 Puts into one fixed table, and logs the running row count after each
 * batch and the total elapsed time at the end. The table is closed in a finally block.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class PrintUnit extends BatchUnit{

	private static final AppLogger logger = AppLoggerFactory.getLogger(PrintUnit.class);
	private static final long serialVersionUID = 1L;
	private StatCollector statCollector = null;

	@Override
	public void init() throws AppException {

		logger.info("PrintUnit init()!");

	}

	@Override
	public void prepare() throws AppException {
		logger.info("PrintUnit prepare()!");
		statCollector = StatCollector.get();		
		
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		
		// Returns null for every batch, whatever datas holds.
		return null;
		
	}
	
	public void test()
	{
		logger.info("thread:"+Thread.currentThread().getId()+" start----");
		long startMillis = System.currentTimeMillis();
		String msg = "260,0411|0412|0413|024,11,6247097793191390000,6,333333,1,2,1,100.75.233.209,100.96.187.153,2152,2152,115633,1016327635,3,67912315,4,104,1496369401000,1496369401000,6,15,995,,0,10.128.66.104,6,55446,0,203.0.113.206,5,21,10240000,10240000,1,1,0,0,0,0,0,0,0,0,0,0,65535,1410,1,1,1,0,78,90,0,0,11,0,0,0,0,1";
		String zk ="hd06.cluster.example,hd09.cluster.example,hd05.cluster.example";
		String znode ="/hbase-unsecure";
		// The client finds the HBase cluster through this quorum and parent znode, so both must
		// match the cluster's ZooKeeper layout.
		Configuration configuration = HBaseConfiguration.create();
		configuration.set("hbase.zookeeper.quorum", zk);
		configuration.set("zookeeper.znode.parent", znode);
		
		HTable htable =null;
		try {
		try {
			htable = new HTable(configuration,  "DO_S1_U_FTP_20170618");
			htable.setWriteBufferSize(8*1024*1024);
	        htable.setAutoFlush(true,true);
		} catch (MasterNotRunningException e1) {
			e1.printStackTrace();
			return;
		} catch (ZooKeeperConnectionException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		// n runs from 1 to 9999, so the logged size n*1000 is the cumulative row count, e.g. 5000
		// after the fifth batch.
		for(int n =1 ;n<10000;n++)
		{
			List<Put> list = new ArrayList<Put>();
			for(int i= 0;i<1000;i++)
			{
				// Math.random()*899999+100000 rounds to a value from 100000 to 999999, so the
				// suffix always has six digits. The row key is the millisecond count followed by
				// this suffix, e.g. a 13-digit time then 123456.
				long ranDomNumber = Math.round(Math.random()*899999+100000);	
				String key = System.currentTimeMillis()+""+ranDomNumber;
				Put put = new Put(Bytes.toBytes(key));
				// The row key is appended to msg, so each stored value ends with its own key; the
				// column family is C and the qualifier is VALUES.
				String tmp = msg+key;
				put.add("C".getBytes(), "VALUES".getBytes(), tmp.getBytes());
				list.add(put);
			}
			
			try {
				htable.put(list);
				htable.flushCommits();
				logger.info("thread:"+Thread.currentThread().getId() +" size:"+ (n*1000));
			} catch (IOException e) {
				// A failed batch is only printed, and the loop moves on to the next batch.
				e.printStackTrace();
			}
			
		}
		long endMillis = System.currentTimeMillis();
		logger.info("thread:"+Thread.currentThread().getId()+" cost:"+ (endMillis-startMillis) +" ms");
		} finally {
			if (htable != null) {
				try {
					htable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
