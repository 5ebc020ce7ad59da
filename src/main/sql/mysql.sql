-- Tables that the access jobs read and write (db.support.type=1: MySQL or MariaDB).

-- Overflow files waiting for replay, and their history.
CREATE TABLE IF NOT EXISTS l_gf_error_log (
  OID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  SERVICE_NAME VARCHAR(128),
  FULL_NAME VARCHAR(1024),
  DES_TYPE VARCHAR(32),
  DISPATCH_NAME VARCHAR(128),
  LOG_DATE VARCHAR(32),
  `ROW_NUMBER` BIGINT,
  FILE_SIZE BIGINT,
  GF_IP VARCHAR(64),
  CREATE_TIME DATETIME,
  STATUS INT
);

CREATE TABLE IF NOT EXISTS l_gf_error_log_hi (
  OID BIGINT NOT NULL,
  SERVICE_NAME VARCHAR(128),
  FULL_NAME VARCHAR(1024),
  DES_TYPE VARCHAR(32),
  DISPATCH_NAME VARCHAR(128),
  LOG_DATE VARCHAR(32),
  `ROW_NUMBER` BIGINT,
  FILE_SIZE BIGINT,
  GF_IP VARCHAR(64),
  ERROR_TIME DATETIME,
  CREATE_TIME DATETIME,
  STATUS INT
);

-- Lookup tables (ODM): each row names a query whose first column is the key.
CREATE TABLE IF NOT EXISTS meta_datasource_odm (
  oid BIGINT NOT NULL PRIMARY KEY,
  odm_name VARCHAR(128),
  odm_sql VARCHAR(4000),
  status INT
);

CREATE TABLE IF NOT EXISTS META_DATASOURCE_ODM_MAP (
  oid BIGINT NOT NULL PRIMARY KEY,
  datasource_attr_oid BIGINT,
  datasource_odm_oid BIGINT,
  odm_col_index INT,
  status INT
);

-- Attribute functions of the derive step.
CREATE TABLE IF NOT EXISTS META_DATASOURCE_ATTR_FUNC (
  oid BIGINT NOT NULL PRIMARY KEY,
  serviceName VARCHAR(128),
  columnX VARCHAR(256),
  columnY INT,
  function VARCHAR(256),
  extPars VARCHAR(1024),
  status INT
);

-- Sources of the ex-counter mappings.
CREATE TABLE IF NOT EXISTS meta_source (
  oid BIGINT NOT NULL PRIMARY KEY,
  source_code VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS meta_source_field (
  oid BIGINT NOT NULL PRIMARY KEY,
  source_oid BIGINT,
  field_name VARCHAR(128),
  field_number INT,
  field_type VARCHAR(32),
  data_type VARCHAR(32),
  status INT
);

CREATE TABLE IF NOT EXISTS meta_datasource_attr (
  oid BIGINT NOT NULL PRIMARY KEY,
  field_number INT
);

CREATE TABLE IF NOT EXISTS meta_datasource_source_map (
  oid BIGINT NOT NULL PRIMARY KEY,
  source_field_oid BIGINT,
  datasource_attr_oid BIGINT,
  status INT
);

-- Keys of the KEY derive step.
CREATE TABLE IF NOT EXISTS meta_datasource_key (
  oid BIGINT NOT NULL PRIMARY KEY,
  key_name VARCHAR(128),
  status INT
);

CREATE TABLE IF NOT EXISTS meta_datasource_key_field (
  oid BIGINT NOT NULL PRIMARY KEY,
  datasource_key_oid BIGINT,
  key_str VARCHAR(1024),
  key_time DATETIME,
  status INT
);

CREATE TABLE IF NOT EXISTS META_DATASOURCE_KEY_MAP (
  oid BIGINT NOT NULL PRIMARY KEY,
  DATASOURCE_KEY_OID BIGINT,
  DATASOURCE_ATTR_OID BIGINT,
  status INT
);

-- Lookup table of the ODM sample (samples/odm): the ODM DEMO_CITY of its metadata selects
-- CITY_CODE (the key) and CITY_NAME, the key odm_df holds the name of an unknown code.
CREATE TABLE IF NOT EXISTS demo_city_odm (
  CITY_CODE VARCHAR(32) NOT NULL PRIMARY KEY,
  CITY_NAME VARCHAR(128)
);
