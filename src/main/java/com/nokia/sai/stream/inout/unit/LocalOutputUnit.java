/*
 * Writes incoming records to local files, one open file per record hash code, and turns each file
 * into a description map once it is closed. init must run first: it keys the output configs by
 * dest code. prepare then copies table oid and slice type from metadata into each config and
 * resets the open-file map. execute writes each record and then runs collect. collect closes every
 * file whose time is due, or every open file after a close message, renames each closed file from
 * its ".tmp" name when output is enabled, and returns one map per closed file.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalOutputUnit extends BatchUnit implements MessageHandler, Trigger {
	private static final AppLogger logger = AppLoggerFactory.getLogger(LocalOutputUnit.class);
	private static final long serialVersionUID = 4049054141982002537L;
	/**
	 * Keyed by dest code but looked up by biz code in write, getMessage and close, so a record's
	 * biz code must equal some config's dest code.
	 */
	private Map<String, FileOutputerConfig> outputerConfigs;
	/**
	 * Open files keyed by InOutEntity.hashCode(), so records whose hash codes are equal share one
	 * file.
	 */
	private transient Map<Integer, FileOutputService> fileOutputServices;
	/**
	 * Set by doMessage and cleared at the end of collect, so one close message closes every open
	 * file exactly once.
	 */
	private transient boolean isCloseFile = false;

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// A null batch, as sent by trigger, writes nothing and still runs collect so that due
		// files can close.
		if (datas != null) {
			for (Object obj : datas) {
				// Every element must be an InOutEntity, otherwise the cast throws
				// ClassCastException.
				InOutEntity inOutEntity = (InOutEntity) obj;
				write(inOutEntity);
			}
		}

		List<Map<String, String>> resultMsgs = collect();
		return resultMsgs;
	}

	@Override
	public void init() throws AppException {
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
		this.outputerConfigs = new HashMap<String, FileOutputerConfig>();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			// If two configs share a dest code, the later one replaces the earlier.
			this.outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
		}
	}

	@Override
	public void prepare() throws AppException{
		// Must run before execute, because write and collect dereference this map.
		this.fileOutputServices = new HashMap<Integer, FileOutputService>();

		Map<String, MetaXdr2CounterEntity> metaXdr2CounterEntityMap = new HashMap<String, MetaXdr2CounterEntity>();
		for (List<MetaXdr2CounterEntity> metaXdr2CounterEntitys : MetaDataResource.getXdr2CounterListMap().values()) {
			for (MetaXdr2CounterEntity metaXdr2CounterEntity : metaXdr2CounterEntitys) {
				// If two metadata entries share a dest code, the last one read wins.
				metaXdr2CounterEntityMap.put(metaXdr2CounterEntity.getDestCode(), metaXdr2CounterEntity);
			}
		}
		for (FileOutputerConfig fileOutputerConfig : this.outputerConfigs.values()) {
			MetaXdr2CounterEntity metaXdr2CounterEntity = metaXdr2CounterEntityMap
					.get(fileOutputerConfig.getDestCode());
			// A config with no metadata entry for its dest code gets null here, and this line
			// throws NullPointerException, which fails prepare.
			fileOutputerConfig.setTableOid(metaXdr2CounterEntity.getTableOid());
			fileOutputerConfig.setSliceType(metaXdr2CounterEntity.getSliceType());
		}
	}

	/**
	 * Opens the file service lazily on the first record with a given hash, then appends the
	 * record's data. An AppException is logged and only this record is skipped, so the rest of the
	 * batch is still written.
	 */
	private void write(InOutEntity inOutEntity) {
		try {
			// A biz code with no config gives null here, and the NullPointerException that follows
			// is not caught by this method.
			FileOutputerConfig fileOutputerConfig = this.outputerConfigs.get(inOutEntity.getBizCode());

			if (!this.fileOutputServices.containsKey(inOutEntity.hashCode())) {
				String filename = this.getOutputFileName(fileOutputerConfig, inOutEntity.getSliceTime());
				Writer writer = this.getWriter(filename, fileOutputerConfig);
				
				long timeout = 0L;
				// The config's close-after seconds become the service's timeout, which isCloseTime
				// checks later.
				timeout = fileOutputerConfig.getCloseFileSeconds();

				FileOutputService fileOutputService = new FileOutputService(fileOutputerConfig.getDestCode(),
						inOutEntity.getSliceTime(), filename, writer, fileOutputerConfig.getOutFileLines(), timeout,
						fileOutputerConfig.getCloseFileMode());
				this.fileOutputServices.put(inOutEntity.hashCode(), fileOutputService);
			}

			FileOutputService fileOutputService = this.fileOutputServices.get(inOutEntity.hashCode());
			fileOutputService.write(inOutEntity.getData());

		} catch (AppException e) {
			logger.error(inOutEntity.getBizCode() + " write file AppException!", e);
		}
	}

	private List<Map<String, String>> collect() {
		List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();

		List<Integer> rmList = new ArrayList<Integer>();
		for (int hashCode : this.fileOutputServices.keySet()) {
			FileOutputService fileOutputService = this.fileOutputServices.get(hashCode);
			// Time is given in whole seconds: 1700000000123 ms becomes 1700000000.
			if (fileOutputService.isCloseTime(TimerUtil.currentTimeMillis / 1000L) || this.isCloseFile) {
				try {
					this.close(fileOutputService);
					resultMsgs.add(this.getMessage(fileOutputService));
				} catch (AppException e) {
					logger.error("close file AppException!", e);
				}
				// The key is queued even when close failed, so a failing file is dropped rather
				// than retried, and it produces no message.
				rmList.add(hashCode);
			}
		}

		for (int rmHashCode : rmList) {
			// Removal waits until iteration ends, because removing from the key set inside the
			// loop would throw ConcurrentModificationException.
			this.fileOutputServices.remove(rmHashCode);
		}

		this.isCloseFile = false;

		return resultMsgs;
	}

	private String getOutputFileName(FileOutputerConfig config, long sliceTime) throws AppException {
		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// write catches and logs this, so a record cannot be written while the host name is
			// unknown.
			throw new AppException("can not get hostName.", e);
		}
		long threadid = Thread.currentThread().getId();
		// The part of the runtime name before "@" is used as the process id.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

		StringBuilder sb = Constants.getLocalStringBuilder(config.getFilePath());
		if (config.isPutDateFolder()) {
			sb.append(sliceTime).append("/");
		}
		// The name is relative to localDir. For prefix "p", slice 900, host "h1", pid 42, thread
		// 7, current millisecond 1000 and suffix ".csv" it is "p_900_h1_42_7_1000.csv.tmp", after
		// filePath and, if enabled, "900/". The clock is read directly, since TimerUtil moves only
		// once a second and a file reopened for the same slice must not take the closed one's name.
		sb.append(config.getFilePrefix()).append("_")
				.append(sliceTime).append("_")
				.append(hostName).append("_")
				.append(pid).append("_")
				.append(threadid).append("_")
				.append(System.currentTimeMillis()).append(config.getFileSuffix())
				.append(".tmp");

		return sb.toString();
	}

	private Map<String, String> getMessage(FileOutputService fileOutputService) {
		FileOutputerConfig fileOutputerConfig = this.outputerConfigs.get(fileOutputService.getBizCode());
		// The generated name always ends in ".tmp", so cutting at the last dot gives the final
		// name: "p_900_h1_42_7_1000.csv.tmp" becomes "p_900_h1_42_7_1000.csv".
		String realFileName = fileOutputService.getFileName().substring(0,
				fileOutputService.getFileName().lastIndexOf("."));

		Map<String, String> message = new HashMap<String, String>();
		message.put("rowNumber", fileOutputService.getCurrentLines() + "");
		message.put("fullName", realFileName);
		message.put("sliceType", fileOutputerConfig.getSliceType());
		message.put("sliceTime", fileOutputService.getSliceTime() + "");
		// createTime is the moment the file was closed, not when it was opened.
		message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
		message.put("tableOid", fileOutputerConfig.getTableOid()+"");
		message.put("ip", "0");
		// The key "fileName" holds the dest code, not a file name.
		message.put("fileName", fileOutputerConfig.getDestCode());
		message.put("bizCode", fileOutputService.getBizCode());
		message.put("fieldSeparator", fileOutputerConfig.getColSplitChar());
		message.put("fileSize", fileOutputService.getCurrentSize() + "");
		message.put("fileType", "csv");
		message.put("code", fileOutputerConfig.getFileEncoding());
		message.put("compressType", "");
		message.put("fieldWrapper", "");
		
		return message;
	}

	private void close(FileOutputService fileOutputService) throws AppException {
		// The service is closed before the rename, so buffered data reaches the file while it
		// still has its ".tmp" name.
		fileOutputService.close();

		String localDir = this.outputerConfigs.get(fileOutputService.getBizCode()).getLocalDir();
		logger.info("write file " + localDir + " success...");
		String realFileName = fileOutputService.getFileName().substring(0,
				fileOutputService.getFileName().lastIndexOf("."));

		// When output is disabled, no file was created (MockWriter), so nothing is renamed.
		if (this.outputerConfigs.get(fileOutputService.getBizCode()).isOutPut()) {
			File fromFile = new File(localDir + fileOutputService.getFileName());
			File toFile = new File(localDir + realFileName);
			if (!fromFile.renameTo(toFile)) {
				// collect logs this failure, and the file stays on disk under its ".tmp" name.
				throw new AppException(realFileName,
						new IOException("can not rename " + fromFile.getPath() + " to " + toFile.getPath()));
			}
		}
	}

	private Writer getWriter(String fileName, FileOutputerConfig fileOutputerConfig) throws AppException {
		Writer writer = null;
		// With output disabled every write is discarded, but the service still counts lines and
		// size for the message.
		if (!fileOutputerConfig.isOutPut()) {
			writer = new MockWriter();
			return writer;
		}
		
		// The name must contain "/"; otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		File dir = new File(fileOutputerConfig.getLocalDir() + fileName.substring(0, fileName.lastIndexOf("/")));
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if it fails, the FileOutputStream below throws
			// FileNotFoundException, which becomes an AppException.
			dir.mkdirs();
		}

		try {
			logger.info("write file " + fileOutputerConfig.getLocalDir() + fileName + " start...");
			// FileOutputStream without append truncates an existing file of the same name.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(new File(fileOutputerConfig.getLocalDir() + fileName)),
					fileOutputerConfig.getFileEncoding()));
		} catch (UnsupportedEncodingException e) {
			throw new AppException(fileName, e);
		} catch (FileNotFoundException e) {
			throw new AppException(fileName, e);
		}
		return writer;
	}

	// Discards everything; used when file output is disabled
	class MockWriter extends Writer {

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
		}

		@Override
		public void flush() throws IOException {
		}

		@Override
		public void close() throws IOException {
		}
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Only the exact text "close" (any case) counts; "close:kafka" on the same topic is left
		// to OutputMessageUnit.
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) 
				&& "close".equalsIgnoreCase(message.getMessage())) {
			// Only sets the flag; files close on the next collect, that is the next execute or
			// trigger.
			this.isCloseFile = true;
		}
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// The node gets a null batch, and this unit's execute treats null as no records.
		unitNode.execute(null);
	}
}
