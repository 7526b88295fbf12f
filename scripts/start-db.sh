#!/usr/bin/env bash
# Starts the local MariaDB server that dummyDatabase and the tests use: 127.0.0.1:3306, user root
# with the password the program names, database project_database from src/main/resources/schema.sql.
# Installs Debian's mariadb-server when it is missing; does nothing where such a server already answers.
set -eu
cd "$(dirname "$0")/.."
pass=PASSWORD_PLACEHOLDER
client="--protocol=tcp -h127.0.0.1 -P3306 -uroot"
mariadb $client -p"$pass" project_database -e 'SELECT 1' >/dev/null 2>&1 && exit 0

if ! command -v mariadbd >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
mkdir -p /run/mysqld && chown mysql: /run/mysqld
if ! mariadb-admin $client ping >/dev/null 2>&1; then
    nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
fi
for i in $(seq 60); do
    mariadb-admin $client ping >/dev/null 2>&1 && break
    [ "$i" = 60 ] && { echo "MariaDB did not start, see /tmp/mariadb.log" >&2; exit 1; }
    sleep 1
done

# root keeps its unix socket login beside the password, so a later run can always get in
mariadb -uroot -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('$pass') OR unix_socket"
mariadb -uroot < src/main/resources/schema.sql
mariadb $client -p"$pass" project_database -e 'SELECT 1' >/dev/null
