#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class paths (androidx.test's on the tests' only), and runs Debian's
# aapt over the app's resources and assets and the libraries' resources. Out come R.java, for
# the app and each library package, and target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../.."
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case "$(basename "$dir")" in androidx.test*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
