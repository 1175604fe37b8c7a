#!/bin/sh
# Build step (generate-sources): fetches the AndroidX AARs, puts their classes into target/classes,
# and makes R for the app and every AAR package with Debian's aapt (target/res.apk for Robolectric).
set -e
T=target/aar
AARS="activity:activity:1.12.4 activity:activity-compose:1.12.4 activity:activity-ktx:1.12.4
annotation:annotation-experimental:1.4.1 arch.core:core-runtime:2.2.0 autofill:autofill:1.0.0
compose.animation:animation-android:1.12.1 compose.animation:animation-core-android:1.12.1
compose.foundation:foundation-android:1.12.1 compose.foundation:foundation-layout-android:1.12.1
compose.material:material-ripple-android:1.12.1 compose.material3:material3-android:1.4.0
compose.runtime:runtime-android:1.12.1 compose.runtime:runtime-annotation-android:1.12.1
compose.runtime:runtime-retain-android:1.12.1 compose.runtime:runtime-saveable-android:1.12.1
compose.ui:ui-android:1.12.1 compose.ui:ui-geometry-android:1.12.1 compose.ui:ui-graphics-android:1.12.1
compose.ui:ui-test-android:1.12.1 compose.ui:ui-test-junit4-android:1.12.1 compose.ui:ui-text-android:1.12.1
compose.ui:ui-unit-android:1.12.1 compose.ui:ui-util-android:1.12.1 core:core:1.16.0 core:core-ktx:1.16.0
core:core-viewtree:1.0.0 customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.4.0
graphics:graphics-path:1.0.1 interpolator:interpolator:1.0.0 lifecycle:lifecycle-livedata-core:2.10.0
lifecycle:lifecycle-process:2.10.0 lifecycle:lifecycle-runtime-android:2.10.0
lifecycle:lifecycle-runtime-compose-android:2.10.0 lifecycle:lifecycle-runtime-ktx-android:2.10.0
lifecycle:lifecycle-viewmodel-android:2.10.0 lifecycle:lifecycle-viewmodel-compose-android:2.10.0
lifecycle:lifecycle-viewmodel-ktx:2.10.0 lifecycle:lifecycle-viewmodel-savedstate-android:2.10.0
navigationevent:navigationevent-android:1.0.0 navigationevent:navigationevent-compose-android:1.0.0
profileinstaller:profileinstaller:1.4.0 savedstate:savedstate-android:1.4.0
savedstate:savedstate-compose-android:1.4.0 savedstate:savedstate-ktx:1.4.0 startup:startup-runtime:1.1.1
test:core:1.7.0 test:monitor:1.8.0 test:runner:1.7.0 test.espresso:espresso-core:3.7.0
test.espresso:espresso-idling-resource:3.7.0 test.ext:junit:1.3.0 test.services:storage:1.6.0
tracing:tracing:1.2.0 versionedparcelable:versionedparcelable:1.1.1 window:window:1.5.0"
mkdir -p $T/files target/classes target/gen
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  for c in $AARS; do
    set -- $(echo "$c" | tr : ' ')
    echo "<dependency><groupId>androidx.$1</groupId><artifactId>$2</artifactId><version>$3</version><type>aar</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
} > $T/pom.xml
mvn -q -B -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=files
RES="" PKGS=""
for f in $T/files/*.aar; do
  d=$T/x/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^/]*\/>/<item name="\1" type="id"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    RES="$RES -S $d/res"
  fi
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/res.apk \
  --extra-packages "${PKGS#:}"
javac -nowarn -d target/classes $(find target/gen -name R.java)
