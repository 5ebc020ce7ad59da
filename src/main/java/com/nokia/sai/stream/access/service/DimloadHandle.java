/*
 * Moves dimension tables, each identified by an oid, from the database into files named
 * odm/<oid>.csv and into the cache in DimDataCacheHelper. Each file holds key|value lines, and in
 * memory each value is the comma-split list of the row's value. For the first load, dimLoadDB2File
 * queries only oids that have no file yet, caching rows as it writes them, and returns the files
 * that still need reading; dimLoadFile2Mem then puts those files into memory row by row. For a
 * refresh, dimReLoadDB2File and dimReLoadFile2Mem build a whole new map per oid and swap it in
 * through reload.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaOdmEntity;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DimloadHandle {
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(DimloadHandle.class);
	
	private static String localFilePrefix = "odm/";
	private static String localFilesuffixTemp = ".csv.temp";
	private static String localFilesuffix = ".csv";
	private static String lineSplit ="\r\n";
	private static String fieldSeparator= "|";
	/**
	 * One database accessor shared by every instance.
	 */
	private static NormalDBOperator normalDBOperator = new NormalDBOperator();
	
	
	/**
	 * Marks oids this instance has put into memory, keyed by the oid as a string.
	 */
	private Map<String,Boolean> loadedMap = new HashMap<String,Boolean>();
	
	public List<File> dimLoadDB2File(List<DatasourceOdmEntity> datasourceOdmEntityList) throws AppException{
		List<MetaOdmEntity> listData = null;
		File file = null;
		String line = null;
		PrintWriter pw = null;
		List<File> listf = new ArrayList<File>();
		DimDataCacheHelper dimDataCacheHelper = new DimDataCacheHelper();
		//去掉列表中重复项
		Map<String,DatasourceOdmEntity> odmEntityMap= new HashMap<String,DatasourceOdmEntity>();
		// When entries share an oid, the first one seen is kept, so each table is queried and
		// written once per call.
		for(DatasourceOdmEntity datasourceOdmEntity:datasourceOdmEntityList){
			if(!odmEntityMap.containsKey(datasourceOdmEntity.getOid()+""))
			{	
				odmEntityMap.put(datasourceOdmEntity.getOid()+"", datasourceOdmEntity);
				logger.info("load odm oid:"+datasourceOdmEntity.getOid()+",threadId="+Thread.currentThread().getId());
			}	
		}
		try{
			for(DatasourceOdmEntity datasourceOdmEntity:odmEntityMap.values()){
				long currentTime = TimerUtil.currentTimeMillis;
				String fileName = localFilePrefix+datasourceOdmEntity.getOid()+localFilesuffix;
				 file = new File(fileName);
				 // An existing file skips the database; the query runs only when the file is
				 // missing.
				 if(!file.exists()){
					File dir = new File(localFilePrefix);
					if(!dir.exists()){
						dir.mkdirs();
					}
					listData = normalDBOperator.getOdmEntity(datasourceOdmEntity.getOdmSql());
					pw = new PrintWriter(file);
					int i=0;
					String oid = datasourceOdmEntity.getOid()+"";
					// The oid is marked loaded here because its rows go into memory in this same
					// pass as the file.
					loadedMap.put(oid, true);
					for(MetaOdmEntity metaOdmEntity:listData){
						String [] values = StringUtil.split(metaOdmEntity.getValue(), ",");
						dimLoadDB2Mem(dimDataCacheHelper,oid,metaOdmEntity.getKey(),values);
						line = metaOdmEntity.getKey()+fieldSeparator+metaOdmEntity.getValue()+lineSplit;
						pw.write(line);
						// Flushes after every 100 lines, at i = 99, 199 and so on.
						if (i % 100 == 99) {
							pw.flush();
						}
						i++;
					}
					pw.flush();
					pw.close();
				 }
				logger.info(file.getAbsolutePath()+" "+(file.exists())+"  loaded file ok cost time:"+(TimerUtil.currentTimeMillis-currentTime));
				// A file is returned for dimLoadFile2Mem only when neither loadedMap nor odmMap
				// has the oid, so tables already cached are not read again.
				if(!loadedMap.containsKey(datasourceOdmEntity.getOid())){
					if(!StaticGlobalControl.odmMap.containsKey(datasourceOdmEntity.getOid())){//初次加载Odm到内存
						logger.info("load odm file="+file.getName()+",threadId="+Thread.currentThread().getId());
						listf.add(file);
					}
				}
			}
		}catch(Exception e){
			throw new AppException("DimloadHandle->dimLoadDB2File err:",e);
		}
		
		return listf;
	}
	
	
	/**
	 * Rebuilds each distinct oid from the database even if its file exists, logging a failure per
	 * oid so the others still run; the returned list is never filled and is always empty.
	 */
	public List<File> dimReLoadDB2File(List<DatasourceOdmEntity> odmEntityList) throws AppException{
		List<MetaOdmEntity> listData;
		Map<String,DatasourceOdmEntity> odmEntityMap= new HashMap<String,DatasourceOdmEntity>();
		for(DatasourceOdmEntity datasourceOdmEntity:odmEntityList){
			if(!odmEntityMap.containsKey(datasourceOdmEntity.getOid()+""))
			{	
				odmEntityMap.put(String.valueOf(datasourceOdmEntity.getOid()), datasourceOdmEntity);
				logger.info("reload odm oid:"+datasourceOdmEntity.getOid()+",threadId="+Thread.currentThread().getId());
			}	
		}
		DimDataCacheHelper dimDataCacheHelper = new DimDataCacheHelper();
		List<File> listf = new ArrayList<File>();
		for(DatasourceOdmEntity datasourceOdmEntity:odmEntityMap.values()){
			PrintWriter pw = null;
			try{
				long currentTime = TimerUtil.currentTimeMillis;
				// The query runs before the temp file is opened, so a failed query leaves the
				// files untouched.
				listData = normalDBOperator.getOdmEntity(datasourceOdmEntity.getOdmSql());
				File fileTemp = new File(localFilePrefix+datasourceOdmEntity.getOid()+localFilesuffixTemp);
				pw = new PrintWriter(fileTemp);
				int i=0;
				String line = null;
				String oid = datasourceOdmEntity.getOid()+"";
				Object2ObjectMap<String, String[]> subMap = new Object2ObjectOpenHashMap<String, String[]>();
				for(MetaOdmEntity metaOdmEntity:listData){
					// Null or empty keys are kept out of the map but are still written to the
					// file.
					if(metaOdmEntity.getKey()!=null && !"".equals(metaOdmEntity.getKey())){
						String [] values = StringUtil.split(metaOdmEntity.getValue(), ",");
						subMap.put(metaOdmEntity.getKey(), values);
					}
					line = metaOdmEntity.getKey()+fieldSeparator+metaOdmEntity.getValue()+lineSplit;
					pw.write(line);
					if (i % 100 == 99) {
							pw.flush();
					}
					i++;
				}
				// The fresh map is swapped in only once it is filled.
				dimDataCacheHelper.reload(oid,subMap);
				pw.flush();
				pw.close();
				// The csv is replaced by deleting it and renaming the temp file, so the old file
				// stays until the new one is fully written and closed.
				File file = new File(localFilePrefix+datasourceOdmEntity.getOid()+localFilesuffix);
				if(file.exists()){
					file.delete();
				}
				fileTemp.renameTo(file);
				logger.info(file.getAbsolutePath()+" "+(file.exists())+"  reloaded file ok cost time:"+(TimerUtil.currentTimeMillis-currentTime));
			}catch(Exception e){
				logger.error("DimloadHandle->dimLoadDB2File err:",e);
			}finally{
				if(pw!=null){
					pw.close();
				}
			}
		}
		return listf;
	}
	
	/**
	 * Builds a fresh map for each file and swaps it in whole; a failing file is logged and the
	 * remaining files still load.
	 */
	public void dimReLoadFile2Mem(List<File> listf) throws AppException{
		FileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		
		DimDataCacheHelper dimDataCacheHelper = new DimDataCacheHelper();
		for(File dimFile:listf){
			String temp = null;
			try{
				logger.info("reload odm file to mem start,file="+dimFile.getName()+",threadId="+Thread.currentThread().getId());
				long currentTime = TimerUtil.currentTimeMillis;
				fis = new FileInputStream(dimFile);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				temp = br.readLine();
				Object2ObjectMap<String, String[]> subMap = new Object2ObjectOpenHashMap<String, String[]>();
				while(temp!=null){
					String [] subsub = StringUtil.split(temp, "|");
					// Lines without both a key part and a value part are logged and skipped.
					if(subsub.length>=2){
						String [] values = StringUtil.split(subsub[1], ",");
						subMap.put(subsub[0], values);
					}else{
						logger.error("DimloadHandle dimReLoadFile2Mem odmstr is error,odmstr="+temp);
					}
					temp = br.readLine();
				}	
				// The oid is the file name up to .csv, so 12.csv gives 12.
				dimDataCacheHelper.reload(dimFile.getName().substring(0,dimFile.getName().indexOf(localFilesuffix)),subMap);
				logger.info(dimFile.getName()+" reloaded mem ok cost time:"+(TimerUtil.currentTimeMillis-currentTime));
				logger.info("reload odm file to mem end,file="+dimFile.getName()+",threadId="+Thread.currentThread().getId());
			}catch(Exception e){
				logger.error("DimloadHandle->dimLoadDB2File err:",e);
			}finally{
				try {
					if(fis!=null)fis.close();
				} catch (IOException e) {
					logger.error("dimReLoadFile2Mem fileInputStream close error! ", e);
					e.printStackTrace();
				}	
				try {
					if(isr!=null)isr.close();
				} catch (IOException e) {
					logger.error("dimReLoadFile2Mem inputStreamReader close error! ", e);
					e.printStackTrace();
				}
				try {
					if(br!=null)br.close();
				} catch (IOException e) {
					logger.error("dimReLoadFile2Mem bufferedReader close error! ", e);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike the reload, rows go into the live map one by one, and the first failure on any file
	 * stops the remaining files by throwing AppException.
	 */
	public void dimLoadFile2Mem(List<File> listf) throws AppException{
		FileInputStream fis = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		
		DimDataCacheHelper dimDataCacheHelper = new DimDataCacheHelper();
		String temp = null;
		try{
			for(File dimFile:listf){
				logger.info("load odm file to mem start,file="+dimFile.getName()+",threadId="+Thread.currentThread().getId());
				long currentTime = TimerUtil.currentTimeMillis;
				fis = new FileInputStream(dimFile);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				temp = br.readLine();
				String oid = dimFile.getName().substring(0,dimFile.getName().indexOf(localFilesuffix));
				while(temp!=null){
					String [] subsub = StringUtil.split(temp, "|");
					if(subsub.length>=2){
						String [] values = StringUtil.split(subsub[1], ",");
					    dimDataCacheHelper.put(oid,subsub[0], values);
					}else{
						logger.error("DimloadHandle dimLoadFile2Mem odmstr is error,odmstr="+temp);
					}
					temp = br.readLine();
				}	
				//关闭当前文件，避免下一个文件覆盖引用后泄漏
				br.close();
				logger.info(dimFile.getName()+" loaded mem ok cost time:"+(TimerUtil.currentTimeMillis-currentTime));
				logger.info("load odm file to mem end,file="+dimFile.getName()+",threadId="+Thread.currentThread().getId());
				// Recorded only after a file is fully read, so a file that fails is not marked
				// loaded.
				loadedMap.put(oid, true);
			}
		 }catch(Exception e){
			throw new AppException("DimloadHandle->dimLoadDB2File err:",e);
		 }finally{
			// These close whichever streams the last file opened; earlier files were closed inside
			// the loop.
			try {
				if(fis!=null)fis.close();
			} catch (IOException e) {
				logger.error("dimLoadFile2Mem fileInputStream close error! ", e);
				e.printStackTrace();
			}	
			try {
				if(isr!=null)isr.close();
			} catch (IOException e) {
				logger.error("dimReLoadFile2Mem inputStreamReader close error! ", e);
				e.printStackTrace();
			}
			try {
				if(br!=null)br.close();
			} catch (IOException e) {
				logger.error("dimLoadFile2Mem bufferedReader close error! ", e);
				e.printStackTrace();
			}
		 }
	}
	/**
	 * Skips null or empty keys and logs a failed put without stopping the load.
	 */
	private void dimLoadDB2Mem(DimDataCacheHelper dimDataCacheHelper,String oid,String key,String[] value){
		if(key!=null&&!"".equals(key)){
			try{
				dimDataCacheHelper.put(oid, key, value);
			}catch(AppException e){
				logger.error("odm load to mem error,oid="+oid+",key="+key+",value="+value+",error:",e);
			}
		}
	}
	
}
