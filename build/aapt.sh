#!/bin/bash
# Run by Maven (exec-maven-plugin) once it has copied the AARs to target/aar: puts each AAR's
# classes on the class path (target/classes), writes the R classes of the library packages to
# target/gen, and links their resources with the app's into target/app.ap_ for Robolectric.
# R.java of the app stays the committed one; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the <id name="x"/> shorthand; <item type="id" name="x"/> is the same
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -m -J gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm gen/com/renridex/printshell/R.java
