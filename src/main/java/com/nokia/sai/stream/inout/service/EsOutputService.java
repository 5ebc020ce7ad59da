/*
 * Collects id and document pairs into one EsDataEntity batch, sends the batch to Elasticsearch in
 * bulk, and keeps line and character counts for the whole batch, for its failed part and for its
 * successful part. A caller adds rows with add, polls isClose until the line cap or the age limit
 * is reached, then calls sendEs with a failure-handling mode. When sendEs returns failed rows,
 * recycle can make them the next batch. recycle reads the fail counts that getFailDatas left in
 * the shared counters, so it must follow the sendEs that produced them.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.elasticsearch.EsDataEntity;
import com.nokia.sai.stream.core.support.elasticsearch.EsUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;

public class EsOutputService {
	private static final AppLogger logger = AppLoggerFactory.getLogger(EsOutputService.class);
	private String bizCode;
	private String dispatchName;
	private String index;
	private String type;
	private String sliceTime;
	private EsUtil esUtil;
	private String esService;
	private long timeout;//秒
	/**
	 * Line cap used by isClose; zero or a negative value turns the cap off.
	 */
	private int maxLines;
	/**
	 * currentLines and currentSize describe the whole pending batch; size is the sum of
	 * String.length() values, so it counts UTF-16 chars, not bytes.
	 */
	private long currentLines;
	private long currentSize;
	private long startTime;//秒
	private EsDataEntity esDataEntity;
	/**
	 * The fail and success counters are written by getFailDatas and sendEs and zeroed by
	 * cleanFailInfo; recycle copies the fail pair into the current pair.
	 */
	private long failLines;
	private long failSizes;
	private long succLines;
	private long succSizes;
	/**
	 * Starts true; only sendEs mode 2 sets it false, and recycle sets it back to true.
	 */
	private boolean isDelete=true;
	
	
	
	
	public EsOutputService(String bizCode, String dispatchName, String esService,
			String index, String type, String sliceTime, EsUtil esUtil,int maxLines,long timeout) {
		super();
		this.maxLines=maxLines;
		this.timeout=timeout;
		this.bizCode = bizCode;
		this.sliceTime = sliceTime;
		this.index = index;
		this.type = type;
		this.esDataEntity=new EsDataEntity();
		this.esService=esService;
		this.esUtil=esUtil;
		// Batch age is counted from construction, in whole seconds.
		this.startTime=TimerUtil.currentTimeMillis/1000;
		this.dispatchName=dispatchName;
	}


	public void add(String id,String data){//增加一行数据
		esDataEntity.putData(id, data);
		// putData runs before the counters move, so a null data is already stored when
		// data.length() throws.
		currentLines++;
		currentSize+=data.length();
	}
	private boolean isTimeout(){//时间超时
		// The test is strictly greater: with timeout 60 and a batch started at second 100, the
		// batch is not closed at second 160 but is at 161.
		return (TimerUtil.currentTimeMillis/1000-startTime)>timeout;
	}
	private boolean isLineout(){//行数超时
		// With maxLines 500 the batch closes as soon as the 500th row is added.
		return maxLines>0&&currentLines>=maxLines;
	}
	public boolean isClose() {
		return (isLineout() || isTimeout());
	}
	/**
	 * 发送文件到es服务器
	 * @param model 0--put data to error file/1-- try reput once/2--put back to queue  
	 * @return 失败数据，全部成功时为null
	 * @throws IOException 
	 */
	public EsDataEntity sendEs(int model) throws IOException {
		// Sends every buffered row in one bulk request; an exception from this call propagates
		// before any counter changes.
		BulkResponse bulkResponse=esUtil.addAll(index, type, esDataEntity);
		EsDataEntity failDatas=null;
		if(bulkResponse.hasFailures()){//发送中包含失败，需要处理
			logger.info("EsOutputService fail data deal model="+model+",0--put data to error file/1-- try reput once/2--put back to queue.");
			// Besides collecting the failed rows, this sets failLines/failSizes and
			// succLines/succSizes for the first attempt.
			failDatas=getFailDatas(bulkResponse,esDataEntity);
			switch(model){
			case 0:
				logger.error("EsOutputService bulk put error,"+bulkResponse.buildFailureMessage());
				break;
			case 1://以同步的方式再次发送一次
				// If no failed item could be matched back to a stored row, the empty entity is
				// returned without a retry.
				if(failDatas.getIds().size()>0){
					BulkResponse brsLast=esUtil.addAll(index, type, failDatas);
					if(brsLast.hasFailures()){//发送再次失败后重新调整failEntity
						// Counters are zeroed before re-parsing so the fail counts cover only rows
						// that failed twice. For example, with 100 rows, 10 failing and 3 failing
						// again, the counts end as 3 failed and 97 succeeded.
						cleanFailInfo();
						failDatas=getFailDatas(brsLast,failDatas);
						logger.error("EsOutputService bulk put error,"+brsLast.buildFailureMessage());
					}else{//再次发送全部成功
						// The retry fully succeeded, so the whole batch counts as success and null
						// is returned, as in the no-failure path.
						cleanFailInfo();
						succLines=currentLines;
						succSizes=currentSize;
						failDatas=null;
					}
				}
				break;
			case 2:
				// Mode 2 does no logging; it keeps the first-attempt counts and clears isDelete,
				// which the caller reads through isDelete().
				isDelete=false;
				break;
			// Any other mode value behaves like mode 0.
			default:
				logger.error("EsOutputService bulk put error,"+bulkResponse.buildFailureMessage());
				break;
			}
		}else{//成功发送，调整成功参数
			// All rows went through, so the success pair equals the batch totals and null is
			// returned.
			succLines=currentLines;
			succSizes=currentSize;
		}
		return failDatas;
		
	}
	/**
	 * 对Es入库失败进行回收，创建新队列继续进行组装
	 */
	public void recycle(EsDataEntity failDatas){
		// Makes the failed rows the new batch, gives it the fail totals and restarts the age
		// clock, so isClose measures the retry batch from now. cleanFailInfo has to come last
		// because the two lines above read failLines and failSizes.
		this.isDelete=true;
		this.currentLines=this.failLines;
		this.currentSize=this.failSizes;
		this.startTime=TimerUtil.currentTimeMillis/1000;
		this.esDataEntity=failDatas;
		cleanFailInfo();
	}
	private void cleanFailInfo(){
		this.failLines=0;
		this.failSizes=0;
		this.succLines=0;
		this.succSizes=0;
	}
	/**
	 * 从BulkResponse中解析失败数据并放入EsDataEntity中
	 */
	private EsDataEntity getFailDatas(BulkResponse bulkResponse,EsDataEntity esDatas){
		EsDataEntity failDatas=new EsDataEntity();
		for(BulkItemResponse response:bulkResponse.getItems()){
			if(!response.isFailed()){
				continue;
			}
			// The item id is used as a position in esDatas' parallel ids and datas lists, so those
			// lists must be in request order.
			int idIndex=response.getItemId();
			try{
				String id=esDatas.getIds().get(idIndex);
				String data=esDatas.getDatas().get(idIndex);
				failDatas.putData(id, data);
				// failLines and failSizes add to their existing values rather than replacing them.
				failLines++;
				failSizes+=data.length();
			}catch(Exception e){
				logger.error("EsOutputService fail data do not contain id="+response.getId()+",index="+response.getIndex()+",type="+response.getType(), e);
			}
		}
		// Success is derived by subtraction: 200 rows of 40,000 chars with 5 failed rows of 1,000
		// chars gives 195 rows and 39,000 chars.
		succLines=currentLines-failLines;
		succSizes=currentSize-failSizes;
		return failDatas;
	}
	public String getBizCode() {
		return bizCode;
	}
	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}
	
	
	public String getDispatchName() {
		return dispatchName;
	}
	public void setDispatchName(String dispatchName) {
		this.dispatchName = dispatchName;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSliceTime() {
		return sliceTime;
	}
	public void setSliceTime(String sliceTime) {
		this.sliceTime = sliceTime;
	}
	public EsUtil getEsUtil() {
		return esUtil;
	}
	public void setEsUtil(EsUtil esUtil) {
		this.esUtil = esUtil;
	}
	
	
	public long getTimeout() {
		return timeout;
	}
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	public int getMaxLines() {
		return maxLines;
	}
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public long getCurrentLines() {
		return currentLines;
	}
	public void setCurrentLines(long currentLines) {
		this.currentLines = currentLines;
	}
	public String getEsService() {
		return esService;
	}
	public void setEsService(String esService) {
		this.esService = esService;
	}
	public long getCurrentSize() {
		return currentSize;
	}
	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getFailLines() {
		return failLines;
	}
	public void setFailLines(long failLines) {
		this.failLines = failLines;
	}
	public long getFailSizes() {
		return failSizes;
	}
	public void setFailSizes(long failSizes) {
		this.failSizes = failSizes;
	}
	public long getSuccLines() {
		return succLines;
	}
	public void setSuccLines(long succLines) {
		this.succLines = succLines;
	}
	public long getSuccSizes() {
		return succSizes;
	}
	public void setSuccSizes(long succSizes) {
		this.succSizes = succSizes;
	}
	public EsDataEntity getEsDataEntity() {
		return esDataEntity;
	}
	public void setEsDataEntity(EsDataEntity esDataEntity) {
		this.esDataEntity = esDataEntity;
	}
	
	
	
}
