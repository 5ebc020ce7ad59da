/*
 * Uploads locally written data files to FTP or SFTP servers, then announces each uploaded file
 * over JMS or Kafka. Setup comes first: init parses the dispatch, FTP, Kafka and JMS
 * configuration, and prepare turns it into live clients and producers. Each batch item then moves
 * through execute, uploadTpFile, ftpUploadFile or sftpUploadFile, getMessage and sendMessage. A
 * failed upload moves on to the next server in the same group, and the indexes of failed servers
 * are kept across files in errorTpServers. doMessage only raises flags or closes producers.
 * trigger applies a pending FTP reload by swapping in a fully rebuilt server map.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessLocal2FtpEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.FileUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.MessageAccembleService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Batch unit that takes AccessLocal2FtpEntity items, pushes each described local file to a server
 * of its dispatch's FTP group, and sends a notice for it. It also handles control messages and
 * trigger callbacks, so the reload and close flags set in doMessage take effect on later trigger
 * or execute calls.
 */
public class Local2FtpUnit extends BatchUnit implements MessageHandler, Trigger{
	
	private static final long serialVersionUID = 1185218569492306144L;

	private final static AppLogger logger = AppLoggerFactory.getLogger(Local2FtpUnit.class);
	
	/**
	 * Dispatch settings keyed by dispatch name followed by service name, with no separator:
	 * dispatch "d1" of service "s1" is stored under "d1s1". doInit fills it for every dispatch of
	 * every output, not only FTP ones.
	 */
	private Map<String, DispatchEntity> dispatchConfigs;
	
	/**
	 * FTP groups per FTP service name as parsed in doInit. doPrepare builds the first ftpOperators
	 * from it, and reloadConfig does not update it.
	 */
	Map<String, List<FtpGroup>> ftpListMap;
	
	/**
	 * Upload clients per FTP service name, in the order of the configured groups. A list position
	 * is the server index that ftpIndex, the random pick and errorTpServers refer to. reloadConfig
	 * replaces the whole map at once.
	 */
	private Map<String, List<TpService>> ftpOperators;
	/**
	 * Source metadata looked up in getMessage by file source code, for CARPO messages. It is set
	 * only when doInit finds at least one FTP dispatch with a file source code and message types.
	 */
	private Map<String, MetaSourceEntity> metaSourceEntitys;
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
	/**
	 * Producers built in doPrepare from kafkaSenderConfigs and keyed by Kafka service name. They
	 * are closed together by closeKafkaProducer.
	 */
	private transient Map<String, KafkaProducer> kafkaProducers;
	
	private JmsConfig jmsConfig;
	/**
	 * JMS senders keyed by the producer service name from the JMS configuration, and used for ETL
	 * messages.
	 */
	private transient Map<String, JmsSenderService> jmsSenderMap;
	
	private MessageAccembleService messageAssembleService;
	
	/**
	 * Stays null unless statistics.info.log is true at init time. doLogStats then skips
	 * collection.
	 */
	private StatCollector statCollector = null;
	
    private boolean statistics_info_log = false;
	
	/**
	 * Written by doMessage and read in trigger. It is volatile, so a reload request becomes
	 * visible to the thread that runs trigger.
	 */
	private transient volatile boolean isReload = false;
	
	/**
	 * Optional config root from conf.rootPath. When it is set, reloadConfig reads the FTP
	 * configuration from here instead of the application directory.
	 */
	private String ROOT_PATH = null;
	
	/**
	 * Per FTP service name, the server indexes whose last upload failed. A success on an index
	 * removes it again. It lasts across files, so a server that failed earlier is skipped as a
	 * failover target until it succeeds once more.
	 */
	private Map<String, Set<Integer>> errorTpServers;
	
	/**
	 * Suffix for the remote name while a file is still uploading. The file is renamed to its final
	 * name only after its upload succeeds.
	 */
	private static String _TMP = ".tmp";
	
	/**
	 * Once doMessage sets this, execute stops before its next item. Nothing shown here resets it.
	 */
	private transient boolean isCloseFile = false;
	
	@Override
	public void init() throws AppException {
		
		doInit();
	}

