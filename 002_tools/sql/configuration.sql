-- CONFIG database (ddcm_configuration): crawler settings, queries, crawler configurations,
-- RSS feeds and items, and the metadata that describes the OUTPUT tables.
-- Loaded by reset-databases.sh into a freshly created database.

-- Crawler schedules, one row per crawler type.
CREATE TABLE crawler_config (
    crawler_config_id bigserial PRIMARY KEY,
    type integer NOT NULL UNIQUE,
    frequency integer NOT NULL,
    last_run timestamp,
    dynamic boolean NOT NULL DEFAULT false
);

CREATE TABLE query (
    query_id bigserial PRIMARY KEY,
    "select" text,
    "from" text,
    "where" text,
    "order" text,
    "group" text,
    "having" text,
    "limit" text,
    visible boolean NOT NULL DEFAULT true
);

CREATE TABLE configuration (
    id_c bigserial PRIMARY KEY,
    name varchar,
    runnable boolean NOT NULL DEFAULT false
);

CREATE TABLE configuration_xpath (
    xpathid bigserial PRIMARY KEY,
    pathstart integer,
    firstnodeisroot boolean NOT NULL DEFAULT false,
    fk_id_c bigint REFERENCES configuration (id_c) ON DELETE CASCADE
);

CREATE TABLE configuration_xpathitem (
    xpathitemid bigserial PRIMARY KEY,
    xpathid bigint REFERENCES configuration_xpath (xpathid) ON DELETE CASCADE,
    itemname varchar,
    "index" integer,
    fk_id_c bigint
);

CREATE TABLE page_generator (
    page_generator_id bigserial PRIMARY KEY,
    reference text,
    configuration_fk bigint REFERENCES configuration (id_c) ON DELETE CASCADE
);

CREATE TABLE static_page_generator (
    static_page_generator_id bigserial PRIMARY KEY,
    page_generator_fk bigint REFERENCES page_generator (page_generator_id) ON DELETE CASCADE
);

CREATE TABLE similar_page_generator (
    similar_page_generator_id bigserial PRIMARY KEY,
    page_generator_fk bigint REFERENCES page_generator (page_generator_id) ON DELETE CASCADE,
    xpath_fk bigint
);

CREATE TABLE form_page_generator (
    form_page_generator_id bigserial PRIMARY KEY,
    page_generator_fk bigint REFERENCES page_generator (page_generator_id) ON DELETE CASCADE,
    xpath_fk bigint,
    method varchar,
    url text
);

CREATE TABLE form_parameter_generator (
    form_parameter_generator_id bigserial PRIMARY KEY,
    name varchar,
    form_page_generator_fk bigint REFERENCES form_page_generator (form_page_generator_id) ON DELETE CASCADE
);

CREATE TABLE form_parameter_generator_binding (
    form_parameter_generator_binding_id bigserial PRIMARY KEY,
    form_input varchar,
    data varchar,
    form_parameter_generator_fk bigint REFERENCES form_parameter_generator (form_parameter_generator_id) ON DELETE CASCADE
);

CREATE TABLE query_form_parameter_generator (
    query_form_parameter_generator_id bigserial PRIMARY KEY,
    form_parameter_generator_fk bigint REFERENCES form_parameter_generator (form_parameter_generator_id) ON DELETE CASCADE,
    query_fk bigint REFERENCES query (query_id)
);

CREATE TABLE static_form_parameter_generator (
    static_form_parameter_generator_id bigserial PRIMARY KEY,
    name varchar,
    value text,
    form_parameter_generator_fk bigint REFERENCES form_parameter_generator (form_parameter_generator_id) ON DELETE CASCADE
);

-- The key shared by a record or an RSS feed and its filters; rows are inserted with DEFAULT VALUES.
CREATE TABLE filterable (
    filterable_id bigserial PRIMARY KEY
);

CREATE TABLE filter (
    filter_id bigserial PRIMARY KEY,
    query_fk bigint REFERENCES query (query_id),
    field varchar,
    "isHard" boolean NOT NULL DEFAULT false,
    filterable_fk bigint REFERENCES filterable (filterable_id) ON DELETE CASCADE
);

