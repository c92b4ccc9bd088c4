-- Stand-in for ADempiere's seed database: the SQL functions its PostgreSQL schema provides that the
-- host's SQL calls, and the dictionary helpers the project's SQL (src/main/resources/db/*.sql) uses
-- to register its tables, processes, validators and settings.
SET check_function_bodies = off;
SET search_path TO adempiere;

-- Oracle-style date functions the core SQL uses (TRUNC(d,'DD') in MPeriod, ...).
CREATE OR REPLACE FUNCTION adempiere.trunc(p_date timestamp, p_format varchar) RETURNS timestamp
LANGUAGE sql IMMUTABLE AS $$
	SELECT date_trunc(CASE upper(p_format) WHEN 'MM' THEN 'month' WHEN 'MON' THEN 'month' WHEN 'Q' THEN 'quarter'
		WHEN 'Y' THEN 'year' WHEN 'YY' THEN 'year' WHEN 'YYYY' THEN 'year' WHEN 'D' THEN 'week'
		WHEN 'DY' THEN 'week' WHEN 'HH' THEN 'hour' WHEN 'HH24' THEN 'hour' WHEN 'MI' THEN 'minute'
		ELSE 'day' END, p_date) $$;
CREATE OR REPLACE FUNCTION adempiere.trunc(p_date timestamptz, p_format varchar) RETURNS timestamp
LANGUAGE sql STABLE AS $$ SELECT adempiere.trunc(p_date::timestamp, p_format) $$;
CREATE OR REPLACE FUNCTION adempiere.trunc(p_date timestamp) RETURNS timestamp
LANGUAGE sql IMMUTABLE AS $$ SELECT date_trunc('day', p_date) $$;
CREATE OR REPLACE FUNCTION adempiere.trunc(p_date timestamptz) RETURNS timestamp
LANGUAGE sql STABLE AS $$ SELECT date_trunc('day', p_date::timestamp) $$;
CREATE OR REPLACE FUNCTION adempiere.trunc(p_date date, p_format varchar) RETURNS timestamp
LANGUAGE sql IMMUTABLE AS $$ SELECT adempiere.trunc(p_date::timestamp, p_format) $$;
CREATE OR REPLACE FUNCTION adempiere.getdate() RETURNS timestamp
LANGUAGE sql STABLE AS $$ SELECT now()::timestamp $$;
CREATE OR REPLACE FUNCTION adempiere.adddays(p_date timestamp, p_days numeric) RETURNS timestamp
LANGUAGE sql IMMUTABLE AS $$ SELECT p_date + p_days * interval '1 day' $$;
CREATE OR REPLACE FUNCTION adempiere.daysbetween(p_date1 timestamp, p_date2 timestamp) RETURNS integer
LANGUAGE sql IMMUTABLE AS $$ SELECT (date_trunc('day', p_date1)::date - date_trunc('day', p_date2)::date) $$;
CREATE OR REPLACE FUNCTION adempiere.firstof(p_date timestamp, p_format varchar) RETURNS timestamp
LANGUAGE sql IMMUTABLE AS $$ SELECT adempiere.trunc(p_date, p_format) $$;

-- The AD_Sequence row that hands out the ids of a table, made on first use. CurrentNext starts at
-- 1000000 and CurrentNextSys at 50000, the two id bands ADempiere keeps.
CREATE OR REPLACE FUNCTION adempiere.ad_table_sequence(p_tablename varchar) RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
	v_id integer;
BEGIN
	SELECT AD_Sequence_ID INTO v_id FROM adempiere.AD_Sequence
	WHERE lower(Name) = lower(p_tablename) AND IsTableID = 'Y';
	IF v_id IS NULL THEN
		IF lower(p_tablename) = 'ad_sequence' THEN
			SELECT COALESCE(MAX(AD_Sequence_ID) + 1, 1000000) INTO v_id FROM adempiere.AD_Sequence;
		ELSE
			v_id := adempiere.ad_next_id('AD_Sequence');
		END IF;
		INSERT INTO adempiere.AD_Sequence (AD_Sequence_ID, Name, Description, IsTableID, IsAutoSequence,
			IsAudited, StartNewYear, IncrementNo, StartNo, CurrentNext, CurrentNextSys)
		VALUES (v_id, p_tablename, 'Table ' || p_tablename, 'Y', 'Y', 'N', 'N', 1, 1000000,
			CASE WHEN lower(p_tablename) = 'ad_sequence' THEN v_id + 1 ELSE 1000000 END, 50000);
	END IF;
	RETURN v_id;
END $$;

-- Next id of a table from its AD_Sequence row (CurrentNext), as MSequence hands it out.
CREATE OR REPLACE FUNCTION adempiere.ad_next_id(p_tablename varchar) RETURNS integer
LANGUAGE plpgsql AS $$
DECLARE
	v_id integer;
BEGIN
	PERFORM adempiere.ad_table_sequence(p_tablename);
	UPDATE adempiere.AD_Sequence SET CurrentNext = CurrentNext + IncrementNo
	WHERE lower(Name) = lower(p_tablename) AND IsTableID = 'Y'
	RETURNING CurrentNext - IncrementNo INTO v_id;
	RETURN v_id;
END $$;

-- AD_Table, AD_Column, AD_Element and AD_Sequence rows from the live columns of a table in schema
-- adempiere. Idempotent: re-run after ALTER TABLE, it adds only the missing columns.
-- AD_Reference_ID from the SQL type and name: <Table>_ID = 13 (key); other *_ID = 19 (CreatedBy,
-- UpdatedBy 18); integer (or numeric without scale) = 11; numeric = 12; timestamp = 16 (date 15);
-- char(1)/boolean = 20 Yes-No; bytea = 23; text = 14; else 10 String. Columns of a composite
-- primary key (or of a single key not named <Table>_ID) are parents. Proper-case column names
-- come from AD_Element (all core names and every name the project's code uses are loaded there).
CREATE OR REPLACE FUNCTION adempiere.ad_register_table(p_tablename varchar, p_accesslevel varchar)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_rel regclass := to_regclass('adempiere.' || lower(p_tablename));
	v_table_id integer;
	v_pk text[];
	v_haskey boolean;
	v_key text := lower(p_tablename) || '_id';
	v_count integer;
	v_first integer;
	v_seq integer;
BEGIN
	IF v_rel IS NULL THEN
		RAISE EXCEPTION 'ad_register_table: no table adempiere.%', p_tablename;
	END IF;
	SELECT AD_Table_ID INTO v_table_id FROM adempiere.AD_Table WHERE lower(TableName) = lower(p_tablename);
	IF v_table_id IS NULL THEN
		v_table_id := adempiere.ad_next_id('AD_Table');
		INSERT INTO adempiere.AD_Table (AD_Table_ID, TableName, Name, AccessLevel, EntityType, IsView,
			IsDeleteable, IsHighVolume, IsSecurityEnabled, IsChangeLog, IsCentrallyMaintained, IsDocument,
			IsIgnoreMigration, ReplicationType, LoadSeq)
		VALUES (v_table_id, p_tablename, p_tablename, p_accesslevel,
			CASE WHEN p_tablename ~* '^(AD|C|M|A|I|R|S|T|W|K|B|GL|PA|PP|DD|HR|Fact)_' THEN 'D' ELSE 'U' END,
			'N', 'Y', 'N', 'N', 'N', 'Y', 'N', 'N', 'L', 0);
	ELSE
		UPDATE adempiere.AD_Table SET AccessLevel = p_accesslevel WHERE AD_Table_ID = v_table_id;
	END IF;
	SELECT array_agg(lower(a.attname::text)) INTO v_pk
	FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = ANY (i.indkey)
	WHERE i.indrelid = v_rel AND i.indisprimary;
	v_haskey := v_pk IS NOT NULL AND array_length(v_pk, 1) = 1 AND v_pk[1] = v_key;

	CREATE TEMP TABLE IF NOT EXISTS ad_register_cols (attnum int, name text, type text, len int, scale int) ON COMMIT DROP;
	TRUNCATE ad_register_cols;
	INSERT INTO ad_register_cols
	SELECT a.attnum, lower(a.attname::text), t.typname::text,
		CASE WHEN t.typname IN ('varchar', 'bpchar') AND a.atttypmod > 4 THEN a.atttypmod - 4 END,
		CASE WHEN t.typname = 'numeric' AND a.atttypmod > 4 THEN (a.atttypmod - 4) & 65535 END
	FROM pg_attribute a JOIN pg_type t ON t.oid = a.atttypid
	WHERE a.attrelid = v_rel AND a.attnum > 0 AND NOT a.attisdropped
		AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Column c WHERE c.AD_Table_ID = v_table_id
			AND lower(c.ColumnName) = lower(a.attname::text));
	SELECT count(*) INTO v_count FROM ad_register_cols;
	IF v_count > 0 THEN
		-- Elements of names no core or project code uses keep the column's spelling.
		INSERT INTO adempiere.AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType)
		SELECT adempiere.ad_next_id('AD_Element'), n, n, n, 'U'
		FROM (SELECT CASE WHEN r.name = v_key THEN p_tablename || '_ID' ELSE r.name END AS n
			FROM ad_register_cols r
			WHERE NOT EXISTS (SELECT 1 FROM adempiere.AD_Element e WHERE lower(e.ColumnName) = r.name)) x;
		PERFORM adempiere.ad_table_sequence('AD_Column');
		UPDATE adempiere.AD_Sequence SET CurrentNext = CurrentNext + v_count
		WHERE lower(Name) = 'ad_column' AND IsTableID = 'Y' RETURNING CurrentNext - v_count INTO v_first;
		SELECT COALESCE(MAX(SeqNo), 0) INTO v_seq FROM adempiere.AD_Column WHERE AD_Table_ID = v_table_id;
		INSERT INTO adempiere.AD_Column (AD_Column_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name,
			AD_Reference_ID, FieldLength, IsKey, IsParent, IsMandatory, IsUpdateable, IsAlwaysUpdateable,
			IsIdentifier, IsTranslated, IsEncrypted, IsAllowLogging, IsAllowCopy, IsSelectionColumn,
			IsSyncDatabase, IsRange, IsAutocomplete, SeqNo, Version, EntityType)
		SELECT v_first + row_number() OVER (ORDER BY r.attnum) - 1, v_table_id, e.AD_Element_ID,
			CASE WHEN k.iskey THEN p_tablename || '_ID' ELSE e.ColumnName END,
			CASE WHEN k.iskey THEN p_tablename || '_ID' ELSE e.ColumnName END,
			k.ref, COALESCE(r.len, CASE WHEN k.ref IN (13, 18, 19, 11) THEN 10 WHEN k.ref = 12 THEN 22
				WHEN k.ref IN (15, 16) THEN 7 ELSE 0 END),
			CASE WHEN k.iskey THEN 'Y' ELSE 'N' END, CASE WHEN k.isparent THEN 'Y' ELSE 'N' END,
			CASE WHEN k.iskey OR k.isparent THEN 'Y' ELSE 'N' END,
			CASE WHEN k.iskey OR k.isparent THEN 'N' ELSE 'Y' END, 'N',
			CASE WHEN r.name IN ('name', 'value', 'documentno') THEN 'Y' ELSE 'N' END,
			'N', 'N', 'Y', 'Y', 'N', 'N', 'N', 'N', v_seq + 10 * row_number() OVER (ORDER BY r.attnum), 0,
			(SELECT EntityType FROM adempiere.AD_Table WHERE AD_Table_ID = v_table_id)
		FROM ad_register_cols r
		JOIN adempiere.AD_Element e ON lower(e.ColumnName) = r.name
		CROSS JOIN LATERAL (SELECT v_haskey AND r.name = v_key AS iskey,
			NOT (v_haskey AND r.name = v_key) AND v_pk IS NOT NULL AND r.name = ANY (v_pk) AS isparent,
			CASE
				WHEN v_haskey AND r.name = v_key THEN 13
				WHEN r.name IN ('createdby', 'updatedby') THEN 18
				WHEN r.name LIKE '%\_id' AND r.type IN ('int4', 'int8', 'int2', 'numeric') THEN 19
				WHEN r.type IN ('int4', 'int8', 'int2') THEN 11
				WHEN r.type = 'numeric' AND r.scale = 0 THEN 11
				WHEN r.type IN ('numeric', 'float8', 'float4') THEN 12
				WHEN r.type IN ('timestamp', 'timestamptz') THEN 16
				WHEN r.type = 'date' THEN 15
				WHEN r.type = 'bool' OR (r.type = 'bpchar' AND r.len = 1) THEN 20
				WHEN r.type = 'bytea' THEN 23
				WHEN r.type = 'text' THEN 14
				ELSE 10 END AS ref) k;
	END IF;
	IF v_haskey THEN
		PERFORM adempiere.ad_table_sequence(p_tablename);
	END IF;
	RETURN v_table_id;
END $$;

-- AD_Process row (upsert by Value) with read-write access for the roles 0 and 102. AccessLevel
-- defaults to '3' (Client+Organization); '4' is System only.
CREATE OR REPLACE FUNCTION adempiere.ad_register_process(p_value varchar, p_classname varchar, p_name varchar,
	p_accesslevel varchar DEFAULT '3') RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer;
BEGIN
	SELECT AD_Process_ID INTO v_id FROM adempiere.AD_Process WHERE Value = p_value;
	IF v_id IS NULL THEN
		v_id := adempiere.ad_next_id('AD_Process');
		INSERT INTO adempiere.AD_Process (AD_Process_ID, Value, Name, Classname, AccessLevel, EntityType,
			IsReport, IsDirectPrint, IsServerProcess, IsBetaFunctionality, ShowHelp, Statistic_Count,
			Statistic_Seconds)
		VALUES (v_id, p_value, p_name, p_classname, p_accesslevel, 'U', 'N', 'N', 'N', 'N', 'Y', 0, 0);
	ELSE
		UPDATE adempiere.AD_Process SET Name = p_name, Classname = p_classname, AccessLevel = p_accesslevel
		WHERE AD_Process_ID = v_id;
	END IF;
	INSERT INTO adempiere.AD_Process_Access (AD_Process_ID, AD_Role_ID, AD_Client_ID, IsReadWrite)
	SELECT v_id, r.AD_Role_ID, r.AD_Client_ID, 'Y' FROM adempiere.AD_Role r WHERE r.AD_Role_ID IN (0, 102)
	ON CONFLICT DO NOTHING;
	RETURN v_id;
END $$;

-- AD_Process_Para of a registered process (upsert by ColumnName).
CREATE OR REPLACE FUNCTION adempiere.ad_register_process_para(p_value varchar, p_columnname varchar,
	p_reference_id integer, p_seqno integer) RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_process_id integer;
	v_id integer;
	v_element_id integer;
BEGIN
	SELECT AD_Process_ID INTO v_process_id FROM adempiere.AD_Process WHERE Value = p_value;
	IF v_process_id IS NULL THEN
		RAISE EXCEPTION 'ad_register_process_para: no process %', p_value;
	END IF;
	SELECT AD_Element_ID INTO v_element_id FROM adempiere.AD_Element WHERE lower(ColumnName) = lower(p_columnname);
	SELECT AD_Process_Para_ID INTO v_id FROM adempiere.AD_Process_Para
	WHERE AD_Process_ID = v_process_id AND ColumnName = p_columnname;
	IF v_id IS NULL THEN
		v_id := adempiere.ad_next_id('AD_Process_Para');
		INSERT INTO adempiere.AD_Process_Para (AD_Process_Para_ID, AD_Process_ID, ColumnName, Name,
			AD_Element_ID, AD_Reference_ID, SeqNo, FieldLength, IsMandatory, IsRange, IsCentrallyMaintained,
			IsInfoOnly, EntityType)
		VALUES (v_id, v_process_id, p_columnname, p_columnname, v_element_id, p_reference_id, p_seqno,
			0, 'N', 'N', 'N', 'N', 'U');
	ELSE
		UPDATE adempiere.AD_Process_Para SET AD_Reference_ID = p_reference_id, SeqNo = p_seqno
		WHERE AD_Process_Para_ID = v_id;
	END IF;
	RETURN v_id;
END $$;

-- AD_ModelValidator row: ModelValidationEngine initialises it for all clients at startup.
CREATE OR REPLACE FUNCTION adempiere.ad_register_validator(p_classname varchar, p_seqno integer)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer;
BEGIN
	SELECT AD_ModelValidator_ID INTO v_id FROM adempiere.AD_ModelValidator WHERE ModelValidationClass = p_classname;
	IF v_id IS NULL THEN
		v_id := adempiere.ad_next_id('AD_ModelValidator');
		INSERT INTO adempiere.AD_ModelValidator (AD_ModelValidator_ID, Name, ModelValidationClass, SeqNo, EntityType)
		VALUES (v_id, p_classname, p_classname, p_seqno, 'U');
	ELSE
		UPDATE adempiere.AD_ModelValidator SET SeqNo = p_seqno, IsActive = 'Y' WHERE AD_ModelValidator_ID = v_id;
	END IF;
	RETURN v_id;
END $$;

-- A window with one tab on a table and a field for each of its columns (the window dictionary that
-- GridWindowVO/GridTabVO/GridFieldVO read through MWindow/MTab/MField), read-write for role 102, so a
-- record can be opened in a tab and its callouts fire (standin.Host.openTab); a new record's IsSOTrx
-- is the window's, as in ADempiere's transaction windows. Idempotent: re-run, it adds only the fields
-- of new columns. Returns the AD_Tab_ID.
CREATE OR REPLACE FUNCTION adempiere.ad_register_window(p_tablename varchar, p_issotrx char DEFAULT 'Y')
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_table integer;
	v_window integer;
	v_tab integer;
BEGIN
	SELECT AD_Table_ID INTO v_table FROM adempiere.AD_Table WHERE TableName = p_tablename;
	SELECT t.AD_Tab_ID, t.AD_Window_ID INTO v_tab, v_window FROM adempiere.AD_Tab t
	JOIN adempiere.AD_Window w ON w.AD_Window_ID = t.AD_Window_ID
	WHERE t.AD_Table_ID = v_table AND w.Name = p_tablename;
	IF v_tab IS NULL THEN
		v_window := adempiere.ad_next_id('AD_Window');
		INSERT INTO adempiere.AD_Window (AD_Window_ID, Name, WindowType, IsSOTrx, EntityType, IsDefault, IsBetaFunctionality, UUID)
		VALUES (v_window, p_tablename, 'M', p_issotrx, 'U', 'N', 'N', gen_random_uuid());
		v_tab := adempiere.ad_next_id('AD_Tab');
		INSERT INTO adempiere.AD_Tab (AD_Tab_ID, AD_Window_ID, AD_Table_ID, Name, SeqNo, TabLevel, EntityType, IsSingleRow,
			IsReadOnly, IsInsertRecord, IsSortTab, IsTranslationTab, IsInfoTab, IsAdvancedTab, HasTree)
		VALUES (v_tab, v_window, v_table, p_tablename, 10, 0, 'U', 'Y', 'N', 'Y', 'N', 'N', 'N', 'N', 'N');
		INSERT INTO adempiere.AD_Window_Access (AD_Window_ID, AD_Role_ID, AD_Client_ID, AD_Org_ID, IsReadWrite)
		VALUES (v_window, 102, 11, 0, 'Y');
	END IF;
	-- A tab made elsewhere without its flags gets the dictionary's defaults (insert, not read-only).
	UPDATE adempiere.AD_Window SET IsSOTrx = COALESCE(IsSOTrx, p_issotrx) WHERE AD_Window_ID = v_window;
	UPDATE adempiere.AD_Tab SET IsInsertRecord = COALESCE(IsInsertRecord, 'Y'), IsReadOnly = COALESCE(IsReadOnly, 'N'),
		IsSingleRow = COALESCE(IsSingleRow, 'Y'), IsSortTab = COALESCE(IsSortTab, 'N'),
		IsTranslationTab = COALESCE(IsTranslationTab, 'N'), IsInfoTab = COALESCE(IsInfoTab, 'N'),
		IsAdvancedTab = COALESCE(IsAdvancedTab, 'N'), HasTree = COALESCE(HasTree, 'N')
	WHERE AD_Tab_ID = v_tab;
	INSERT INTO adempiere.AD_Field (AD_Field_ID, AD_Tab_ID, AD_Column_ID, Name, SeqNo, IsDisplayed, IsDisplayedGrid,
		IsReadOnly, IsSameLine, IsHeading, IsFieldOnly, IsEncrypted, IsCentrallyMaintained, IsAllowCopy, IsQuickEntry,
		IsEmbedded, EntityType, DefaultValue)
	SELECT adempiere.ad_next_id('AD_Field'), v_tab, c.AD_Column_ID, c.ColumnName, 10 * row_number() OVER (ORDER BY c.AD_Column_ID),
		'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', 'Y', 'N', 'N', 'U',
		CASE WHEN c.ColumnName = 'IsSOTrx' THEN '@IsSOTrx@' END
	FROM adempiere.AD_Column c
	WHERE c.AD_Table_ID = v_table AND c.IsActive = 'Y'
		AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Field f WHERE f.AD_Tab_ID = v_tab AND f.AD_Column_ID = c.AD_Column_ID)
	ORDER BY c.AD_Column_ID;
	RETURN v_tab;
END $$;

-- A field for each column of the table of ADempiere's tabs made without fields (the seed form: the key
-- hidden, no audit columns; IsSOTrx defaults to the window's). Run as the last step of the load, so the
-- columns the project's SQL adds to their tables have fields too. Returns the number of fields added.
CREATE OR REPLACE FUNCTION adempiere.ad_register_tab_fields(p_tabs integer[])
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_count integer;
BEGIN
	INSERT INTO adempiere.AD_Field (AD_Field_ID, AD_Tab_ID, AD_Column_ID, Name, SeqNo, IsDisplayed, IsDisplayedGrid,
		IsReadOnly, IsSameLine, IsHeading, IsFieldOnly, IsEncrypted, IsCentrallyMaintained, IsAllowCopy, IsQuickEntry,
		IsEmbedded, EntityType, DefaultValue)
	SELECT adempiere.ad_next_id('AD_Field'), tb.AD_Tab_ID, c.AD_Column_ID, c.Name,
		10 * row_number() OVER (PARTITION BY tb.AD_Tab_ID ORDER BY c.SeqNo, c.AD_Column_ID),
		CASE WHEN c.IsKey = 'Y' THEN 'N' ELSE 'Y' END, CASE WHEN c.IsKey = 'Y' THEN 'N' ELSE 'Y' END,
		'N', 'N', 'N', 'N', 'N', 'Y', 'Y', 'N', 'N', 'D', CASE WHEN c.ColumnName = 'IsSOTrx' THEN '@IsSOTrx@' END
	FROM adempiere.AD_Tab tb JOIN adempiere.AD_Column c ON c.AD_Table_ID = tb.AD_Table_ID
	WHERE tb.AD_Tab_ID = ANY (p_tabs) AND c.IsActive = 'Y' AND c.ColumnName NOT IN ('Created', 'CreatedBy', 'Updated', 'UpdatedBy')
		AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Field f WHERE f.AD_Tab_ID = tb.AD_Tab_ID);
	GET DIAGNOSTICS v_count = ROW_COUNT;
	RETURN v_count;
END $$;

-- Each non-manual role's access to every document action (reference 135) of its client's document types, as
-- MDocType.afterSave and MRole.afterSave grant it. Run as the last step of the load, so the clients, roles and
-- document types the project's SQL adds get theirs too. Returns the number of rows added.
CREATE OR REPLACE FUNCTION adempiere.ad_grant_document_actions() RETURNS integer LANGUAGE sql AS $$
	WITH added AS (
		INSERT INTO adempiere.AD_Document_Action_Access (AD_Client_ID, AD_Org_ID, C_DocType_ID, AD_Ref_List_ID, AD_Role_ID)
		SELECT d.AD_Client_ID, 0, d.C_DocType_ID, l.AD_Ref_List_ID, r.AD_Role_ID FROM adempiere.C_DocType d
		JOIN adempiere.AD_Ref_List l ON l.AD_Reference_ID = 135 JOIN adempiere.AD_Role r ON r.AD_Client_ID = d.AD_Client_ID AND r.IsManual = 'N'
		ON CONFLICT DO NOTHING RETURNING 1)
	SELECT count(*)::integer FROM added
$$;

-- System-wide AD_SysConfig setting (client 0, org 0), upsert by Name.
CREATE OR REPLACE FUNCTION adempiere.ad_set_sysconfig(p_name varchar, p_value varchar)
RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	v_id integer;
BEGIN
	SELECT AD_SysConfig_ID INTO v_id FROM adempiere.AD_SysConfig
	WHERE Name = p_name AND AD_Client_ID = 0 AND AD_Org_ID = 0;
	IF v_id IS NULL THEN
		v_id := adempiere.ad_next_id('AD_SysConfig');
		INSERT INTO adempiere.AD_SysConfig (AD_SysConfig_ID, Name, Value, ConfigurationLevel, EntityType)
		VALUES (v_id, p_name, p_value, 'S', 'U');
	ELSE
		UPDATE adempiere.AD_SysConfig SET Value = p_value WHERE AD_SysConfig_ID = v_id;
	END IF;
	RETURN v_id;
END $$;

-- Every table sequence to the ids in use: CurrentNext past the largest id >= 1000000 (at least
-- 1000000), CurrentNextSys past the largest id below it (at least 50000).
CREATE OR REPLACE FUNCTION adempiere.ad_sync_sequences() RETURNS integer LANGUAGE plpgsql AS $$
DECLARE
	r record;
	v_sys numeric;
	v_next numeric;
	v_count integer := 0;
BEGIN
	FOR r IN SELECT s.AD_Sequence_ID, t.TableName, c.ColumnName
		FROM adempiere.AD_Sequence s
		JOIN adempiere.AD_Table t ON lower(t.TableName) = lower(s.Name)
		JOIN adempiere.AD_Column c ON c.AD_Table_ID = t.AD_Table_ID AND c.IsKey = 'Y'
		WHERE s.IsTableID = 'Y'
	LOOP
		EXECUTE format('SELECT MAX(%I) FILTER (WHERE %I < 1000000), MAX(%I) FILTER (WHERE %I >= 1000000) FROM adempiere.%I',
			lower(r.ColumnName), lower(r.ColumnName), lower(r.ColumnName), lower(r.ColumnName), lower(r.TableName))
		INTO v_sys, v_next;
		UPDATE adempiere.AD_Sequence
		SET CurrentNextSys = GREATEST(50000, COALESCE(v_sys + 1, 0)),
			CurrentNext = GREATEST(1000000, COALESCE(v_next + 1, 0))
		WHERE AD_Sequence_ID = r.AD_Sequence_ID;
		v_count := v_count + 1;
	END LOOP;
	RETURN v_count;
END $$;

-- ADempiere's price functions (the product's own price in a price list version; BOM roll-up is not
-- kept here), used by the core pricing of order and invoice lines.
CREATE OR REPLACE FUNCTION adempiere.bompricestd(p_product_id numeric, p_pricelist_version_id numeric)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT PriceStd FROM adempiere.M_ProductPrice
		WHERE M_Product_ID = p_product_id AND M_PriceList_Version_ID = p_pricelist_version_id), 0) $$;
CREATE OR REPLACE FUNCTION adempiere.bompricelist(p_product_id numeric, p_pricelist_version_id numeric)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT PriceList FROM adempiere.M_ProductPrice
		WHERE M_Product_ID = p_product_id AND M_PriceList_Version_ID = p_pricelist_version_id), 0) $$;
CREATE OR REPLACE FUNCTION adempiere.bompricelimit(p_product_id numeric, p_pricelist_version_id numeric)
RETURNS numeric LANGUAGE sql STABLE AS $$
	SELECT COALESCE((SELECT PriceLimit FROM adempiere.M_ProductPrice
		WHERE M_Product_ID = p_product_id AND M_PriceList_Version_ID = p_pricelist_version_id), 0) $$;

-- The conversion rate record the home desktop reads its multiplier from (bank and cash balances):
-- 1 between equal currencies, else the client's (or System's) latest active rate valid at the date.
-- Both callers pass true for the two flags, whose meaning they do not show; they are not used here.
CREATE OR REPLACE FUNCTION adempiere.currencyrate_record(p_from numeric, p_to numeric, p_date timestamptz,
	p_type numeric, p_client numeric, p_org numeric, p_flag1 boolean, p_flag2 boolean)
RETURNS TABLE (multiplier numeric) LANGUAGE sql STABLE AS $$
	SELECT CASE WHEN p_from = p_to THEN 1 ELSE (SELECT r.MultiplyRate FROM adempiere.C_Conversion_Rate r
		WHERE r.C_Currency_ID = p_from AND r.C_Currency_ID_To = p_to AND r.IsActive = 'Y'
		AND r.AD_Client_ID IN (0, p_client) AND p_date::date BETWEEN r.ValidFrom::date
		AND COALESCE(r.ValidTo::date, p_date::date)
		ORDER BY r.AD_Client_ID DESC, r.ValidFrom DESC LIMIT 1) END
$$;

-- The records a user selected for a process (DB.createT_Selection, when the client hands the process its selection).
CREATE TABLE IF NOT EXISTS adempiere.T_Selection (
	AD_PInstance_ID integer NOT NULL, T_Selection_ID integer NOT NULL, PRIMARY KEY (AD_PInstance_ID, T_Selection_ID)
);

-- Stand-in: the company's own material functions that ProductionMaterialAdjuster calls per finished production
-- line (print material and its m2, ink, boxes). Their formulas are not in this repository, so each answers
-- "nothing to add" (0), the value the adjuster skips.
CREATE OR REPLACE FUNCTION adempiere.getic_printmaterial(p_productionline_id integer) RETURNS integer LANGUAGE sql AS 'SELECT 0';
CREATE OR REPLACE FUNCTION adempiere.getic_printmaterial_m2(p_productionline_id integer) RETURNS numeric LANGUAGE sql AS 'SELECT 0::numeric';
CREATE OR REPLACE FUNCTION adempiere.getic_printerink(p_productionline_id integer) RETURNS numeric LANGUAGE sql AS 'SELECT 0::numeric';
CREATE OR REPLACE FUNCTION adempiere.getic_cajk_boxes(p_productionline_id integer) RETURNS numeric LANGUAGE sql AS 'SELECT 0::numeric';