	@Override
	public void prepare() throws AppException {
		
		doPrepare();
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		
        // Each item is handled on its own. An exception, including a failed cast to
        // AccessLocal2FtpEntity, is logged and the loop goes on with the next item. The method
        // always returns null.
        for (Iterator<?> it = datas.iterator(); it.hasNext();) {
        	
            try {
            	// With the close flag set, the method returns at once, and this item and all later
            	// ones in the batch are left untouched.
            	if(!isCloseFile) {
            		AccessLocal2FtpEntity local2FtpEntity = (AccessLocal2FtpEntity) it.next();
            		Map<String, String> messageInfo = uploadTpFile(local2FtpEntity);
            		sendMessage(messageInfo);
            	}else
            		return null;
            } catch (Exception e) {
                logger.error("Local2FtpUnit execute error,", e);
            }
        }        
        return null;
	}
	
	
	/**
	 * Looks up the dispatch and its server list, picks a server, and uploads through the protocol
	 * that server's group names. It records a success or failure statistic. It returns message
	 * fields only on success and null otherwise, and sendMessage ignores null.
	 */
	private Map<String, String> uploadTpFile(AccessLocal2FtpEntity local2FtpEntity) {
		
		String serviceName = local2FtpEntity.getBizCode();
		String dispatchName = local2FtpEntity.getDispatherName();
		// The key is built the same way doInit built it, as dispatch name plus service name.
		DispatchEntity dispatchE = dispatchConfigs.get(dispatchName + serviceName);
		Map<String, String> msgInfo = null;
		boolean uploadFlag = false;
		
        if (dispatchE == null) {
            logger.error("Local2FtpUnit uploadTpFile get dispatchConfig fail,serviceName={},dispatchName={}",
            		serviceName, dispatchName); 		
            return null;
        }
		
		List<TpService> serverList = ftpOperators.get(dispatchE.getFtpService());
		if (serverList == null) {
            logger.error("Local2FtpUnit get ftpConfig fail,serviceName={},dispatchName={},ftpservice={}",
            		serviceName, dispatchName, dispatchE.getFtpService()); 
            return null;
		}
		
		TpService tps = null;
		int index = local2FtpEntity.getFtpIndex();
		// A requested index is used only when it falls inside the list. For a list of 3 servers,
		// ftpIndex 1 picks server 1 and ftpIndex 5 falls through to a random pick.
		if(serverList.size() > local2FtpEntity.getFtpIndex()) {
			tps = serverList.get(index); //按指定下标选择ftp
		} else {
			//rand
			index = (int) (Math.random()*100 % serverList.size());
			tps = serverList.get(index);
		}
		
		// The cast inside each upload method relies on doPrepare and reloadConfig building an
		// FtpService exactly when isFtp() is true and an SftpService otherwise.
		if(!tps.getFtpGroup().isFtp()) { //SFTP
			uploadFlag = sftpUploadFile(local2FtpEntity, dispatchE, tps, index);
		} else { //FTP
			uploadFlag = ftpUploadFile(local2FtpEntity, dispatchE, tps, index);
		}
		if(uploadFlag) {
			doLogStats(local2FtpEntity.getBizCode(), local2FtpEntity.getDispatherName(), dispatchE.getFtpService(),
					StatusEnum.success.name(), String.valueOf(local2FtpEntity.getSliceTime()), local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize());
			// getMessage can still return null if building the message throws. In that case no
			// notification is sent, although the statistic already says success.
			msgInfo = getMessage(local2FtpEntity, tps);
		} else {
			doLogStats(local2FtpEntity.getBizCode(), local2FtpEntity.getDispatherName(), dispatchE.getFtpService(),
					StatusEnum.fail.name(), String.valueOf(local2FtpEntity.getSliceTime()), local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize());
		}
		return msgInfo;
	}
	
	/**
	 * Sends one notification per entry of the dispatch's message type array. ETL goes to the JMS
	 * sender named by the dispatch. CARPO and LOACH go to the Kafka producer named by the
	 * dispatch, on its topic, keyed by the remote full name. Other type strings are ignored. Any
	 * exception is logged together with the last message built.
	 */
	private void sendMessage(Map<String, String> message) {
		
		if(message == null)
			return;
		
		String msg = "";
		try {
			
			String serviceName = message.get("bizCode");
			String dispatchName = message.get("dispatchName");
			// The bizCode and dispatchName put into the map by getMessage rebuild the same key
			// that uploadTpFile used.
			DispatchEntity dispatchEntity = dispatchConfigs.get(dispatchName + serviceName);
			
			if(dispatchEntity.getSendMessageArray() != null && dispatchEntity.getSendMessageArray().length > 0) {
				
				for(String messageType : dispatchEntity.getSendMessageArray()) {
					
					// A type can match only one of the three checks, so each array entry produces
					// at most one send.
					if(messageType.equals("ETL")) { //JMS
						msg = messageAssembleService.getXmlMsg(message);
						logger.info("send MQ message:" + msg);
						JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
						if(jmsService != null) {
							jmsService.sendMessage(msg);
						} else {
			                logger.error("Local2FtpUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",
			                		serviceName, dispatchName);				
						}
					}
					
					if(messageType.equals("CARPO")) { //KAFKA
						// CARPO and LOACH use the same producer and topic and differ only in how
						// the message text is built.
						msg = messageAssembleService.getXmlMsg4Carpo(message);
						logger.info("send CARPO message:" + msg);
						KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
						if (kfkProducer != null) {
							kfkProducer.send(dispatchEntity.getKafkaTopic(),message.get("fullName"), msg);
						}else {
			                logger.error("Local2FtpUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
				                serviceName, dispatchName);				
						}	
					}
					
					if(messageType.equals("LOACH")) { //KAFKA
						msg = messageAssembleService.getStrMsg(message);
						logger.info("send LOACH message:" + msg);
						KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
						if (kfkProducer != null) {
							kfkProducer.send(dispatchEntity.getKafkaTopic(),message.get("fullName"), msg);

						}else {
			                logger.error("Local2FtpUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
				                serviceName, dispatchName);				
						}	
					}
				}
				
			}
			
		} catch (Exception e) {
            logger.error("Local2FtpUnit sendMessage fail,msg={}",
            		msg, e); 				
		}
	}
	
