#!/bin/bash
# Stand-in for the vendor's update server: builds the folder that serve.sh serves, laid out as the
# program reads it through the URLs of resources/config/properties_kapmanagerdv.xml:
#   firmware/<device id>/<device firmware>/version.txt      "<new firmware> <md5> critical <size>"
#   firmware/<device id>/<device firmware>/<device firmware>_<new firmware>.zip
#                                                 (FirmwareUpgraderkaptendv, through CheckFirmwareTask)
#   kapmanagerdv/data/version.txt                           one line a file:
#       "<zip> <md5> <message id> <version, or infile for the radar> <lowest device firmware>"
#   kapmanagerdv/data/radar_*.zip, map_*.zip, wince_*.zip   (kapmanagerdv/Downloader)
#   software/kapmanagerdv/version.txt                       "<program version> <package> <md5>" (UpdateManager)
#   kapsys/register/check.php                               the start check of MainSWTUI, with nothing to say
# The zips are made here from small sample files and each md5 is computed from the zip just made.
# The firmware offered is an upgrade of the firmware of the sample device (stubs/kapten-device).
# Usage: make-site.sh OUTPUT_FOLDER          (needs bash, python3 and md5sum)
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
OUT=${1:?usage: make-site.sh OUTPUT_FOLDER}
DEVICE_ID=${DEVICE_ID:-dd_kapten_mobility}
DEVICE_FW=$(sed -n '/<fwprop>/,/<\/fwprop>/s/.*name="version" value="\([^"]*\)".*/\1/p' "$HERE/../kapten-device/system/settings.xml")
NEW_FW=${NEW_FW:-1.3.0}
MIN_FW=1.0.0
RADAR_VERSION=20110401
MAP_VERSION=201104
OS_VERSION=602
PROGRAM_VERSION=$(sed -n 's/.*String VERSION = "\([^"]*\)".*/\1/p' "$HERE/../../src/main/java/com/galretia/version/Version.java")

md5() { md5sum "$1" | cut -d' ' -f1; }
# zipin ZIPFILE FOLDER ENTRY...: zips the entries of FOLDER, named from FOLDER
zipin() { local zip=$1 dir=$2; shift 2; (cd "$dir" && python3 -m zipfile -c "$zip" "$@"); }

mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
rm -rf "$OUT/firmware" "$OUT/kapmanagerdv" "$OUT/software" "$OUT/kapsys"
WORK=$(mktemp -d)
trap 'rm -rf "$WORK"' EXIT

# Firmware: the zip holds the folder <device firmware>_<new firmware>, copied into the device's update path
FW_DIR="$OUT/firmware/$DEVICE_ID/$DEVICE_FW"
FW_NAME="${DEVICE_FW}_${NEW_FW}"
mkdir -p "$FW_DIR" "$WORK/fw/$FW_NAME"
echo "Stand-in Kapten firmware $NEW_FW, upgrading $DEVICE_FW" > "$WORK/fw/$FW_NAME/firmware-$NEW_FW.bin"
zipin "$FW_DIR/$FW_NAME.zip" "$WORK/fw" "$FW_NAME"
echo "$NEW_FW $(md5 "$FW_DIR/$FW_NAME.zip") critical $(stat -c %s "$FW_DIR/$FW_NAME.zip")" > "$FW_DIR/version.txt"

# Data: each zip is extracted into the folder that the device's settings name for its kind
DATA_DIR="$OUT/kapmanagerdv/data"
mkdir -p "$DATA_DIR" "$WORK/radar" "$WORK/map" "$WORK/wince"
echo "Stand-in safety camera list $RADAR_VERSION" > "$WORK/radar/speedcams.txt"
echo "Stand-in map $MAP_VERSION" > "$WORK/map/europe.map"
echo "Stand-in operating system $OS_VERSION" > "$WORK/wince/nk.bin"
zipin "$DATA_DIR/radar_$RADAR_VERSION.zip" "$WORK/radar" speedcams.txt
zipin "$DATA_DIR/map_$MAP_VERSION.zip" "$WORK/map" europe.map
zipin "$DATA_DIR/wince_$OS_VERSION.zip" "$WORK/wince" nk.bin
{
	echo "radar_$RADAR_VERSION.zip $(md5 "$DATA_DIR/radar_$RADAR_VERSION.zip") Radar infile $MIN_FW"
	echo "map_$MAP_VERSION.zip $(md5 "$DATA_DIR/map_$MAP_VERSION.zip") Map $MAP_VERSION $MIN_FW"
	echo "wince_$OS_VERSION.zip $(md5 "$DATA_DIR/wince_$OS_VERSION.zip") OS $OS_VERSION $MIN_FW"
} > "$DATA_DIR/version.txt"

# Program: the server's newest version is the program's own, so no update is offered
SOFT_DIR="$OUT/software/kapmanagerdv"
mkdir -p "$SOFT_DIR" "$WORK/soft"
echo "Stand-in update package of Kapmanager MOBILITY $PROGRAM_VERSION" > "$WORK/soft/update.txt"
zipin "$SOFT_DIR/kapmanagerdv_$PROGRAM_VERSION.zip" "$WORK/soft" update.txt
echo "$PROGRAM_VERSION kapmanagerdv_$PROGRAM_VERSION.zip $(md5 "$SOFT_DIR/kapmanagerdv_$PROGRAM_VERSION.zip")" > "$SOFT_DIR/version.txt"

mkdir -p "$OUT/kapsys/register"
: > "$OUT/kapsys/register/check.php"
echo "Update site built in $OUT"
