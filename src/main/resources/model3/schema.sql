-- StrataBugs data model and chart tables (H2), run by model3.SBdb when the tables are missing.
-- Ids INT, names VARCHAR, enum names VARCHAR, depths (m) and ages (Ma) DOUBLE, colours VARCHAR "r,g,b".
-- Audit columns: created TIMESTAMP, creator INT, modified TIMESTAMP, modifier INT, updated TIMESTAMP, updater INT.

-- A: control, users, projects, settings
CREATE TABLE IF NOT EXISTS CONTROL (tbl VARCHAR NOT NULL, col VARCHAR NOT NULL, next_id INT NOT NULL, PRIMARY KEY (tbl, col));
CREATE TABLE IF NOT EXISTS USERDEF (user_id INT PRIMARY KEY, abr VARCHAR NOT NULL, name VARCHAR, priv INT DEFAULT 1 NOT NULL);
INSERT INTO USERDEF (user_id, abr, name, priv) SELECT 1, 'ADMIN', 'Administrator', 9 WHERE NOT EXISTS (SELECT 1 FROM USERDEF);
CREATE TABLE IF NOT EXISTS PROJECT (proj_id INT PRIMARY KEY, name VARCHAR NOT NULL);
CREATE TABLE IF NOT EXISTS PROJ_WELL (proj_id INT NOT NULL, well_id INT NOT NULL, PRIMARY KEY (proj_id, well_id));
CREATE TABLE IF NOT EXISTS WELLIST (wellist_id INT PRIMARY KEY, name VARCHAR NOT NULL, proj_id INT);
CREATE TABLE IF NOT EXISTS WELLIST_MBR (wellist_id INT NOT NULL, well_id INT NOT NULL, seq INT, PRIMARY KEY (wellist_id, well_id));
CREATE TABLE IF NOT EXISTS SETTING (name VARCHAR PRIMARY KEY, val VARCHAR);

-- B: wells and well data
CREATE TABLE IF NOT EXISTS WELLS (well_id INT PRIMARY KEY, well_name VARCHAR NOT NULL, well_code VARCHAR, alt_name VARCHAR,
  type CHAR(1) DEFAULT 'W', units CHAR(1) DEFAULT 'M', td DOUBLE, lat_dec DOUBLE, long_dec DOUBLE, sb_depth DOUBLE, colour VARCHAR, operator VARCHAR, spud_date DATE,
  created TIMESTAMP, creator INT, modified TIMESTAMP, modifier INT, updated TIMESTAMP, updater INT);
CREATE TABLE IF NOT EXISTS SAMPLE (sample_id INT PRIMARY KEY, well_id INT NOT NULL, top DOUBLE, base DOUBLE, type VARCHAR, descr VARCHAR);
CREATE TABLE IF NOT EXISTS SAMPLE_LITH (sample_id INT NOT NULL, lith_id INT NOT NULL, pct DOUBLE);
CREATE TABLE IF NOT EXISTS SAMPLE_AGE (sample_id INT NOT NULL, interp_id INT NOT NULL, age DOUBLE, age_below DOUBLE, err_minus DOUBLE,
  err_plus DOUBLE, comments VARCHAR, confidence INT);
CREATE TABLE IF NOT EXISTS LITHDESC (lith_id INT PRIMARY KEY, descr VARCHAR, abr VARCHAR, colour VARCHAR, pattern VARCHAR);
CREATE TABLE IF NOT EXISTS ANALYST_HDR (hdr_id INT PRIMARY KEY, well_id INT NOT NULL, disc_id CHAR(1), analyst_id INT, analy_no INT,
  abnsch_id INT, envsch_id INT, colour VARCHAR);
CREATE TABLE IF NOT EXISTS SMPDTL (smpdtl_id INT PRIMARY KEY, sample_id INT NOT NULL, hdr_id INT NOT NULL, barren BOOLEAN, analysed BOOLEAN,
  coarse REAL, medium REAL, fine REAL, weight DOUBLE, proximal DOUBLE, distal DOUBLE, label VARCHAR, comments VARCHAR, updated TIMESTAMP);