	/**
	 * Builds the flat field map that MessageAccembleService turns into XML or plain text. It
	 * returns null if any step throws, for example when the slice time cannot be parsed or when
	 * the file name has no dot while a check file is on.
	 */
	private Map<String, String> getMessage(AccessLocal2FtpEntity local2FtpEntity, TpService tps ) {
		
		try {
			String serviceName = local2FtpEntity.getBizCode();
			String dispatchName = local2FtpEntity.getDispatherName();
			DispatchEntity dispatchConfig = dispatchConfigs.get(dispatchName + serviceName);
			String fileName = local2FtpEntity.getFileName();
			// The remote full name is built from the data file name before any check-file renaming
			// below, so it always points at the data file.
			String fullName = this.getFileFullName(dispatchConfig.getFtpPath(), local2FtpEntity.getAddPath(), fileName, false);
			Map<String, String> message = new HashMap<String, String>();
			
			if(dispatchConfig.isSendCheckFile())
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + dispatchConfig.getCheckFileExtName();
			
			message.put("rowNumber", String.valueOf(local2FtpEntity.getCurrentLines()));
			message.put("fullName", fullName);
			message.put("sliceType", dispatchConfig.getSliceTimeType());
			message.put("ip", InetAddress.getLocalHost().getHostAddress());
			message.put("fileName", fileName);
			message.put("bizCode", serviceName);
			message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
			message.put("fileSize", String.valueOf(local2FtpEntity.getCurrentSize()));
			message.put("compressType", dispatchConfig.getCompressType());
			message.put("fileType", "csv");	
			message.put("fieldWrapper", dispatchConfig.getFieldWrapper() == null ? "" : dispatchConfig.getFieldWrapper());
			message.put("code", dispatchConfig.getCode() == null ? "" : dispatchConfig.getCode());
			
			String sliceTime = String.valueOf(local2FtpEntity.getSliceTime());
			// Pads the slice time on the right with zeros up to 14 digits, so a 10-digit value
			// gets four zeros before the 14-digit format parses it. Values of 14 digits or more
			// are left as they are.
			for(int i=sliceTime.length();i<14;i++) {
				sliceTime = sliceTime + "0";
			}
			// The slice time and create time formats and the source id depend on the single
			// getSendMessage value, not on the type array that sendMessage loops over. CARPO also
			// replaces fileName with the dispatch's exCounterCode.
			if(dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")) {
				message.put("fileName", dispatchConfig.getExCounterCode());
				// Parses the padded value with the 14-digit format and writes it back in the time
				// format used for CARPO and ETL.
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				// Looks the source up by file source code in the metadata map that doInit loaded.
				// A missing entry throws here, and the method returns null.
				message.put("fileSourceId", metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid()+"");
			} else if(dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")) {
				message.put("sliceTime", sliceTime);
				// For LOACH, both times stay in the 14-digit form.
				message.put("createTime", (DateTimeUtil.day14_format.get().format(new Date())));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			} else if(dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")) {
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			}
			
			message.put("dispatchName", dispatchName);
			return message;
		} catch (Exception e) {
            logger.error("Local2FtpUnit getMessage error,file={}",
            		local2FtpEntity.getFileName(), e); 				
            return null;
		}
	}
	
