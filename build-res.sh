#!/usr/bin/env bash
# Lo corre Maven (generate-sources): desempaca los AAR, arma target/res.apk y las clases R de las
# bibliotecas con el aapt de Debian, y le dice a Robolectric dónde están el manifiesto y el apk.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
paquetes=com.getcapacitor.android
for aar in $t/aar/*/*.aar; do
  d=$t/aar/unpacked/$(basename $aar .aar)
  rm -rf $d && mkdir -p $d && unzip -qo $aar -d $d
  case $aar in
    */test/*) unzip -qo $d/classes.jar -d $t/test-classes ;;
    *)
      unzip -qo $d/classes.jar -d $t/classes
      if [ -d $d/res ]; then
        sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
        res+=(-S $d/res)
      fi
      paquetes+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2) ;;
  esac
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  -J $t/generated-sources/r --extra-packages $paquetes -F $t/res.apk
rm $t/generated-sources/r/cl/priderex/especialistas/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > $t/test-classes/com/android/tools/test_config.properties
