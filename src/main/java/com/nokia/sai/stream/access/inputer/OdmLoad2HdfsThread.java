/*
 * Runs the ODM export loop. For each configured ODM, it runs the ODM's SQL against the database,
 * writes the key/value rows to a csv named after the ODM oid under odm/ on HDFS, and sends a JMS
 * summary listing the ODMs written. run does one startup load, then every 5 s answers a pending
 * request and checks whether a scheduled reload is due, by timer when odmLoadTimer is set and
 * otherwise by fixed period. doMessage is called by the message service on another thread: a
 * reload message exports at once on that thread, while a request only sets msgFlag for the loop.
 * msg keeps the startup summary so requests can be answered without another export.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.service.NormalDBOperator;
import com.nokia.sai.stream.access.util.AccessTimer;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaOdmEntity;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

@SuppressWarnings("deprecation")
public class OdmLoad2HdfsThread implements Runnable, MessageHandler {
	private static final AppLogger logger = AppLoggerFactory.getLogger(OdmLoad2HdfsThread.class);
	private static String HDFSPATH = "odm/";
	private static String CSV_TMP = ".csv.tmp";
	private static String CSV = ".csv";
	/**
	 * Rows end with CRLF.
	 */
	private static String LINE_SPLITE = "\r\n";
	/**
	 * Writer buffer size in chars: 1024*1024*2 = 2,097,152.
	 */
	private static int BUFFER = 1024 * 1024 * 2;
	private static String FIELD_SEPERATOR = "|";
	
	private Long dimUpdatePeriod = 24*60*60*1000L; //reload interval is 24 hours
	/**
	 * Start of the current reload period in ms. periodUpdate moves it forward, and periodReload
	 * resets it each time it fires.
	 */
	private long odmStartTime;
	private HdfsConfig hdfsConfig;
	private Map<String, DatasourceOdmEntity> odmMap;
	private MqThemeEntity jmsSenderConfig;
	private String hdfsService;
	private Long cycleTime = 5000L;//每5s重新取触发一次load和reload的判断
	private String odmLoadTimer;
	private boolean firstLoadFlag;
	private boolean timerFlag;
	/**
	 * timerType and current are set by timerUpdate and advanced by AccessTimer.getNext. current is
	 * compared with TimerUtil.currentTimeFormatLong.
	 */
	private String timerType;
	private long current;
	private volatile String msg = "";
	/**
	 * Set by doMessage on the message-service thread and read and cleared by the loop thread,
	 * hence volatile.
	 */
	private volatile boolean msgFlag = false;
	
	/**
	 * Created on first send and dropped after any send failure.
	 */
	private JmsSenderService service;
	
	public OdmLoad2HdfsThread(String hdfsService,HdfsConfig hdfsConfig,MqThemeEntity jmsSenderConfig,Map<String, DatasourceOdmEntity> odmMap,Long dimUpdatePeriod,String odmLoadTimer,boolean firstLoadFlag) {
		this.hdfsService = hdfsService;
		this.hdfsConfig = hdfsConfig;
		this.jmsSenderConfig = jmsSenderConfig;
		this.odmMap = odmMap;
		this.dimUpdatePeriod = dimUpdatePeriod;
		// The period is counted from construction; load() aligns it through updateTime before the
		// first export.
		odmStartTime = TimerUtil.currentTimeMillis;
		this.odmLoadTimer = odmLoadTimer;
		this.firstLoadFlag = firstLoadFlag;
		if(odmLoadTimer == null || "".equals(odmLoadTimer)) {
			timerFlag = false;
		}else {
			timerFlag = true;
		}
	}
	
	public void doMessage(MessageEntity message) throws AppException {
		// Both branches skip work while DB_STATUS is negative. A reload message exports
		// immediately on the caller's thread rather than the loader thread.
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && message.getMessage().startsWith("odm.reload:hdfs")) {//topic是stream.config.reload,消息是odm.reload:需重新加载
			if(StaticGlobalControl.DB_STATUS >= 0) {
				dealMessage(message);
			}
		}
		// A request only raises the flag; the loop replies on its next 5 s tick.
		if("odm.config.load".equalsIgnoreCase(message.getTopicName()) && message.getMessage().startsWith("odm.request")) {//topic是odm.config.load,消息是odm.request
			if(StaticGlobalControl.DB_STATUS >= 0) {
				logger.info("OdmLoad2HdfsThread get msg={}",message.getMessage());
				msgFlag = true;
			}
		}
	}

	public void run() {
		load();
		while (true) {
			try {
				// The sleep comes first, so a request waits up to 5 s before it is answered.
				Thread.sleep(cycleTime);
				// If the startup load failed and left msg empty, this tick only exports and stores
				// the summary. msgFlag stays set, so the next tick sends it.
				if(msgFlag) {
					if(!"".equals(msg)) {
						sendMessage(msg);
						msgFlag = false;
					}else {
						msg = loadDB2Hdfs(odmMap,firstLoadFlag,false);
					}
				}
				reload();
			} catch (Exception e) {
				logger.error("OdmLoad2HdfsThread run error,",e);
			}
		}
	}
	
	private void load() {
		try {
			// Aligns the schedule before the first export. In timer mode, current moves past now
			// if it is already due; in period mode, odmStartTime moves ahead by whole elapsed
			// periods.
			updateTime();
			msg = loadDB2Hdfs(odmMap,firstLoadFlag,false);
		} catch (Exception e) {
			logger.error("OdmLoad2HdfsThread load odm error,",e);
		}
	}
	
	private void reload() throws Exception {
		if(timerFlag) {
			timerReload();
		}else {
			periodReload();
		}
	}

	private void timerReload() throws Exception {
		// Fires once the formatted current time reaches current. The next time is computed even
		// after a failure, so a failing export is not retried every 5 s.
		if (TimerUtil.currentTimeFormatLong >= current ) {
			try {
				sendMessage(loadDB2Hdfs(odmMap,true,true));
				current = AccessTimer.getNext(current, timerType);
			} catch (Exception e) {
				logger.error("OdmLoad2HdfsThread timerReload odm error,",e);
				current = AccessTimer.getNext(current, timerType);
			}
		}
	}
	
	private void periodReload() {
		// With a period of 86,400,000 ms, this fires once a day has passed since odmStartTime.
		// odmStartTime is reset before exporting, so a failing export waits a full period. A zero
		// or negative period disables it, and a negative DB_STATUS postpones it.
		if(dimUpdatePeriod > 0 && (TimerUtil.currentTimeMillis - odmStartTime >= dimUpdatePeriod) && StaticGlobalControl.DB_STATUS >= 0) {
			odmStartTime = TimerUtil.currentTimeMillis;
			try {
				sendMessage(loadDB2Hdfs(odmMap,true,true));
			} catch (Exception e) {
				logger.error("OdmLoad2HdfsThread periodReload odm error,",e);
			}
		}
	}

	/**
	 * Builds the summary while exporting. It starts with odm.config.load, or
	 * odm.config.load.reload when isReload is true, then ":"hdfsService":"isLoad2Local, then
	 * ",name" for each ODM written or already present. For example, a reload of ODM a on service
	 * hs1 gives odm.config.load.reload:hs1:true,a.
	 */
	private String loadDB2Hdfs(Map<String, DatasourceOdmEntity> odmsMap,boolean isLoad2Local,boolean isReload) throws AppException, IOException {
		
		StringBuilder sb = Constants.getLocalStringBuilder();
		if(isReload) {
			sb.append("odm.config.load").append(".reload").append(":").append(hdfsService).append(":").append(isLoad2Local);
		}else {
			sb.append("odm.config.load").append(":").append(hdfsService).append(":").append(isLoad2Local);
		}
		String fileName;
		HdfsOperator hdfsOperator = new HdfsOperator(hdfsConfig);
		Path path = new Path(HDFSPATH);
		Writer writer = null;
		if (!hdfsOperator.existsDir(path)) {
			hdfsOperator.mkdirs(HDFSPATH);
		}
		NormalDBOperator normalDBOperator = new NormalDBOperator();
		List<MetaOdmEntity> listData = null;
		DatasourceOdmEntity odm;
		// The listing is used only for logging.
		List<String> files = hdfsOperator.listFile(HDFSPATH);
		for(String f:files){
			logger.info("OdmLoad2HdfsThread list hdfs files,file="+f);
		}
		for(String name : odmsMap.keySet()) {
			odm=odmsMap.get(name);
			// When true, data goes to oid.csv.tmp and is renamed over oid.csv, so the old csv is
			// replaced only after the new one is fully written. When false, data is written
			// straight to oid.csv.
			if (isLoad2Local) {
				fileName = HDFSPATH + odm.getOid() + CSV_TMP;
			}else {
				fileName = HDFSPATH + odm.getOid() + CSV;
			}
			logger.info("OdmLoad2HdfsThread hdfs file="+fileName);
			path = new Path(fileName);
			// In keep-existing mode, an existing csv counts as loaded and is listed in the summary
			// without running SQL.
			if(!isLoad2Local && hdfsOperator.existsDir(path)) {
				logger.info("OdmLoad2HdfsThread hdfs file is exists,file="+fileName);
				sb.append(",").append(name);
				continue;
			}
			logger.info("OdmLoad2HdfsThread start to excute sql,odmname="+name);
			try {
				listData = normalDBOperator.getOdmEntity(odm.getOdmSql());
				
				writer = getHdfsWriter(hdfsOperator,fileName);
				logger.info("OdmLoad2HdfsThread load data to hdfs start,file="+hdfsOperator.getRootDir()+fileName);
				for (MetaOdmEntity metaOdmEntity : listData) {
					// Each row becomes key|value followed by CRLF; key 10 and value abc give
					// "10|abc\r\n".
					writer.write(metaOdmEntity.getKey() + FIELD_SEPERATOR + metaOdmEntity.getValue() + LINE_SPLITE);
				}
				writer.flush();
				writer.close();
				if(isLoad2Local) {
					String renameFile = HDFSPATH + odm.getOid() + CSV;
					Path filePath = new Path(renameFile);
					// The old csv is removed first so the rename can take its name. A failed
					// delete is only logged, and the rename result below decides the outcome.
					if (hdfsOperator.existsDir(filePath)) {
						boolean isDelete = hdfsOperator.delete(filePath);
						if(!isDelete) {
							logger.error("OdmLoad2HdfsThread delete hdfs file fail,file="+hdfsOperator.getRootDir()+renameFile);
						}
					}
					boolean renameFlag = hdfsOperator.rename(fileName, renameFile);
					if (renameFlag) {
						logger.info("OdmLoad2HdfsThread load data to hdfs end,file="+hdfsOperator.getRootDir()+renameFile);
					}else {
						logger.error("OdmLoad2HdfsThread load data to hdfs rename fail,file="+hdfsOperator.getRootDir()+fileName);
						// A failed rename leaves this ODM out of the summary.
						continue;
					}
				}else {
					logger.info("OdmLoad2HdfsThread load data to hdfs end,file="+hdfsOperator.getRootDir()+fileName);
				}
				sb.append(",").append(name);
			} catch (Exception e) {
				logger.error("OdmLoad2HdfsThread get writer error,odmname="+name+",load to hdfs fail!",e);
			}finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
		System.err.println("message=" + sb.toString());
		return sb.toString();
	}
	
	/**
	 * Synchronized because both the loader thread and the message-service thread (through
	 * dealMessage) send. Failures are logged, never thrown, and the sender is cleared so the next
	 * call builds a new one.
	 */
	private synchronized void sendMessage(String msg) {
		try {
			if(service == null) {
				service = new JmsSenderServiceImpl(jmsSenderConfig);
			}
			service.sendMessage(msg);
			logger.info("OdmLoad2HdfsThread sendMessage msg={}",msg);
		} catch (Exception e) {
			service = null;
			logger.error("OdmLoad2HdfsThread sendMessage error,msg={}",msg,e);
		}
	}

	public void dealMessage(MessageEntity message) throws AppException {
		try {
			//消息按","分割,第一段之后为需重新加载的odm名
			String[] odmnames = StringUtil.split(message.getMessage(), ",");
			// Names after the first comma are matched against the configured ODMs and unknown
			// names are ignored. For example, "odm.reload:hdfs,a,zz" reloads only a when zz is not
			// configured.
			Map<String, DatasourceOdmEntity> odmsMap = new HashMap<String, DatasourceOdmEntity>();
			if(odmnames.length > 1) {//只重新加载消息中列出的odm
				for(int i = 1; i < odmnames.length; i++) {
					for(String name : odmMap.keySet()) {
						if(odmnames[i].equals(name)) {
							odmsMap.put(name, odmMap.get(name));
						}
					}
				}
			}else {//消息中未列出odm,表示所有odm均需重新加载
				odmsMap = odmMap;
			}
			// isReload is false here, so the summary uses the plain odm.config.load prefix.
			sendMessage(loadDB2Hdfs(odmsMap,true,false));//重加载只需加载到本地
		} catch (IOException e) {
			logger.error("OdmLoad2HdfsThread reload odm error,",e);
		}
		
	}
	
	/**
	 * Wraps the HDFS output stream in a 2 MiB buffered writer that uses the platform default
	 * charset. Closing the writer closes the stream.
	 */
	private Writer getHdfsWriter(HdfsOperator hdfsOperator,String fileName) throws AppException {
		Writer writer;
		FSDataOutputStream dos = (FSDataOutputStream) hdfsOperator.getOutputStream(fileName);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(dos), BUFFER);
		writer = bw;
		return writer;
	}
	
	public void updateTime() throws Exception {
		if(timerFlag) {
			timerUpdate();
		}else {
			periodUpdate();
		}
	}
	
	public void periodUpdate() {
		try {
			if(dimUpdatePeriod > 0) {
				// With a period of 86,400,000 ms and 2.5 days elapsed, x = 2, so odmStartTime
				// moves ahead 172,800,000 ms and the next reload falls half a day later.
				int x = (int)((System.currentTimeMillis() - odmStartTime)/dimUpdatePeriod);
				if(x > 0) {
					odmStartTime += x*dimUpdatePeriod;
				}
				logger.info("OdmLoad2HdfsThread update reloadtime to "+new Date(odmStartTime).toString());
			}
		} catch (Exception e) {
			logger.error("OdmLoad2HdfsThread periodUpdate reloadtime  error",e);
		}
	}

	public void timerUpdate() throws Exception {
		try {
			// If the timer string cannot be parsed, the fixed type and timer values in the catch
			// block are used instead and the error is logged.
			timerType = AccessTimer.getType(odmLoadTimer);
			current = AccessTimer.getCurrent(odmLoadTimer, timerType);
			logger.info("OdmLoad2HdfsThread update current="+current);
		} catch (Exception e) {
			timerType = "D";
			odmLoadTimer = "000000";
			current = AccessTimer.getCurrent(odmLoadTimer, timerType);
			logger.info("OdmLoad2HdfsThread update current="+current);
			logger.error("OdmLoad2HdfsThread timerUpdate error,",e);
		}
		// A time that has already passed is moved to the next one, so startup does not trigger an
		// immediate timed reload.
		if (TimerUtil.currentTimeFormatLong >= current ) {
			current = AccessTimer.getNext(current, timerType);
		}
	}
}