	/**
	 * ftp上传
	 * @param local2FtpEntity
	 * @param dispatchE
	 */
	private boolean ftpUploadFile(AccessLocal2FtpEntity local2FtpEntity, DispatchEntity dispatchE, TpService tps, int index) {
		
		// The cast is sound because uploadTpFile routes only groups with isFtp() true here, and
		// those were built as FtpService.
		FtpService ftpService = (FtpService)tps;
		String fileName = local2FtpEntity.getFileName();
		String localPath = this.getFileFullName(dispatchE.getLocalPath(), local2FtpEntity.getAddPath(), fileName, false);
		// Passing a null file name makes getFileFullName return just the remote directory, built
		// from ftpPath and addPath.
		String remotPath = this.getFileFullName(dispatchE.getFtpPath(), local2FtpEntity.getAddPath(), null, false);
		
		// A missing local file fails the upload at once, without marking the server as failed or
		// trying another.
		if(!new File(localPath).exists()) { //上传文件防护
			logger.warn("Upload ftp file fail,file not exist,localfile:{},rows:{},size:{}",
					localPath, local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize());
			return false;
		}
		long start = TimerUtil.currentTimeMillis;
		boolean uploadFlag = false;
		try {
			// The data goes up under the temporary name first. The rename after a successful
			// upload makes the final name appear only once the whole file is there.
			uploadFlag = ftpService.uploadFile(localPath, remotPath, fileName + _TMP);
		} catch (IOException e) {
            logger.error("Upload ftp file error,ftp host:{},local file:{},host",
            		ftpService.getFtpGroup().getHost(), localPath, e);
            uploadFlag = false;
		}
		// Failover: marks this index as failed for the group and retries with the lowest index not
		// yet marked. Each retry adds a new index to the set, so there are at most as many
		// attempts as servers. When all are marked, the upload fails. Example: 3 servers with {0,
		// 2} marked retries on 1.
		if (!uploadFlag) {		
			List<TpService> serverList = ftpOperators.get(dispatchE.getFtpService());
			//记录失败的ftp下标,换下一台重试
			if(!errorTpServers.containsKey(dispatchE.getFtpService()))
				errorTpServers.put(dispatchE.getFtpService(), new HashSet<Integer>());
			Set<Integer> set = errorTpServers.get(dispatchE.getFtpService());
			set.add(index);
			int otherIndex = getOtherIndex(set, serverList.size());
			
			if(otherIndex > -1) {
				TpService tpServer = serverList.get(otherIndex);
				logger.info("Try to load ftp file to other host:{},local file={}",
						tpServer.getFtpGroup().getHost(), localPath);
				return ftpUploadFile(local2FtpEntity, dispatchE, tpServer, otherIndex);
			} else {
	            logger.error("Upload ftp file error,all ftpservers upload fail,ftp host:{},local file:{},rows:{},size:{}",
	            		ftpService.getFtpGroup().getHost(), localPath, local2FtpEntity.getCurrentLines(),
	            		local2FtpEntity.getCurrentSize());
	            return false;
			}
		} else {
			// A success clears this index from the failed set, so later failures in the group can
			// fail over to it again.
			checkErrTpServers(dispatchE.getFtpService(), index);
		}
		
		// A failed rename is only logged, and the method carries on with the check file and local
		// cleanup.
		boolean renameFlag = ftpService.rename(fileName + _TMP, fileName, remotPath);
		if(!renameFlag) {
            logger.error("Rename ftp file error,file:{},ftp host:{}",
            		fileName + _TMP, ftpService.getFtpGroup().getHost());			
		}
		// TimerUtil.currentTimeMillis is read as a field at both points, and the logged cost is
		// the difference between the two readings.
		long end = TimerUtil.currentTimeMillis;
		logger.info("Upload ftp file success,ftp host:{},file:{}/{},rows:{},size:{},cost:{}",
				ftpService.getFtpGroup().getHost(), remotPath, fileName,
				local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize(), (end - start));
		
		// With a check file configured, the data upload counts as successful only if the check
		// file also uploads. If it fails, the method returns false and both local files stay in
		// place.
		if(dispatchE.isSendCheckFile()) {//上传checkfile
			String ctlFile = this.getFileFullName(dispatchE.getLocalPath(), local2FtpEntity.getAddPath(), local2FtpEntity.getCtlFileName(), false);
			// With no local check file, an empty stream is uploaded under the check-file name, so
			// the remote side still gets a check file.
			if(!new File(ctlFile).exists()) { //如果ctl文件不存在,则生成空文件上传到ftp
				ByteArrayInputStream input = new ByteArrayInputStream("".getBytes());
				String ctlremote = remotPath + "/" + local2FtpEntity.getCtlFileName();
				boolean ctlUploadFlag = ftpService.uploadFile(ctlremote, input);
				// The connection is closed right after the check-file upload, before its result is
				// looked at.
				ftpService.disconnect();
				if(!ctlUploadFlag) {
					logger.error("Upload ctlFile error,ftp host:{},local ctlFile:{}",ftpService.getFtpGroup().getHost(), ctlFile);
					return false;//ctl上传失败
				}
				logger.info("Upload ctlFile success,ftp host:{},remote ctlFile:{}", ftpService.getFtpGroup().getHost(), ctlremote);
			} else {
				boolean ctlUploadFlag = false;
				try {
					ctlUploadFlag = ftpService.uploadFile(ctlFile, remotPath, local2FtpEntity.getCtlFileName());
					ftpService.disconnect();
				} catch (IOException e) {
					logger.error("",e);
					ftpService.disconnect();
					ctlUploadFlag = false;
				}
				if(!ctlUploadFlag) {
					logger.error("Upload ctlFile error,ftp host:{},local ctlFile:{}",ftpService.getFtpGroup().getHost(), ctlFile);
					return false;//ctl上传失败
				}
			}
			
            // After a complete upload, both local files are either moved to the backup directory
            // or deleted. A failed move or delete is only logged.
            if (dispatchE.isBak()) { // 是否备份
                String bakPath = "";
                if ((dispatchE.getBakPath() == null) || "".equals(dispatchE.getBakPath())) {
                    logger.error("Ftp bak path is null,please check access output <bakPath>!");
                	// An empty or missing backup path falls back to a "bak" folder under the local
                	// path: "/in" becomes "/in/bak".
                	bakPath = dispatchE.getLocalPath() + "/bak";
                } else {
                	bakPath = dispatchE.getBakPath();
                }
                File bakDir = new File(bakPath);
                if (!bakDir.exists()) {
                	bakDir.mkdirs();
                }
                
                // Backup names drop addPath, so files from different sub-paths with the same name
                // end up at the same backup path.
                String bakCheckFile = bakPath + "/" + local2FtpEntity.getCtlFileName();
                String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
                
                if(new File(ctlFile).renameTo(new File(bakCheckFile))){
                	logger.info("Ftp check file[{}] mv to bak[{}] success...",ctlFile, bakCheckFile);
                }else{
                	logger.info("Ftp check file[{}] mv to bak[{}] fail...",ctlFile, bakCheckFile);
                }
                if(new File(localPath).renameTo(new File(bakFile))){
                	logger.info("Ftp data file[{}] mv to bak[{}] success...",localPath, bakFile);
                }else{
                	logger.info("Ftp data file[{}] mv to bak[{}] fail...",localPath, bakFile);
                }
            } else {
            	if(new File(ctlFile).delete()){
            		logger.info("Ftp check file[{}] delete success...",ctlFile);
            	}else{
            		logger.info("Ftp check file[{}] delete fail...",ctlFile);
            	}
            	if(new File(localPath).delete()){
            		logger.info("Ftp data file[{}] delete success...",localPath);
            	}else{
                	logger.info("Ftp data file[{}] delete fail...",localPath);
            	}
            } 			
		}  else {
    		// Without a check file, the connection is closed first, then only the data file is
    		// backed up or deleted.
    		ftpService.disconnect();
            if (dispatchE.isBak()) { // 是否备份
            	
                String bakPath = "";
                if ((dispatchE.getBakPath() == null) || "".equals(dispatchE.getBakPath())) {
                    logger.error("Ftp bak path is null,please check access output <bakPath>!");
                	bakPath = dispatchE.getLocalPath() + "/bak";
                } else {
                	bakPath = dispatchE.getBakPath();
                }
                File bakDir = new File(bakPath);
                if (!bakDir.exists()) {
                	bakDir.mkdirs();
                }
                
                String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
                
                if(new File(localPath).renameTo(new File(bakFile))){
                	logger.info("Ftp file[{}] mv to bak[{}] success...",localPath, bakFile);
                }else{
                	logger.info("Ftp file[{}] mv to bak[{}] fail...",localPath, bakFile);
                } 
    		} else {
            	if(new File(localPath).delete()){
            		logger.info("Ftp file[{}] delete success...",localPath);
            	}else{
                	logger.info("Ftp file[{}] delete fail...",localPath);
            	}
    		}
    		
    	}
		return true;
	}
	
