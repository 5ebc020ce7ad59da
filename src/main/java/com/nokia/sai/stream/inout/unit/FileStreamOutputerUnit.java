/*
 * Writes incoming file-stream entities into one output file per business code and slice time, and
 * reports each file once it is closed. init loads the output configurations keyed by destination
 * code. prepare must follow it, to copy table oid and slice type from metadata into those
 * configurations. Each execute call routes every entity through write, which reuses or opens a
 * FileStreamOutputService holding the stream. It then runs collect, which closes services whose
 * close time has passed, or all of them after a close message, and returns one summary map per
 * closed file.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.FileStreamEntity;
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
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileStreamOutputService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileStreamOutputerUnit extends BatchUnit implements MessageHandler, Trigger{
	private static final AppLogger logger = AppLoggerFactory.getLogger(FileStreamOutputerUnit.class);
	private static final long serialVersionUID = 4049054141982002537L;
	//以destCode为键存放FileOutputerConfig
	private Map<String, FileOutputerConfig> outputerConfigs;
	//输出流服务
	private transient Map<Integer, FileStreamOutputService> fileOutputServices;
	//是否关闭文件，默认不关闭
	private transient boolean isCloseFile = false;
	
	/**
	 * Each element is cast to FileStreamEntity, so any other type throws ClassCastException. A
	 * null collection skips writing but still runs collect, so due files get closed even without
	 * new data.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		if (datas != null) {
			for (Object obj : datas) {
				FileStreamEntity fileStreamEntity = (FileStreamEntity) obj;
				write(fileStreamEntity);
			}
		}
		List<Map<String, String>> resultMsgs = collect();
		return resultMsgs;
	}
	
	@Override
	public void init() throws AppException {
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		//获取所有outputer配置
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
		outputerConfigs = new HashMap<>();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			// If two configurations share a destCode, the later one in the list replaces the
			// earlier one in the map.
			outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
		}
	}

	@Override
	public void prepare() throws AppException {
		// fileOutputServices is transient, so it is rebuilt empty here; prepare must run before
		// the first execute.
		fileOutputServices = new HashMap<>();
		//设置FileOutputerConfig的表oid、分片类型
		Map<String, MetaXdr2CounterEntity> metaXdr2CounterEntityMap = new HashMap<>();
		for (List<MetaXdr2CounterEntity> metaXdr2CounterEntitys : MetaDataResource.getXdr2CounterListMap().values()) {
			for (MetaXdr2CounterEntity metaXdr2CounterEntity : metaXdr2CounterEntitys) {
				// Metadata lists are flattened by destCode; a later entry with the same destCode
				// overwrites an earlier one.
				metaXdr2CounterEntityMap.put(metaXdr2CounterEntity.getDestCode(), metaXdr2CounterEntity);
			}
		}
		for (FileOutputerConfig fileOutputerConfig : outputerConfigs.values()) {
			// Every configured destCode must have a metadata entry, otherwise get returns null and
			// the setters below fail.
			MetaXdr2CounterEntity metaXdr2CounterEntity = metaXdr2CounterEntityMap.get(fileOutputerConfig.getDestCode());
			fileOutputerConfig.setTableOid(metaXdr2CounterEntity.getTableOid());
			fileOutputerConfig.setSliceType(metaXdr2CounterEntity.getSliceType());
		}
	}
	
	/**
	 * 写入指定biz每一分片时间粒度对应的统计文件
	 * @param fileStreamEntity
	 */
	private void write(FileStreamEntity fileStreamEntity) {
		try {
			FileOutputerConfig fileOutputerConfig = outputerConfigs.get(fileStreamEntity.getBizCode());
			// Services are looked up by bizCode and slice time and stored under the entity's hashCode,
			// or the next free key. outputerConfigs is keyed by destCode, so the entity's
			// bizCode must match a configured destCode.
			FileStreamOutputService fileOutputService = null;
			// Linear scan over open services. For example, two entities for bizCode A at slice
			// 1000 share one file, while a third at slice 1100 opens a second file.
			for (FileStreamOutputService service : fileOutputServices.values()) {
				if (fileStreamEntity.getBizCode().equals(service.getBizCode())
						&& service.getSliceTime() == fileStreamEntity.getSliceTime()) {
					fileOutputService = service;
					break;
				}
			}
			if (fileOutputService == null) {
				//获取输出文件名
				String filename = getOutputFileName(fileOutputerConfig, fileStreamEntity.getSliceTime());
				//获取指向当前文件的输出流
				OutputStream outputStream = getOutputStream(filename, fileOutputerConfig);
				//创建当前文件的输出流服务
				fileOutputService = new FileStreamOutputService(fileOutputerConfig.getDestCode(), 
						fileStreamEntity.getSliceTime(), filename, outputStream, fileOutputerConfig.getOutFileLines(),
						fileOutputerConfig.getCloseFileSeconds());
				// The key starts at the entity's hashCode and is probed upward until free; if 42
				// and 43 are taken, the service goes under 44. Keys serve only to remove services
				// in collect.
				int key = fileStreamEntity.hashCode();
				while (fileOutputServices.containsKey(key)) {
					key++;
				}
				fileOutputServices.put(key, fileOutputService);
			}
			//向服务中写入实际数据  
			fileOutputService.write(fileStreamEntity.getData());
		} catch(AppException e) {
			// An AppException from opening or writing is logged and this entity is dropped;
			// execute goes on with the next entity.
			logger.error(fileStreamEntity.getBizCode() + " write file AppException!", e);
		}
	}
	
	private List<Map<String, String>> collect() {
		List<Map<String, String>> resultMsgs = new ArrayList<>();
		//存储满足关闭条件的 里面存放关闭的fileStreamOutputService的hashCode
		List<Integer> rmList = new ArrayList<>();
		// Keys are gathered in rmList and removed after the loop, because removing from the map
		// during keySet iteration would throw ConcurrentModificationException.
		for (Integer hashCode : fileOutputServices.keySet()) {
			FileStreamOutputService fileOutputService = fileOutputServices.get(hashCode);
			//若满足文件关闭时间 或者 收到关闭文件的消息信号
			if (fileOutputService.isCloseTime(TimerUtil.currentTimeMillis / 1000L) || isCloseFile) {
				try {
					close(fileOutputService);
					resultMsgs.add(getMessage(fileOutputService));
				} catch (AppException e) {
					logger.error("close file AppException!", e);
				}
				// The key is queued even when close failed, so a failing service is discarded
				// instead of being retried every cycle.
				rmList.add(hashCode);
			}
		}
		for (Integer rmHashCode : rmList) {
			//删除服务  防止再次被关闭
			fileOutputServices.remove(rmHashCode);
		}
		//关闭一次之后清空关闭文件信号，等待下次导入关闭信号
		isCloseFile = false;
		return resultMsgs;
	}
	
	private String getOutputFileName(FileOutputerConfig config, long sliceTime) throws AppException {
		String hostName = null;
		try {
			// The host name is looked up for each new file; failure becomes an AppException, which
			// write logs.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new AppException("can not get hostName.", e);
		}
		// With filePath "out/", date folders on, prefix "cnt", slice 1000, host "h1", clock 5000
		// and suffix ".csv", the result is "out/1000/cnt_1000_h1_5000.csv.tmp". The name is
		// relative to localDir.
		StringBuilder sb = Constants.getLocalStringBuilder(config.getFilePath());
		if (config.isPutDateFolder()) {
			sb.append(sliceTime + "/");
		}
		//格式：前缀_分片时间_主机名_当前时间+后缀.tmp
		sb.append(config.getFilePrefix()).append("_").append(sliceTime).append("_")
			.append(hostName).append("_").append(TimerUtil.currentTimeMillis)
			.append(config.getFileSuffix()).append(".tmp");
		return sb.toString();
	}
	
	private Map<String, String> getMessage(FileStreamOutputService fileOutputService) {
		FileOutputerConfig fileOutputerConfig = outputerConfigs.get(fileOutputService.getBizCode());
		//获取输出的文件的 真实名字，去掉.tmp
		String realFileName = fileOutputService.getFileName().substring(0, fileOutputService.getFileName().lastIndexOf("."));
		Map<String, String> message = new HashMap<>();
		message.put("rowNumber", fileOutputService.getCurrentLines() + "");  //当前文件已写入的行数
		message.put("fullName", realFileName);   // 获取输出的文件的 真实名字，去掉.tmp
		message.put("sliceType", fileOutputerConfig.getSliceType());  //获取切片的类型
		message.put("sliceTime", fileOutputService.getSliceTime() + "");   //获取切片时间
		message.put("tableOid", fileOutputerConfig.getTableOid() + "");
		// "ip" is always "0", and "fileName" carries the destCode rather than the file name.
		message.put("ip", "0");
		message.put("fileName", fileOutputerConfig.getDestCode());
		message.put("bizCode", fileOutputService.getBizCode());   
		return message;
	}
	
	private void close(FileStreamOutputService fileOutputService) throws AppException {
		//关闭流
		fileOutputService.close();
		//获取FileOutputerConfig的本地输出目录
		String localDir = outputerConfigs.get(fileOutputService.getBizCode()).getLocalDir();
		logger.info("write file " + localDir + " success...");
		String realFileName = fileOutputService.getFileName().substring(0, fileOutputService.getFileName().lastIndexOf("."));
		//如果是输出到实际的文件，则重命名，去掉.tmp
		if (outputerConfigs.get(fileOutputService.getBizCode()).isOutPut()) {
			// Rename happens inside localDir. A failure throws, and collect then logs it and adds
			// no message for that file. Non-output configurations skip the rename because nothing
			// was written to disk.
			if (!new File(localDir + fileOutputService.getFileName()).renameTo(new File(localDir + realFileName))) {
				throw new AppException(realFileName, new IOException("can not rename " + fileOutputService.getFileName()));
			}
		}
	}

	/**
	 * 获取指向目标文件的输出流
	 * @param fileName
	 * @param fileOutputerConfig
	 * @return
	 * @throws AppException
	 */
	private OutputStream getOutputStream(String fileName, FileOutputerConfig fileOutputerConfig) throws AppException {
		//如果不输出到文件中 则返回一个不写入任何数据的输出流
		if (!fileOutputerConfig.isOutPut()) {
			// Non-output configurations still get a service and line counting, but every byte is
			// discarded and no directory is created.
			return new MockOutputStream();
		}
		//去掉文件名之后的目录
		File dir = new File(fileOutputerConfig.getLocalDir() + fileName.substring(0, fileName.lastIndexOf("/")));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			logger.info("write file " + fileOutputerConfig.getLocalDir() 
				+ fileName + " start...");
			// Buffered bytes reach the file only when the stream is flushed or closed, which
			// happens through the service's close.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(new File(fileOutputerConfig.getLocalDir() + fileName )));
			return bos;
		} catch(FileNotFoundException e) {
			throw new AppException(fileName, e);
		}
	}
	
	/**
	 * Only write(int) is overridden; OutputStream's array writes delegate to it, so every write is
	 * discarded.
	 */
	class MockOutputStream extends OutputStream {

		//丢弃所有写入的数据
		@Override
		public void write(int b) throws IOException {
			
		}
		
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Only a flag is set here. The next collect closes every file open at that moment and then
		// clears the flag.
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())) {
			isCloseFile = true;
		}
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Passes a null batch to the unit node; in execute, a null collection writes nothing and
		// only runs the close check.
		unitNode.execute(null);
	}

}