CREATE TABLE configuration_record (
    id_c_rec bigserial PRIMARY KEY,
    fk_id_c bigint REFERENCES configuration (id_c) ON DELETE CASCADE,
    fk_parent bigint REFERENCES configuration_record (id_c_rec) ON DELETE CASCADE,
    fk_filterable bigint REFERENCES filterable (filterable_id),
    name varchar
);

-- destination holds "table.column" of an OUTPUT table.
CREATE TABLE configuration_attribute (
    configuration_attribute_id bigserial PRIMARY KEY,
    fk_id_c bigint REFERENCES configuration (id_c) ON DELETE CASCADE,
    fk_parent bigint REFERENCES configuration_record (id_c_rec) ON DELETE CASCADE,
    fk_id_xpath bigint NOT NULL,
    fk_id_xpath_abs bigint NOT NULL,
    name varchar,
    extrapolated boolean NOT NULL DEFAULT false,
    extractor_type integer NOT NULL,
    "key" boolean NOT NULL DEFAULT false,
    destination varchar,
    extractor_startindex integer,
    extractor_endindex integer,
    extractor_delimiter varchar,
    extractor_regex_pattern text,
    extractor_regex_group integer,
    extractor_regex_decimal_separator varchar
);

CREATE TABLE configuration_link (
    id_c_l bigserial PRIMARY KEY,
    fk_id_c bigint REFERENCES configuration (id_c) ON DELETE CASCADE,
    fk_parent bigint REFERENCES configuration_record (id_c_rec) ON DELETE CASCADE,
    fk_id_xpath bigint NOT NULL,
    fk_id_xpath_abs bigint NOT NULL,
    name varchar,
    fk_id_lc bigint NOT NULL REFERENCES configuration (id_c) ON DELETE CASCADE,
    extrapolated boolean NOT NULL DEFAULT false,
    "constraint" text
);

CREATE TABLE rss_feed (
    id_rss_feed bigserial PRIMARY KEY,
    url text UNIQUE,
    name varchar,
    description text,
    fk_filterable bigint REFERENCES filterable (filterable_id) ON DELETE CASCADE
);

CREATE TABLE rss_feed_item (
    id_rss_feed_item bigserial PRIMARY KEY,
    rss_feed_fk bigint REFERENCES rss_feed (id_rss_feed) ON DELETE CASCADE,
    ddcm_needs_review boolean NOT NULL DEFAULT true,
    ddcm_is_rejected boolean NOT NULL DEFAULT false,
    ddcm_source text,
    ddcm_source_type varchar,
    "timestamp" timestamp DEFAULT now()
);

-- Metadata about the OUTPUT database (database_name 'ddcm_output').
-- table_type is 'entity' or 'relationship'.
CREATE TABLE metadata_tables (
    database_name varchar NOT NULL,
    table_name varchar NOT NULL,
    table_type varchar NOT NULL,
    is_active boolean NOT NULL DEFAULT true,
    PRIMARY KEY (database_name, table_name)
);

CREATE TABLE metadata_relationships (
    relationship_table_name varchar PRIMARY KEY
);

CREATE TABLE metadata_attributes (
    database_name varchar NOT NULL,
    table_name varchar NOT NULL,
    attribute_name varchar NOT NULL,
    attribute_label varchar,
    is_part_of_foreign_key boolean NOT NULL DEFAULT false,
    show_in_interface boolean NOT NULL DEFAULT false,
    is_part_of_lookup_key boolean NOT NULL DEFAULT false,
    PRIMARY KEY (database_name, table_name, attribute_name)
);

-- address_field is one of street, number, city, municipality, country, zip, latitude, longitude.
CREATE TABLE metadata_address (
    database_name varchar NOT NULL,
    table_name varchar NOT NULL,
    attribute_name varchar NOT NULL,
    address_field varchar NOT NULL,
    PRIMARY KEY (database_name, table_name, address_field)
);

-- The org units and their web sources that the form parameter generator's manual driver
-- (be.dradenia.telin.xpath.form.GeneratorTest) reads, in a schema of their own.
CREATE SCHEMA configuration;

