/*
 * Reads and maintains retry records in the l_gf_error_log table and their copies in
 * l_gf_error_log_hi, using one of two SQL dialects chosen by the db.support.type setting. A
 * record's status starts at 1, set by insertErrorLog; getRedoLog returns status-1 rows for this
 * host's IP. updateStatus sets a row to 2 and updateRedoLog sets it to -1, while restoreStatus
 * puts every 2 back to 1. Each executing method borrows its own pooled connection and closes it in
 * finally, so no two calls share a transaction. The get...Sql methods only build literal SQL text,
 * which a caller can run through excuteSql.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.ErrorFileEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.durid.DataSourceResource;
import com.nokia.sai.stream.core.support.durid.DruidOperator;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;

public class RedoTaskDBOperator {
	private final AppLogger logger = AppLoggerFactory
			.getLogger(RedoTaskDBOperator.class);
	/**
	 * 0, the default when the setting is missing, selects the sysdate-and-sequence dialect; 1
	 * selects the now() dialect, where OID is omitted and ROW_NUMBER is table-qualified. Any other
	 * value makes redoLog2His, insertErrorLog and getRedoLog2HisSql use the 0 form, but
	 * getInsertErrorLogSql and escapeSqlValue use the 1 form.
	 */
	private int dbType = 0;

	public RedoTaskDBOperator() {
		String dbType_str = StaticGlobalConfig.getGlobalConfigs().get(
				"db.support.type");
		if (dbType_str != null) {
			// A non-numeric setting makes parseInt throw NumberFormatException out of the
			// constructor.
			this.dbType = Integer.parseInt(dbType_str);
			logger.info("RedoTaskDBOperator -> db.support.type={}", this.dbType);
		}
	}

	/**
	 * Returns every status-1 row whose GF_IP equals StaticGlobalControl.IP_STR, mapped onto
	 * ErrorFileEntity through the column aliases; BeanListHandler yields an empty list when
	 * nothing matches.
	 */
	public List<ErrorFileEntity> getRedoLog() throws AppException {
		StringBuilder sqls = new StringBuilder();
		sqls.append("select ");
		sqls.append("OID as oid,");
		sqls.append("SERVICE_NAME as serviceName,");
		sqls.append("FULL_NAME as fullName,");
		sqls.append("DES_TYPE as desType,");
		sqls.append("DISPATCH_NAME as dispatchName,");
		sqls.append("LOG_DATE as logDate,");
		sqls.append("l_gf_error_log.ROW_NUMBER as rowNumber,");
		sqls.append("FILE_SIZE as fileSize,");
		sqls.append("GF_IP as gfIp,");
		sqls.append("STATUS as status,");
		sqls.append("CREATE_TIME  as createTime ");
		sqls.append("from l_gf_error_log where status=1 ");
		sqls.append("and GF_IP=? ");

		String sql = sqls.toString();
		QueryRunner queryRunner = new QueryRunner();
		List<ErrorFileEntity> errorFileEntityList = null;
		Connection conn = null;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			errorFileEntityList = queryRunner.query(conn, sql,
					new BeanListHandler<ErrorFileEntity>(ErrorFileEntity.class),
					StaticGlobalControl.IP_STR);
			logger.info(sql + StaticGlobalControl.IP_STR);
		} catch (Exception e) {
			// Any failure, including the pool lookup, is wrapped in AppException, so a failed
			// query never returns null.
			throw new AppException("DBOperator->getRedoEntity() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
		return errorFileEntityList;
	}

	/**
	 * Copies one error-log row into the history table with the given status. The source
	 * CREATE_TIME becomes the history ERROR_TIME, and the history CREATE_TIME is the current
	 * database time. The source row stays in l_gf_error_log until deleteRedoLog removes it.
	 */
	public void redoLog2His(int status, long oid) throws AppException {
		String sql = "insert into l_gf_error_log_hi("
				+ "OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,ROW_NUMBER,FILE_SIZE,GF_IP,ERROR_TIME,CREATE_TIME,STATUS) "
				+ " select OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,ROW_NUMBER,FILE_SIZE,GF_IP,CREATE_TIME,sysdate,? from l_gf_error_log where oid=?";
		if (dbType==1) {
			sql = "insert into l_gf_error_log_hi("
					+ "OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,l_gf_error_log_hi.ROW_NUMBER,FILE_SIZE,GF_IP,ERROR_TIME,CREATE_TIME,STATUS) "
					+ " select OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,l_gf_error_log.ROW_NUMBER,FILE_SIZE,GF_IP,CREATE_TIME,now(),? from l_gf_error_log where oid=?";
		}
		// true tells DbUtils not to rely on the driver's ParameterMetaData when binding
		// parameters.
		QueryRunner queryRunner = new QueryRunner(true);
		Connection conn = null;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			queryRunner.update(conn, sql, status, oid);
			logger.info(sql + oid);
		} catch (Exception e) {
			logger.error(sql + oid);
			throw new AppException("DBOperator->RedoBak() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Deletes by OID; an OID with no matching row deletes nothing and raises no error.
	 */
	public void deleteRedoLog(long oid) throws AppException {
		String sql = "delete from l_gf_error_log where oid=?";
		QueryRunner queryRunner = new QueryRunner(true);
		Connection conn = null;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			queryRunner.update(conn, sql, oid);
			logger.info(sql + oid);
		} catch (Exception e) {
			logger.error(sql + oid);
			throw new AppException("DBOperator->DeleteRedo() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Status -1 takes the row out of getRedoLog's status=1 results, and also out of restoreStatus,
	 * which only touches status 2.
	 */
	public void updateRedoLog(long oid) throws AppException {
		String sql = "update l_gf_error_log set status = -1 where oid=?";
		QueryRunner queryRunner = new QueryRunner(true);
		Connection conn = null;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			queryRunner.update(conn, sql, oid);
			logger.info(sql + oid);
		} catch (Exception e) {
			logger.error(sql + oid);
			throw new AppException("DBOperator->DeleteRedo() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
	}

	// status=2 处理中
	public void updateStatus(long oid) throws AppException {
		// Status 2 hides the row from getRedoLog, so the same record is not returned again while
		// it is being handled; restoreStatus reverses this.
		String sql = "update l_gf_error_log set status = 2  where oid=?";
		QueryRunner queryRunner = new QueryRunner(true);
		Connection conn = null;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			queryRunner.update(conn, sql, oid);
			logger.info(sql);
		} catch (Exception e) {
			logger.error("update error log err, sql:" + sql);
			throw new AppException("DBOperator->DeleteRedo() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
	}
	
	//restore task status
	public void restoreStatus() throws AppException {
		// There is no GF_IP filter, so status-2 rows for every host are set back to 1, not just
		// this host's.
		String sql = "update l_gf_error_log set status=1 where status=2";
		QueryRunner queryRunner = new QueryRunner(true);
		Connection conn = null;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			queryRunner.update(conn, sql);
			logger.info(sql);
		} catch (Exception e) {
			logger.error("restoreStatus error, sql:" + sql);
			throw new AppException("DBOperator->restoreStatus() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Inserts a row with status 1, which getRedoLog returns. dbType 0 takes OID from the
	 * sequence; otherwise OID is left to the database. Returns the update count.
	 */
	public int insertErrorLog(String serviceName, String key,
			String dispatchType, String dispatchName, String logDate,
			long rowNumber, long fileSize, String IP_STR) throws AppException {
		// The start time is taken before anything else, so the logged cost covers connection
		// acquisition as well as the insert.
		long startTime = System.currentTimeMillis();
		String sqlInt = "insert into l_gf_error_log("
				+ "OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,ROW_NUMBER,FILE_SIZE,GF_IP,CREATE_TIME,STATUS) "
				+ "values(SEQ_L_GF_ERROR_LOG_HI.nextval,?,?,?,?,?,?,?,?,sysdate,1)";
		if (dbType==1) {
			sqlInt = "insert into l_gf_error_log("
					+ "SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,l_gf_error_log.ROW_NUMBER,FILE_SIZE,GF_IP,CREATE_TIME,STATUS) "
					+ "values(?,?,?,?,?,?,?,?,now(),1)";
		}
		// Order must match the placeholders, which are the same eight in both dialects because OID
		// is either the sequence value or omitted.
		Object[] params = { serviceName, key, dispatchType, dispatchName,
				logDate, rowNumber, fileSize, IP_STR };
		QueryRunner queryRunner = new QueryRunner();
		Connection conn = null;
		int result;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			result = queryRunner.update(conn, sqlInt, params);
		} catch (Exception e) {
			logger.error("insertErrorLog error ,sql:" + sqlInt);
			throw new AppException("DBOperator->insertErrorLog() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
			// This runs in finally, so the cost line is logged for failed inserts too, after the
			// catch's error line.
			logger.info(
					"insert l_gf_error_log data "
							+ "[serviceName={},dispatchType={},dispatchName={},logDate={},rowNumber={},fileSize={},IP_STR={}] ; cost = {} ms",
					serviceName, dispatchType, dispatchName, logDate,
					rowNumber, fileSize, IP_STR, System.currentTimeMillis()
							- startTime);
		}
		return result;
	}

	/**
	 * Runs SQL text with no parameters, such as the strings built by the get...Sql methods, and
	 * returns the update count.
	 */
	public int excuteSql(String sql) throws AppException {
		QueryRunner queryRunner = new QueryRunner();
		Connection conn = null;
		int result;
		try {
			DruidOperator dOpt = DataSourceResource.getDruidOperator();
			conn = dOpt.getConnection();
			result = queryRunner.update(conn, sql);
			logger.info(sql);
		} catch (Exception e) {
			logger.error("excuteSql error,sql="+sql);
			throw new AppException("DBOperator->insertErrorLog() exception :", e);
		} finally {
			if (conn != null)
				DbUtils.closeQuietly(conn);
		}
		return result;
	}

	/**
	 * Builds the same copy as redoLog2His, but with the OID inlined as a quoted literal and STATUS
	 * copied from the source row instead of passed in. For example, oid 42 ends the statement with
	 * where oid='42'.
	 */
	public String getRedoLog2HisSql(long oid) throws AppException {
		String sql = "insert into l_gf_error_log_hi("
				+ "OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,ROW_NUMBER,"
				+ "FILE_SIZE,GF_IP,ERROR_TIME,CREATE_TIME,STATUS) "
				+ " select OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,ROW_NUMBER,"
				+ "FILE_SIZE,GF_IP,CREATE_TIME,sysdate,STATUS from l_gf_error_log where oid='"
				+ oid + "'";
		if (dbType==1) {
			sql = "insert into l_gf_error_log_hi("
					+ "OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,l_gf_error_log_hi.ROW_NUMBER,"
					+ "FILE_SIZE,GF_IP,ERROR_TIME,CREATE_TIME,STATUS) "
					+ " select OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,l_gf_error_log.ROW_NUMBER,"
					+ "FILE_SIZE,GF_IP,CREATE_TIME,now(),STATUS from l_gf_error_log where oid='"
					+ oid + "'";
		}
		return sql;
	}

	public String getDeleteRedoLogSql(long oid) throws AppException {
		// Inline form of deleteRedoLog: oid 42 gives delete from l_gf_error_log where oid='42'.
		String sql = "delete from l_gf_error_log where oid='" + oid + "'";
		return sql;
	}
	
	
	/**
	 * Builds insertErrorLog's statement as literal text with status fixed at 1. Every string
	 * argument goes through escapeSqlValue, and the two numbers are appended unquoted.
	 */
	public String getInsertErrorLogSql(String serviceName, String key,
			String dispatchType, String dispatchName, String logDate,
			long rowNumber, long fileSize, String IP_STR) throws AppException {
		StringBuilder sb = Constants.getLocalStringBuilder();
		if (dbType==0) {
			sb.append("insert into l_gf_error_log("
					+ "OID,SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,ROW_NUMBER,"
					+ "FILE_SIZE,GF_IP,CREATE_TIME,STATUS) ").append( "values(SEQ_L_GF_ERROR_LOG_HI.nextval,'");
		}
		else{
			sb.append("insert into l_gf_error_log("
					+ "SERVICE_NAME,FULL_NAME,DES_TYPE,DISPATCH_NAME,LOG_DATE,l_gf_error_log.ROW_NUMBER,"
					+ "FILE_SIZE,GF_IP,CREATE_TIME,STATUS) ").append( "values('");
		}
		// Example with dbType 0, serviceName ab, rowNumber 10 and fileSize 2048: the text
		// continues 'ab',... ,10,2048,'<ip>',sysdate,1), with each string wrapped in single
		// quotes.
		sb.append(escapeSqlValue(serviceName)).append("','").append(escapeSqlValue(key)).append("','").append(escapeSqlValue(dispatchType)).
		append("','").append(escapeSqlValue(dispatchName)).append("','").append(escapeSqlValue(logDate)).
		append("',").append(rowNumber).append(",").append(fileSize).append(",'").append(escapeSqlValue(IP_STR));
		if (dbType==0) {
			sb.append("',sysdate,1)");
		}
		else{
			sb.append("',now(),1)");
		}
		String sql = sb.toString();
		return sql;
	}

	// escape a value placed inside a quoted SQL string literal
	private String escapeSqlValue(String value) {
		if (value == null) {
			return null;
		}
		String escaped = value;
		// Dialect 1 also doubles backslashes, and does so before quotes are doubled. An input of
		// a\'b therefore becomes a\\''b, while dialect 0 gives a\''b.
		if (dbType != 0) {
			escaped = escaped.replace("\\", "\\\\");
		}
		// A doubled single quote stays inside the literal: it's becomes it''s.
		return escaped.replace("'", "''");
	}

}
