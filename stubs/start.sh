#!/usr/bin/env bash
# Stand-in start (see the README): builds the plugin with the stand-in server API, then runs
#   bash stubs/start.sh                            the stand-in console server, files in ./run
#   bash stubs/start.sh version-service <file>     the stand-in version listing service, 127.0.0.1:443
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
mvn -q -B -DskipTests package >&2
classpath="target/classes:$(cat target/classpath.txt)"
if [ "$1" = version-service ]; then
    exec "$JAVA_HOME/bin/java" -cp "$classpath" standin.VersionService target/standin-tls.p12 "$2"
fi
# The plugin's update check reaches the version service through these standard JVM settings
exec "$JAVA_HOME/bin/java" -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standin-tls.p12 \
    -Djavax.net.ssl.trustStorePassword=standin -cp "$classpath" standin.Console run
