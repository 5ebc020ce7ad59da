-- Rows of the ODM sample, after the tables of src/main/sql/mysql.sql:
--   mysql -h127.0.0.1 -uroot test < samples/odm/odm.sql

-- The lookup table DEMO_CITY (metadata oid 1, attribute CITY_NAME).
REPLACE INTO demo_city_odm (CITY_CODE, CITY_NAME) VALUES ('021', 'Shanghai');
REPLACE INTO demo_city_odm (CITY_CODE, CITY_NAME) VALUES ('010', 'Beijing');
REPLACE INTO demo_city_odm (CITY_CODE, CITY_NAME) VALUES ('odm_df', 'UNKNOWN');

-- The key of MSISDN_KEY (attribute oid 5), valid for records from 2026-01-01: key_str is the
-- key text demo-key-2026 AES-encrypted as AESencrp.decrypt reads it (hex).
REPLACE INTO meta_datasource_key (oid, key_name, status) VALUES (1, 'DEMO_KEY', 1);
REPLACE INTO meta_datasource_key_field (oid, datasource_key_oid, key_str, key_time, status)
  VALUES (1, 1, '912C4240F4D2C674824E9609037B203C', '2026-01-01 00:00:00', 1);
REPLACE INTO META_DATASOURCE_KEY_MAP (oid, DATASOURCE_KEY_OID, DATASOURCE_ATTR_OID, status) VALUES (1, 1, 5, 1);
