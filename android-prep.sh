#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that the dependency plugin copied to target/aar/{main,test}: their classes go to target/classes
# (tests' to target/test-classes), and their resources are merged with src/main/res by aapt into
# target/resources.ap_ (read by Robolectric) and the library R classes.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aarx $T/gen
mkdir -p $T/aarx $T/gen $T/classes $T/test-classes

res_args=()
packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    d=$T/aarx/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $out -x 'META-INF/MANIFEST.MF'
    for lib in "$d"/libs/*.jar; do
      if [ -f "$lib" ]; then unzip -qo "$lib" -d $out -x 'META-INF/MANIFEST.MF'; fi
    done
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31).
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I $FRAMEWORK -J $T/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_

# The app's own R.java is checked in with fixed ids (pinned by res/values/public.xml).
rm -rf $T/gen/org/weldador
# androidx.core's ColorStateListInflaterCompat reads this field, dropped with android:lStar above.
sed -i 's/\(public static final int ColorStateListItem_lStar=\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' \
  $T/gen/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
