#!/bin/sh
# Builds res/raw/parsedconfig, the bundled config: an SQLite file whose blobs table holds
# parsedconfig.plist as its first row. Run from this folder after editing the plist.
set -e
out=../res/raw/parsedconfig
rm -f "$out"
sqlite3 "$out" "create table blobs (name text primary key, data blob);
insert into blobs (name, data) values ('config', readfile('parsedconfig.plist'));"
