-- WAREHOUSE database (ddcm_warehouse): the date dimension that DateDimensionMain fills.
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
