#!/usr/bin/env bash
# Starts or stops what the "Run it in Kafka" commands talk to, all on localhost:
#   ./hosts.sh start   the Kafka broker (127.0.0.1:9092), the Schema Registry stand-in (localhost:8081), the
#                      Azure Key Vault stand-in (https://localhost:18443, master key "demo-master", for the
#                      runs with the Azure stack) and the topics the commands use; returns once all answer.
#                      The stand-ins keep their keys and schemas in memory only, so each start begins with
#                      empty topics and no Connect or Streams state.
#   ./hosts.sh stop    stops every process the commands started (their ids are in target/*.pid), broker last
# Run from run/. The classpath comes from target/classpath.txt, listed here from pom.xml if missing
# (delete it after pom.xml changes).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
[ -s target/classpath.txt ] ||
  mvn -B -q -f pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > target/mvn.log ||
  { cat target/mvn.log; exit 1; }
CP="$(cat target/classpath.txt)"
TOOL="java -Dlog4j.configuration=file:config/tools-log4j.properties -cp $CP"
HOST="java -Xms256m -Xmx1g -Dlog4j.configuration=file:config/log4j.properties -cp $CP"
TOPICS="a a-azure lines records plain streams-plaintext-input streams-wordcount-processor-output app-text app-avro"

running() { [ -s "target/$1.pid" ] && kill -0 "$(cat "target/$1.pid")" 2>/dev/null; }

wait_for() {  # name, check command: polls for 60 s
  for _ in $(seq 1 300); do eval "$2" >/dev/null 2>&1 && return 0; running "$1" || break; sleep 0.2; done
  echo "$1 did not start, see target/$1.log" >&2; exit 1
}

start() {
  if ! running broker; then
    rm -rf target/kafka-data target/connect.offsets target/streams-state target/*output.txt
    $TOOL kafka.tools.StorageTool format -t "$($TOOL kafka.tools.StorageTool random-uuid)" \
      -c config/server.properties >/dev/null
    $HOST kafka.Kafka config/server.properties > target/broker.log 2>&1 & echo $! > target/broker.pid
  fi
  if ! running registry; then
    java -cp "$CP" io.confluent.kafka.schemaregistry.standin.SchemaRegistryServer 8081 \
      > target/registry.log 2>&1 & echo $! > target/registry.pid
  fi
  if ! running keyvault; then
    java -Dsun.net.httpserver.nodelay=true -cp "$CP" io.confluent.encryption.standin.keyvault.KeyVaultServer 18443 \
      keys=demo-master > target/keyvault.log 2>&1 & echo $! > target/keyvault.pid
  fi
  wait_for broker "grep -q 'Kafka Server started' target/broker.log"
  wait_for registry "curl -s -o /dev/null http://localhost:8081/schemas/ids/1"
  wait_for keyvault "grep -q READY target/keyvault.log"
  for t in $TOPICS; do
    $TOOL org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:9092 --command-config config/admin.properties \
      --create --if-not-exists --topic "$t" --partitions 1 --replication-factor 1 >/dev/null
  done
  echo "Kafka broker on 127.0.0.1:9092, Schema Registry stand-in on http://localhost:8081, Key Vault stand-in on https://localhost:18443, topics: $TOPICS"
}

stop() {
  for p in streams connect keyvault registry broker; do
    if running "$p"; then
      kill "$(cat "target/$p.pid")"
      while kill -0 "$(cat "target/$p.pid")" 2>/dev/null; do sleep 0.2; done
      echo "stopped $p"
    fi
    rm -f "target/$p.pid"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
