#!/bin/sh
# Starts the local stand-in server for the app's backend (StubServer in stubs/server/java) on 127.0.0.1 and
# prints its address, the port of its proxy and the trust store of its certificate. Ctrl-C stops it.
cd "$(dirname "$0")/../.." || exit 1
mvn -B -o -q test-compile || exit 1
exec java -cp "target/test-classes:$(find ~/.m2/repository/com/google/code/gson/gson/2.8.9 -name 'gson-2.8.9.jar' | head -1)" \
    com.peldavo.touchclass.stub.server.StubServer "$@"
