-- OUTPUT database (ddcm_output): the entities and relationships that the crawlers, the Excel
-- import and the admin tool write, described by the metadata rows in configuration.sql.
-- Entity and relationship tables carry the standard columns ddcm_needs_review, ddcm_is_rejected,
-- ddcm_source, ddcm_source_type ('RSS', 'Automatic Crawler', 'Excel Import', 'Manual Crawler',
-- 'Manual Insert') and "timestamp".
-- Loaded by reset-databases.sh into a freshly created database.

-- Entity; geocodable through its metadata_address rows. lastscan is yyyyMMddHHmmss, -1 for never.
CREATE TABLE org_unit (
    org_unit_id bigserial PRIMARY KEY,
    name varchar NOT NULL,
    org_unit_type varchar,
    main_website text,
    lastscan bigint,
    needsscan boolean DEFAULT true,
    website_scan_status text,
    street varchar,
    number varchar,
    zip varchar,
    city varchar,
    country varchar,
    latitude double precision,
    longitude double precision,
    ddcm_needs_review boolean NOT NULL DEFAULT true,
    ddcm_is_rejected boolean NOT NULL DEFAULT false,
    ddcm_source text,
    ddcm_source_type varchar,
    "timestamp" timestamp DEFAULT now()
);

CREATE TABLE org_unit_relevant_page (
    org_unit_relevant_page_id bigserial PRIMARY KEY,
    fk_org_unit bigint REFERENCES org_unit (org_unit_id) ON DELETE CASCADE,
    url text
);

-- Entity; name is the first name.
CREATE TABLE person (
    person_id bigserial PRIMARY KEY,
    name varchar,
    surname varchar,
    ddcm_needs_review boolean NOT NULL DEFAULT true,
    ddcm_is_rejected boolean NOT NULL DEFAULT false,
    ddcm_source text,
    ddcm_source_type varchar,
    "timestamp" timestamp DEFAULT now()
);

CREATE TABLE taxonomy (
    taxonomy_id bigserial PRIMARY KEY,
    name varchar
);

-- Entity; root_id holds the taxonomy's key, parent_id is NULL for the root concept.
CREATE TABLE taxonomy_concept (
    taxonomy_concept_id bigserial PRIMARY KEY,
    concept varchar,
    parent_id bigint REFERENCES taxonomy_concept (taxonomy_concept_id) ON DELETE CASCADE,
    root_id bigint REFERENCES taxonomy (taxonomy_id) ON DELETE CASCADE,
    ddcm_needs_review boolean NOT NULL DEFAULT true,
    ddcm_is_rejected boolean NOT NULL DEFAULT false,
    ddcm_source text,
    ddcm_source_type varchar,
    "timestamp" timestamp DEFAULT now()
);

CREATE TABLE taxonomy_label (
    taxonomy_label_id bigserial PRIMARY KEY,
    label varchar,
    lang varchar,
    fk_taxonomy_concept bigint REFERENCES taxonomy_concept (taxonomy_concept_id) ON DELETE CASCADE
);

-- Relationship between org units and taxonomy concepts.
CREATE TABLE org_unit_taxonomy_concept (
    org_unit_taxonomy_concept_id bigserial PRIMARY KEY,
    org_unit_id bigint NOT NULL REFERENCES org_unit (org_unit_id),
    taxonomy_concept_id bigint NOT NULL REFERENCES taxonomy_concept (taxonomy_concept_id) ON DELETE CASCADE,
    frequency double precision,
    leaf_parent_relevance double precision,
    four_path_relevance double precision,
    ddcm_needs_review boolean NOT NULL DEFAULT true,
    ddcm_is_rejected boolean NOT NULL DEFAULT false,
    ddcm_source text,
    ddcm_source_type varchar,
    "timestamp" timestamp DEFAULT now()
);

-- Relationship between persons and the org units they belong to.
CREATE TABLE person_org_unit (
    person_org_unit_id bigserial PRIMARY KEY,
    person_id bigint NOT NULL REFERENCES person (person_id),
    org_unit_id bigint NOT NULL REFERENCES org_unit (org_unit_id),
    ddcm_needs_review boolean NOT NULL DEFAULT true,
    ddcm_is_rejected boolean NOT NULL DEFAULT false,
    ddcm_source text,
    ddcm_source_type varchar,
    "timestamp" timestamp DEFAULT now()
);

CREATE TABLE entity_concept_relevance (
    conceptid integer,
    entityid varchar,
    relevance double precision NOT NULL
);

-- fk_rss_item is the key of an rss_feed_item in the CONFIG database, so it has no foreign key.
CREATE TABLE entity_rss_item_link (
    entity_rss_item_link_id bigserial PRIMARY KEY,
    fk_entity bigint REFERENCES org_unit (org_unit_id),
    fk_rss_item bigint
);
