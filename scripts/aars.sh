#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that Maven listed (target/aars-*.txt)
# into target/classes (main) or target/test-classes (test-only AARs), and for main links the app's
# and the libraries' resources with aapt into target/aapt/resources.ap_ and their R classes.
# Run from the project root by the pom: bash scripts/aars.sh main|test
set -euo pipefail
t=target
list() { tr ':' '\n' < "$t/aars-$1.txt" | grep -v '^$' || true; }
unpack() { # aar, classes folder
  local d=$t/aars/$(basename "$1" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$1" -d "$d"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  echo "$d"
}
if [ "$1" = test ]; then
  for a in $(list test | grep -vxFf <(list main)); do unpack "$a" $t/test-classes >/dev/null; done
  exit 0
fi
res=() pkgs=()
for a in $(list main); do
  d=$(unpack "$a" $t/classes)
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the <id name="x"/> tag of newer values files
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p $t/aapt $t/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/aapt --custom-package nl.dorrolix.ftmpulse.aapt \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --output-text-symbols $t/aapt -F $t/aapt/resources.ap_
