#!/usr/bin/env bash
# Stand-in for ADempiere's seed database: (re)creates database $1 (default adempiere_test) with role
# and schema adempiere, the core tables listed in tables.txt (generated from the base jar's I_/X_
# classes by Generate.java), the seed rows, then every src/main/resources/db/*.sql in name order,
# then syncs AD_Sequence with the ids in use.
set -euo pipefail
DB=${1:-adempiere_test}
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
export JAVA_HOME
PGHOST=127.0.0.1
PSQL=(psql -h "$PGHOST" -U postgres -X -q -v ON_ERROR_STOP=1)

# PostgreSQL up (installed and started where it is not).
if ! pg_isready -h "$PGHOST" -q 2>/dev/null; then
	if ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
		SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
		$SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql
		V=$(ls /etc/postgresql | head -1)
		sed -ri 's/^(host\s+all\s+all\s+127\.0\.0\.1\/32\s+)\S+/\1trust/; s/^(local\s+all\s+postgres\s+)\S+/\1trust/' \
			/etc/postgresql/$V/main/pg_hba.conf
		DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q "postgresql-$V-pgvector" || true
	fi
	V=$(ls /etc/postgresql | head -1)
	if [ "$(id -u)" = 0 ]; then
		pg_ctlcluster --skip-systemctl-redirect "$V" main start || true
	else
		sudo pg_ctlcluster --skip-systemctl-redirect "$V" main start || true
	fi
	for _ in $(seq 30); do pg_isready -h "$PGHOST" -q && break; sleep 1; done
fi

# pgvector (the AI area's embeddings), from the distribution, where the server lacks it.
if [ -z "$(psql -h "$PGHOST" -U postgres -X -Atc "SELECT 1 FROM pg_available_extensions WHERE name = 'vector'")" ]; then
	V=$(psql -h "$PGHOST" -U postgres -X -Atc "SHOW server_version_num" | cut -c1-2)
	SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
	(DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q "postgresql-$V-pgvector" \
		|| ($SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q "postgresql-$V-pgvector")) \
		>/dev/null 2>&1 || $SUDO bash "$ROOT/stubs/pgvector/install.sh"
fi

# Core tables from the base jar (generated once per change of the inputs, kept under target/).
JAR=${ADEMPIERE_BASE_JAR:-$HOME/.m2/repository/io/github/adempiere/base/3.9.4.001/base-3.9.4.001.jar}
if [ ! -f "$JAR" ]; then
	(cd "$ROOT" && mvn -B -q dependency:get -Dartifact=io.github.adempiere:base:3.9.4.001 -Dtransitive=false)
fi
OUT=$ROOT/target/adempiere-db
mkdir -p "$OUT"
KEY=$( (cat "$HERE/tables.txt" "$HERE/Generate.java" "$JAR"; find "$ROOT/src/main/java" -name '*.java' -printf '%T@ %p\n' | sort) | md5sum | cut -c1-12)
if [ ! -f "$OUT/core-tables.sql" ] || [ "$(cat "$OUT/key" 2>/dev/null)" != "$KEY" ]; then
	"$JAVA_HOME/bin/java" "$HERE/Generate.java" "$JAR" "$HERE/tables.txt" "$ROOT/src/main/java" "$OUT/core-tables.sql"
	echo "$KEY" > "$OUT/key"
fi

"${PSQL[@]}" -d postgres >/dev/null <<SQL
SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '$DB' AND pid <> pg_backend_pid();
DROP DATABASE IF EXISTS "$DB";
DO \$\$ BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'adempiere') THEN
		CREATE ROLE adempiere LOGIN PASSWORD 'adempiere';
	END IF;
END \$\$;
ALTER ROLE adempiere SET search_path TO adempiere, public;
CREATE DATABASE "$DB" OWNER adempiere;
SQL
# What the stand-ins of outside services keep for this database (target/standin-state/$DB) goes with it.
rm -rf "$ROOT/target/standin-state/$DB"
"${PSQL[@]}" -d "$DB" <<SQL
CREATE SCHEMA adempiere AUTHORIZATION adempiere;
DO \$\$ BEGIN
	IF EXISTS (SELECT 1 FROM pg_available_extensions WHERE name = 'vector') THEN
		CREATE EXTENSION vector SCHEMA public;
	END IF;
END \$\$;
SQL

# Everything else runs as the adempiere role, so it owns what it creates.
FILES=("$HERE/core.sql" "$OUT/core-tables.sql" "$HERE/seed.sql")
for f in "$ROOT"/src/main/resources/db/*.sql; do [ -f "$f" ] && FILES+=("$f"); done
ARGS=()
for f in "${FILES[@]}"; do ARGS+=(-f "$f"); done
PGOPTIONS='--client-min-messages=warning' psql -h "$PGHOST" -U adempiere -d "$DB" -X -q -v ON_ERROR_STOP=1 \
	-c 'SET search_path TO adempiere, public' "${ARGS[@]}" -c 'SELECT adempiere.ad_register_tab_fields(ARRAY[186, 187])' -c 'SELECT adempiere.ad_grant_document_actions()' -c 'SELECT adempiere.ad_sync_sequences()' >/dev/null
echo "load.sh: database $DB loaded ($(basename -a "${FILES[@]}" | tr '\n' ' '))"
