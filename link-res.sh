#!/usr/bin/env bash
# Does the Android build's resource step, which Maven lacks: unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes on the class path, links their
# resources with Capacitor's ($1) and the app's into one table, and writes each library's R
# class and the file that tells Robolectric where the table is.
set -euo pipefail
cap=$1
out=target
rm -rf $out/aar-x $out/r
mkdir -p $out/aar-x $out/classes $out/r $out/test-classes/com/android/tools
inputs=()
packages=com.getcapacitor.android
for aar in $out/aar/*.aar
do
	dir=$out/aar-x/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d $out/classes
	if [ -d "$dir/res" ]
	then
		aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
		inputs+=(-R "$dir/res.zip")
	fi
	# Only a library with resources of its own or its dependencies' needs an R class.
	if [ -s "$dir/R.txt" ]
	then
		packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
	fi
done
aapt2 compile --dir "$cap/res" -o $out/aar-x/capacitor.zip
aapt2 compile --dir src/main/res -o $out/aar-x/app.zip
# The app's resources are the last overlay, so its definitions win over the libraries'.
aapt2 link -o $out/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
	--manifest src/main/AndroidManifest.xml --auto-add-overlay --non-final-ids \
	"${inputs[@]}" -R $out/aar-x/capacitor.zip -R $out/aar-x/app.zip \
	-A src/main/assets -A "$cap/assets" \
	--java $out/r --custom-package "${packages%%:*}" --extra-packages "${packages#*:}"
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.prividex.kiosk
PROPS
