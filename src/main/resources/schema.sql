-- Run at every start; safe to run again.
CREATE TABLE IF NOT EXISTS GMETA (
  metaTable VARCHAR(32) NOT NULL,
  metaField VARCHAR(32) NOT NULL,
  metaAlias VARCHAR(32) NOT NULL,
  metaType VARCHAR(64) NOT NULL,
  metaNull CHAR(1) NOT NULL DEFAULT '0',
  metaDefault VARCHAR(64) NOT NULL DEFAULT '''''',
  metaPkey CHAR(1) NOT NULL DEFAULT '0',
  metaLang CHAR(1) NOT NULL DEFAULT '0',
  metaSort INT NOT NULL DEFAULT 0,
  metaStyle VARCHAR(255) NOT NULL DEFAULT '{}',
  PRIMARY KEY (metaTable, metaAlias)
);

CREATE TABLE IF NOT EXISTS FIELD (
  fieldUri VARCHAR(64) NOT NULL,
  fieldSort INT NOT NULL DEFAULT 0,
  fieldAlias VARCHAR(32) NOT NULL,
  fieldOrigin VARCHAR(32) NOT NULL DEFAULT '',
  fieldOpts VARCHAR(1000) NOT NULL DEFAULT '{}',
  fieldCustom CHAR(1) NOT NULL DEFAULT '0',
  fieldOpUid VARCHAR(32) NOT NULL DEFAULT '',
  PRIMARY KEY (fieldUri, fieldAlias)
);

CREATE TABLE IF NOT EXISTS LAYOUT (
  layoutUri VARCHAR(64) NOT NULL,
  layoutHead TEXT NOT NULL DEFAULT '',
  layoutOpts TEXT NOT NULL DEFAULT '',
  layoutOper VARCHAR(32) NOT NULL DEFAULT '',
  layoutJoint TEXT NOT NULL DEFAULT '',
  layoutState CHAR(1) NOT NULL DEFAULT '1',
  layoutOpUid VARCHAR(32) NOT NULL DEFAULT '',
  PRIMARY KEY (layoutUri, layoutOper)
);

-- metaTable, metaField, metaAlias, metaType, metaNull, metaDefault, metaPkey, metaSort
INSERT IGNORE INTO GMETA (metaTable, metaField, metaAlias, metaType, metaNull, metaDefault,
  metaPkey, metaSort) VALUES
  ('GMETA', 'metaTable', 'table', 'VARCHAR(32)', '1', '''''', '1', 0),
  ('GMETA', 'metaField', 'field', 'VARCHAR(32)', '1', '''''', '0', 1),
  ('GMETA', 'metaAlias', 'alias', 'VARCHAR(32)', '1', '''''', '1', 2),
  ('GMETA', 'metaType', 'type', 'VARCHAR(64)', '1', '''''', '0', 3),
  ('GMETA', 'metaNull', 'null', 'CHAR(1)', '1', '''0''', '0', 4),
  ('GMETA', 'metaDefault', 'default', 'VARCHAR(64)', '1', '''''', '0', 5),
  ('GMETA', 'metaPkey', 'pkey', 'CHAR(1)', '1', '''0''', '0', 6),
  ('GMETA', 'metaLang', 'lang', 'CHAR(1)', '1', '''0''', '0', 7),
  ('GMETA', 'metaSort', 'sort', 'INT', '1', '0', '0', 8),
  ('GMETA', 'metaStyle', 'style', 'VARCHAR(255)', '1', '''{}''', '0', 9),
  ('FIELD', 'fieldUri', 'fieldUri', 'VARCHAR(64)', '1', '''''', '1', 0),
  ('FIELD', 'fieldSort', 'fieldSort', 'INT', '1', '0', '0', 1),
  ('FIELD', 'fieldAlias', 'fieldAlias', 'VARCHAR(32)', '1', '''''', '1', 2),
  ('FIELD', 'fieldOrigin', 'fieldOrigin', 'VARCHAR(32)', '1', '''''', '0', 3),
  ('FIELD', 'fieldOpts', 'fieldOpts', 'VARCHAR(1000)', '1', '''{}''', '0', 4),
  ('FIELD', 'fieldCustom', 'fieldCustom', 'CHAR(1)', '1', '''0''', '0', 5),
  ('FIELD', 'fieldOpUid', 'fieldOpUid', 'VARCHAR(32)', '1', '''''', '0', 6),
  ('LAYOUT', 'layoutUri', 'layoutUri', 'VARCHAR(64)', '1', '''''', '1', 0),
  ('LAYOUT', 'layoutHead', 'layoutHead', 'TEXT', '1', '''''', '0', 1),
  ('LAYOUT', 'layoutOpts', 'layoutOpts', 'TEXT', '1', '''''', '0', 2),
  ('LAYOUT', 'layoutOper', 'layoutOper', 'VARCHAR(32)', '1', '''''', '1', 3),
  ('LAYOUT', 'layoutJoint', 'layoutJoint', 'TEXT', '1', '''''', '0', 4),
  ('LAYOUT', 'layoutState', 'layoutState', 'CHAR(1)', '1', '''1''', '0', 5),
  ('LAYOUT', 'layoutOpUid', 'layoutOpUid', 'VARCHAR(32)', '1', '''''', '0', 6);

-- For the DAO's role queries; no GMETA rows, as no job reads them through GMETA.
CREATE TABLE IF NOT EXISTS PAGE (
  pageApp VARCHAR(32) NOT NULL,
  pageId VARCHAR(32) NOT NULL,
  pageName VARCHAR(64) NOT NULL DEFAULT '',
  pageRoute VARCHAR(128) NOT NULL DEFAULT '',
  pageCmpt VARCHAR(128) NOT NULL DEFAULT '',
  pageType CHAR(1) NOT NULL DEFAULT '0',
  pageModule VARCHAR(32) NOT NULL DEFAULT '',
  pageGroup VARCHAR(32) NOT NULL DEFAULT '',
  pageAction VARCHAR(255) NOT NULL DEFAULT '',
  pageIcon VARCHAR(64) NOT NULL DEFAULT '',
  pageSort INT NOT NULL DEFAULT 0,
  pageOpUid VARCHAR(32) NOT NULL DEFAULT '',
  PRIMARY KEY (pageApp, pageId)
);

CREATE TABLE IF NOT EXISTS ROLE (
  roleId VARCHAR(32) NOT NULL,
  roleApp VARCHAR(32) NOT NULL,
  roleComp VARCHAR(32) NOT NULL,
  rolePage VARCHAR(32) NOT NULL,
  roleAction VARCHAR(255) NOT NULL DEFAULT '',
  roleOpUid VARCHAR(32) NOT NULL DEFAULT '',
  PRIMARY KEY (roleComp, roleApp, roleId, rolePage)
);

CREATE TABLE IF NOT EXISTS ACTION (
  actApp VARCHAR(32) NOT NULL,
  actUri VARCHAR(64) NOT NULL,
  actComp VARCHAR(32) NOT NULL,
  actRole VARCHAR(32) NOT NULL,
  actRoute VARCHAR(128) NOT NULL DEFAULT '',
  actMark VARCHAR(64) NOT NULL DEFAULT '',
  actPermit CHAR(1) NOT NULL DEFAULT '0',
  actState CHAR(1) NOT NULL DEFAULT '1',
  PRIMARY KEY (actApp, actComp, actRole, actUri)
);
