#!/bin/bash
# Stand-in for the pgvector extension: installs this folder's plain-SQL "vector" extension into
# the local PostgreSQL when the real one is not installed (Debian 12 does not package it).
set -e
share=$(pg_config --sharedir 2>/dev/null || ls -d /usr/share/postgresql/*/ | sort -V | tail -1)
if [ ! -f "$share/extension/vector.control" ]; then
  install -m 644 "$(dirname "$0")/vector.control" "$(dirname "$0")/vector--0.0.1.sql" "$share/extension/"
fi
