#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the support AARs copied to target/aars (app) and
# target/test-aars (tests) onto the class paths, runs aapt over the app's and the AARs' res to make
# R and target/fnw.ap_ (what Robolectric reads), and makes the stand-in servers' keystore.
set -e
frameworkres=$1
cd "$(dirname "$0")"
unpack() { # $1 AAR folder, $2 class folder
	for aar in target/$1/*.aar; do
		[ -e "$aar" ] || continue
		dir=target/aar/$(basename "$aar" .aar)
		mkdir -p "$dir" "$2"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
		done
		[ "$1" = aars ] || continue
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	done
	return 0
}
res=(-S src/main/res)
[ -d stubs/facebook/res ] && res+=(-S stubs/facebook/res)
pkgs=()
unpack aars target/classes
unpack test-aars target/test-classes
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
	-I "$frameworkres" -J target/generated-sources/r -F target/fnw.ap_ \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own Manifest.java (the permissions it declares), as aapt would write it.
rm -f target/generated-sources/r/com/telrinor/android/fnw/Manifest.java
[ -e target/stubserver.jks ] || keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
	-dname CN=api.game.example -ext SAN=dns:api.game.example,dns:demo.updates.example,dns:localhost \
	-keystore target/stubserver.jks -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