	/**
	 * sftp上传
	 * @param local2FtpEntity
	 * @param dispatchE
	 */
	private boolean sftpUploadFile(AccessLocal2FtpEntity local2FtpEntity, DispatchEntity dispatchE, TpService tps, int index) {
		// The cast is sound because uploadTpFile routes only groups with isFtp() false here, and
		// those were built as SftpService.
		SftpService sftpService = (SftpService)tps;
		String fileName = local2FtpEntity.getFileName();
		String localPath = this.getFileFullName(dispatchE.getLocalPath(), local2FtpEntity.getAddPath(), fileName, false);
		String remotPath = this.getFileFullName(dispatchE.getFtpPath(), local2FtpEntity.getAddPath(), null, false);
		
		// Creates the remote directory when it cannot be entered, so the upload has a target.
		// makeDir's result is not checked.
		if(!sftpService.changeDir(remotPath)) { //创建文件夹
				sftpService.makeDir(remotPath);
		}
		long start = TimerUtil.currentTimeMillis;
		// The argument order here is remote directory, local file, remote name, which differs from
		// the FTP client's uploadFile.
		boolean uploadFlag = sftpService.uploadFile(remotPath, localPath, fileName + _TMP);
		// Same failover as the FTP path: mark this index, retry on the lowest unmarked one, and
		// give up once all are marked.
		if (!uploadFlag) {
			List<TpService> serverList = ftpOperators.get(dispatchE.getFtpService());
			//记录失败的sftp下标,换下一台重试
			if(!errorTpServers.containsKey(dispatchE.getFtpService()))
				errorTpServers.put(dispatchE.getFtpService(), new HashSet<Integer>());
			Set<Integer> set = errorTpServers.get(dispatchE.getFtpService());
			set.add(index);
			int otherIndex = getOtherIndex(set, serverList.size());
			
			if(otherIndex > -1) {
				TpService tpServer = serverList.get(otherIndex);
				logger.info("Try to load sftp file to other host:{},local file={}",
						tpServer.getFtpGroup().getHost(), localPath);
				return sftpUploadFile(local2FtpEntity, dispatchE, tpServer, otherIndex);
			} else {
	            logger.error("Upload sftp file error,all sftpservers upload fail,sftp host:{},local file:{},rows:{},size:{}",
	            		sftpService.getFtpGroup().getHost(), localPath, local2FtpEntity.getCurrentLines(),
	            		local2FtpEntity.getCurrentSize());
	            return false;
			}
		} else {
			checkErrTpServers(dispatchE.getFtpService(), index);
		}
		
		// renameFile takes bare names, so the working directory is set to the upload directory
		// again before the rename.
		sftpService.changeDir(remotPath);
		boolean renameFlag = sftpService.renameFile(fileName + _TMP, fileName);
		if(!renameFlag) {
            logger.error("Rename sftp file error,file:{},sftp host:{}",
            		fileName + _TMP, sftpService.getFtpGroup().getHost());			
		}
		long end = TimerUtil.currentTimeMillis;
		logger.info("Upload sftp file success,sftp host:{},file:{}/{},rows:{},size:{},cost:{}",
				sftpService.getFtpGroup().getHost(), remotPath, fileName,
				local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize(), (end - start));
		
		if(dispatchE.isSendCheckFile()) {//上传checkfile
			String ctlFile = this.getFileFullName(dispatchE.getLocalPath(), local2FtpEntity.getAddPath(), local2FtpEntity.getCtlFileName(), false);
			String ctlremote = remotPath + "/" + local2FtpEntity.getCtlFileName();
			// The check file is uploaded from its local path as it is, with no empty-file fallback
			// as in the FTP path. A failure makes the whole call return false after the data file
			// is already renamed remotely.
			boolean ctlUploadFlag = sftpService.uploadFile(remotPath, ctlFile, local2FtpEntity.getCtlFileName());
			sftpService.disconnect();
			if(!ctlUploadFlag) {
				logger.error("Upload ctlFile error,sftp host:{},local ctlFile:{}",sftpService.getFtpGroup().getHost(), ctlFile);
				return false;//ctl上传失败
			}
			logger.info("Upload ctlFile success,sftp host:{},remote ctlFile:{}", sftpService.getFtpGroup().getHost(), ctlremote);
            
            if (dispatchE.isBak()) { // 是否备份
                String bakPath = "";
                if ((dispatchE.getBakPath() == null) || "".equals(dispatchE.getBakPath())) {
                    logger.error("Sftp bak path is null,please check access output <bakPath>!");
                	// Same fallback as FTP: the backup directory defaults to "<localPath>/bak" and
                	// is created when it is missing.
                	bakPath = dispatchE.getLocalPath() + "/bak";
                } else {
                	bakPath = dispatchE.getBakPath();
                }
                File bakDir = new File(bakPath);
                if (!bakDir.exists()) {
                	bakDir.mkdirs();
                }
                
                String bakCheckFile = bakPath + "/" + local2FtpEntity.getCtlFileName();
                String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
                
                if(new File(ctlFile).renameTo(new File(bakCheckFile))){
                	logger.info("Sftp check file[{}] mv to bak[{}] success...",ctlFile, bakCheckFile);
                }else{
                	logger.info("Sftp check file[{}] mv to bak[{}] fail...",ctlFile, bakCheckFile);
                }
                if(new File(localPath).renameTo(new File(bakFile))){
                	logger.info("Sftp data file[{}] mv to bak[{}] success...",localPath, bakFile);
                }else{
                	logger.info("Sftp data file[{}] mv to bak[{}] fail...",localPath, bakFile);
                }
            } else {
            	if(new File(ctlFile).delete()){
            		logger.info("Sftp check file[{}] delete success...",ctlFile);
            	}else{
            		logger.info("Sftp check file[{}] delete fail...",ctlFile);
            	}
            	if(new File(localPath).delete()){
            		logger.info("Sftp data file[{}] delete success...",localPath);
            	}else{
                	logger.info("Sftp data file[{}] delete fail...",localPath);
            	}
            }            
		} else {
    		// Without a check file, the session is closed and only the data file is moved to
    		// backup or deleted.
    		sftpService.disconnect();
            if (dispatchE.isBak()) { // 是否备份
            	
                String bakPath = "";
                if ((dispatchE.getBakPath() == null) || "".equals(dispatchE.getBakPath())) {
                    logger.error("Sftp bak path is null,please check access output <bakPath>!");
                	bakPath = dispatchE.getLocalPath() + "/bak";
                } else {
                	bakPath = dispatchE.getBakPath();
                }
                File bakDir = new File(bakPath);
                if (!bakDir.exists()) {
                	bakDir.mkdirs();
                }
                
                String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
                
                if(new File(localPath).renameTo(new File(bakFile))){
                	logger.info("Sftp file[{}] mv to bak[{}] success...",localPath, bakFile);
                }else{
                	logger.info("Sftp file[{}] mv to bak[{}] fail...",localPath, bakFile);
                } 
    		} else {
            	if(new File(localPath).delete()){
            		logger.info("Sftp file[{}] delete success...",localPath);
            	}else{
                	logger.info("Sftp file[{}] delete fail...",localPath);
            	}
    		}
    		
    	}
			
		return true;
	}
	
