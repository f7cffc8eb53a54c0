#!/usr/bin/env bash
# Unpacks the AARs and puts their classes on the class path (target/classes) and runs Debian's aapt over
# src/main/res and the AARs' res/: R.java for com.tordazo.lifelinebase and every library package,
# and the resource APK (with src/main/assets) that Robolectric's binary resources read.
set -e
target=$1
res=() pkgs=() assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]  # 11: nothing but META-INF
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
