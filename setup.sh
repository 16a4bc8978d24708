#!/usr/bin/env bash
# Installs and starts what GalnoRia needs on this machine, where missing: Debian's MariaDB server,
# with the databases galnoria and galnoria_test, the user of galnoria.properties and the tables of
# schema.sql, and Xvfb for the tests.
set -eu
cd "$(dirname "$0")"
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo
if ! command -v mariadbd >/dev/null || ! command -v xvfb-run >/dev/null || ! command -v xauth >/dev/null; then
    $sudo apt-get update -q
    $sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server xvfb xauth
fi
$sudo mariadb-admin ping >/dev/null 2>&1 || $sudo service mariadb start
$sudo mariadb -e "CREATE DATABASE IF NOT EXISTS galnoria; CREATE DATABASE IF NOT EXISTS galnoria_test;
    CREATE USER IF NOT EXISTS 'galnoria'@'localhost' IDENTIFIED BY 'galnoria';
    GRANT ALL ON galnoria.* TO 'galnoria'@'localhost'; GRANT ALL ON galnoria_test.* TO 'galnoria'@'localhost';"
$sudo mariadb galnoria < schema.sql
$sudo mariadb galnoria_test < schema.sql