	/**
	 * Called after each successful upload to put its server back among the failover targets for
	 * the group.
	 */
	private void checkErrTpServers(String ftpService, int index) {
		if(errorTpServers.containsKey(ftpService)) {
			Set<Integer> set = errorTpServers.get(ftpService);
			if(set.contains(index)) {
				set.remove(index);
			}
		}
	}
	
	/**
	 * Returns the lowest index in 0..size-1 that is not marked failed, or -1 when the set holds as
	 * many entries as there are servers. Example: size 4 with {0, 1} gives 2.
	 */
	private int getOtherIndex(Set<Integer> set, int size) {
		
		if(set.size() == size) {
			return -1;
		}
		for(int i=0;i<size;i++) {
			if(!set.contains(i)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void trigger(UnitNode unitNode) throws AppException {

	    // The flag is cleared after reloadConfig returns, even when the reload only logged an
	    // error, so a failed reload is not tried again until another reload message comes.
	    if(isReload) {
	    	reloadConfig();
		    isReload = false;
	    }
	}
	
	/**
	 * Rebuilds the upload clients from a fresh read of the FTP configuration. The new map is
	 * assigned only after every group is built, so on any exception the previous ftpOperators
	 * stays in use.
	 */
	private void reloadConfig(){
        logger.info("Local2FtpUnit reload ftp config start...");
		try {
            String rootPath  = FileUtil.getAppDirectory();
            // A configured conf.rootPath takes precedence over the application directory.
            if (ROOT_PATH != null ) rootPath = ROOT_PATH;
		   Map<String, List<FtpGroup>> ftpGroupMap = FtpConfigParser.convert(FtpConfigParser.reloadConfig(rootPath));
		  Map<String, List<TpService>> tmp = new HashMap<String, List<TpService>>();
		  for (String ftpKey : ftpGroupMap.keySet()) {
             List<TpService> tpServiceList = new ArrayList<TpService>();
             List<FtpGroup> ftpList = ftpGroupMap.get(ftpKey);
             for (FtpGroup ftpGroup : ftpList) {
                 if (ftpGroup.isFtp())
                     tpServiceList.add(new FtpService(ftpGroup));
                 else {
                     tpServiceList.add(new SftpService(ftpGroup));
                 }
                 logger.info("Local2FtpUnit reload ftpGroup={}",ftpGroup.toString());
             }
             tmp.put(ftpKey, tpServiceList);
         }
		  ftpOperators = tmp;
	      logger.info("Local2FtpUnit reload ftp config success...");
		}catch (Exception e) {
		    logger.error("Local2FtpUnit reload ftp config error,", e);
        }
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Only an exact topic and message pair, compared without case, acts. A reload request is
		// only flagged here and done on the next trigger.
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && "reload:ftp".equalsIgnoreCase(message.getMessage())) {
			isReload = true;
		}
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close:kafka".equalsIgnoreCase(message.getMessage())) {
			// Closes the producers but keeps them in the map, so later CARPO or LOACH sends still
			// look up the closed instances.
			closeKafkaProducer();
		}
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close".equalsIgnoreCase(message.getMessage())) {
			// Stops execute from processing further items.
			isCloseFile = true;
		}
	}
	
