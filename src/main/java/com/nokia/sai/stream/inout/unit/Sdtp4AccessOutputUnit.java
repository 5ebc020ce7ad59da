/*
 * Forwards batched access-layer records to SDTP servers, spreading them over a pool of clients
 * chosen by record key. init loads the server groups and output configs, prepare builds one client
 * per distinct server config of every sdtp dispatch, and execute hands each record to
 * sdtpSendData. sdtpGroupList and sdtpClientList are kept as parallel lists, so a failed server
 * leaves both together for sdtpErrorClientList and is retried at most once a minute. A reload
 * message sets a flag that the next trigger call acts on by rebuilding both lists from the
 * reparsed server config.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.ftp.sdtp.SdtpConfig;
import com.nokia.sai.stream.core.config.ftp.sdtp.SdtpConfigParse;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.util.FileUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.jalrorio.sdtp.core.AbstractAuthentication;
import com.jalrorio.sdtp.core.SDTPClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * file data to NBI access layer sdtp
 * 
 */
public class Sdtp4AccessOutputUnit extends BatchUnit implements MessageHandler,
		Trigger {

	private static final long serialVersionUID = 4135484559598100909L;

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(Sdtp4AccessOutputUnit.class);

	/**
	 * Server configs keyed by service name, loaded in init; prepare looks up each sdtp dispatch's
	 * ftp service here.
	 */
	Map<String, List<SdtpConfig>> sdtpListMap;

	/**
	 * Servers whose send failed; sdtpSendData tries to reconnect them at most once per 60 seconds,
	 * and reloadConfig empties the list.
	 */
	private List<SdtpConfig> sdtpErrorClientList;

	private List<OutputEntity> outputConfigs;

	private StatCollector statCollector = null;

	/**
	 * Servers in use, index-aligned with sdtpClientList: position i of one describes the client at
	 * position i of the other, so every add or remove must touch both.
	 */
	private List<SdtpConfig> sdtpGroupList = null;

	/**
	 * sdtp dispatches keyed by dispatch name followed by service name, the same concatenation
	 * write builds from a record.
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs = new HashMap<String, DispatchEntity>();

	/**
	 * Time of the last reconnect pass; starting at 0 lets the first pass run on the first send
	 * after a failure.
	 */
	private Long start = 0L;

	private boolean flag = true;

	private List<SDTPClient> sdtpClientList = null;

	/**
	 * Per-client flag keyed by the client's hashCode: true means start has not been called yet, so
	 * sdtpSendData starts the client before its first send; false means it is running.
	 */
	private Map<Integer, Boolean> sdtpClientFlagMap = null;

	private boolean statistics_info_log = false;

	/**
	 * Config directory for reloadConfig; stays null unless conf.rootPath is set and non-empty, in
	 * which case it replaces the application directory.
	 */
	private String ROOT_PATH = null;

	/**
	 * Reads configuration only and builds no clients, so prepare must follow; any failure is
	 * wrapped in an AppException.
	 */
	@Override
	public void init() throws AppException {
		try {
			logger.info("Sdtp4AccessOutputUnit.init()");

			// get all sdtp configs grouped by service
			sdtpListMap = SdtpConfigParse.getConfig();

			outputConfigs = AccessConfigParser.getInstance()
					.getOutputConfigList();

			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig
						.getConfigByKey("statistics.info.log"));
			}
			if (GlobalConfig.getConfigByKey("conf.rootPath") != null
					&& !"".equals(GlobalConfig.getConfigByKey("conf.rootPath"))) {
				ROOT_PATH = GlobalConfig.getConfigByKey("conf.rootPath");
			}
		} catch (Exception e) {
			throw new AppException("AccessFileInput get datasourceService ws err!",
					e);
		}
	}

	/**
	 * Builds one client per distinct SdtpConfig across all sdtp dispatches without starting any.
	 * Failures are logged, not thrown, so a bad config can leave the lists partly filled.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("Sdtp4AccessOutputUnit.prepare()");
		sdtpClientFlagMap = new HashMap<Integer, Boolean>();
		sdtpErrorClientList = new ArrayList<SdtpConfig>();
		sdtpClientList = new ArrayList<SDTPClient>();
		sdtpGroupList = new ArrayList<SdtpConfig>();
		try {
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			for (int i = 0; i < outputConfigs.size(); i++) {
				OutputEntity outputEntity = outputConfigs.get(i);
				for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
					DispatchEntity dispatchEntity = outputEntity.getDispatchs()
							.get(j);
					if ("sdtp".equals(dispatchEntity.getDispatchType())) {
						// Must equal what write builds from dispatcher name plus biz code, so a
						// record's biz code has to match the output's service name.
						String key = dispatchEntity.getDispatchName()
								+ outputEntity.getServiceName();
						dispatchConfigs.put(key, dispatchEntity);

						List<SdtpConfig> dispatchGroupList = sdtpListMap.get(dispatchEntity
								.getFtpService());

						for (int k = 0; k < dispatchGroupList.size(); k++) {

							SdtpConfig sdtpGroup = dispatchGroupList.get(k);
							// A server shared by several dispatches gets only one client; the
							// check relies on SdtpConfig equality.
							if (sdtpGroupList.contains(sdtpGroup)) continue;
							SDTPClient sdtp = getSdtpClient(sdtpGroup);
							sdtpClientFlagMap.put(sdtp.hashCode(), flag);
							sdtpClientList.add(sdtp);
							sdtpGroupList.add(sdtpGroup);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Sdtp4AccessOutputUnit prepare exception:", e);
		}

	}

	/**
	 * Each element must be an AccessSdtpInOutEntity or the cast throws; nothing is passed
	 * downstream, hence the null return.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<?> execute(Collection<?> datas) {
		if (datas != null) {
			for (@SuppressWarnings("rawtypes")
			Iterator iterator = datas.iterator(); iterator.hasNext();) {
				AccessSdtpInOutEntity sdtpOutEntity = (AccessSdtpInOutEntity) iterator
						.next();
				write(sdtpOutEntity);
			}
		}
		return null;
	}

	private void write(AccessSdtpInOutEntity sdtpOutEntity) {

		DispatchEntity dispatchEntity = dispatchConfigs.get(sdtpOutEntity
				.getDispatherName() + sdtpOutEntity.getBizCode());

		sdtpSendData(sdtpOutEntity, sdtpGroupList, dispatchEntity);

	}

	/**
	 * Sends one record, first reconnecting servers that have been down for a minute; on a send
	 * failure it drops the chosen server and retries the record on the remaining ones.
	 */
	private void sdtpSendData(AccessSdtpInOutEntity sdtpOutEntity,
			List<SdtpConfig> sdtpGroupList, DispatchEntity dispatchEntity) {
		int clientIndex = 0;
		SDTPClient sdtpClient = null;
		try {
			// Reconnect pass: each failed server gets a fresh client, and one that connects
			// rejoins the end of both parallel lists together, which keeps them aligned.
			if (sdtpErrorClientList != null && sdtpErrorClientList.size() > 0
					&& TimerUtil.currentTimeMillis - start >= 60000L) {
				for (int i = 0; i < sdtpErrorClientList.size(); i++) {
					SDTPClient client = getSdtpClient(sdtpErrorClientList
							.get(i));
					String host = sdtpErrorClientList.get(i).getHost();
					client.start();
					if (client.isConnected()) {
						sdtpGroupList.add(sdtpErrorClientList.get(i));
						sdtpErrorClientList.remove(i);
						// Stepping back after the remove keeps the next entry from being skipped.
						i--;
						sdtpClientList.add(client);
						sdtpClientFlagMap.put(client.hashCode(), false);
						logger.info("connect success,ServerIp=" + host);
					} else {
						client.stop();
						logger.info("send error ServerIp=" + host);
					}
				}

				start = TimerUtil.currentTimeMillis;
			}

			// pick the client by key hash
			clientIndex = Math.abs(sdtpOutEntity.getKey()) % sdtpGroupList.size();
			sdtpClient = sdtpClientList.get(clientIndex);
			// Lazy start on first use with a short pause before sending; clearing the flag makes
			// later sends skip this.
			if (sdtpClientFlagMap.get(sdtpClient.hashCode())) {
				sdtpClient.start();
				Thread.sleep(100L);
				sdtpClientFlagMap.put(sdtpClient.hashCode(), false);
			}

			// getBytes uses the platform default charset.
			byte[] bytes = sdtpOutEntity.getData().getBytes();

			sdtpClient.sendData(bytes, dispatchEntity.getMessageType());
			
			if (statistics_info_log) {
				// The size counted is the string's character length, not the byte array length.
				doLogStats(sdtpOutEntity.getBizCode(),sdtpOutEntity.getDispatherName(),StatusEnum.success.name(),sdtpOutEntity.getSliceTimeStr(),sdtpOutEntity.getData().length(),sdtpOutEntity.getDataType());
			}

		} catch (Exception e) {

			// No failover when the failure came before a client was picked, or from missing data
			// or dispatch config; the record is only logged.
			if (sdtpClient == null || sdtpOutEntity.getData() == null
					|| dispatchEntity == null) {
				logger.error("sdtpSendData error,", e);
				return;
			}

			sdtpClient.stop();

			flag = true;

			// clientIndex still points at the failed server because both lists are in step; it
			// moves to the error list and leaves both lists, then the resend rehashes the record
			// over the shorter list. The recursion ends when a send succeeds or no servers remain.
			SdtpConfig sdtpConfig = sdtpGroupList.get(clientIndex);
			logger.error("send data error,ip:" + sdtpConfig.getHost());

			sdtpErrorClientList.add(sdtpConfig);

			sdtpGroupList.remove(sdtpConfig);
			sdtpClientList.remove(sdtpClient);

			sdtpSendData(sdtpOutEntity, sdtpGroupList, dispatchEntity);

			logger.error("sdtpSendData error,", e);
		}

	}

	/**
	 * Builds, without starting, a client for one server from its host, port, credentials and
	 * version; the authentication model selects one of three modes, and an empty or unrecognised
	 * model returns null.
	 */
	private SDTPClient getSdtpClient(SdtpConfig sdtpGroup) {
		SDTPClient sdtp = null;
		String sdtpHost = sdtpGroup.getHost();
		String sdtpUser = sdtpGroup.getUser();
		String sdtpPasswd = sdtpGroup.getPassword();
		int sdtpPort = sdtpGroup.getPort();
		String authenticModel = sdtpGroup.getAuthenticModel();
		byte sdtpVersion = sdtpGroup.getVersion();
		byte sdtpSubversion = sdtpGroup.getSubVersion();

		if (authenticModel != null && !"".equals(authenticModel)) {
			if ("LTE_2_2_0".equals(authenticModel)) {
				sdtp = new SDTPClient.Builder(sdtpUser, sdtpPasswd).setPort(sdtpPort)
						.setHost(sdtpHost).setAuthentication(AbstractAuthentication.LTE_2_2_0.setVersion(sdtpVersion).setSubVersion(sdtpSubversion))
						.build();
			} else if ("NO_AUTHENTICATION".equals(authenticModel)) {
				sdtp = new SDTPClient.Builder(sdtpUser, sdtpPasswd).setPort(sdtpPort)
						.setHost(sdtpHost).setAuthentication(AbstractAuthentication.NO_AUTHENTICATION.setVersion(sdtpVersion).setSubVersion(sdtpSubversion))
						.build();
			} else if ("NET_LOG_SYSTEM".equals(authenticModel)) {
				sdtp = new SDTPClient.Builder(sdtpUser, sdtpPasswd).setPort(sdtpPort)
						.setHost(sdtpHost).setAuthentication(AbstractAuthentication.NET_LOG_SYSTEM.setVersion(sdtpVersion).setSubVersion(sdtpSubversion))
						.build();
			}
		}

		return sdtp;
	}

	/**
	 * Set by doMessage and consumed by trigger; volatile so the write is seen if they run on
	 * different threads, transient so it is not serialized with the unit.
	 */
	private transient volatile boolean isReload = false;

	/**
	 * Applies a requested reload on the trigger call instead of in the message handler, then
	 * clears the request.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		if (isReload) {
			reloadConfig();
			isReload = false;
		}
	}

	/**
	 * Only a stream.config.reload message whose body is reload:sdtp, both compared ignoring case,
	 * requests a reload.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.config.reload"
				.equalsIgnoreCase(message.getTopicName())) {
			if ("reload:sdtp"
					.equalsIgnoreCase(message.getMessage())) {
				isReload = true;
			}
		}
	}

	/**
	 * Rebuilds the server and client lists from the reparsed config while keeping the dispatch map
	 * from prepare; on error it logs and the old lists stay in use.
	 */
	private void reloadConfig() {
		logger.info("sdtp config reload start...");
		try {
			String rootPath = FileUtil.getAppDirectory();
			if (ROOT_PATH != null) {
				rootPath = ROOT_PATH;
			}

			Map<String, List<SdtpConfig>> sdtpGroupMap = SdtpConfigParse.reloadConfig(rootPath);
			HashMap<String, List<SDTPClient>> tmp = new HashMap<String, List<SDTPClient>>();
			List<SdtpConfig> sdtpConfigList = new ArrayList<SdtpConfig>();
			List<SDTPClient> sdtpList = new ArrayList<SDTPClient>();
			
			for (OutputEntity outputE : outputConfigs) {
				for (DispatchEntity dispatchE : outputE.getDispatchs()) {
					if ("sdtp".equals(dispatchE.getDispatchType())) {
						for (String key : sdtpGroupMap.keySet()) {
							List<SdtpConfig> list = sdtpGroupMap.get(key);

							// Each service's servers are added once even if several dispatches use
							// it; tmp only records which services were handled. Unlike prepare, a
							// server listed under two services gets two clients.
							if (key.equals(dispatchE.getFtpService()) && !tmp.containsKey(key)) {
								for (int k = 0; k < list.size(); k++) {
									SDTPClient sdtp = getSdtpClient(list.get(k));
									sdtpConfigList.add(list.get(k));
									sdtpList.add(sdtp);
									// New clients are marked not started, so sdtpSendData starts
									// them lazily.
									sdtpClientFlagMap.put(sdtp.hashCode(), true);
								}
								tmp.put(key, sdtpList);
							}
						}
					}
				}
			}
			// Only old clients marked started are stopped; ones still flagged true were never
			// started.
			for (SDTPClient old : this.sdtpClientList) {
				if (Boolean.FALSE.equals(sdtpClientFlagMap.get(old.hashCode()))) {
					old.stop();
				}
			}
			// Both lists are swapped together to stay index-aligned, and the failed-server list is
			// dropped since the new lists replace it.
			this.sdtpGroupList = sdtpConfigList;
			this.sdtpClientList = sdtpList;
			sdtpErrorClientList.clear();

			logger.info("sdtp config reload success...");
		} catch (Exception e) {
			logger.error("Sdtp4AccessOutputUnit reloadConfig error,",e);
		}
	}
	
	/**
	 * Counts one row and its size under a dimension key and, when the collector hands back
	 * accumulated figures, turns each key into a LogStatsEntity. Only called with statistics on,
	 * as statCollector stays null otherwise.
	 */
	private void doLogStats(String serviceName, String dispatchName, String status,String sliceTimeStr,Object size,int keywd) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(dispatchName)
			.append("`^").append(status).append("`^").append(sliceTimeStr).append("`^");
			// Data type 1 marks a redo record; e.g. service A, dispatch d1, success, slice t0 and
			// type 1 give A`^d1`^success`^t0`^redo.
			if (keywd == 1){
				sb.append(KeywordEnum.redo.name());
			} else {
				sb.append(KeywordEnum.org.name());
			}
			
			String dimKey = sb.toString();
			// A non-null map from either collect call means figures are ready to emit; the second
			// call runs either way so the size is always counted.
			Map<String, Map<String, Object>> map = statCollector.doCollect(
					StatsIDEnum.out.name(), dimKey,
					IndexEnum.rows.name(), 1L);
			if (map == null) {
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey,
						IndexEnum.sizebytes.name(), size);
			} else {
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey,
						IndexEnum.sizebytes.name(), size);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// Keys that do not split into exactly five parts are logged and skipped.
					if (dims.length == 5) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(
								IndexEnum.sizebytes.name());

						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setMedia(MediaEnum.sdtp.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setStatus(dims[2]);
						logStats.setSlicetime(dims[3]);
						logStats.setKeyword(dims[4]);

						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(),
								sizebytes);
						// sizeMB receives the same raw value as sizebytes.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);

						statCollector.collect(logStats);
					} else {
						logger.error("Sdtp4AccessOutputUnit doLogStats error,dimVal="
								+ dim
								+ ",the dimVals is not match service,dispatch,status!");
					}
				}
				// Clears the collected out figures once they have been emitted.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			logger.error(
					"Sdtp4AccessOutputUnit doLogStats error,serviceName="
							+ serviceName + ",dispatchName=" + dispatchName +",status="+status,e);
		}
	}
}
