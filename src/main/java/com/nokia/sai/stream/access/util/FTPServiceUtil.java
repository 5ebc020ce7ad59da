/*
 * Limits how many connections are made to each FTP IP. regeditFtpService registers an IP with a
 * count in ip2serviceNum, and checkConnect(String) takes permits from that in-process count.
 * checkConnect with a ZookeeperService instead takes permits from a number stored in the znode
 * path/ip, and releaseConnect puts them back there. An IP missing from ip2serviceNum is never
 * limited. The retry methods poll a check every 30 seconds.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;

public class FTPServiceUtil {
	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPServiceUtil.class);
	/**
	 * Registered IPs and their remaining local permits; this map also gates all ZooKeeper
	 * accounting below. Only checkConnect(String) lowers a count, and regeditFtpService overwrites
	 * it.
	 */
	private static Map<String,Integer> ip2serviceNum = new ConcurrentHashMap<String, Integer>();
	/**
	 * Remember, for each IP, the first ZooKeeper service and znode a permit was taken from, so
	 * releaseConnect(String) can return the permit without the caller passing them.
	 */
	private static Map<String,ZookeeperService> ip2zkService = new ConcurrentHashMap<>();
	private static Map<String,String> ip2znode = new ConcurrentHashMap<>();
	/**
	 * Maps each configured FTP directory to the inputer key that lists it; a directory listed by
	 * two inputers keeps the one iterated last.
	 */
	private static Map<String,String> path2Service=new HashMap<String, String>();
	private static Map<String,HashMap<String, String>> id2PathService = new HashMap<String, HashMap<String, String>>();
	private static Map<String,HashMap<String, String>> id2PathFtp = new HashMap<String, HashMap<String, String>>();
	
	/**
	 * Serializes the read-modify-write of znode counts within this JVM. It is a local lock, so it
	 * does not order updates from other processes to the same znode.
	 */
	private static Lock lock = new ReentrantLock();
	/**
	 * 记录FTP配置中每个路径对应的FTP服务名
	 * @param inputers
	 */
	public static void transformConfig4IdAndPath(Map<String,FtpInputer> inputers){
		for (Map.Entry<String, FtpInputer> entry : inputers.entrySet()) {
			String serviceName = entry.getKey();
			entry.getValue().getFtpService();
			List<DirCell> dirs = entry.getValue().getDirs();
			for(DirCell dirCell:dirs){
				String path = dirCell.getFtpDir();
				path2Service.put(path, serviceName);
				String taskIds = dirCell.getShuffleTaskIds();
				if(!"".equals(taskIds)){
					String [] ids = StringUtils.split(taskIds, ",");
					for (String s : ids) {
					}
				}
			}
		}
	}
	
	/**
	 * Overwrites any earlier count, which resets the local permits for the IP.
	 */
	public static void regeditFtpService(String ip,Integer connectNum){
		ip2serviceNum.put(ip, connectNum);
		logger.info("FtpIp:{} connections limit set:{}", ip, connectNum);
	}
	
	
	/**
	 * 检查FTP地址的可连接数，超出限制不让连接FTP,每30秒重试一次
	 * @param ftpIP
	 * @return
	 */
	public static boolean checkFtpLimitConn4retryNum(String ftpIP,int retryNum) {
		// Sleeps 30 s after every failed attempt, including the last, so a refusal blocks for
		// about retryNum × 30 s. A retryNum below 1 returns false without checking. An interrupt
		// is printed, the interrupt status is restored and false is returned.
		for (int i=1; i<=retryNum; i++) {
			if(checkConnect(ftpIP)) {
				return true;
			}
			logger.warn("ftp:{} get connect right,now allow connects {},retry {} time,max retry time {}", ftpIP, ip2serviceNum.get(ftpIP), i, retryNum);
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return false;

	}


	/**
	 * 检查FTP地址的可连接数，超出限制不让连接FTP,每30秒重试一次
	 * @param ftpIP
	 * @return
	 */
	public static boolean checkFtp4retryNum(ZookeeperService zkService,String path,String ftpIP,int retryNum) {
		// Same polling as checkFtpLimitConn4retryNum, but each attempt consults the znode count.
		for (int i=1; i<=retryNum; i++) {
			if(checkConnect(zkService,path, ftpIP)) {
				return true;
			}
			logger.warn("ftp:{} get connect right,now allow connects {},retry {} time,max retry time {}", ftpIP, ip2serviceNum.get(ftpIP), i, retryNum);
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return false;

	}
	/**
	 * Example: znode data "3" is rewritten as "2" and true is returned; "0" gives false; a missing
	 * znode gives true without taking a permit. Any exception, such as a non-numeric value failing
	 * to parse, is logged, and the method falls through to return true.
	 */
	public static boolean checkConnect(ZookeeperService zkService, String path, String ip) {
		String ipZnode=path+"/"+ip;
		if(ip2serviceNum.containsKey(ip)){
			try {
				lock.lock();
				//是否已经登记过，没有默认是可连接
				if(zkService.isExist(ipZnode)==null){
					return true;
				}
				if(zkService.getData(ipZnode)==null || "".equals(zkService.getData(ipZnode))){
					return false;
				}
				Integer limitNum = Integer.parseInt(zkService.getData(ipZnode));

				logger.info("ftpIp:{} allowed connection num = {}", ip, limitNum);
				//可连接数已耗尽的情况下
				if(limitNum <= 0){
					return false;
				}
				zkService.putData(ipZnode, new String((limitNum-1)+"").getBytes(), -1);
				// Only the first service and znode are kept, so a later check under another path
				// does not change where releaseConnect(String) returns the permit.
				if(!ip2zkService.containsKey(ip)){
					ip2zkService.put(ip, zkService);
				}
				if(!ip2znode.containsKey(ip)){
					ip2znode.put(ip,ipZnode);
				}
				return true;
			} catch (Exception e) {
				logger.error("FTPServiceUtil checkConnect error.",e);
			}finally{
				lock.unlock();
			}

		}

		//无记录
		return true;
	}

	public static void releaseConnect(ZookeeperService zkService, String path, String ip) {
		String zpath=path+"/"+ip;
		if(ip2serviceNum.containsKey(ip)){
			try {	
				lock.lock();
				// A missing or empty znode gets nothing back. There is no upper bound, so each
				// call adds one, e.g. "2" becomes "3".
				if(zkService.isExist(zpath)==null || zkService.getData(zpath)==null
						|| "".equals(zkService.getData(zpath))){
					return;
				}
				Integer limitNum = Integer.parseInt(zkService.getData(zpath));
				zkService.putData(zpath, new String((limitNum+1)+"").getBytes(), -1);
				logger.info("Release ftp connection by ftpIp:{}", ip);
			} catch (Exception e) {
				logger.error("FTPServiceUtil releaseConnect error.",e);
			}finally{
				lock.unlock();
			}

		}
	}
	/**
	 * Uses the service and znode remembered by checkConnect, so an IP that never took a ZooKeeper
	 * permit is ignored.
	 */
	public static void releaseConnect(String ip) {
		if(ip2zkService.containsKey(ip)&& ip2znode.containsKey(ip)
				&& ip2serviceNum.containsKey(ip)){
			try {	
				lock.lock();
				ZookeeperService zk=ip2zkService.get(ip);
				String zpath=ip2znode.get(ip);
				if(zk.isExist(zpath)==null){
					return;
				}
				// If the data is null, parseInt throws; the exception is logged and nothing is
				// written.
				Integer limitNum = Integer.parseInt(zk.getData(zpath));
				zk.putData(zpath, new String((limitNum+1)+"").getBytes(), -1);
				logger.info("Release ftp connection by ftpIp:{}", ip);
			} catch (Exception e) {
				logger.error("FTPServiceUtil releaseConnect error.",e);
			}finally{
				lock.unlock();
			}

		}
	}
	/**
	 * 没有登记过FTP地址和最大连接数，不添加限制，有记录情况下：有的话允许数减1
	 * @param ip
	 * @return 无记录情况下和有限制情况下，返回true,已耗尽返回false
	 */
	public static synchronized boolean checkConnect(String ip){
		// The method is synchronized on the class, which is separate from lock. Example: after
		// regeditFtpService(ip, 2), calls return true, true, then false until the IP is registered
		// again.
		if(ip2serviceNum.containsKey(ip)){
			if(ip2serviceNum.get(ip)>0){
				ip2serviceNum.put(ip, ip2serviceNum.get(ip)-1);
				return true;
			}else{
				return false;
			}
			
		}
		return true;
	}
	
	/**
	 * 获取该IP允许的连接数
	 * @param ip
	 * @return 允许的连接数，未登记返回-1
	 */
	public static int getAllowConnectNum(String ip){
		// Logs the number of registered IPs at warn level on every call. The result is the
		// remaining local count, which can be 0, or -1 for an unregistered IP.
		logger.warn("ip2serviceNum:"+ip2serviceNum.size());
		if(ip2serviceNum.containsKey(ip)){
			return ip2serviceNum.get(ip);
		}
		
		return -1;
	}
}
