#!/usr/bin/env bash
# Starts a local single-node OpenSearch (Maven Central's integ-test-zip) on 127.0.0.1:9200, the application's default search server.
# OpenSearch refuses to run as root, so it runs as the user "opensearch"; it needs a JDK 17 or 21 (Debian's openjdk-17-jdk-headless when none is there).
set -euo pipefail
cd "$(dirname "$0")/.."
VERSION=2.19.1
DIR=target/opensearch-$VERSION
if ! curl -sf http://127.0.0.1:9200 >/dev/null 2>&1; then
  ZIP=$HOME/.m2/repository/org/opensearch/distribution/integ-test-zip/opensearch/$VERSION/opensearch-$VERSION.zip
  [ -f "$ZIP" ] || mvn -q -B dependency:get -Dartifact=org.opensearch.distribution.integ-test-zip:opensearch:$VERSION:zip
  mkdir -p target && rm -rf "$DIR" && unzip -q "$ZIP" -d target
  OS_JAVA=$(ls -d /usr/lib/jvm/java-17-openjdk-* /usr/lib/jvm/java-21-openjdk-* 2>/dev/null | head -n 1 || true)
  if [ -z "$OS_JAVA" ]; then
    apt-get update -qq && apt-get install -y -qq openjdk-17-jdk-headless
    OS_JAVA=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)
  fi
  if [ "$(id -u)" = 0 ]; then
    id opensearch >/dev/null 2>&1 || useradd -r -M -s /usr/sbin/nologin opensearch
    chown -R opensearch "$DIR"
    RUN=(runuser -u opensearch --)
  else
    RUN=()
  fi
  OPENSEARCH_JAVA_HOME=$OS_JAVA OPENSEARCH_JAVA_OPTS="-Xms512m -Xmx512m" "${RUN[@]}" "$DIR/bin/opensearch" -d -p "$PWD/$DIR/pid" \
    -Ediscovery.type=single-node -Enetwork.host=127.0.0.1 -Ehttp.port=9200 -Ecluster.routing.allocation.disk.threshold_enabled=false >"$DIR/start.log" 2>&1 </dev/null
  for i in $(seq 1 90); do curl -sf http://127.0.0.1:9200 >/dev/null 2>&1 && break; sleep 2; done
fi
curl -sf http://127.0.0.1:9200 >/dev/null && echo "OpenSearch $VERSION up on 127.0.0.1:9200"
