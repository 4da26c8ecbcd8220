#!/bin/bash
# Run by pom.xml: unpacks the AARs (androidx.test's for tests), makes R with aapt, tells Robolectric of it.
set -e
cd "$(dirname "$0")"
x=target/aar-x res=() pkgs=()
rm -rf $x; mkdir -p $x target/gen target/test-classes/com/android/tools
for a in target/aar/*.aar; do
  d=$x/$(basename $a .aar); out=target/classes; [[ $d == */androidx.test* ]] && out=target/test-classes
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] && res+=(-S $d/res) && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# AAR resources are written for aapt2; aapt v1 wants these forms
find $x -path '*/res/values*' -name '*.xml' | xargs sed -i -E 's/<id name=/<item type="id" name=/g;
  /<attr [^>]*name="android:/s/ format="[^"]*"//g; /android:lStar/d'
find $x -path '*/res/*' -not -path '*/res/values*' -name '*.xml' | xargs sed -i -E 's/"@id\//"@+id\//g; s/android:lStar="[^"]*"//g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -J target/gen \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.vallanex.dsr\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
