#!/usr/bin/env bash
# The one test command: JDK 25, PostgreSQL up, a fresh database $ADEMPIERE_DB_NAME (default
# adempiere_test) loaded by stubs/adempiere-db/load.sh, then the build and every test.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
export ADEMPIERE_DB_NAME=${ADEMPIERE_DB_NAME:-adempiere_test}
if ! command -v mvn >/dev/null; then
	SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
	$SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q maven
fi
# espeak-ng: the voice stand-in's synthesizer (stubs/sherpa-onnx).
command -v espeak-ng >/dev/null || { SUDO=$([ "$(id -u)" = 0 ] || echo sudo); $SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q espeak-ng; }
# tesseract: the OCR of the mobile camera (MobilePhotoService.recognize runs the local executable).
# Its default languages are spa+eng, so the Spanish data too.
tesseract --list-langs 2>/dev/null | grep -qx spa || { SUDO=$([ "$(id -u)" = 0 ] || echo sudo); $SUDO apt-get update -q && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q tesseract-ocr tesseract-ocr-spa; }
bash stubs/adempiere-db/load.sh "$ADEMPIERE_DB_NAME"
mvn -B verify "$@"
