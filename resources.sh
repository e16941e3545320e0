#!/usr/bin/env bash
# Maven's resource step (generate-sources): unpacks the AARs that target/aars holds, puts their classes
# in target/classes, links all resources with Debian's aapt into target/app.apk and compiles the
# libraries' R classes. aapt's R for the app is dropped: src/main/java holds the app's own R.java.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aarx target/gen
mkdir -p target/aarx target/gen target/classes
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
  dir=target/aarx/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt1 takes no <id name=".."/> tag in values files.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.apk
rm -f target/gen/co/ke/topimage/clockapp/R.java
find target/gen -name R.java > target/gen/sources.txt
javac -nowarn -d target/classes @target/gen/sources.txt
