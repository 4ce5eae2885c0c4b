#!/usr/bin/env bash
# Drops, recreates and loads the three PostgreSQL databases (ddcm_configuration, ddcm_output,
# ddcm_warehouse) from the .sql files next to this script, as user postgres on 127.0.0.1:5432.
set -euo pipefail
cd "$(dirname "$0")"

export PGOPTIONS="-c client_min_messages=warning"
PSQL=(psql -X -q -h 127.0.0.1 -p 5432 -U postgres -v ON_ERROR_STOP=1)

for pair in ddcm_configuration:configuration.sql ddcm_output:output.sql ddcm_warehouse:warehouse.sql; do
    db=${pair%%:*}
    file=${pair#*:}
    "${PSQL[@]}" -d postgres -c "DROP DATABASE IF EXISTS $db WITH (FORCE)" -c "CREATE DATABASE $db"
    "${PSQL[@]}" -d "$db" -1 -f "$file"
    echo "Loaded $file into $db"
done