CREATE TABLE IF NOT EXISTS TAXONOCC (smpdtl_id INT NOT NULL, spec_id INT NOT NULL, spec_type_id INT, situation VARCHAR, ident_type CHAR(1),
  questionable BOOLEAN, marker BOOLEAN, outside_count BOOLEAN, coarse INT, medium INT, fine INT, sub_abund VARCHAR, comments VARCHAR,
  imageset_id INT, updated TIMESTAMP);
CREATE TABLE IF NOT EXISTS SPECTYPE (spec_type_id INT PRIMARY KEY, descr VARCHAR NOT NULL);
CREATE TABLE IF NOT EXISTS ABNSCH (abnsch_id INT PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS ABNSCH_ENTRY (abnsch_id INT NOT NULL, entry_no INT NOT NULL, name VARCHAR, output_val DOUBLE);
CREATE TABLE IF NOT EXISTS LITHINT (well_id INT NOT NULL, top DOUBLE, base DOUBLE, lith_id INT, pct DOUBLE, qualifier VARCHAR,
  grain_size INT, dunham VARCHAR);
CREATE TABLE IF NOT EXISTS CORES (well_id INT NOT NULL, top DOUBLE, base DOUBLE, shift DOUBLE);
CREATE TABLE IF NOT EXISTS CASING (well_id INT NOT NULL, depth DOUBLE, size VARCHAR);
CREATE TABLE IF NOT EXISTS MARKER (well_id INT NOT NULL, depth DOUBLE, name VARCHAR);
CREATE TABLE IF NOT EXISTS TVD (well_id INT NOT NULL, md DOUBLE, tvd DOUBLE);
CREATE TABLE IF NOT EXISTS TWT (well_id INT NOT NULL, md DOUBLE, twt DOUBLE);
CREATE TABLE IF NOT EXISTS CURVE (well_id INT NOT NULL, abr VARCHAR NOT NULL, depth DOUBLE, val DOUBLE);
CREATE TABLE IF NOT EXISTS LOGDEF (abr VARCHAR PRIMARY KEY, title VARCHAR, units VARCHAR, minval DOUBLE, maxval DOUBLE, aslog BOOLEAN,
  wrap BOOLEAN, trace_style INT, symbol INT, pen_style INT, pen_width REAL, line_colour VARCHAR, back_colour VARCHAR);
CREATE TABLE IF NOT EXISTS IPSBATHY (well_id INT NOT NULL, depth DOUBLE, bath DOUBLE, bavg DOUBLE, blw DOUBLE, bno INT);

-- C: interpretations and schemes
CREATE TABLE IF NOT EXISTS INTERP (interp_id INT PRIMARY KEY, descr VARCHAR);
CREATE TABLE IF NOT EXISTS LOC (well_id INT NOT NULL, interp_id INT NOT NULL, agecurve_id INT, colour VARCHAR, line_width REAL);
CREATE TABLE IF NOT EXISTS LOC_NODE (well_id INT NOT NULL, interp_id INT NOT NULL, depth DOUBLE, age DOUBLE, bnd INT);
CREATE TABLE IF NOT EXISTS EVENTDIC (ev_id INT PRIMARY KEY, spec_id INT, name VARCHAR, abr VARCHAR, cat_mnem VARCHAR);
CREATE TABLE IF NOT EXISTS WELLEVENT (well_id INT NOT NULL, interp_id INT NOT NULL, ev_id INT NOT NULL, ev_type VARCHAR, sample_id INT,
  disc_id CHAR(1), confidence INT, err_minus DOUBLE, err_plus DOUBLE, qualifier VARCHAR, comments VARCHAR);
CREATE TABLE IF NOT EXISTS SURFACE (surface_id INT PRIMARY KEY, sch_id INT, name VARCHAR, type VARCHAR, age DOUBLE);
CREATE TABLE IF NOT EXISTS SQPICK (well_id INT NOT NULL, interp_id INT NOT NULL, surface_id INT NOT NULL, sample_id INT, bnd INT,
  observed BOOLEAN);
CREATE TABLE IF NOT EXISTS IGD_SCHEME (sch_id INT PRIMARY KEY, name VARCHAR, igd_type INT, disc_id CHAR(1));
CREATE TABLE IF NOT EXISTS IGD_DICT (igd_id INT PRIMARY KEY, sch_id INT NOT NULL, name VARCHAR, abr VARCHAR, hier INT, colour VARCHAR,
  uage DOUBLE, lage DOUBLE);
CREATE TABLE IF NOT EXISTS IGD_DICT_LSTRAT (unit_id INT PRIMARY KEY, sch_id INT NOT NULL, name VARCHAR, abr VARCHAR, hier INT,
  colour VARCHAR, uage DOUBLE, lage DOUBLE);
CREATE TABLE IF NOT EXISTS IGD_INTERVAL (well_id INT NOT NULL, interp_id INT NOT NULL, igd_type INT, sch_id INT, top_sample_id INT,
  base_sample_id INT, upp_zone INT, low_zone INT, upp_inf VARCHAR, low_inf VARCHAR, q_upp BOOLEAN, q_low BOOLEAN, top_bnd INT,
  base_bnd INT);
CREATE TABLE IF NOT EXISTS IGD_ENV (well_id INT NOT NULL, interp_id INT NOT NULL, sch_id INT, top_sample_id INT, base_sample_id INT,
  up INT, lp INT, ud INT, ld INT, qual INT);
CREATE TABLE IF NOT EXISTS INTCOM (well_id INT NOT NULL, interp_id INT NOT NULL, igd_type INT, top DOUBLE, base DOUBLE, comments VARCHAR);
CREATE TABLE IF NOT EXISTS ENVSCH (envsch_id INT PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS ENVSCH_CLASS (envsch_id INT NOT NULL, class_no INT NOT NULL, term VARCHAR, abr VARCHAR, colour VARCHAR);
CREATE TABLE IF NOT EXISTS CMPSTD (std_id INT PRIMARY KEY, name VARCHAR, agecurve_id INT);
CREATE TABLE IF NOT EXISTS CMPSTD_EVENT (std_id INT NOT NULL, ev_id INT NOT NULL, ev_type VARCHAR, csu DOUBLE, err_minus DOUBLE,
  err_plus DOUBLE, disc_id CHAR(1), confidence INT, comments VARCHAR);
CREATE TABLE IF NOT EXISTS AGECURVE (curve_id INT PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS AGECURVE_PT (curve_id INT NOT NULL, csu DOUBLE, age DOUBLE);

-- D: taxa
CREATE TABLE IF NOT EXISTS TAXON (spec_id INT PRIMARY KEY, gen_id INT, species VARCHAR, author VARCHAR, cat_mnem VARCHAR, alpha_code VARCHAR);
CREATE TABLE IF NOT EXISTS GENUS (gen_id INT PRIMARY KEY, genus VARCHAR, author VARCHAR, colour VARCHAR);
CREATE TABLE IF NOT EXISTS CATEGORY (cat_mnem VARCHAR PRIMARY KEY, name VARCHAR, disc_id CHAR(1), colour VARCHAR);
CREATE TABLE IF NOT EXISTS TXGROUP (grp_id INT PRIMARY KEY, name VARCHAR, descr VARCHAR, colour VARCHAR, proj_id INT);
CREATE TABLE IF NOT EXISTS TXGROUP_MBR (grp_id INT NOT NULL, spec_id INT NOT NULL, PRIMARY KEY (grp_id, spec_id));
CREATE TABLE IF NOT EXISTS TXGROUPSET (grpset_id INT PRIMARY KEY, name VARCHAR, ordered BOOLEAN, proj_id INT);
CREATE TABLE IF NOT EXISTS SETMBR (grpset_id INT NOT NULL, grp_id INT NOT NULL, seq INT, PRIMARY KEY (grpset_id, grp_id));
CREATE TABLE IF NOT EXISTS SYNSCH (synsch_id INT PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS SYNONYM (synsch_id INT NOT NULL, spec_id INT NOT NULL, pref_spec_id INT NOT NULL, PRIMARY KEY (synsch_id, spec_id));
CREATE TABLE IF NOT EXISTS IMAGE_RECORD (imageset_id INT NOT NULL, image_no INT NOT NULL, filename VARCHAR, caption VARCHAR,
  PRIMARY KEY (imageset_id, image_no));

-- Chart templates: panels
CREATE TABLE IF NOT EXISTS CHTPANL (panel_id INT PRIMARY KEY, type VARCHAR NOT NULL, isvisible CHAR(1) DEFAULT 'Y', descr VARCHAR,
  comments VARCHAR, isdefault CHAR(1) DEFAULT 'N', prop CLOB, sch_id INT, std_id INT, envsch_id INT, synsch_id INT, grpset_id INT,
  agecurve_id INT, shape_id INT, proj_id INT, acm INT DEFAULT 0,
  created TIMESTAMP, creator INT, modified TIMESTAMP, modifier INT, updated TIMESTAMP, updater INT);
CREATE TABLE IF NOT EXISTS CHTPANLMBR (panel_id INT NOT NULL, panel_no INT NOT NULL, type VARCHAR, isdefault BOOLEAN, overplot CHAR(1),
  prop CLOB, std_id INT, caption VARCHAR, spec_id INT, grp_id INT, grpset_id INT, cat_mnem VARCHAR, foreach INT, highlight_grp_id INT,
  sch_id INT, exclude_grp_id INT, relative_set_id INT, PRIMARY KEY (panel_id, panel_no));
CREATE TABLE IF NOT EXISTS CHTSPECTYPE (panel_id INT NOT NULL, panel_no INT NOT NULL, spec_type_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS CHTANALYST (panel_id INT NOT NULL, analyst_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS CHTLOG (panel_id INT NOT NULL, abr VARCHAR NOT NULL, prop CLOB, PRIMARY KEY (panel_id, abr));
CREATE TABLE IF NOT EXISTS CHTPANL_BLKMBR (panel_id INT NOT NULL, block_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS CHTPANL_ACL (panel_id INT NOT NULL, user_id INT NOT NULL, PRIMARY KEY (panel_id, user_id));

-- Chart templates: blocks
CREATE TABLE IF NOT EXISTS CHTBLOCK (block_id INT PRIMARY KEY, parent_id INT, well_id INT, type VARCHAR NOT NULL, descr VARCHAR,
  comments VARCHAR, proj_id INT, acm INT DEFAULT 0,
  created TIMESTAMP, creator INT, modified TIMESTAMP, modifier INT, updated TIMESTAMP, updater INT);
CREATE TABLE IF NOT EXISTS CHTBLOCKMBR (block_id INT NOT NULL, panel_no INT NOT NULL, panel_id INT NOT NULL, interp_id INT, caption VARCHAR,
  subcaption VARCHAR, cap_orient INT, sch_id INT, PRIMARY KEY (block_id, panel_no));
CREATE TABLE IF NOT EXISTS CHTBLOCK_ACL (block_id INT NOT NULL, user_id INT NOT NULL, PRIMARY KEY (block_id, user_id));

-- Chart templates: charts
CREATE TABLE IF NOT EXISTS CHART (chart_id INT PRIMARY KEY, descr VARCHAR, comments VARCHAR, proj_id INT, wellist_id INT, props CLOB,
  sch_id INT, header CLOB, cht_key CLOB, acm INT DEFAULT 0,
  created TIMESTAMP, creator INT, modified TIMESTAMP, modifier INT, updated TIMESTAMP, updater INT);
CREATE TABLE IF NOT EXISTS CHTMBR (chart_id INT NOT NULL, block_no INT NOT NULL, block_id INT NOT NULL, well_id INT, wellist_id INT,
  interp_id INT, props CLOB, caption VARCHAR, PRIMARY KEY (chart_id, block_no));
CREATE TABLE IF NOT EXISTS CHTCORROCC (chart_id INT NOT NULL, corrsch_id INT NOT NULL, interp_id INT, visible CHAR(1), style VARCHAR,
  datum VARCHAR, max_unconf INT, ranged CHAR(1), use_block_interp CHAR(1));
CREATE TABLE IF NOT EXISTS CHTCORROCC_STD (chart_id INT NOT NULL, corr_no INT NOT NULL, corr_type VARCHAR, scope VARCHAR, data_types VARCHAR,
  visible CHAR(1), style VARCHAR, interp_id INT, max_unconf INT, ranged CHAR(1), use_block_interp CHAR(1), PRIMARY KEY (chart_id, corr_no));
CREATE TABLE IF NOT EXISTS CHTCORROCC_STD_UNIT (chart_id INT NOT NULL, corr_no INT NOT NULL, sch_id INT, hier INT);
-- tags go with their chart (ChartManager.deleteProjectDB deletes CHART rows without them)
CREATE TABLE IF NOT EXISTS CHTTAG (chart_id INT NOT NULL, tag_no INT NOT NULL, block_no INT DEFAULT -1, props VARCHAR,
  PRIMARY KEY (chart_id, tag_no), FOREIGN KEY (chart_id) REFERENCES CHART ON DELETE CASCADE);
CREATE TABLE IF NOT EXISTS CHART_ACL (chart_id INT NOT NULL, user_id INT NOT NULL, PRIMARY KEY (chart_id, user_id));

-- Chart templates: correlations
CREATE TABLE IF NOT EXISTS CHARTCORR (corrsch_id INT PRIMARY KEY, corr_type VARCHAR NOT NULL, descr VARCHAR, comments VARCHAR, proj_id INT,
  acm INT DEFAULT 0, created TIMESTAMP, creator INT, modified TIMESTAMP, modifier INT, updated TIMESTAMP, updater INT);
CREATE TABLE IF NOT EXISTS CHTLN_EV (corrsch_id INT NOT NULL, ev_id INT NOT NULL, ev_type VARCHAR NOT NULL, PRIMARY KEY (corrsch_id, ev_id, ev_type));
CREATE TABLE IF NOT EXISTS CHTLN_SURFACE (corrsch_id INT NOT NULL, surface_id INT NOT NULL, PRIMARY KEY (corrsch_id, surface_id));
-- bnd_type: the BoundaryType name (TOP/BASE) of the unit boundary a line joins
CREATE TABLE IF NOT EXISTS CHTLN_UNIT (corrsch_id INT NOT NULL, igd_id INT NOT NULL, bnd_type VARCHAR(8) NOT NULL, PRIMARY KEY (corrsch_id, igd_id, bnd_type));
CREATE TABLE IF NOT EXISTS CHTLN_UNIT_LSTRAT (corrsch_id INT NOT NULL, unit_id INT NOT NULL, bnd_type VARCHAR(8) NOT NULL,
  PRIMARY KEY (corrsch_id, unit_id, bnd_type));
CREATE TABLE IF NOT EXISTS CHARTCORR_ACL (corrsch_id INT NOT NULL, user_id INT NOT NULL, PRIMARY KEY (corrsch_id, user_id));

-- User tab preferences (location: "INTS", "TXDB" or "DSC...")
CREATE TABLE IF NOT EXISTS CHTPREF_CHT (user_id INT NOT NULL, well_id INT NOT NULL, chart_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS CHTPREF_BLK (user_id INT NOT NULL, well_id INT NOT NULL, block_id INT NOT NULL, sch_id INT);
CREATE TABLE IF NOT EXISTS CHTPREF_SCH (user_id INT NOT NULL, block_id INT NOT NULL, sch_id INT, location VARCHAR);

-- Map shape stores
CREATE TABLE IF NOT EXISTS SHAPESTORE (ID INT PRIMARY KEY, TYPE VARCHAR NOT NULL, NAME VARCHAR, URL VARCHAR, LONGFIRST BOOLEAN);
CREATE TABLE IF NOT EXISTS SHAPESTORE_DATA (SHAPESTORE_ID INT NOT NULL, FILENAME VARCHAR NOT NULL, SHAPE_DATA BLOB);

-- Legacy charts of the old chart applet (the legacy command converts them): type WELL (of well_id) or TEMPLATE (no
-- well); units M or F, NULL = 'M'. LEGACY_CHART_PANEL: one applet record per row in panel_no order; sbtype its type code
-- (LegacyChartPanelConverter.getPanelType; 11 = chart header and 12 = key, not panels; codes it does not map are
-- reported, not converted); atts its attributes, '|'-separated; more_atts extra records, one per line, each
-- '|'-separated (wireline logs: one per curve, field 13 the log abbreviation).
CREATE TABLE IF NOT EXISTS LEGACY_CHART (chart_id INT PRIMARY KEY, descr VARCHAR, well_id INT, type VARCHAR, units CHAR(1));
CREATE TABLE IF NOT EXISTS LEGACY_CHART_PANEL (chart_id INT NOT NULL, panel_no INT NOT NULL, sbtype INT, atts CLOB, more_atts CLOB,
  PRIMARY KEY (chart_id, panel_no));