CREATE TABLE configuration.org_unit (
    name varchar PRIMARY KEY
);

CREATE TABLE configuration.org_unit_websources (
    org_unit_name varchar NOT NULL REFERENCES configuration.org_unit (name) ON DELETE CASCADE,
    websource text NOT NULL
);

-- Seed: one schedule per crawler type (1 RSS, 2 org unit, 3 manual, 4 ETL, 5 geocoder), in minutes.
INSERT INTO crawler_config (type, frequency, last_run, dynamic) VALUES
    (1, 60, NULL, false),
    (2, 1440, NULL, false),
    (3, 1440, NULL, false),
    (4, 1440, NULL, false),
    (5, 1440, NULL, false);

-- Seed: the OUTPUT entity and relationship tables (see output.sql).
INSERT INTO metadata_tables (database_name, table_name, table_type, is_active) VALUES
    ('ddcm_output', 'org_unit', 'entity', true),
    ('ddcm_output', 'person', 'entity', true),
    ('ddcm_output', 'taxonomy_concept', 'entity', true),
    ('ddcm_output', 'org_unit_taxonomy_concept', 'relationship', true),
    ('ddcm_output', 'person_org_unit', 'relationship', true);

INSERT INTO metadata_relationships (relationship_table_name) VALUES
    ('org_unit_taxonomy_concept'),
    ('person_org_unit');

INSERT INTO metadata_attributes (database_name, table_name, attribute_name, attribute_label,
        is_part_of_foreign_key, show_in_interface, is_part_of_lookup_key) VALUES
    ('ddcm_output', 'org_unit', 'name', 'Name', false, true, true),
    ('ddcm_output', 'org_unit', 'org_unit_type', 'Type', false, true, false),
    ('ddcm_output', 'org_unit', 'main_website', 'Main website', false, true, false),
    ('ddcm_output', 'org_unit', 'street', 'Street', false, true, false),
    ('ddcm_output', 'org_unit', 'number', 'Number', false, true, false),
    ('ddcm_output', 'org_unit', 'zip', 'Zip', false, true, false),
    ('ddcm_output', 'org_unit', 'city', 'City', false, true, false),
    ('ddcm_output', 'org_unit', 'country', 'Country', false, true, false),
    ('ddcm_output', 'org_unit', 'latitude', 'Latitude', false, true, false),
    ('ddcm_output', 'org_unit', 'longitude', 'Longitude', false, true, false),
    ('ddcm_output', 'person', 'name', 'First name', false, true, true),
    ('ddcm_output', 'person', 'surname', 'Surname', false, true, true),
    ('ddcm_output', 'taxonomy_concept', 'concept', 'Concept', false, true, true),
    ('ddcm_output', 'org_unit_taxonomy_concept', 'org_unit_id', 'unit', true, false, true),
    ('ddcm_output', 'org_unit_taxonomy_concept', 'taxonomy_concept_id', 'concept', true, false, true),
    ('ddcm_output', 'org_unit_taxonomy_concept', 'frequency', 'Frequency', false, true, false),
    ('ddcm_output', 'org_unit_taxonomy_concept', 'leaf_parent_relevance', 'Leaf-parent relevance', false, true, false),
    ('ddcm_output', 'org_unit_taxonomy_concept', 'four_path_relevance', 'Four-path relevance', false, true, false),
    ('ddcm_output', 'person_org_unit', 'person_id', 'member', true, false, true),
    ('ddcm_output', 'person_org_unit', 'org_unit_id', 'unit', true, false, true);

INSERT INTO metadata_address (database_name, table_name, attribute_name, address_field) VALUES
    ('ddcm_output', 'org_unit', 'street', 'street'),
    ('ddcm_output', 'org_unit', 'number', 'number'),
    ('ddcm_output', 'org_unit', 'zip', 'zip'),
    ('ddcm_output', 'org_unit', 'city', 'city'),
    ('ddcm_output', 'org_unit', 'country', 'country'),
    ('ddcm_output', 'org_unit', 'latitude', 'latitude'),
    ('ddcm_output', 'org_unit', 'longitude', 'longitude');
