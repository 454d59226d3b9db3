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

CREATE TYPE geocoder.geocoded_address AS (
    address      text,
    neighborhood text,
    commune      text,
    lon          double precision,
    lat          double precision
);

-- Text compared ignoring case and extra spaces.
CREATE FUNCTION geocoder.normalized(text) RETURNS text
    LANGUAGE sql IMMUTABLE
    AS $$ SELECT upper(regexp_replace(trim($1), '\s+', ' ', 'g')) $$;

-- A street address; a NULL result (lon and lat NULL) when nothing matches.
CREATE FUNCTION geocode_address(address text) RETURNS geocoder.geocoded_address
    LANGUAGE sql STABLE
    AS $$
        SELECT a.address, a.neighborhood_name, n.commune, a.lon, a.lat
        FROM geocoder.street_addresses a
            LEFT JOIN geocoder.neighborhoods n USING (neighborhood_name)
        WHERE geocoder.normalized(a.address) = geocoder.normalized($1)
        LIMIT 1
    $$;

-- A block/house-id address within the named neighborhood only.
CREATE FUNCTION geocode_address(neighborhood text, address text) RETURNS geocoder.geocoded_address
    LANGUAGE sql STABLE
    AS $$
        SELECT a.address, a.neighborhood_name, n.commune, a.lon, a.lat
        FROM geocoder.neighborhood_block_houseid_addresses a
            JOIN geocoder.neighborhoods n USING (neighborhood_name)
        WHERE geocoder.normalized(a.neighborhood_name) = geocoder.normalized($1)
            AND geocoder.normalized(a.address) = geocoder.normalized($2)
        LIMIT 1
    $$;
