#!/usr/bin/env bash
# Maven's generate-sources step: fetches each library of android-deps.txt alone (their POMs omit the AAR
# type), unpacks their classes into target/classes (test ones into target/test-classes), and packages the
# app's resources with every library's res/ through Debian's aapt1, compiling the libraries' R classes.
# Usage: android-build.sh <local Maven repository>
set -euo pipefail
top=$PWD; lib=$top/target/androidx; gen=$top/target/generated
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$lib/unpacked" ]; then
  mkdir -p "$lib"
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-deps.txt | while read -r group artifact version kind scope; do
      [ -n "$group" ] || continue
      type=aar; [ "$kind" = jar ] && type=jar
      [ "$kind" = test ] && scope=test
      echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>$type</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$lib/pom.xml"
  mvn -B -q -f "$lib/pom.xml" -Dmaven.repo.local="$1" \
    org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$lib/files" -Dmdep.useSubDirectoryPerScope=true
  for file in "$lib"/files/*/*; do
    scope=$(basename "$(dirname "$file")"); classes=$top/target/classes
    [ "$scope" = test ] && classes=$top/target/test-classes
    if [ "${file%.aar}" = "$file" ]; then unzip -qo "$file" -d "$classes"; continue; fi
    aar=$lib/$scope/$(basename "$file" .aar)
    mkdir -p "$aar"
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
    # aapt1 reads neither <id name="x"/> nor the android:lStar attribute that API 29 lacks
    find "$aar" -path '*/res/values*/*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
  done
  touch "$lib/unpacked"
fi

resources=(); packages=()
for aar in "$lib"/compile/*/; do
  [ -d "$aar/res" ] && resources+=(-S "$aar/res")
  [ -s "$aar/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf "$gen"; mkdir -p "$gen/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res \
  "${resources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$gen/resources.ap_" -J "$gen/r"
rm "$gen/r/com/rallafen/monitor/R.java"
javac -nowarn -d target/classes $(find "$gen/r" -name R.java)
