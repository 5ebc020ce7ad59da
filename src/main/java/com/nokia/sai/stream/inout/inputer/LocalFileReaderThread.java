/*
 * Takes file names from a shared blocking queue and reads each file line by line, using the
 * separator and encoding from InputConfig. Each line becomes its own InOutEntity, tagged with the
 * source code, and is sent to every grouping. The file is deleted only after all of its lines have
 * been sent. When the global "statistics.info.log" flag is true, line lengths are reported as
 * statistics.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.KafkaStatEntity;
import com.nokia.sai.stream.core.util.LineFileReader;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalFileReaderThread implements Runnable{
	private static final AppLogger logger = AppLoggerFactory.getLogger(LocalFileReaderThread.class);
	
	protected List<IGrouping> groupings;
	private InputConfig inputConfig = null;
	private BlockingQueue<String> queue = null;
	
	public void setGroupings(List<IGrouping> groupings){
		this.groupings = groupings;
	}
	
	public void setInputConfig(InputConfig inputConfig){
		this.inputConfig = inputConfig;
	}
	
	public BlockingQueue<String> getQueue() {
		return queue;
	}

	public void setQueue(BlockingQueue<String> queue) {
		this.queue = queue;
	}

	/**
	 * These are static, so they are shared by all instances; each thread that starts rewrites them
	 * from the same global config.
	 */
	private static boolean statistics_info_log = false;
	private static StatCollector statCollector = null;
	
	@Override
	public void run() {
		if(null != StaticGlobalConfig.getGlobalConfig("statistics.info.log")){
			statistics_info_log = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("statistics.info.log"));
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
		}
		try {
			while(true){
				// A 10 ms wait keeps the thread responsive to interruption; a null result just
				// means the queue was empty. Only an interrupt ends the loop.
				String fileName = queue.poll(10, TimeUnit.MILLISECONDS);
				if(fileName == null){
					continue;
				}
				readFile(fileName);
			}
		} catch (InterruptedException interruptedException) {
			logger.warn("LocalFileReaderThread Interrupted, LocalFileReaderThread Stop!");
		}
	}
	
	private void readFile(String fileName){
		String line;
		LineFileReader lineFileReader = null;
		try {
			// inputConfig must be set before any file is read; the reader is closed in finally
			// whether or not reading succeeds.
			lineFileReader = new LineFileReader(new File(fileName),1024*1024,inputConfig.getLineSeparate(),inputConfig.getEncoding());
			while((line = lineFileReader.readLine()) != null){
				InOutEntity inOutEntity = new InOutEntity();
				inOutEntity.setBizCode(inputConfig.getSourceCode());
				inOutEntity.getDatas().add(line);
				// Each entity carries exactly one line, so its line count is always 1.
				inOutEntity.setLineCount(1);
				
				if(statistics_info_log){
					KafkaStatEntity stat = new KafkaStatEntity();
					stat.setAction("local input data statistics");
					stat.setInputsizes(line.length());
					// A statistics failure is printed and ignored, so it never stops the line from
					// being sent.
					try{statCollector.collect(stat);}catch(Exception e){e.printStackTrace();}
				}
				
				for(IGrouping grouping : groupings){
					grouping.send(inOutEntity);
				}
			}
		} catch (IOException e) {
			logger.error("read local file error!",e);
			// keep the file when reading failed
			return;
		}finally {
			if(lineFileReader != null){
				try {
					lineFileReader.close();
				} catch (IOException e) {
					logger.error("read local file error!",e);
				}
			}
		}
		
		// Reached only after every line has been sent; the boolean result of delete is not
		// checked.
		File rmFile = new File(fileName);
		rmFile.delete();
	}
	
}