	/**
	 * One exception from close() ends the loop and is logged, and producers after it in the map
	 * are not closed.
	 */
	private void closeKafkaProducer(){
		try {
			if(kafkaProducers != null && kafkaProducers.size()> 0){
				for(KafkaProducer producer : kafkaProducers.values()) {
					producer.close();
				}
			}
			logger.info("Local2FtpUnit close kafka success!");
		} catch (Exception e) {
			logger.error("Local2FtpUnit close kafka error,",e);
		}
	}
	
    /**
     * Joins the parts with "/": root "/data", addPath "a" and file "f.csv" give "/data/a/f.csv",
     * and a null or empty addPath or file name is left out. The ".tmp" suffix is added only when
     * isTmpFile is true and a file name is present.
     */
    private String getFileFullName(String rootPath, String addPath, String fileName, boolean isTmpFile) {
        StringBuilder sb = Constants.getLocalStringBuilder();
        sb.append(rootPath);
        if ((addPath != null) && !"".equals(addPath)) {
            sb.append("/").append(addPath);
        }
        if ((fileName != null) && !"".equals(fileName)) {
            sb.append("/").append(fileName);
            if (isTmpFile) {
                sb.append(_TMP);
            }
        }
        String result = sb.toString();
        return result;
    }
    
	/**
	 * Reads configuration only and creates no connections. Any failure while reading the FTP,
	 * global or Kafka settings becomes an AppException. It must run before doPrepare, which uses
	 * ftpListMap, kafkaSenderConfigs and jmsConfig.
	 */
	public void doInit() throws AppException {
		
		logger.info("Local2FtpUnit init start.");
		kafkaSenderConfigs = new HashMap<String, KafkaSenderConfig>();
		Map<String,KafkaSenderConfig> kfkSenders = null;
		try {
			ftpListMap = FtpConfigParser.convert(FtpConfigParser.getConfig());
			if (GlobalConfig.getConfigByKey("conf.rootPath") != null && !"".equals(GlobalConfig.getConfigByKey("conf.rootPath"))) {
			    ROOT_PATH = GlobalConfig.getConfigByKey("conf.rootPath");
			}
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
			kfkSenders = KafkaSenderConfigParser.getConfig();
		} catch (Exception e) {
		    
			throw new AppException("Local2FtpUnit init error,", e);
		}
		
		List<OutputEntity> outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
		
		dispatchConfigs = new HashMap<String, DispatchEntity>();
		
        Set<String> set = new HashSet<String>(); 
        
		for(OutputEntity outputEntity : outputConfigs) {
			String serviceName = outputEntity.getServiceName();
			// Every dispatch gets a key, but file source codes and Kafka sender configs are
			// collected only for dispatches of type "ftp".
			for(DispatchEntity dispatchEntity : outputEntity.getDispatchs()) {
				String dispatchName = dispatchEntity.getDispatchName();
				String key = dispatchName + serviceName;
				dispatchConfigs.put(key, dispatchEntity);
				if("ftp".equals(dispatchEntity.getDispatchType())) {
					String[] msgArrayCodes = dispatchEntity.getSendMessageArray();
				    // A file source code is gathered only when the dispatch also has at least one
				    // message type. These codes drive the single metadata query below.
				    if(dispatchEntity.getFileSourceCode() != null && msgArrayCodes != null && msgArrayCodes.length > 0) {
				    	set.add(dispatchEntity.getFileSourceCode());
				    }
					String kafkaService = dispatchEntity.getKafkaService();
					// A Kafka service name with no matching sender config is skipped, so no
					// producer exists for it and its Kafka sends are only logged as errors.
					if(kfkSenders.containsKey(kafkaService))
						kafkaSenderConfigs.put(kafkaService, kfkSenders.get(kafkaService));
				} 
			}
		}
		
		if(set.size() > 0)
			metaSourceEntitys = MetaDataResource.getMetaService().getSourceInfo4Access(set);

		
		// Loaded after the access configuration, from a fixed path under the config directory.
		// doPrepare builds the JMS senders from it.
		jmsConfig = new JmsConfigParser().getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
		
		logger.info("Local2FtpUnit init end.");
	}
	
