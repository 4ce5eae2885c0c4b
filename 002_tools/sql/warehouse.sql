-- WAREHOUSE database (ddcm_warehouse): the date dimension that DateDimensionMain fills and the
-- dimensions and facts that ETLMain loads from OUTPUT (cfg/etl/*.xml).
-- Loaded by reset-databases.sh into a freshly created database.

CREATE TABLE dim_date (
    technical_key bigserial PRIMARY KEY,
    natural_key date UNIQUE,
    actual_date date,
    year integer,
    month_of_year integer,
    quarter integer,
    day_of_month integer,
    day_of_week integer,
    day_of_year integer,
    week_of_month integer,
    week_of_year integer,
    month_name varchar,
    seazon varchar,
    day varchar
);

-- Type II dimension of the org units (cfg/etl/dim_org_unit.xml); natural_key is org_unit_id.
CREATE TABLE dim_org_unit (
    technical_key bigserial PRIMARY KEY,
    natural_key bigint,
    version integer,
    version_start timestamp,
    version_end timestamp,
    is_last_version boolean,
    name varchar,
    org_unit_type varchar,
    main_website text
);

-- Type II dimension of the taxonomy concepts (cfg/etl/dim_concept.xml); natural_key is
-- taxonomy_concept_id, parent_key the technical key of the parent concept's version.
CREATE TABLE dim_concept (
    technical_key bigserial PRIMARY KEY,
    natural_key bigint,
    version integer,
    version_start timestamp,
    version_end timestamp,
    is_last_version boolean,
    parent_key bigint,
    concept varchar
);

-- Org unit-concept relevance by date (cfg/etl/fact_org_unit_concept.xml); natural_key is
-- org_unit_taxonomy_concept_id.
CREATE TABLE fact_org_unit_concept (
    technical_key bigserial PRIMARY KEY,
    natural_key bigint UNIQUE,
    fact_date date,
    date_key bigint REFERENCES dim_date (technical_key),
    org_unit_key bigint REFERENCES dim_org_unit (technical_key),
    concept_key bigint REFERENCES dim_concept (technical_key),
    frequency double precision,
    leaf_parent_relevance double precision,
    four_path_relevance double precision
);
