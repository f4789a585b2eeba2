#!/usr/bin/env bash
# Run by Maven (generate-sources) with the JDK's home as $1: unpacks the AndroidX AARs that Maven
# copied to target/aar, makes R for the app and the libraries with Debian's aapt, writes Robolectric's
# test_config.properties, and builds the boko stand-in's JNI library with gcc.
set -euo pipefail
shopt -s nullglob
jdk=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/native $t/gen
res=() packages=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for file in $t/aar/$kind/*.jar $t/aar/$kind/*.aar; do
    case $file in
      *.jar) unzip -qo "$file" -d $out ;;
      *.aar)
        dir=${file%.aar}
        rm -rf "$dir" && unzip -qo "$file" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $kind = main ] && [ -d "$dir/res" ]; then
          # aapt v1 knows neither <id name=".."/> nor API 31's android:lStar.
          find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
          res+=(-S "$dir/res")
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi ;;
    esac
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# androidx.core reads the dropped attribute's index by its framework name.
find $t/gen -name R.java -exec sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar\b.*$/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' {} +
"$jdk/bin/javac" -nowarn -encoding UTF-8 -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalnoria.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/boko_jni.c -o $t/native/libboko_jni.so
