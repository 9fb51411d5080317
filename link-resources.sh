#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, after the AARs are copied to target/aar):
# puts the AARs' classes on the class path, links src/main/res with the AARs' res into the
# resource APK that Robolectric reads, writes R for the library packages, and makes the
# stand-in server's certificate and the hosts file that point the app's hosts at this machine.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar/x generated-sources/r
mkdir -p aar/x/ids/values classes test-classes/com/android/tools generated-sources/r
res=() packages=() ids=()
for f in aar/*.aar; do
  d=aar/x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case $f in */monitor-*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -f "$d/R.txt" ] && ids+=($(awk '$2 == "id" {print $3}' "$d/R.txt"))
  if [ -d "$d/res" ]; then
    # Debian's aapt reads neither <id name=""/> nor a format on a redefined android: attr
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$d/res")
  fi
done
# Every id that an AAR's R.txt names is declared, so that forward @id/ references resolve
printf '<resources>\n%s\n</resources>\n' "$(printf '<item type="id" name="%s"/>\n' $(printf '%s\n' "${ids[@]}" | sort -u))" \
  > aar/x/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -S aar/x/ids \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm generated-sources/r/com/example/papertradelap/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(cd ../src/main && pwd)/AndroidManifest.xml" \
  "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties

echo '127.0.0.1 app.example practice-app.example localhost' > hosts
if [ ! -f trust.p12 ]; then
  rm -f stand-in.p12
  keytool -genkeypair -keystore stand-in.p12 -storepass changeit -alias stand-in -keyalg RSA -validity 3650 \
    -dname CN=app.example -ext SAN=dns:app.example,dns:practice-app.example
  keytool -exportcert -keystore stand-in.p12 -storepass changeit -alias stand-in -file stand-in.crt
  keytool -importcert -noprompt -keystore trust.p12 -storepass changeit -alias stand-in -file stand-in.crt
fi
