#!/usr/bin/env bash
# Builds the WAR, unpacks WildFly 26.1.3.Final under target/, creates the program's database on the
# MariaDB that start.env names, gives WildFly the MariaDB driver and a data source for it, deploys the
# WAR and starts the server. ./stop.sh stops it.
set -euo pipefail
cd "$(dirname "$0")"
. ./start.env
WF=target/wildfly-26.1.3.Final
mvn -B -q package -DskipTests
[ -d "$WF" ] || mvn -B -q dependency:unpack -Dartifact=org.wildfly:wildfly-dist:26.1.3.Final:zip -DoutputDirectory=target
# a screen with many cells posts more than Undertow's 1,000 form parameters
grep -q 'max-parameters=' "$WF/standalone/configuration/standalone.xml" || sed -i \
    's|<http-listener name="default" |<http-listener name="default" max-parameters="100000" |' "$WF/standalone/configuration/standalone.xml"
mvn -B -q dependency:copy -Dartifact=org.mariadb.jdbc:mariadb-java-client:3.3.3 -DoutputDirectory="$WF/standalone/deployments" -Dmdep.stripVersion=true

db() { mariadb -h"$DB_HOST" -P"$DB_PORT" -u"$DB_USER" ${DB_PASSWORD:+-p"$DB_PASSWORD"} "$@"; }
if [ -z "$(db -N -e "select 1 from information_schema.schemata where schema_name = '$DB_NAME'")" ]; then
    db -e "CREATE DATABASE \`$DB_NAME\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci"
    db "$DB_NAME" < src/main/resources/db/schema.sql
    db "$DB_NAME" < src/main/resources/db/data.sql
fi
# the print procedures (CREATE OR REPLACE), loaded at each start so that a kept database has the current ones
db "$DB_NAME" < src/main/resources/db/procedures.sql

# the program keeps rows of id 0 (the empty record that lookups point at): MariaDB stores an id of 0 as
# given only with NO_AUTO_VALUE_ON_ZERO
cat > "$WF/standalone/deployments/erp-ds.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<datasources xmlns="http://www.jboss.org/ironjacamar/schema">
    <datasource jndi-name="java:jboss/datasources/ErpDS" pool-name="ErpDS" jta="false">
        <connection-url>jdbc:mariadb://$DB_HOST:$DB_PORT/$DB_NAME?allowMultiQueries=true</connection-url>
        <driver>mariadb-java-client.jar</driver>
        <new-connection-sql>SET SESSION sql_mode = CONCAT(@@sql_mode, ',NO_AUTO_VALUE_ON_ZERO')</new-connection-sql>
        <security>
            <user-name>$DB_USER</user-name>
            <password>$DB_PASSWORD</password>
        </security>
    </datasource>
</datasources>
XML
# the program as the exploded EAR erp.ear (the ear of its applications) holding the WAR, started from WildFly's
# bin folder, where its code finds it (../standalone/deployments/erp.ear); the JDK module the WAR needs is named
# at the EAR's level, where WildFly reads it
EAR="$WF/standalone/deployments/erp.ear"
rm -rf "$EAR" "$WF"/standalone/deployments/erp.war* "$WF"/standalone/deployments/*.failed "$WF"/standalone/deployments/*.deployed
mkdir -p "$EAR/META-INF"
cp target/erp-1.0-SNAPSHOT.war "$EAR/erp.war"
sed 's#<deployment>#<sub-deployment name="erp.war">#; s#</deployment>#</sub-deployment>#' \
    src/main/webapp/WEB-INF/jboss-deployment-structure.xml > "$EAR/META-INF/jboss-deployment-structure.xml"
touch "$EAR.dodeploy"

(cd "$WF/bin" && exec nohup ./standalone.sh -Djboss.http.port="$HTTP_PORT" -Djboss.management.http.port="$MGMT_PORT" \
    -Djboss.socket.binding.port-offset="$PORT_OFFSET" -Dcaw.ws.root="http://127.0.0.1:$((HTTP_PORT + PORT_OFFSET))/erp/rfws" \
    -Dcaw.web.url="http://127.0.0.1:$((HTTP_PORT + PORT_OFFSET))/erp/" -Dcaw.database.dbname="$DB_NAME") > target/server.out 2>&1 &
for i in $(seq 1 120); do
    grep -qE "WFLYSRV0025|WFLYSRV0026" target/server.out 2>/dev/null && break
    sleep 1
done
grep -E "WFLYSRV0025|WFLYSRV0026|WFLYSRV0010|WFLYCTL0013" target/server.out || true
if [ -e "$EAR.deployed" ]; then
    echo "started: http://127.0.0.1:$((HTTP_PORT + PORT_OFFSET))/erp/"
else
    echo "the program did not deploy: see target/server.out" >&2
    exit 1
fi
