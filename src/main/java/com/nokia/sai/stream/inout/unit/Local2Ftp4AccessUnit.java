/*
 * Uploads local files described by AccessLocal2FtpEntity records to FTP or SFTP servers, then
 * announces each delivered file with a message over JMS or Kafka. init reads the dispatch, FTP,
 * JMS and Kafka configuration and the file source metadata. prepare turns them into server
 * clients, JMS senders and Kafka producers, so it must run after init and before execute. execute
 * groups records by FTP service and server index, uploads each through ftpUploadFile or
 * sftpUploadFile, builds a message per success with getMessage and passes each group's list to
 * sendMessage, while failed uploads go to errorUpload, which can block until a server answers.
 * doMessage sets the flags that trigger, execute and errorUpload read to reload server
 * configuration or stop uploading, and can close the Kafka producers.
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
 * Batch unit that also receives control messages and trigger calls; the isReload and isCloseFile
 * flags set in doMessage are what tie those callbacks to the upload path.
 */
public class Local2Ftp4AccessUnit extends BatchUnit implements MessageHandler, Trigger {
	private static final long serialVersionUID = 4739351670214436434L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Local2Ftp4AccessUnit.class);
	/**
	 * Output entries of the access configuration, each with a service name and its dispatch list;
	 * init, prepare and reloadConfig all walk this list.
	 */
	private List<OutputEntity> outputConfigs;
	/**
	 * FTP groups per FTP service name as read in init; prepare builds one client per group from
	 * it.
	 */
	private Map<String, List<FtpGroup>> ftpListMap;
	/**
	 * Client list per FTP service name. A record's ftpIndex is a position in one of these lists;
	 * reloadConfig replaces the whole map at once.
	 */
	private Map<String, List<TpService>> ftpOperators;
	/**
	 * Keyed by dispatch name followed directly by service name, e.g. dispatch "d1" of service "s1"
	 * gives "d1s1". Records look entries up with dispatcher name plus biz code, so a record's biz
	 * code must equal its output's service name.
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs = new HashMap<String, DispatchEntity>();
	/**
	 * File source metadata keyed by file source code. It stays null when no "ftp" dispatch has a
	 * source code, and only CARPO messages in getMessage read it.
	 */
	private Map<String, MetaSourceEntity> metaSourceEntitys;
	/**
	 * Kafka sender settings keyed by service name; prepare creates one producer per entry.
	 */
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
	private JmsConfig jmsConfig;

	/**
	 * Transient, so these senders are not serialized with the unit and exist only after prepare
	 * has run.
	 */
	private transient Map<String, JmsSenderService> jmsSenderMap;
	private transient Map<String, KafkaProducer> kafkaProducers;

	private MessageAccembleService messageAssembleService;
	private StatCollector statCollector = null;
	/**
	 * Boolean.valueOf makes this true only for the text "true" in any case; any other value leaves
	 * statistics off.
	 */
	private boolean statistics_info_log = false;
	/**
	 * Volatile so that a write made in doMessage is seen by the thread that later reads it in
	 * trigger or errorUpload.
	 */
	private transient volatile boolean isReload = false;
	/**
	 * Directory reloadConfig reads FTP configuration from; null means FileUtil.getAppDirectory()
	 * is used instead.
	 */
	private String ROOT_PATH = null;

	/**
	 * Names of local files waiting to be resent while errorUpload waits for a server. It is
	 * created in prepare, outlives single calls and loses a name only when that file is resent.
	 */
	private List<String> removeList;
	/**
	 * Appended to the remote name while the transfer runs; both upload methods then rename the
	 * remote file to its final name.
	 */
	private static String _TMP = ".tmp";
	/**
	 * Set by a "close" message and never cleared here, so after it every execute call stops at its
	 * first record.
	 */
	private transient boolean isCloseFile = false;
	/**
	 * Set while errorUpload retries a file on another server, so a failed retry does not start
	 * another failover.
	 */
	private transient boolean inFailover = false;

	/**
	 * Reads all configuration and wraps any failure in AppException. prepare builds its objects
	 * from the fields set here.
	 */
	@Override
	public void init() throws AppException {
		try {
			logger.info("Local2Ftp4AccessUnit init start");
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			ftpListMap = FtpConfigParser.convert(FtpConfigParser.getConfig());
			// Collects the distinct file source codes of dispatches whose type is "ftp" in any
			// case; only these codes are looked up in the metadata service.
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < outputConfigs.size(); i++) {
				OutputEntity outputEntity = outputConfigs.get(i);
				for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					if ("ftp".equalsIgnoreCase(dispatchEntity.getDispatchType())) {
						if (dispatchEntity.getFileSourceCode() != null) {
							set.add(dispatchEntity.getFileSourceCode());
						}
					}
				}
			}
			// The metadata call is skipped when no code was found, which leaves metaSourceEntitys
			// null.
			if (set.size() > 0) {
				metaSourceEntitys = MetaDataResource.getMetaService().getSourceInfo4Access(set);
			}

			JmsConfigParser parser = new JmsConfigParser();
			// The JMS configuration comes from a fixed relative path below Constants.CONFIG_PATH.
			jmsConfig = parser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");

			kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
			// A missing or empty value leaves ROOT_PATH null, so reloadConfig falls back to the
			// application directory.
			if (GlobalConfig.getConfigByKey("conf.rootPath") != null
					&& !"".equals(GlobalConfig.getConfigByKey("conf.rootPath"))) {
				ROOT_PATH = GlobalConfig.getConfigByKey("conf.rootPath");
			}
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("Local2Ftp4AccessUnit init err!", e);
		}
	}

	/**
	 * Builds the runtime objects from the configuration read in init, so it depends on init having
	 * completed.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("Local2Ftp4AccessUnit prepare start");
		ftpOperators = new HashMap<String, List<TpService>>();
		removeList = new ArrayList<String>();
		for (int i = 0; i < outputConfigs.size(); i++) {
			OutputEntity outputEntity = outputConfigs.get(i);
			for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
				DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
				// Same key format that execute, errorUpload, getMessage and sendMessage rebuild
				// from a record's dispatcher name and biz code.
				String key = dispatchEntity.getDispatchName() + outputEntity.getServiceName();
				dispatchConfigs.put(key, dispatchEntity);
				// The client lists of every FTP service are rebuilt for each dispatch and
				// overwrite the earlier ones, so the map ends up holding the lists made in the
				// last pass. With no dispatches at all, ftpOperators stays empty.
				Iterator<String> ftpKeys = ftpListMap.keySet().iterator();
				while (ftpKeys.hasNext()) {
					List<TpService> ftpList = new ArrayList<TpService>();
					String ftpKey = ftpKeys.next();
					List<FtpGroup> list = ftpListMap.get(ftpKey);
					for (int k = 0; k < list.size(); k++) {
						// isFtp picks plain FTP or SFTP per group, so one service list can mix
						// both kinds. List order follows the configuration order, and that order
						// is what ftpIndex refers to.
						if (list.get(k).isFtp()) {
							ftpList.add(new FtpService(list.get(k)));
						} else {
							ftpList.add(new SftpService(list.get(k)));
						}
					}
					ftpOperators.put(ftpKey, ftpList);
				}
			}
		}

		this.jmsSenderMap = new HashMap<String, JmsSenderService>();
		// A null or empty producer list leaves jmsSenderMap empty, and sendMessage then logs an
		// error for every ETL message instead of sending it.
		if (jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0) {
			for (MqThemeEntity config : jmsConfig.getProducerList()) {
				JmsSenderService service = new JmsSenderServiceImpl(config);
				jmsSenderMap.put(config.getServiceName(), service);
			}
		}

		this.kafkaProducers = new HashMap<String, KafkaProducer>();
		// Each configured Kafka service gets one producer. sendMessage looks it up by the
		// dispatch's Kafka service name, and closeKafkaProducer closes it.
		for (String serviceName : kafkaSenderConfigs.keySet()) {
			KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
			kafkaProducers.put(serviceName, service);
		}

		this.messageAssembleService = new MessageAccembleService();
		// statCollector is assigned only when the flag is on; doLogStats checks it for null before
		// collecting.
		if (statistics_info_log == true) {
			statCollector = StatCollector.get();
		}

	}

	/**
	 * Returns null on every path. Every element must be an AccessLocal2FtpEntity because of the
	 * cast below, and a null collection does nothing.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			if (datas != null) {
				// Files are grouped by service and server index so each group shares one connection,
				// which is dropped after the group's messages are sent.
				Map<String, List<AccessLocal2FtpEntity>> ftpMap = new HashMap<String, List<AccessLocal2FtpEntity>>();
				Iterator<?> iterator = datas.iterator();
				while (iterator.hasNext()) {
					AccessLocal2FtpEntity local2FtpEntity = (AccessLocal2FtpEntity) iterator.next();
					// Group key is FTP service name, "#", server index, e.g. "ftpA#1", so records
					// of different dispatches that share a service and index fall into one group.
					// If no dispatch matches, the exception reaches the outer catch and the rest
					// of the batch is not processed.
					String key = dispatchConfigs.get(local2FtpEntity.getDispatherName() + local2FtpEntity.getBizCode())
							.getFtpService() + "#" + local2FtpEntity.getFtpIndex();
					List<AccessLocal2FtpEntity> fileList = ftpMap.get(key);
					if (fileList == null) {
						fileList = new ArrayList<AccessLocal2FtpEntity>();
						ftpMap.put(key, fileList);
					}
					fileList.add(local2FtpEntity);
				}
				// HashMap gives no fixed order, so groups are uploaded in no particular sequence.
				Iterator<List<AccessLocal2FtpEntity>> it = ftpMap.values().iterator();
				while (it.hasNext()) {
					List<AccessLocal2FtpEntity> fileList = it.next();
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					// The client is resolved from the group's first record and reused for the
					// rest, since all of them share the same service and index.
					TpService tps = null;
					for (AccessLocal2FtpEntity local2FtpEntity : fileList) {
						try {
							// A close message stops the batch. Files already uploaded in this group
							// are still announced below before the connection is dropped.
							if (isCloseFile == true) {
								logger.warn("received jms stop message, canal upload file : {} !!!",
										local2FtpEntity.getFileName());
								break;
							}
							DispatchEntity fileOutputerConfig = dispatchConfigs
									.get(local2FtpEntity.getDispatherName() + local2FtpEntity.getBizCode());
							if (tps == null) {
								List<TpService> serverList = ftpOperators.get(fileOutputerConfig.getFtpService());
								// An index outside the server list leaves tps null; the record's
								// exception is then caught and logged below, with no statistics.
								if (serverList != null && serverList.size() > local2FtpEntity.getFtpIndex()) {
									tps = serverList.get(local2FtpEntity.getFtpIndex());
								}
							}

							boolean uploadFlag = false;
							// The type of the chosen server, not the dispatch type, decides
							// whether the FTP or the SFTP path runs.
							if (tps.getFtpGroup().isFtp()) {
								uploadFlag = ftpUploadFile(local2FtpEntity, fileOutputerConfig, tps);

							} else {
								uploadFlag = sftpUploadFile(local2FtpEntity, fileOutputerConfig, tps);
							}
							// Only a successful upload yields a message; both outcomes are counted
							// in statistics with the record's slice time, line count and size.
							if (uploadFlag == true) {
								list.add(getMessage(local2FtpEntity, tps));

								doLogStats(local2FtpEntity.getBizCode(), local2FtpEntity.getDispatherName(),
										fileOutputerConfig.getFtpService(), StatusEnum.success.name(),
										String.valueOf(local2FtpEntity.getSliceTime()),
										local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize());
							} else {
								doLogStats(local2FtpEntity.getBizCode(), local2FtpEntity.getDispatherName(),
										fileOutputerConfig.getFtpService(), StatusEnum.fail.name(),
										String.valueOf(local2FtpEntity.getSliceTime()),
										local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize());
							}
						} catch (Exception e) {
							// A per-record error, e.g. from getMessage after a good upload, is
							// logged and the loop goes on; such a record gets no statistics entry.
							logger.error("Local to FtpServer error, ", e);
						}
					}
					// Messages go out per group after all uploads. A sending error is logged and the
					// disconnect and remaining groups still follow.
					try {
						sendMessage(list);
					} catch (Exception e) {
						logger.error("Local2Ftp4AccessUnit sendMessage error,", e);
					}
					if (tps != null) {
						tps.disconnect();
					}
					// Once the close flag is set, execute returns after the current group, and
					// later groups are left unprocessed.
					if (isCloseFile == true) {
						return null;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Local2Ftp4AccessUnit upload is error,", e);
		}
		return null;
	}

	/**
	 * Uploads one file over FTP, sends its check file if configured, then backs up or deletes the
	 * local copies. On any failure it hands the file to errorUpload and returns whether its retry
	 * delivered the file.
	 */
	private boolean ftpUploadFile(AccessLocal2FtpEntity local2FtpEntity, DispatchEntity fileOutputerConfig,
			TpService tps) {
		FtpService ftpService = (FtpService) tps;
		try {
			String fileName = local2FtpEntity.getFileName();
			// Local file is localPath/addPath/fileName and the remote directory is
			// ftpPath/addPath; e.g. "/data/out", "a1" and "f.csv" give "/data/out/a1/f.csv", sent
			// to "/ftp/in/a1".
			String localPath = fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath() + "/" + fileName;
			String remotPath = fileOutputerConfig.getFtpPath() + "/" + local2FtpEntity.getAddPath();
			File localFile = new File(localPath);
			// A missing local file returns false without failover, so the record counts as failed
			// and no message is sent.
			if (!localFile.exists()) {
				logger.warn("Upload ftp file fail,file not exist,localfile:{},rows:{},size:{}", localPath,
						local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize());
				return false;
			}

			long start = System.currentTimeMillis();

			// upload under a temporary name, then rename it to the final name
			boolean uploadFlag = ftpService.uploadFile(localPath, remotPath, fileName + _TMP);
			ftpService.rename(fileName + _TMP, fileName, remotPath);

			if (!uploadFlag) {
				throw new Exception("Upload ftp file error,file" + fileName + ",ftp host:"
						+ ftpService.getFtpGroup().getHost());
			}
			logger.info("Upload ftp file success,ftp host:{},file:{}/{},rows:{},size:{},cost:{}",
					ftpService.getFtpGroup().getHost(), remotPath, fileName,
					local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize(),
					(System.currentTimeMillis() - start));
			// With check files on, the local check file is uploaded when it exists; otherwise an
			// empty remote check file is written under the same name.
			if (fileOutputerConfig.isSendCheckFile()) {
				String pathCtlFile = fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath() + "/"
						+ local2FtpEntity.getCtlFileName();
				File file = new File(pathCtlFile);
				if (!file.exists()) {
					ByteArrayInputStream input = new ByteArrayInputStream("".getBytes());
					String ctlremote = remotPath + "/" + local2FtpEntity.getCtlFileName();
					// This overload takes the full remote path and a stream, unlike the local-file
					// overload above, which takes local path, remote directory and name.
					boolean ctlUploadFlag = ftpService.uploadFile(ctlremote, input);
					if (!ctlUploadFlag) {
						throw new Exception("Upload ctlFile error,crlFile" + local2FtpEntity.getCtlFileName()
								+ ",ftp host:" + ftpService.getFtpGroup().getHost());
					} else {
						logger.info("Upload ctlFile success,ftp host:{},ctlFile:{},",
								ftpService.getFtpGroup().getHost(), ctlremote);
					}
				} else {
					boolean ctlUploadFlag = ftpService.uploadFile(pathCtlFile, remotPath,
							local2FtpEntity.getCtlFileName());
					if (!ctlUploadFlag) {
						throw new Exception("Upload ctlFile error,crlFile" + local2FtpEntity.getCtlFileName()
								+ ",ftp host:" + ftpService.getFtpGroup().getHost());
					}
				}
				// After the uploads, the local data and check files are moved to the backup
				// directory or deleted. Each step is logged as a success whatever renameTo or
				// delete returns.
				if (fileOutputerConfig.isBak()) {
					String bakPath = "";
					// A missing bakPath falls back to localPath plus "/bak", e.g. "/data/out/bak".
					// The backup directory is flat: addPath is not kept in the backup names.
					if (fileOutputerConfig.getBakPath() == null || "".equals(fileOutputerConfig.getBakPath())) {
						logger.error("Ftp bak path is null,please check access output <bakPath>!");
						bakPath = fileOutputerConfig.getLocalPath() + "/bak";
					} else {
						bakPath = fileOutputerConfig.getBakPath();
					}
					File bakDir = new File(bakPath);
					if (!bakDir.exists()) {
						bakDir.mkdirs();
					}
					String bakCheckFile = bakPath + "/" + local2FtpEntity.getCtlFileName();
					String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
					// When no local check file existed and an empty one was sent, this rename acts
					// on a file that is not there.
					new File(pathCtlFile).renameTo(new File(bakCheckFile));
					logger.info("Ftp check file[" + pathCtlFile + "] mv to bak[" + bakCheckFile + "] success...");
					new File(localPath).renameTo(new File(bakFile));
					logger.info("Ftp file[" + localPath + "] mv to bak[" + bakFile + "] success...");

				} else {
					new File(pathCtlFile).delete();
					logger.info("Ftp check file[" + pathCtlFile + "] delete success...");
					new File(localPath).delete();
					logger.info("Ftp file[" + localPath + "] delete success...");
				}

			} else {
				// Without check files, only the data file is moved to backup or deleted.
				if (fileOutputerConfig.isBak()) {
					String bakPath = "";
					if (fileOutputerConfig.getBakPath() == null || "".equals(fileOutputerConfig.getBakPath())) {
						logger.error("Ftp bak path is null,please check access output <bakPath>!");
						bakPath = fileOutputerConfig.getLocalPath() + "/bak";
					} else {
						bakPath = fileOutputerConfig.getBakPath();
					}
					File bakDir = new File(bakPath);
					if (!bakDir.exists()) {
						bakDir.mkdirs();
					}
					String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
					new File(localPath).renameTo(new File(bakFile));
					logger.info("Ftp file[" + localPath + "] mv to bak[" + bakFile + "] success...");
				} else {
					new File(localPath).delete();
					logger.info("Ftp file[" + localPath + "] delete success...");
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(
					"Upload ftp file error,ftp host:" + ftpService.getFtpGroup().getHost()
							+ ",local file:" + fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath()
							+ "/" + local2FtpEntity.getFileName(),
					e);
			return errorUpload(local2FtpEntity, ftpService);
		}
	}

	/**
	 * SFTP counterpart of ftpUploadFile, with the same paths, temporary name and backup handling.
	 * It creates the remote directory when it can't change into it, does not check that the local
	 * file exists and has no empty check file fallback. Any failure goes to errorUpload.
	 */
	private boolean sftpUploadFile(AccessLocal2FtpEntity local2FtpEntity, DispatchEntity fileOutputerConfig,
			TpService tps) {
		SftpService sftpService = (SftpService) tps;
		try {
			String fileName = local2FtpEntity.getFileName();
			String localPath = fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath() + "/" + fileName;
			String remotPath = fileOutputerConfig.getFtpPath() + "/" + local2FtpEntity.getAddPath();
			// A failed changeDir is taken to mean the directory is missing. The result of makeDir
			// is not checked; a failure there shows up as a failed upload.
			boolean flag = ((SftpService) tps).changeDir(remotPath);
			if (flag == false) {
				((SftpService) tps).makeDir(remotPath);
			}
			long start = System.currentTimeMillis();

			// The argument order differs from FtpService: remote directory, then local path, then
			// remote name.
			boolean uploadFlag = ((SftpService) tps).uploadFile(remotPath, localPath, fileName + _TMP);
			if (!uploadFlag) {
				throw new Exception("Upload sftp file error,file:" + fileName + ",sftp host:"
						+ ((SftpService) tps).getFtpGroup().getHost());
			}

			((SftpService) tps).changeDir(remotPath);
			((SftpService) tps).renameFile(fileName + _TMP, fileName);
			logger.info("Upload sftp file success,sftp host:{},file:{}/{},rows:{},size:{},cost:{}",
					((SftpService) tps).getFtpGroup().getHost(), remotPath, fileName,
					local2FtpEntity.getCurrentLines(), local2FtpEntity.getCurrentSize(),
					(System.currentTimeMillis() - start));

			if (fileOutputerConfig.isSendCheckFile()) {
				String pathCtlFile = fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath() + "/"
						+ local2FtpEntity.getCtlFileName();
				// Any failure here throws and sends the already uploaded data file through
				// failover as well.
				boolean ctlUploadFlag = ((SftpService) tps).uploadFile(remotPath, pathCtlFile,
						local2FtpEntity.getCtlFileName());
				if (!ctlUploadFlag) {
					throw new IOException("Upload sftp ctlFile error,ctlFile" + local2FtpEntity.getCtlFileName()
							+ ",sftp host:" + ((SftpService) tps).getFtpGroup().getHost());
				}
				if (fileOutputerConfig.isBak()) {
					String bakPath = "";
					if (fileOutputerConfig.getBakPath() == null || "".equals(fileOutputerConfig.getBakPath())) {
						logger.error("Sftp bak path is null,please check access output <bakPath>!");
						bakPath = fileOutputerConfig.getLocalPath() + "/bak";
					} else {
						bakPath = fileOutputerConfig.getBakPath();
					}
					File bakDir = new File(bakPath);
					if (!bakDir.exists()) {
						bakDir.mkdirs();
					}
					String bakCheckFile = bakPath + "/" + local2FtpEntity.getCtlFileName();
					String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
					new File(pathCtlFile).renameTo(new File(bakCheckFile));
					logger.info("Sftp check file[" + pathCtlFile + "] mv to bak[" + bakCheckFile + "] success...");
					new File(localPath).renameTo(new File(bakFile));
					logger.info("Sftp file[" + localPath + "] mv to bak[" + bakFile + "] success...");

				} else {
					new File(pathCtlFile).delete();
					logger.info("Sftp check file[" + pathCtlFile + "] delete success...");
					new File(localPath).delete();
					logger.info("Sftp file[" + localPath + "] delete success...");
				}

			} else {
				if (fileOutputerConfig.isBak()) {
					String bakPath = "";
					if (fileOutputerConfig.getBakPath() == null || "".equals(fileOutputerConfig.getBakPath())) {
						logger.error("Sftp bak path is null,please check access output <bakPath>!");
						bakPath = fileOutputerConfig.getLocalPath() + "/bak";
					} else {
						bakPath = fileOutputerConfig.getBakPath();
					}
					File bakDir = new File(bakPath);
					if (!bakDir.exists()) {
						bakDir.mkdirs();
					}
					String bakFile = bakPath + "/" + local2FtpEntity.getFileName();
					new File(localPath).renameTo(new File(bakFile));
					logger.info("Sftp file[" + localPath + "] mv to bak[" + bakFile + "] success...");
				} else {
					new File(localPath).delete();
					logger.info("Sftp file[" + localPath + "] delete success...");
				}
			}
			return true;
		} catch (Exception e) {
			logger.error(
					"Upload sftp file error,sftp host:" + sftpService.getFtpGroup().getHost() + ",localFile:"
							+ fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath() + "/"
							+ local2FtpEntity.getFileName(),
					e);
			return errorUpload(local2FtpEntity, sftpService);
		}
	}

	/**
	 * Failover for a file whose upload failed. It retries once on a random server of the same
	 * kind; a failed retry does not re-enter this method. Otherwise it waits until some server
	 * answers. Returns true only when the retry delivered the file.
	 */
	private boolean errorUpload(AccessLocal2FtpEntity local2FtpEntity, TpService tps) {
		if (inFailover) {
			return false;
		}

		// Servers are split by kind because a file is retried only on a server of the same kind as
		// the one that failed.
		List<TpService> otherSftpServerList = new ArrayList<TpService>();
		List<TpService> otherftpServerList = new ArrayList<TpService>();
		String key = local2FtpEntity.getDispatherName() + local2FtpEntity.getBizCode();
		DispatchEntity fileOutputerConfig = dispatchConfigs.get(key);
		String ftpServiceName = fileOutputerConfig.getFtpService();
		List<TpService> ftpServerList = this.ftpOperators.get(ftpServiceName);

		try {

			// A service name missing from ftpOperators makes this loop throw; the catch at the end
			// then returns false.
			for (int i = 0; i < ftpServerList.size(); i++) {
				if (!ftpServerList.get(i).getFtpGroup().isFtp()) {
					otherSftpServerList.add((SftpService) ftpServerList.get(i));
				} else {
					otherftpServerList.add((FtpService) ftpServerList.get(i));
				}
			}

			if (ftpServerList != null && ftpServerList.size() != 0) {
				if (tps.getFtpGroup().isFtp()) {
					if (otherftpServerList != null && otherftpServerList.size() != 0) {
						// Math.random()*100 lies in [0,100) and is taken modulo the list size,
						// e.g. 53.7 % 3 = 2.7, cast to index 2. The pick can be the server that
						// just failed.
						int redmo = (int) ((Math.random() * 100) % otherftpServerList.size());
						FtpService ftp = (FtpService) otherftpServerList.get(redmo);
						inFailover = true;
						try {
							if (ftpUploadFile(local2FtpEntity, fileOutputerConfig, ftp)) {
								return true;
							}
						} finally {
							inFailover = false;
						}
					}
				} else if (otherSftpServerList != null && otherSftpServerList.size() != 0) {
					int redmo = (int) ((Math.random() * 100) % otherSftpServerList.size());
					SftpService sfs = (SftpService) otherSftpServerList.get(redmo);
					inFailover = true;
					try {
						if (sftpUploadFile(local2FtpEntity, fileOutputerConfig, sfs)) {
							return true;
						}
					} finally {
						inFailover = false;
					}
				}
			}

			// Reached when the server list is empty, when the failing server is SFTP and the list
			// holds only FTP servers, or when the retry failed.
			logger.error("All ftpServers are error.......");
			// An empty server list returns false without waiting.
			if (ftpServerList.size() == 0) {
				return false;
			}

			// wait and retry on a random server until one of them is reachable again
			FtpService ftp;
			// Each round sleeps 3 seconds and blocks the thread running execute. There is no round
			// limit, so it keeps going until a picked server passes its check.
			do {

				Thread.sleep(3000);

				// Reload requests are also served here, between rounds.
				if (isReload == true) {
					reloadConfig();
					isReload = false;
				}

				// The file is queued once. Since removeList spans calls, queued files from earlier
				// failures that are still in the directory are resent along with it.
				if (!removeList.contains(local2FtpEntity.getFileName())) {
					removeList.add(local2FtpEntity.getFileName());
				}

				ftp = null;
				if (ftpServerList != null && ftpServerList.size() != 0) {
					int redmo = (int) ((Math.random() * 100) % ftpServerList.size());
					// The picked server decides the path: an SFTP server is checked and used right
					// here, an FTP server is checked by the loop condition.
					if (!(ftpServerList.get(redmo) instanceof FtpService)) {
						SftpService sftp = (SftpService) ftpServerList.get(redmo);
						if (sftp.checkSftp()) {
							String localPath = fileOutputerConfig.getLocalPath() + "/"
									+ local2FtpEntity.getAddPath();
							String ftpPath = fileOutputerConfig.getFtpPath() + "/" + local2FtpEntity.getAddPath();
							File file = new File(
									fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath());
							// Every file in the local addPath directory that is queued in
							// removeList is sent under its own name, without temporary name or
							// check file, then deleted locally and removed from the queue on
							// success.
							for (String resFile : file.list()) {
								if (removeList.contains(resFile)) {
									boolean sftpUploadFlag = sftp.uploadFile(ftpPath, localPath + "/" + resFile,
											resFile);
									if (sftpUploadFlag) {
										new File(localPath + "/" + resFile).delete();
										removeList.remove(resFile);
									}
								}
							}
							logger.info(
									"local file send success,localPath:" + fileOutputerConfig.getLocalPath());
							// Returns false even after a resend, so the record counts as failed
							// and gets no message.
							return false;
						}
					} else {
						ftp = (FtpService) ftpServerList.get(redmo);
					}
				}
			} while (ftp == null || !ftp.checkFtp());

			// Once an FTP server passes checkFtp, the same resend runs with that server, and the
			// method then falls through to return false.
			String localPath = fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath();
			String ftpPath = fileOutputerConfig.getFtpPath() + "/" + local2FtpEntity.getAddPath();
			File file = new File(fileOutputerConfig.getLocalPath() + "/" + local2FtpEntity.getAddPath());
			for (String resFile : file.list()) {
				if (removeList.contains(resFile)) {
					boolean errorUploadFlag = ftp.uploadFile(localPath + "/" + resFile, ftpPath, resFile);
					if (errorUploadFlag) {
						new File(localPath + "/" + resFile).delete();
						removeList.remove(resFile);
					}
				}
			}
			logger.info("local allFile send success,localPath:" + fileOutputerConfig.getLocalPath() + "/"
					+ local2FtpEntity.getAddPath());
		} catch (Exception e1) {
			logger.error("closeLocalFile file fail", e1);
		}
		return false;
	}

	/**
	 * Builds the map that sendMessage reads. bizCode and dispatchName locate the dispatch again
	 * there, and fullName becomes the Kafka record key. Every failure is wrapped in AppException.
	 */
	private Map<String, String> getMessage(AccessLocal2FtpEntity Local2FtpEntity, TpService tps) throws Exception {
		try {
			DispatchEntity dispatchConfig = dispatchConfigs
					.get(Local2FtpEntity.getDispatherName() + Local2FtpEntity.getBizCode());
			Map<String, String> message = new HashMap<String, String>();

			String fileName = Local2FtpEntity.getFileName();
			// With check files on, the announced name is the base name plus the check extension,
			// e.g. "f.csv" with ".ok" gives "f.ok", while fullName keeps the data file name. A
			// name without a dot makes substring throw.
			if (dispatchConfig.isSendCheckFile()) {
				fileName = fileName.substring(0, fileName.lastIndexOf(".")) + dispatchConfig.getCheckFileExtName();
			}
			message.put("rowNumber", Local2FtpEntity.getCurrentLines() + "");
			message.put("fullName", dispatchConfig.getFtpPath() + "/" + Local2FtpEntity.getAddPath() + "/"
					+ Local2FtpEntity.getFileName());
			message.put("sliceType", dispatchConfig.getSliceTimeType());
			// Address of the local host running this unit, not of the FTP server.
			message.put("ip", InetAddress.getLocalHost().getHostAddress());
			message.put("fileName", fileName);
			message.put("bizCode", Local2FtpEntity.getBizCode());
			message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
			message.put("fileSize", Local2FtpEntity.getCurrentSize() + "");
			message.put("compressType", dispatchConfig.getCompressType());
			message.put("fileType", "csv");
			message.put("fieldWrapper",
					dispatchConfig.getFieldWrapper() == null ? "" : dispatchConfig.getFieldWrapper());
			message.put("code", dispatchConfig.getCode() == null ? "" : dispatchConfig.getCode());
			// The slice time is padded with trailing zeros to 14 digits before day14_format parses
			// it, e.g. a 12-digit value gets "00". Longer values stay unchanged.
			String sliceTime = Local2FtpEntity.getSliceTime() + "";

			for (int i = sliceTime.length(); i < 14; i++) {
				sliceTime += "0";
			}

			// The single send message value sets sliceTime, createTime and fileSourceId; any other
			// value leaves those keys out. CARPO also replaces fileName with the ex counter code
			// and needs metaSourceEntitys to hold the dispatch's source code.
			if (dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")) {
				message.put("fileName", dispatchConfig.getExCounterCode());
				message.put("sliceTime",
						DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId",
						metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid() + "");
			} else if (dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")) {
				// LOACH keeps the raw, unpadded slice time.
				message.put("sliceTime", Local2FtpEntity.getSliceTime() + "");
				message.put("createTime", DateTimeUtil.day14_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			} else if (dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")) {
				message.put("sliceTime",
						DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());

			}
			message.put("dispatchName", Local2FtpEntity.getDispatherName());

			return message;
		} catch (Exception e) {
			throw new AppException("Local2Ftp4AccessUnit getMessage error,file:" + Local2FtpEntity.getFileName(), e);
		}
	}

	/**
	 * Every type in the dispatch's send message array is sent, compared case-sensitively here,
	 * unlike in getMessage: ETL as XML over JMS, CARPO as XML and LOACH as a string to Kafka on
	 * the dispatch's topic. A missing sender is logged and skipped. The first exception stops the
	 * rest of the list and is wrapped in AppException.
	 */
	private void sendMessage(List<Map<String, String>> resultMsgs) throws AppException {
		String msg = "";
		try {
			for (Map<String, String> message : resultMsgs) {
				String serviceName = message.get("bizCode");
				String dispatchName = message.get("dispatchName");
				DispatchEntity dispatchEntity = dispatchConfigs.get(dispatchName + serviceName);
				if (dispatchEntity.getSendMessageArray() != null && dispatchEntity.getSendMessageArray().length > 0) {
					for (String messageType : dispatchEntity.getSendMessageArray()) {
						if (messageType.equals("ETL")) {
							// send ETL msg to mq
							msg = messageAssembleService.getXmlMsg(message);
							logger.info("send MQ message:" + msg);
							JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
							if (jmsService != null) {
								jmsService.sendMessage(msg);
							} else {
								logger.error(
										"Local2Ftp4AccessUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",
										serviceName, dispatchName);
							}
						}
						if (messageType.equals("CARPO")) {
							// send Carpo msg to kafka
							msg = messageAssembleService.getXmlMsg4Carpo(message);
							logger.info("send CARPO message:" + msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if (kfkProducer != null) {
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							} else {
								logger.error(
										"Local2Ftp4AccessUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
										serviceName, dispatchName);
							}
						}
						if (messageType.equals("LOACH")) {
							// send Loach msg to kafka
							msg = messageAssembleService.getStrMsg(message);
							logger.info("send LOACH message:" + msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if (kfkProducer != null) {
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							} else {
								logger.error(
										"Local2Ftp4AccessUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
										serviceName, dispatchName);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			throw new AppException("Local2Ftp4AccessUnit sendMessage exception:", e);
		}
	}

	/**
	 * Builds new client lists from the re-read FTP configuration and swaps them in with one
	 * assignment. On error, the previous ftpOperators stays in use.
	 */
	private void reloadConfig() {
		logger.info("ftp config reload start...");
		try {
			String rootPath = FileUtil.getAppDirectory();
			// ROOT_PATH, when set, replaces the application directory as the configuration root.
			if (ROOT_PATH != null) {
				rootPath = ROOT_PATH;
			}

			Map<String, List<FtpGroup>> ftpGroupMap = FtpConfigParser
					.convert(FtpConfigParser.reloadConfig(rootPath));

			Map<String, List<TpService>> tmp = new HashMap<String, List<TpService>>();
			for (OutputEntity outputE : outputConfigs) {
				for (DispatchEntity dispatchE : outputE.getDispatchs()) {
					// Case-insensitive, like init. With no dispatch of type "ftp" or "sftp", the new
					// map is empty.
					if ("ftp".equalsIgnoreCase(dispatchE.getDispatchType())
							|| "sftp".equalsIgnoreCase(dispatchE.getDispatchType())) {
						for (String key : ftpGroupMap.keySet()) {
							List<FtpGroup> list = ftpGroupMap.get(key);
							// The dispatch loops repeat, so containsKey makes sure each service's
							// clients are built only once.
							if (!tmp.containsKey(key)) {
								List<TpService> ftpList = new ArrayList<TpService>();
								for (int k = 0; k < list.size(); k++) {
									if (list.get(k).isFtp()) {
										ftpList.add(new FtpService(list.get(k)));
									} else {
										ftpList.add(new SftpService(list.get(k)));
									}
								}
								tmp.put(key, ftpList);
							}
						}
					}
				}
			}
			this.ftpOperators = tmp;
			logger.info("ftp config reload success...");
		} catch (Exception e) {
			logger.error("Local2Ftp4AccessUnit reloadConfig error,", e);
		}
	}

	/**
	 * Closes every producer in turn; an exception from one close stops the rest and is only
	 * logged.
	 */
	public void closeKafkaProducer() {
		try {
			if (this.kafkaProducers != null && kafkaProducers.size() > 0) {
				Iterator<KafkaProducer> it = kafkaProducers.values().iterator();
				while (it.hasNext()) {
					KafkaProducer producer = it.next();
					producer.close();
				}
			}
			logger.info("Local2Ftp4AccessUnit close kafka success!");
		} catch (Exception e) {
			logger.error("Local2Ftp4AccessUnit close kafka error,", e);
		}
	}

	/**
	 * Topic and payload are compared ignoring case. A reload only sets a flag, applied later by
	 * trigger or errorUpload, while "close:kafka" closes producers at once on the calling thread.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())) {
			if ("reload:ftp".equalsIgnoreCase(message.getMessage())) {
				isReload = true;
			}
		}
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())) {
			if ("close:kafka".equalsIgnoreCase(message.getMessage())) {
				closeKafkaProducer();
			}
		}
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())) {
			if ("close".equalsIgnoreCase(message.getMessage())) {
				isCloseFile = true;
			}
		}
	}

	/**
	 * Applies a pending reload and then clears the flag, so one request causes one reload.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		if (isReload == true) {
			reloadConfig();
			isReload = false;
		}
	}

	/**
	 * Records one upload outcome. sizeMB gets the same byte count as sizebytes, and rows and size
	 * are passed as Long objects.
	 */
	private void doLogStats(String serviceName, String dispatchName, String ftpService, String status,
			String sliceTimeStr, Long rows, Long size) {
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
		logStats.putDimVal(IndexEnum.sizeMB.name(), size);
		// the collector only exists when statistics logging is enabled
		if (statCollector != null) {
			statCollector.collect(logStats);
		}
	}
}
