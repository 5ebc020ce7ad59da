/*
 * Stand-in for the HBase helper library's com.nokia.bighead.hbase.RowKeyBuild, written from its callers in this project.
 */
package com.nokia.bighead.hbase;

import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;
import com.nokia.bighead.hbase.entity.HbaseTableDTO;

/**
 * Resolves the HBase table of a source and slice time. Tables are one per source and day, named
 * like the callers name them without the metadata service: the source code, "_" and the slice
 * time cut or zero-padded to 8 digits (yyyyMMdd), with the column family "C". For example source
 * MLTE_S1U_HTTP and slice time 201610181300 give table MLTE_S1U_HTTP_20161018.
 */
public class RowKeyBuild {

	private static final String COLUMN_FAMILY = "C";

	private static RowKeyBuild instance;

	private RowKeyBuild() {
	}

	/**
	 * Returns the shared builder. The web service settings are not needed, because the table
	 * names follow from the source code and slice time alone.
	 */
	public static synchronized RowKeyBuild getInstance(WebServiceEntity webServiceEntity) {
		if (instance == null) {
			instance = new RowKeyBuild();
		}
		return instance;
	}

	/**
	 * Returns the table of the source code for the slice time, or null when there is no source
	 * code or slice time. The slice type does not change the name: every slice type is kept in
	 * day tables.
	 */
	public HbaseTableDTO getHTableInfo(String sourceCode, String sliceTime, String sliceTimeType) {
		if (sourceCode == null || sliceTime == null) {
			return null;
		}
		String suffix = sliceTime;
		if (sliceTime.length() > 8) {
			suffix = sliceTime.substring(0, 8);
		} else if (sliceTime.length() < 8) {
			suffix = sliceTime + "00000000".substring(0, 8 - sliceTime.length());
		}
		HbaseTableDTO dto = new HbaseTableDTO();
		dto.setTableName(sourceCode + "_" + suffix);
		dto.setColumnFamily(COLUMN_FAMILY);
		dto.setTableExist(true);
		return dto;
	}
}
