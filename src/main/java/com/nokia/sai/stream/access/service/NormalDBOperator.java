/*
 * Reads stream-access metadata from the relational store: active ODM definitions and their column
 * maps, attribute function rows, source field layouts, and data-source keys and key maps. It also
 * returns raw two-column or one-column results for SQL supplied by the caller. Each method that
 * queries opens its own connection through DruidOperator after calling
 * DataSourceResource.getDruidOperator(), closes it in a finally block, and wraps any failure in an
 * AppException. Several lookups first check the REST flag on DataSourceResource and, when it is
 * set, return the meta service's answer without touching the database.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MetaDataSourceKeyVoEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaOdmEntity;
import com.nokia.sai.stream.core.support.durid.DataSourceResource;
import com.nokia.sai.stream.core.support.durid.DruidOperator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;

public class NormalDBOperator {

	private final AppLogger logger = AppLoggerFactory.getLogger(NormalDBOperator.class);
	
	public NormalDBOperator() {
		
	}
	
	/**
	 * 获取符合条件的ODM数据
	 * @param odmCodes ODM名称过滤条件，第一个元素不参与过滤
	 * @return
	 * @throws AppException 
	 */
	public List<DatasourceOdmEntity> getDatasourceOdmEntity(String[] odmCodes) throws AppException {
		StringBuilder sb = Constants.getLocalStringBuilder();
		List<Object> params = new ArrayList<Object>();
		sb.append("select oid,odm_name as odmName,odm_sql as odmSql,status from meta_datasource_odm t where status =1 ");
		// odmCodes[0] is skipped, so a null array or one of length 0 or 1 adds no name filter and
		// every active ODM row is returned. For {"x","A","B"} the loop appends "and t.odm_name in
		// (?,?)" and params becomes [A, B].
		if(odmCodes!=null && odmCodes.length>1) {
			sb.append("and t.odm_name in (");
			for(int i=1;i<odmCodes.length;i++) {
				// The comma goes before every placeholder but the first, because the loop starts
				// at index 1.
				if(i>1) {
					sb.append(",");
				}
				sb.append("?");
				params.add(odmCodes[i]);
			}
			sb.append(")");
		}
		
		String sql=sb.toString();
		
		QueryRunner queryRunner = new QueryRunner();
		List<DatasourceOdmEntity> datasourceOdmEntity = null;
		Connection conn = null;
		try {
			// The return value is unused; the call is made ahead of getConnection, as in every
			// query path here.
			DataSourceResource.getDruidOperator();
			conn = DruidOperator.getConnection();
			// BeanListHandler fills one DatasourceOdmEntity per row by matching column labels,
			// which is why the select renames columns with aliases such as odmName. params
			// supplies the positional bind values in order.
			datasourceOdmEntity = queryRunner.query(conn, sql, new BeanListHandler<DatasourceOdmEntity>(DatasourceOdmEntity.class), params.toArray());
		} catch (Exception e) {
			throw new AppException("DBOperator->getDatasourceOdmEntity() exception :" ,e);
		} finally {
			if ( conn != null ) {
				DbUtils.closeQuietly(conn);
			}
		}
		return datasourceOdmEntity;
	}
	
	/**
	 * 获得Odm表的数据
	 * @param sql
	 * @return
	 * @throws AppException
	 */
	public List<MetaOdmEntity> getOdmEntity(String sql) throws AppException{
		List<MetaOdmEntity> metaOdmEntitys = new ArrayList<MetaOdmEntity>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs1 = null;
		try {
			DataSourceResource.getDruidOperator();
			conn = DruidOperator.getConnection();
			// The caller's SQL runs as given, with no bind values. The query must return at least
			// two columns: column 1 becomes each MetaOdmEntity's key and column 2 its value.
			pstmt = conn.prepareStatement(sql);
			// Asks the driver to pull up to 10000 rows per round trip.
			pstmt.setFetchSize(10000);
			rs1 = pstmt.executeQuery();
			logger.info("DBOperator getOdmEntity,sql="+sql);
			while(rs1.next())  
	        {  
				MetaOdmEntity metaOdmEntity = new MetaOdmEntity();
				metaOdmEntity.setKey(rs1.getString(1));
				metaOdmEntity.setValue(rs1.getString(2));
				metaOdmEntitys.add(metaOdmEntity);
	        } 
		} catch (Throwable e) {
			// Throwable is caught, so even Errors reach the caller as AppException, with the SQL
			// in the message.
			throw new AppException("DBOperator->getOdmEntity() exception :,sql="+sql, e);
		}finally {
			// The result set, then the statement, then the connection are closed. A failure
			// closing either of the first two is only logged, so the connection is still released.
			if ( rs1 != null ) {
				try {
					rs1.close();
				} catch(SQLException e){
					logger.error("", e);
				}
			}
			if ( pstmt != null ) {
				try {
					pstmt.close();
				} catch(SQLException e){
					logger.error("", e);
				}
			}
			if ( conn != null ) {
				DbUtils.closeQuietly(conn);
			}
		}
		return metaOdmEntitys;
	}
	
	/**
	 * 获得函数Sql 语句
	 * @return
	 * @throws AppException
	 */
	public List<DataFileEntity> getDataFileEntity() throws AppException {
		// select * relies on BeanListHandler matching the table's column names to DataFileEntity
		// properties. Only status=1 rows are read, ordered by COLUMN_Y.
		String sql = "select * from META_DATASOURCE_ATTR_FUNC where status=1 order by COLUMN_Y";
		QueryRunner queryRunner = new QueryRunner();
		List<DataFileEntity> dataFileEntitys = null;
		Connection conn = null;
		try {
			DataSourceResource.getDruidOperator();
			conn = DruidOperator.getConnection();
			dataFileEntitys = queryRunner.query(conn, sql, new BeanListHandler<DataFileEntity>(DataFileEntity.class));
		} catch (Exception e) {
			throw new AppException("DBOperator->getDataFileEntity() exception :" ,e);
		} finally {
			if ( conn != null ) {
				DbUtils.closeQuietly(conn);
			}
		}
		return dataFileEntitys;
	}
	
	/**
	 * 获取ODM 字段配置表信息
	 * @param dataSourceAttrOid
	 * @return
	 * @throws AppException 
	 */
    public List<DatasourceOdmMap> getMetaDatasourceOdmMap(long dataSourceAttrOid) throws AppException {
	    /**
	     * rest 服务的获取方式
	     */
	    if(DataSourceResource.getInstance().isRestFlag()){
	    	// With the REST flag set, the meta service answers and no connection is opened.
	    	return DataSourceResource.getMetaService().getMetaDatasourceOdmMap(dataSourceAttrOid);
	    }
	    
	    // The single placeholder is bound to dataSourceAttrOid, matched against
	    // DATASOURCE_ATTR_OID.
	    String sql = "select oid,datasource_attr_oid as datasourceAttrOid,datasource_odm_oid as datasourceOdmOid,odm_col_index as odmColIndex,status from META_DATASOURCE_ODM_MAP t where status =1 and DATASOURCE_ATTR_OID=?";
	    QueryRunner queryRunner = new QueryRunner();
	    List<DatasourceOdmMap> datasourceOdmMap = null;
	    Connection conn = null;
	    try {
	    	DataSourceResource.getDruidOperator();
	    	conn = DruidOperator.getConnection();
	    	datasourceOdmMap = queryRunner.query(conn, sql, new BeanListHandler<DatasourceOdmMap>(DatasourceOdmMap.class), new Object[]{dataSourceAttrOid});
	    } catch (Exception e) {
	    	throw new AppException("DBOperator->getMetaDatasourceOdmMap() exception :" ,e);
	    } finally {
	    	if ( conn != null ) {
	    		DbUtils.closeQuietly(conn);
	    	}
	    }
	    return datasourceOdmMap;
	}
    
    /**
	 * 根据exCounterCode获取字段配置信息
	 * @param dataSourceCode
	 * @param exCounterCode
	 * @return
     * @throws AppException 
	 */
    public List<ExCounterEntity> getExCounterEntity(String dataSourceCode,String exCounterCode) throws AppException {
    	
    	List<ExCounterEntity> exCounterEntity=null;
    	
    	// The REST path receives both codes.
    	if(DataSourceResource.getInstance().isRestFlag()){
	    	return DataSourceResource.getMetaService().getExCounterEntity(dataSourceCode,exCounterCode);
	    }
    	
    	// Joins source, source field, source map and attribute tables and keeps active fields of
    	// one source, ordered by field_number. Each row carries the mapped attribute's field
    	// number as fieldNumberSub. Only the source_code placeholder exists, so dataSourceCode
    	// plays no part in this path.
    	String sql = "select t2.field_name as fieldName, t2.field_number as fieldNumber,t2.field_type as fieldType,t2.data_type as dataType,t4.field_number as fieldNumberSub from meta_source t,meta_source_field t2,meta_datasource_source_map t3,meta_datasource_attr t4 where 1=1 and t.oid=t2.source_oid and t2.oid=t3.source_field_oid and t3.datasource_attr_oid=t4.oid and t.source_code=? and t2.status=1 and t3.status=1 order by t2.field_number";
    	QueryRunner queryRunner = new QueryRunner();
    	Connection conn = null;
    	try {
    		DataSourceResource.getDruidOperator();
    		conn = DruidOperator.getConnection();
    		// exCounterCode is the single bind value, matched against t.source_code.
    		exCounterEntity = queryRunner.query(conn, sql, new BeanListHandler<ExCounterEntity>(ExCounterEntity.class), exCounterCode);
    	} catch (Exception e) {
    		throw new AppException("DBOperator->getExCounterEntity() exception :" ,e);
    	} finally {
    		if ( conn != null ) {
    			DbUtils.closeQuietly(conn);
    		}
    	}
    	return exCounterEntity;
    }
    
    /**
     * 获取特定KPI的TARGET的顺序
     * @param dataSourceCode
     * @param excounterCode
     * @return
     * @throws AppException
     */
    public int[] getExcounterSubNums(String dataSourceCode,String excounterCode) throws AppException{
    	// A null or empty code returns null before any lookup is made.
    	if(excounterCode==null || "".equals(excounterCode)) return null;
    	
    	List<ExCounterEntity> exCounterEntityList = getExCounterEntity(dataSourceCode,excounterCode);
    	int size = exCounterEntityList.size();
    	// No matching fields also yields null rather than an empty array, so callers must check
    	// for null.
    	if(size<=0) return null;
    	int[] fieldNums = new int[size];
    	// Positions follow the field_number order of the query: three rows with fieldNumberSub 5,
    	// 2 and 7 give {5, 2, 7}.
    	for(int i=0;i<size;i++){
    		ExCounterEntity exCounterEntityItem = exCounterEntityList.get(i);
    		fieldNums[i] = exCounterEntityItem.getFieldNumberSub();
    	}
    	
    	return fieldNums;
    }
    
    /**
	 * 根据SQL查询
	 * @return
	 * @throws AppException
	 */
    public List getFilterList(String sql) throws AppException{
    	List<String> filterList = new ArrayList<String>();
    	Connection conn = null;
    	ResultSet rs1 = null;
    	PreparedStatement pstmt = null;
    	try {
			DataSourceResource.getDruidOperator();
			conn = DruidOperator.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setFetchSize(10000);
			rs1 = pstmt.executeQuery();
			while (rs1.next()) {
				// Only column 1 of each row is kept, read as a string, in result order.
				filterList.add(rs1.getString(1));
			}
		} catch (Exception e) {
			throw new AppException("DBOperator->filterList() exception :" ,e);
		} finally {
			if ( rs1 != null ) {
				try {
					rs1.close();
				} catch(SQLException e){
					logger.error("", e);
				}
			}
			if ( pstmt != null ) {
				try {
					pstmt.close();
				} catch(SQLException e){
					logger.error("", e);
				}
			}
			if ( conn != null ) {
				DbUtils.closeQuietly(conn);
			}
		}
    	return filterList;
    }
    
	/**
	 * 获得key_mysql数据
	 * @return
	 * @throws AppException
	 */
	public List<MetaDataSourceKeyVoEntity> getMetaDataSourceKeyInfo() throws AppException{
		if(DataSourceResource.getInstance().isRestFlag()){
            return DataSourceResource.getMetaService().getMetaDataSourceKeyInfo();
        }
		// The inner join keeps a key only while both it and its field row have status 1. A key
		// with several field rows appears once per row, and rows are sorted with the newest
		// key_time first.
		String sql = "select t1.oid as oid," +
				"t1.key_name as keyName," +
				"t2.key_str  as keyStr," +
				"t2.key_time as keyTime " +
				"from meta_datasource_key t1 inner join meta_datasource_key_field t2 on t1.oid = t2.datasource_key_oid and t1.status = 1 and t2.status = 1 order by t2.key_time desc";
		
		QueryRunner queryRunner = new QueryRunner();
		List<MetaDataSourceKeyVoEntity> dataSourceKeyVoList = null;
		Connection conn = null;
		try {
			DataSourceResource.getDruidOperator();
			conn =  DruidOperator.getConnection();
			dataSourceKeyVoList = queryRunner.query(conn, sql, new BeanListHandler<MetaDataSourceKeyVoEntity>(MetaDataSourceKeyVoEntity.class));
		} catch (Exception e) {
			throw new AppException("DBOperator->getMetaDataSourceKeyInfo() exception :", e);
		} finally {
			if ( conn != null ) {
				DbUtils.closeQuietly(conn);
			}
		}
		return dataSourceKeyVoList;
	}
	
	/**
	 * 获得key_map配置表的数据
	 * @param dataSourceAttrOid
	 * @return
	 * @throws AppException 
	 */
			public List<String> getMetaDataSourceKeyMapOid(long dataSourceAttrOid) throws AppException{
			
		if(DataSourceResource.getInstance().isRestFlag()){
            return DataSourceResource.getMetaService().getMetaDataSourceKeyMapOid(dataSourceAttrOid);
        }
			
		// dataSourceAttrOid is a long, so it is concatenated as a decimal literal instead of being
		// bound; for example, 42 gives "DATASOURCE_ATTR_OID = 42".
		String sql = " select DATASOURCE_KEY_OID from META_DATASOURCE_KEY_MAP t where status =1 and DATASOURCE_ATTR_OID = "+dataSourceAttrOid;
		
		List<String> metaDataSourceKeyMapList = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;  
		ResultSet rs =null; 
		try {
			DataSourceResource.getDruidOperator();
			conn = DruidOperator.getConnection();
			stmt = conn.prepareStatement(sql);
			
			rs= stmt.executeQuery();
			// Every matching row is read, so the list holds one oid per active mapped key.
			while (rs.next()) {
				metaDataSourceKeyMapList.add(rs.getString("DATASOURCE_KEY_OID"));
			}
		} catch (Exception e) {
			throw new AppException("DBOperator->getMetaDataSourceKeyMapOid() exception :", e);
		} finally {
			// Here the connection is closed first, then the result set and statement; close
			// failures on those two are logged, not thrown.
			if ( conn != null ) {
				DbUtils.closeQuietly(conn);
			}
			if (rs != null) {
				try {
					DbUtils.close(rs);
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
			if (stmt != null) {
				try {
					DbUtils.close(stmt);
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
		}
		return metaDataSourceKeyMapList;
	}
}
