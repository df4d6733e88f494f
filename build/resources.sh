#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support AARs onto the class paths,
# compiles the app's resources together with theirs with Debian's aapt (R.java for the app and
# every library package, and the resource APK Robolectric loads), and builds the Speex JNI shim.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aars/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"

res_dirs=()
packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
	dir=$unpacked/$(basename "$aar" .aar)
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	classes=$target/classes
	case "$aar" in "$target"/aars/test/*) classes=$target/test-classes;; esac
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
	fi
	case "$aar" in "$target"/aars/test/*) continue;; esac
	if [ -d "$dir/res" ]; then
		res_dirs+=(-S "$dir/res")
	fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_dirs[@]}" \
	-I "$framework" \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.velvevik.remote
PROPS

if [ -f "$base/stubs/speex/build.sh" ]; then
	bash "$base/stubs/speex/build.sh" "$target/native"
fi
