/*
 * Holds the settings of one access service, meaning the files it scans and the dispatch targets it
 * feeds, as a serializable bean filled through setters. After the setters run, convert() must be
 * called. It fetches the service's attribute list from the metadata service and turns configured
 * field names into field numbers. It also hex-decodes separators, builds lookup maps for filters
 * and topics, and pushes resolved indices into each DispatchEntity. Derived fields such as
 * firstPosI, lineSplitE and the maps only carry meaning after that call, and lookup failures
 * during convert() surface as an AppException that names the service.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ServiceEntity implements Serializable{

    private static final long serialVersionUID = -1727777233403708141L;

    private String serviceName;                     //DataSource Name
    
    private List<LocationEntity> locationList;
    
	private String filenamePrefix;
    
    private String scan;                            //扫描路径
    
    private boolean needCheckFile;                 //是否需要校验文件
    
    private String checkFileExt;                           //校验文件的扩展名
    
    private String dataFileExt;                            //数据文件的扩展名
    
    private String keepTime;                        //数据文件保留时间
    
    private String bakPath;                         //已处理数据文件保存路径
    
    private String errorPath;                       //错误数据文件保存路径
    
    private String sortType;                        //排序方式
    
    private String sortOrder;                       //排序规则
    
    private String sortReg;                         //匹配文件名的正则表达式 
    
    private String regDelete;                       //删除文件名的正则表达式
      
    private String code;                            //字符集编码
    
    private String fieldSeparator;                  //字段分隔符
    
    private String round;                           //滚动周期
    
    /**
     * -1 means no first filter. convert() replaces it with the field number looked up from
     * firstPos, and filterPosConvert only fills firstMap when this is above -1.
     */
    private int firstPosI = -1;                       //过滤字段的位置
    
    /**
     * Field name as configured, matched against the data source attribute names without regard to
     * case in convert().
     */
    private String firstPos;
    
    private String firstStr = "";                              //过滤匹配内容
    
    /**
     * Used as a set: each comma-separated value of firstStr becomes a key whose value is an empty
     * string.
     */
    private HashMap firstMap = new HashMap();                       //过滤Map

    /**
     * Same -1 sentinel as firstPosI, resolved from secondPos and gating secondMap.
     */
    private int secondPosI = -1;
    
    private String secondPos;
    
    private String secondStr = "";
    
    private HashMap secondMap = new HashMap();

	/**
	 * Decoded form of lineSplit, produced by convert() from its hex text. lineSplit itself keeps
	 * the hex text.
	 */
	private String lineSplitE;		//换行分隔符 链接块的换行分隔符 
    
    private String lineSplit;		//换行分隔符 链接块的换行分隔符 

    private String groupFields;  
	
	/**
	 * After convert() this holds, in order, the literal strings and the Integer field numbers
	 * parsed from groupFields, so its elements are of mixed type.
	 */
	private List groupFieldsList = new ArrayList();
    
    private String keepMin;     				//保留时间
    
    private String alarmMin;                //多久不上传文件告警
    
    private String dimensionClassName;      //按维度预处理操作
    
    private String pretreatClassName;       //预处理操作
    
    private List<DispatchEntity> dispatchs; //分发列表
    
    private String kfkHeader; 
    
    private String kfkHeaderSeparator;
    
	/**
	 * Decoded form of kfkHeaderSeparator. convert() sets it only when that separator is non-empty;
	 * otherwise it stays null.
	 */
	private String kfkHeaderSeparatorE;
    
    private boolean isShare;	//top是否分发到所有消费者
    
    private List<String> dataChecks;	//验证条件
    
    private String kfkTopicHeaderMap;	//kfkTopic列表，逗号分隔，每个topic对应当前服务名
    
    private String kfkTopicSuffixMap;	//kfkTopic与kfkSuffix的对应关系 INSERT_BID:fieldNum,INSERT_UGW:fieldNum 
    
    /**
     * Filled by kfkTopicConvert: each topic listed in kfkTopicHeaderMap maps to this service's
     * name.
     */
    private HashMap<String,String> kfkTop2HeadMap = new HashMap<String,String>();
    
    /**
     * Filled by kfkTopicConvert with topic-to-suffix pairs. The suffix text is stored as written
     * and is not resolved to a field number.
     */
    private HashMap<String,String> kfkTop2SuffixMap = new HashMap<String,String>();

    public List<String> getDataChecks() {
		return dataChecks;
	}

    public HashMap<String, String> getKfkTop2HeadMap() {
		return kfkTop2HeadMap;
	}

	public void setKfkTop2HeadMap(HashMap<String, String> kfkTop2HeadMap) {
		this.kfkTop2HeadMap = kfkTop2HeadMap;
	}

	public HashMap<String, String> getKfkTop2SuffixMap() {
		return kfkTop2SuffixMap;
	}

	public void setKfkTop2SuffixMap(HashMap<String, String> kfkTop2SuffixMap) {
		this.kfkTop2SuffixMap = kfkTop2SuffixMap;
	}

	public String getKfkTopicHeaderMap() {
		return kfkTopicHeaderMap;
	}

	public void setKfkTopicHeaderMap(String kfkTopicHeaderMap) {
		this.kfkTopicHeaderMap = kfkTopicHeaderMap;
	}

	public String getKfkTopicSuffixMap() {
		return kfkTopicSuffixMap;
	}

	public void setKfkTopicSuffixMap(String kfkTopicSuffixMap) {
		this.kfkTopicSuffixMap = kfkTopicSuffixMap;
	}

	public void setDataChecks(List<String> dataChecks) {
		this.dataChecks = dataChecks;
	}

	public String getKfkHeader() {
		return kfkHeader;
	}

	public void setKfkHeader(String kfkHeader) {
		this.kfkHeader = kfkHeader;
	}

	public String getKfkHeaderSeparator() {
		return kfkHeaderSeparator;
	}

	public void setKfkHeaderSeparator(String kfkHeaderSeparator) {
		this.kfkHeaderSeparator = kfkHeaderSeparator;
	}

	public String getKfkHeaderSeparatorE() {
		return kfkHeaderSeparatorE;
	}

	public void setKfkHeaderSeparatorE(String kfkHeaderSeparatorE) {
		this.kfkHeaderSeparatorE = kfkHeaderSeparatorE;
	}

	public boolean isShare() {
		return isShare;
	}

	/**
	 * Paired with isShare(), so by bean naming rules the boolean property is called share rather
	 * than isShare.
	 */
	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}

	public String getFirstPos() {
		return firstPos;
	}

	public void setFirstPos(String firstPos) {
		this.firstPos = firstPos;
	}

	public String getSecondPos() {
		return secondPos;
	}

	public void setSecondPos(String secondPos) {
		this.secondPos = secondPos;
	}

	public List getGroupFieldsList() {
		return groupFieldsList;
	}

	public void setGroupFieldsList(List groupFieldsList) {
		this.groupFieldsList = groupFieldsList;
	}

	public String getLineSplit() {
		return lineSplit;
	}

	public void setLineSplit(String lineSplit) {
		this.lineSplit = lineSplit;
	}

	public HashMap getFirstMap() {
		return firstMap;
	}

	public void setFirstMap(HashMap firstMap) {
		this.firstMap = firstMap;
	}

	public HashMap getSecondMap() {
		return secondMap;
	}

	public void setSecondMap(HashMap secondMap) {
		this.secondMap = secondMap;
	}

	public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    public List<LocationEntity> getLocationList() {
        return locationList;
    }

    public void setLocationList(List<LocationEntity> locationList) {
        this.locationList = locationList;
    }

    public String getFilenamePrefix() {
        return filenamePrefix;
    }

    public void setFilenamePrefix(String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
    }

    public String getScan() {
        return scan;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }

    public boolean isNeedCheckFile() {
        return needCheckFile;
    }

    public void setNeedCheckFile(boolean needCheckFile) {
        this.needCheckFile = needCheckFile;
    }

    public String getCheckFileExt() {
        return checkFileExt;
    }

    public void setCheckFileExt(String checkFileExt) {
        this.checkFileExt = checkFileExt;
    }

    public String getDataFileExt() {
        return dataFileExt;
    }

    public void setDataFileExt(String dataFileExt) {
        this.dataFileExt = dataFileExt;
    }

    public String getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(String keepTime) {
        this.keepTime = keepTime;
    }

    public String getBakPath() {
        return bakPath;
    }

    public void setBakPath(String bakPath) {
        this.bakPath = bakPath;
    }

    public String getErrorPath() {
        return errorPath;
    }

    public void setErrorPath(String errorPath) {
        this.errorPath = errorPath;
    }
    
    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortReg() {
        return sortReg;
    }

    public void setSortReg(String sortReg) {
        this.sortReg = sortReg;
    }
    
    public String getRegDelete() {
        return regDelete;
    }

    public void setRegDelete(String regDeleteReg) {
        this.regDelete = regDeleteReg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public int getFirstPosI() {
		return firstPosI;
	}

	public void setFirstPosI(int firstPosI) {
		this.firstPosI = firstPosI;
	}

	public String getFirstStr() {
		return firstStr;
	}

	public void setFirstStr(String firstStr) {
		this.firstStr = firstStr;
	}

	public int getSecondPosI() {
		return secondPosI;
	}

	public void setSecondPosI(int secondPosI) {
		this.secondPosI = secondPosI;
	}

	public String getSecondStr() {
		return secondStr;
	}

	public void setSecondStr(String secondStr) {
		this.secondStr = secondStr;
	}

	public String getLineSplitE() {
		return lineSplitE;
	}

	public void setLineSplitE(String lineSplitE) {
		this.lineSplitE = lineSplitE;
	}

    public String getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(String groupFields) {
		this.groupFields = groupFields;
	}

    public String getKeepMin() {
        return keepMin;
    }

    public void setKeepMin(String keepMin) {
        this.keepMin = keepMin;
    }

    public String getAlarmMin() {
        return alarmMin;
    }

    public void setAlarmMin(String alarmMin) {
        this.alarmMin = alarmMin;
    }

    public String getDimensionClassName() {
        return dimensionClassName;
    }

    public void setDimensionClassName(String dimensionClassName) {
        this.dimensionClassName = dimensionClassName;
    }

    public String getPretreatClassName() {
        return pretreatClassName;
    }

    public void setPretreatClassName(String pretreatClassName) {
        this.pretreatClassName = pretreatClassName;
    }
    
    public List<DispatchEntity> getDispatchs() {
        return dispatchs;
    }

    public void setDispatchs(List<DispatchEntity> dispatchs) {
        this.dispatchs = dispatchs;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The label reads AccessServiceConfig. locationList, dispatchs, round, filenamePrefix,
        // dataChecks, the class names and all derived fields are left out.
        return "AccessServiceConfig [serviceName=" + serviceName + ", scan="
                + scan + ", needCheckFile=" + needCheckFile + ", checkFileExt="
                + checkFileExt + ", dataFileExt=" + dataFileExt + ", keepTime="
                + keepTime + ", bakPath=" + bakPath + ", errorPath="
                + errorPath + ", sortType=" + sortType + ", sortOrder="
                + sortOrder + ", sortReg=" + sortReg + ", regDelete="
                + regDelete + ", kfkHeader=" + kfkHeader + ", kfkHeaderSeparator="
                + kfkHeaderSeparator + ", isShare=" + isShare + ", kfkTopicHeaderMap=" 
                + kfkTopicHeaderMap + ", kfkTopicSuffixMap=" + kfkTopicSuffixMap 
                + ", code=" + code
                + ", fieldSeparator=" + fieldSeparator
                + ", firstPos=" + firstPos + ", firstStr=" 
                + firstStr + ", secondPos=" + secondPos 
                + ", secondStr=" + secondStr + ", lineSplit=" 
                + lineSplit + ", groupFields=" + groupFields 
                + ", keepMin=" + keepMin + ", alarmMin=" + alarmMin + "]";
    }
    
    /**
     * Resolves the configured names against the metadata attributes of serviceName, so
     * serviceName, dispatchs and lineSplit must be set first. Results are added to the existing
     * maps and lists, which are not cleared first, so a second call appends to them again.
     */
    public ServiceEntity convert() throws AppException{
    	// Keys are upper-cased field names, so every lookup below ignores case. If two attributes
    	// share a name apart from case, the later one in the list wins.
    	HashMap<String,Integer> dsAttrIndexMap = new HashMap<String,Integer>();
    	String str ;
    	try {
    		MetaService metaService = MetaDataResource.getMetaService();
    		List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
    		for (DataSourceAttrEntity dataSourceAttr:attrList){
    			dsAttrIndexMap.put(StringUtils.upperCase(dataSourceAttr.getFieldName()),dataSourceAttr.getFieldNumber());
    		}
    		// A null or empty firstPos leaves firstPosI at its current value, -1 by default, which
    		// keeps the first filter off.
    		if (firstPos != null && !"".equals(firstPos)){
    			str = StringUtils.upperCase(firstPos);
				if (!dsAttrIndexMap.containsKey(str)){
					throw new AppException("access service: "+serviceName + 
							 " config: firstPos is error, please check!");
				}	
				// Example: firstPos "host" and an attribute HOST with field number 4 give
				// firstPosI = 4.
				firstPosI = dsAttrIndexMap.get(str);
    		}
    		if (secondPos != null && !"".equals(secondPos)){
    			str = StringUtils.upperCase(secondPos);
				if (!dsAttrIndexMap.containsKey(str)){
					throw new AppException("access service: "+serviceName + 
							 " config: secondPos is error, please check!");
				}	
				secondPosI = dsAttrIndexMap.get(str);
    		}
    		
    		//处理kfkTopic与kfkHeader的对应关系
    		kfkTopicConvert();
    		//处理过滤关键字
			filterPosConvert();
			// lineSplit keeps its hex text and the decoded value goes to lineSplitE.
			// fieldSeparator on the next line is overwritten with its decoded text, so
			// getFieldSeparator returns the raw characters after convert().
			lineSplitE = new String(StringUtil.convertHexStringToByte(lineSplit));
			fieldSeparator = new String(StringUtil.convertHexStringToByte(fieldSeparator));
			// An empty or null header separator is skipped, leaving kfkHeaderSeparatorE null.
			if (kfkHeaderSeparator != null && !"".equals(kfkHeaderSeparator))
				kfkHeaderSeparatorE = new String(StringUtil.convertHexStringToByte(kfkHeaderSeparator));
			// Turns groupFields into a list of literal text and field numbers using the same name
			// map.
			groupFieldsConvert(dsAttrIndexMap);
	    	// For each dispatch, every optional column name is resolved the same way as firstPos.
	    	// An unknown name throws, and the message names the dispatch.
	    	for (DispatchEntity dispatchE:dispatchs){
	    		if (dispatchE.getKafkaHeaderSuffix() != null && !"".equals(dispatchE.getKafkaHeaderSuffix())){
	    			str = StringUtils.upperCase(dispatchE.getKafkaHeaderSuffix());
    				if (!dsAttrIndexMap.containsKey(str)){
    					throw new AppException("access service: "+serviceName + " dipatch: "+ dispatchE.getDispatchName() +
    							 " config: kafkaHeaderSuffix is error, please check!");
    				}	
	    			dispatchE.setKafkaHeaderSuffixI(dsAttrIndexMap.get(str));
	    		}
	    		// filterNum is given as a field name here and is stored as its number through
	    		// setFilterNumI.
	    		if (dispatchE.getFilterNum() != null && !"".equals(dispatchE.getFilterNum())){
	    			str = StringUtils.upperCase(dispatchE.getFilterNum());
    				if (!dsAttrIndexMap.containsKey(str)){
    					throw new AppException("access service: "+serviceName + " dipatch: "+ dispatchE.getDispatchName() +
    							 " config: filterNum is error, please check!");
    				}	
	    			dispatchE.setFilterNumI(dsAttrIndexMap.get(str));
	    		}
	    		if (dispatchE.getHbaseKeyCol() != null && !"".equals(dispatchE.getHbaseKeyCol())){
	    			str = StringUtils.upperCase(dispatchE.getHbaseKeyCol());
	    			if (!dsAttrIndexMap.containsKey(str)){
	    				throw new AppException("access service: "+serviceName + " dipatch: "+ dispatchE.getDispatchName() +
	    						" config: hbaseKeyCol is error, please check!");
	    			}	
	    			dispatchE.setHbaseKeyColI(dsAttrIndexMap.get(str));
	    		}
	    		// The dispatch's separators are decoded into their E counterparts, and the hex
	    		// originals stay in place.
	    		if (dispatchE.getFieldSeparator() != null && !"".equals(dispatchE.getFieldSeparator())){
	    			dispatchE.setFieldSeparatorE(new String(StringUtil.convertHexStringToByte(dispatchE.getFieldSeparator())));
	    		}
	    		if (dispatchE.getLineSplit() != null && !"".equals(dispatchE.getLineSplit())){
	    			dispatchE.setLineSplitE(new String(StringUtil.convertHexStringToByte(dispatchE.getLineSplit())));
	    		}
	    		
	    		//处理addPath扩展的字段
    			addPathConvert(dsAttrIndexMap, dispatchE);
    			
			}
		} catch (AppException e) {
			// Any AppException from the steps above is rethrown with the service name, keeping the
			// original as the cause. Runtime exceptions are not caught here.
			throw new AppException("access service: "+serviceName + " config error,please check!", e);
		}
    	// Returns this so a caller can chain convert() onto construction.
    	return this;
    }
    
    /**
     * Splits the dispatch's addPath on '#' and treats the tokens as alternating literal text (even
     * positions) and field names (odd positions). It appends each literal, or the resolved Integer
     * field number, to the dispatch's addPathList in order.
     */
    private void addPathConvert(HashMap<String,Integer> dsAttrIndexMap, DispatchEntity dispatchconfig) throws AppException{
    	String str;
    	String addPathStr = dispatchconfig.getAddPath();
    	if (dispatchconfig.getAddPath() != null && !"".equals(dispatchconfig.getAddPath())){
    		// Example: if the split yields ["", "HOST", "/", "PORT"] with HOST numbered 3 and PORT
    		// numbered 5, the empty literal is dropped and the list gets 3, "/", 5.
    		String[] fields = StringUtil.split(addPathStr, "#");
    		for(int j = 0; j < fields.length; j ++){
				if (j % 2 == 0){
					if (!"".equals(fields[j]))
						dispatchconfig.getAddPathList().add(fields[j]);
				}else{
					str = StringUtils.upperCase(fields[j]);
					// The 0 never reaches the list: it is replaced by the looked-up number, or the
					// method throws.
					int index = 0;
					if (dsAttrIndexMap.containsKey(str)){
						index = dsAttrIndexMap.get(str);
					}else{
						throw new AppException("access service: "+serviceName + " dipatch: "+ dispatchconfig.getDispatchName() +
								 " config: addPath is error, please check!");
					}
					dispatchconfig.getAddPathList().add(index);
				}
			}
    	}
    }
    
    /**
     * Turns firstStr and secondStr into key sets for the two filters, but only for a filter whose
     * position was resolved. Duplicate values collapse into one key.
     */
    private void filterPosConvert() throws AppException{
    	
			if (firstPosI > -1){
				String[] ips = StringUtil.split(firstStr, ",");
				for (int i = 0; i < ips.length; i ++){
					firstMap.put(ips[i], "");
				}
			}
    	
			if (secondPosI > -1){
			   	String[] ips = StringUtil.split(secondStr, ",");
				for (int i = 0; i < ips.length; i ++){
					secondMap.put(ips[i], "");
				}
			}
    }
    
    /**
     * Same alternating literal and field-name parsing as addPathConvert, but applied to this
     * service's groupFields and appended to groupFieldsList. An unknown field name throws naming
     * the service.
     */
    private void groupFieldsConvert(HashMap<String,Integer> dsAttrIndexMap) throws AppException{
		String str;
	    //处理需要合并的字段，转换成positions
    	if (this.groupFields != null && !"".equals(this.groupFields)){
			String[] fields = StringUtil.split(this.groupFields, "#");
			for(int j = 0; j < fields.length; j ++){
				// Even positions are the text placed between fields, and empty pieces are skipped
				// so adjacent separators add nothing.
				if (j % 2 == 0){
					if (!"".equals(fields[j]))
						groupFieldsList.add(fields[j]);
				}else{
					str = StringUtils.upperCase(fields[j]);
					int index = 0;
					if (dsAttrIndexMap.containsKey(str)){
						index = dsAttrIndexMap.get(str);
					}else{
						throw new AppException("access service: "+serviceName + 
								 " config: groupFields is error, please check!");
					}
					groupFieldsList.add(index);
				}
			
			 }
    	}
    	
    }
    
    /**
     * Public, so it can be called on its own, but convert() calls it too. Calling both appends
     * entries twice over, and a failure here is only wrapped with the service message when it goes
     * through convert().
     */
    public void kfkTopicConvert() throws AppException{
    	String[] strs;
    	String[] top2headerStrs;
    	// trim() only decides emptiness. The untrimmed string is what gets split, so spaces around
    	// topic names stay in the keys.
    	if (kfkTopicHeaderMap != null && !"".equals(kfkTopicHeaderMap.trim())){
    		top2headerStrs  = StringUtil.split(kfkTopicHeaderMap,",");
    		for (String str : top2headerStrs){
    			kfkTop2HeadMap.put(str, serviceName);
    		}
    	}
    	if (kfkTopicSuffixMap != null && !"".equals(kfkTopicSuffixMap.trim())){
    		top2headerStrs  = StringUtil.split(kfkTopicSuffixMap,",");
    		for (String str : top2headerStrs){
    			// Each entry must be topic:suffix. For example, "T1:F2,T2:F3" gives {T1=F2,
    			// T2=F3}, while an entry "T1" with no colon throws.
    			strs  = StringUtil.split(str,":");
    			if (strs.length == 2)
    				kfkTop2SuffixMap.put(strs[0], strs[1]);
    			else
    				throw new AppException("access service: "+serviceName + 
							 " config: kfkTopicSuffixMap is error, please check!");
    		}
    	}
    }
    
    /**
     * Standalone check of the alternating split used by the group and addPath parsers. It prints
     * literals at even positions and parses odd positions as integers, so a non-numeric odd token
     * would throw NumberFormatException.
     */
    public static void main(String[] args){
    	String[] fields = StringUtil.split("#2#/#3#", "#");
		for(int j = 0; j < fields.length; j ++){
			if (j % 2 == 0){
				if (!"".equals(fields[j]))
					System.out.println(fields[j]);
			}else{
				// Parses the token as a number directly, where the real parsers look the token up
				// as a field name instead.
				System.out.println(Integer.parseInt(fields[j]));
			}
		
		 }
    }
}
