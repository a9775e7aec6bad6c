#!/bin/bash
# Build step run by Maven (exec-maven-plugin): puts each AAR's classes.jar on the class
# path (target/classes), then has Debian's aapt make R and the resource package that Robolectric
# loads from src/main/res and each AAR's res/.
set -e
cd "$(dirname "$0")"
T=target
res=(); pkgs=()
mkdir -p $T/classes $T/gen
for f in $T/aar/*.aar; do
  a=${f%.aar}
  unzip -qo $f -d $a
  if [ -f $a/classes.jar ]; then unzip -qo $a/classes.jar -d $T/classes; fi
  if [ -d $a/res ]; then
    # aapt reads an id only in its long form, and Debian's framework (API 29) has no android:lStar:
    # a local attr of that field name stands in for it, so R keeps ColorStateListItem_android_lStar
    find $a/res -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
    res+=(-S $a/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --non-constant-id --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_
# the checked-in R.java keeps the app's own ids
rm -f $T/gen/com/garritec/talk/R.java