	/**
	 * Creates the runtime objects: JMS senders, Kafka producers, the empty failed-index map and
	 * the first FTP client lists. These fields are transient or reset here, so they are rebuilt on
	 * each prepare rather than carried over from init.
	 */
	public void doPrepare() {
		
		logger.info("Local2FtpUnit prepare start.");
		jmsSenderMap = new HashMap<String, JmsSenderService>();
		kafkaProducers = new HashMap<String, KafkaProducer>();
		errorTpServers = new HashMap<String, Set<Integer>>();
		messageAssembleService = new MessageAccembleService();
		ftpOperators = new HashMap<String, List<TpService>>();
		
		// A missing or empty producer list just leaves jmsSenderMap empty, and ETL sends are then
		// logged as errors.
		if(jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0)
			for(MqThemeEntity config : jmsConfig.getProducerList()) {
				
				JmsSenderService service = new JmsSenderServiceImpl(config);
				jmsSenderMap.put(config.getServiceName(), service);
			}
		for(String serviceName : kafkaSenderConfigs.keySet()) {
			KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
			kafkaProducers.put(serviceName, service);
		}
		
        if(statistics_info_log) {
        	statCollector = StatCollector.get();
        }
        
		// Same construction as reloadConfig, but from the groups parsed in doInit.
		for (String ftpKey : ftpListMap.keySet()) {
            List<TpService> tpServiceList = new ArrayList<TpService>();
            List<FtpGroup> ftpList = ftpListMap.get(ftpKey);
            for (FtpGroup ftpGroup : ftpList) {
                if (ftpGroup.isFtp())
                    tpServiceList.add(new FtpService(ftpGroup));
                else {
                    tpServiceList.add(new SftpService(ftpGroup));
                }
            }
            ftpOperators.put(ftpKey, tpServiceList);
        }
		
		logger.info("Local2FtpUnit prepare end.");
	}
	
    /**
     * Builds one output statistic for a file upload attempt, with module canal, media ftp and
     * action output.
     */
    private void doLogStats(String serviceName, String dispatchName, String ftpService, 
    		String status, String sliceTimeStr, Long rows, Long size) 
    {
    	LogStatsEntity logStats = new LogStatsEntity();
        logStats.setModule(ModuleEnum.canal.name());
        logStats.setService(serviceName);
        logStats.setSubservice(dispatchName);
        logStats.setZone(ftpService);
        logStats.setMedia(MediaEnum.ftp.name());
        logStats.setAction(ActionEnum.output.name());
        logStats.setStatus(status);
        logStats.setSlicetime(sliceTimeStr);
        logStats.putDimVal(IndexEnum.rows.name(), rows);
        logStats.putDimVal(IndexEnum.sizebytes.name(), size);
        // The megabyte index gets the same raw byte count as sizebytes.
        logStats.putDimVal(IndexEnum.sizeMB.name(), size);
        // 仅在开启统计时采集
        if (statCollector != null) {
            statCollector.collect(logStats);
        }
    }
}
