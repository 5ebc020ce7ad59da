/*
 * Holds one access service's input configuration (locations, file naming and sorting options,
 * separators and topic settings) and, through convert(), derives ready-to-use values from it.
 * convert() first decodes the hex-encoded separator and replacement settings into their E-suffixed
 * string forms. It then fills the two topic maps from their comma-separated text. Last, it pushes
 * input-level defaults into every LocationEntity whose own value is missing. The raw text fields
 * are left as they are, so both the configured and the derived forms stay readable through the
 * getters.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InputEntity implements Serializable{
	private static final long serialVersionUID = 4314912778929732889L;
	
	/**
	 * Static, so it is not part of the serialized state.
	 */
	private static final AppLogger logger = AppLoggerFactory.getLogger(InputEntity.class);
	
	private String serviceName;
   
	/**
	 * Must be non-null before convert(), which iterates it without a null check. Its entries are
	 * modified in place.
	 */
	private List<LocationEntity> locationList;
 
    private String filenamePrefix;
    
    private String scan;
 
    /**
     * Default copied to every location whose own needCheckFile is null.
     */
    private boolean needCheckFile;
 
    private String checkFileExt;
    
    private String dataFileExt;
    
    private String keepTime;
    
    private String bakPath;
    
    private String errorPath;
    
    private String sortType;
    
    private String sortOrder;
    
    private String sortReg;
    
    private String regDelete;
    
    private String code;

	private String round;
    
	private String lineSplit;
	
	/**
	 * Each field ending in E holds the decoded form of the same-named field without the suffix.
	 * convert() fills it, and it stays null when the source is empty and no setter filled it.
	 */
	private String lineSplitE;
	
	private String fieldSeparator;
	
	private String fieldSeparatorE;
	
	private String kfkHeader;
	
	private String kfkHeaderSeparator;
	
	private String kfkHeaderSeparatorE;
	
	private boolean isShare;
	
	private String kfkTopicHeaderMap;  //逗号分隔的 topic 列表，每个 topic 映射到 serviceName

	/**
	 * Filled by kfkTopicConvert; every key maps to serviceName.
	 */
	private HashMap<String,String> kfkTop2HeadMap = new HashMap<String,String>();
	
	private String kfkTopicSuffixMap; //topic 到 后缀的影射，格式为 topic:suffix，逗号分隔
	
	/**
	 * Filled by kfkTopicConvert from kfkTopicSuffixMap.
	 */
	private HashMap<String,String> kfkTop2SuffixMap = new HashMap<String,String>();
 
	private boolean isText;
	
	private String orgStr;
	
	private String orgStrE;
	
	private String replaceStr;
	
	private String replaceStrE;
	
	/**
	 * Defaults to csv, and that value is copied to any location without its own fileType.
	 */
	private String fileType = "csv";
	
	private String resolver;
	
	private String fileNameSortReg;
	
	/**
	 * Both default to 0 and are read only through their accessors in this class.
	 */
	private int maxReadBlockBit = 0;
	private int maxCheckBlockBit = 0;
	
	
	public int getMaxReadBlockBit() {
		return maxReadBlockBit;
	}

	public void setMaxReadBlockBit(int maxReadBlockBit) {
		this.maxReadBlockBit = maxReadBlockBit;
	}

	public int getMaxCheckBlockBit() {
		return maxCheckBlockBit;
	}

	public void setMaxCheckBlockBit(int maxCheckBlockBit) {
		this.maxCheckBlockBit = maxCheckBlockBit;
	}

	/**
	 * Because the accessors follow the JavaBeans boolean pattern, the bean property is named text,
	 * not isText. The same holds for share.
	 */
	public boolean isText() {
		return isText;
	}

	public void setText(boolean isText) {
		this.isText = isText;
	}

	public String getOrgStr() {
		return orgStr;
	}

	public void setOrgStr(String orgStr) {
		this.orgStr = orgStr;
	}

	public String getOrgStrE() {
		return orgStrE;
	}

	public void setOrgStrE(String orgStrE) {
		this.orgStrE = orgStrE;
	}

	public String getReplaceStr() {
		return replaceStr;
	}

	public void setReplaceStr(String replaceStr) {
		this.replaceStr = replaceStr;
	}

	public String getReplaceStrE() {
		return replaceStrE;
	}

	public void setReplaceStrE(String replaceStrE) {
		this.replaceStrE = replaceStrE;
	}

	public String getKfkTopicSuffixMap() {
		return kfkTopicSuffixMap;
	}

	public void setKfkTopicSuffixMap(String kfkTopicSuffixMap) {
		this.kfkTopicSuffixMap = kfkTopicSuffixMap;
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

	public HashMap<String, String> getKfkTop2HeadMap() {
		return kfkTop2HeadMap;
	}

	public void setKfkTop2HeadMap(HashMap<String, String> kfkTop2HeadMap) {
		this.kfkTop2HeadMap = kfkTop2HeadMap;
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

	public void setRegDelete(String regDelete) {
		this.regDelete = regDelete;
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

	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}
	
	public String getLineSplit() {
		return lineSplit;
	}

	public void setLineSplit(String lineSplit) {
		this.lineSplit = lineSplit;
	}

	public String getLineSplitE() {
		return lineSplitE;
	}

	public void setLineSplitE(String lineSplitE) {
		this.lineSplitE = lineSplitE;
	}

	public String getFieldSeparatorE() {
		return fieldSeparatorE;
	}

	public void setFieldSeparatorE(String fieldSeparatorE) {
		this.fieldSeparatorE = fieldSeparatorE;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public String getResolver() {
		return resolver;
	}

	public void setResolver(String resolver) {
		this.resolver = resolver;
	}

	public String getFileNameSortReg() {
		return fileNameSortReg;
	}

	public void setFileNameSortReg(String fileNameSortReg) {
		this.fileNameSortReg = fileNameSortReg;
	}

	@Override
	public String toString() {
		return "InputEntity [serviceName=" + serviceName + ", locationList="
				+ locationList + ", filenamePrefix=" + filenamePrefix
				+ ", scan=" + scan + ", needCheckFile=" + needCheckFile
				+ ", checkFileExt=" + checkFileExt + ", dataFileExt="
				+ dataFileExt + ", keepTime=" + keepTime + ", bakPath="
				+ bakPath + ", errorPath=" + errorPath + ", sortType="
				+ sortType + ", sortOrder=" + sortOrder + ", sortReg="
				+ sortReg + ", regDelete=" + regDelete + ", code=" + code
				+ ", round=" + round + ", lineSplit=" + lineSplit
				+ ", lineSplitE=" + lineSplitE + ", fieldSeparator="
				+ fieldSeparator + ", fieldSeparatorE=" + fieldSeparatorE
				+ ", kfkHeader=" + kfkHeader + ", kfkHeaderSeparator="
				+ kfkHeaderSeparator + ", kfkHeaderSeparatorE="
				+ kfkHeaderSeparatorE + ", isShare=" + isShare
				+ ", kfkTopicHeaderMap=" + kfkTopicHeaderMap
				+ ", kfkTop2HeadMap=" + kfkTop2HeadMap
				+ ", kfkTopicSuffixMap=" + kfkTopicSuffixMap
				+ ", kfkTop2SuffixMap=" + kfkTop2SuffixMap + ", isText="
				+ isText + ", orgStr=" + orgStr + ", orgStrE=" + orgStrE
				+ ", replaceStr=" + replaceStr + ", replaceStrE="
				+ replaceStrE + ",fileType=" + fileType + "]";
	}

	/**
	 * Each value is decoded with StringUtil.convertHexStringToByte and built into a String with
	 * the platform default charset, so the result depends on the JVM's default encoding. A missing
	 * line, field or header separator only logs a warning and leaves the derived field unchanged.
	 * A missing orgStr or replaceStr is skipped silently. Topic conversion runs before location
	 * defaults, so an error there stops convert() before any location is touched.
	 */
	public InputEntity convert() throws AppException{
		if(lineSplit!=null&&!"".equals(lineSplit)){
			lineSplitE = new String(StringUtil.convertHexStringToByte(lineSplit));
		}else{
			logger.warn("service:"+this.getServiceName()+",input config lineSplit is null,please check!");
		}
		
		if(fieldSeparator!=null&&!"".equals(fieldSeparator)){
			fieldSeparatorE = new String(StringUtil.convertHexStringToByte(fieldSeparator));
		}else{
			logger.warn("access service:"+this.getServiceName()+",input config fieldSeparator is null,please check!");
		}
		
		if(kfkHeaderSeparator!=null&&!"".equals(kfkHeaderSeparator)){
			kfkHeaderSeparatorE = new String(StringUtil.convertHexStringToByte(kfkHeaderSeparator));
		}else{
			logger.warn("access service:"+this.getServiceName()+",input config kfkHeaderSeparator is null,please check!");
		}
		
		if(orgStr!=null&&!"".equals(orgStr)){
			orgStrE = new String(StringUtil.convertHexStringToByte(orgStr));
		}
		if(replaceStr!=null&&!"".equals(replaceStr)){
			replaceStrE = new String(StringUtil.convertHexStringToByte(replaceStr));
		}
		kfkTopicConvert();
		// scan Location
		scanLocationConvert();
		return this;
	}
	
	/**
	 * A location keeps any value it already has, and a null or empty value inherits the
	 * input-level setting. needCheckFile is checked only for null, so an explicit false on a
	 * location is kept. An inherited value can itself be null when the input-level field is unset.
	 */
	private void scanLocationConvert(){
		Iterator<LocationEntity> locationIter = locationList.iterator();
		while(locationIter.hasNext()){
			LocationEntity locationE = locationIter.next();
			if(locationE.getNeedCheckFile()== null ){
				locationE.setNeedCheckFile(this.isNeedCheckFile());
			}
			if(locationE.getFilenamePrefix() == null || locationE.getFilenamePrefix().isEmpty())
			{
				locationE.setFilenamePrefix(this.filenamePrefix);
			}
			
			if(locationE.getCheckFileExt() == null || locationE.getCheckFileExt().isEmpty()){
				locationE.setCheckFileExt(this.checkFileExt);
			}
			if(locationE.getDataFileExt() == null || locationE.getDataFileExt().isEmpty()){
				locationE.setDataFileExt(this.dataFileExt);
			}
			if(locationE.getFileType() == null || locationE.getFileType().isEmpty()){
				locationE.setFileType(this.fileType);
			}
			
			if(locationE.getCode() == null || locationE.getCode().isEmpty()){
				locationE.setCode(this.code);
			}
		}
	}
	
	
	/**
	 * Text that is only whitespace counts as unset because of the trim check, but the split uses
	 * the untrimmed text. Calling this again re-puts the same keys and never removes entries that
	 * came from earlier text.
	 */
	public void kfkTopicConvert() throws AppException{
		
		try{
			
			if(kfkTopicHeaderMap != null && !"".equals(kfkTopicHeaderMap.trim())){
				String[] top2headerStrs = StringUtil.split(kfkTopicHeaderMap, ",");
				for(String str : top2headerStrs){
					// A topic listed twice is stored once.
					kfkTop2HeadMap.put(str, serviceName);
				}
			}
			
			if(kfkTopicSuffixMap != null && !"".equals(kfkTopicSuffixMap.trim())){
				String[] top2suffixStrs = StringUtil.split(kfkTopicSuffixMap, ",");
				for(String str : top2suffixStrs){
					String[] strs = StringUtil.split(str, ":");
					// Each entry must yield exactly two parts; for example, t1:_a stores t1 mapped
					// to _a, and an entry with no colon throws.
					if(strs.length!=2){
						throw new AppException("access service: "+serviceName+" config: kfkTopicSuffixMap is error, please check!");
					}
					kfkTop2SuffixMap.put(strs[0], strs[1]);
				}
			}
		}catch(Exception e){
			// The specific AppException from the loop is caught here as well and rewrapped, so its
			// message survives only as the cause.
			throw new AppException("Access config kfkTopicConvert error,",e);
		}
		
	}
	
}
