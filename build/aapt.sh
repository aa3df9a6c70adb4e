#!/bin/bash
# Unpacks the AAR dependencies and runs aapt: R classes for the app and its libraries, and the resource package for Robolectric.
set -e
t=$(realpath -m "${1:-target}"); mkdir -p $t/classes
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && jar xf $f)
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf $d/classes.jar)
done
res=$(for d in $t/aar/*/res; do echo "-S $d"; done)
pkgs=$(for d in $t/aar/*/; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | paste -sd:)
mkdir -p $t/generated-sources/r $t/assets
# the dictionary database, shipped as the asset database.db
rm -f $t/assets/database.db; sqlite3 -bail $t/assets/database.db < src/main/db/database.sql
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages $pkgs:app.resources:app.main.resources \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/generated-sources/r -F $t/resources.ap_
