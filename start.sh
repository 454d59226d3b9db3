#!/usr/bin/env bash
# Serves the geocoder at http://localhost:8080/ until stopped: creates the database "pastoview"
# and loads the schema when they are missing, then builds the WAR and runs it in Payara Micro.
set -e
cd "$(dirname "$0")"
psql -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'pastoview'" | grep -q 1 \
    || createdb pastoview
if [ -z "$(psql -d pastoview -tAc "SELECT to_regclass('csv_data')")" ]; then
    psql -v ON_ERROR_STOP=1 -q -d pastoview -f src/main/sql/schema.sql
fi
exec mvn -B package -DskipTests payara-micro:start
