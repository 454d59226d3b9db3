-- Database schema of the geocoder: loaded once into a new database (see README.md).

-- Rows of the CSV files processed by each session, in the column order of processCSV's COPY.
-- BackgroundJob deletes the rows older than 59:59.
CREATE TABLE csv_data (
    session_id        text,
    input_timestamp   timestamp,
    properties        json,
    clustering_values text,
    lon               double precision,
    lat               double precision
);

CREATE SCHEMA geocoder;

CREATE TABLE geocoder.neighborhoods (
    neighborhood_name text PRIMARY KEY,
    commune           text
);

-- A neighborhood's addresses by block and house id, e.g. 'Manzana 4 Casa 12'.
CREATE TABLE geocoder.neighborhood_block_houseid_addresses (
    neighborhood_name text REFERENCES geocoder.neighborhoods,
    address           text,
    lon               double precision,
    lat               double precision
);

-- Street addresses, e.g. 'Calle 18 # 25-40'.
CREATE TABLE geocoder.street_addresses (
    address           text,
    neighborhood_name text REFERENCES geocoder.neighborhoods,
    lon               double precision,
    lat               double precision
);
