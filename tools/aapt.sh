#!/bin/sh
# Links the app's resources with those of every unpacked AAR (aapt 1, against Debian's
# framework-res.apk), writes the R classes and the binary resources that Robolectric loads.
set -e
target=$1
res=""
pkgs="net.elrenix.core"
for d in "$target"/aars/*/; do
  [ -d "${d}res" ] && res="$res -S ${d}res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
# Robolectric reads the assets from the linked package
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$pkgs" -F "$target/resources.ap_"
