#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/, compiles their resources and the app's with aapt2,
# and links them into the R classes and target/nexgame.apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/flat $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/classes $t/generated-sources/r
packages=()
aarflats=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d $t/aar/$name
  [ -f $t/aar/$name/classes.jar ] && unzip -qo $t/aar/$name/classes.jar -d $t/classes -x 'META-INF/*'
  if [ -d $t/aar/$name/res ] && [ -n "$(ls -A $t/aar/$name/res)" ]; then
    aapt2 compile --dir $t/aar/$name/res -o $t/flat/$name.zip
    aarflats+=($t/flat/$name.zip)
  fi
  if [ -s $t/aar/$name/R.txt ]; then
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1))
  fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --auto-add-overlay \
  -A src/main/assets "${aarflats[@]}" -R $t/flat/app.zip -o $t/nexgame.apk
