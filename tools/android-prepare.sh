#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# makes R with aapt, the AIDL interfaces with aidl, the native stand-ins with gcc, and writes
# Robolectric's test config. Arguments: the build directory, the JDK home.
set -euo pipefail
B=$1
JDK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" \
         "$B/generated-sources/aidl" "$B/native" "$B/aar-x"

# AARs: each one's classes.jar (and libs/*.jar) goes into the class output; test-only AARs
# (androidx.test) into the test class output.
res_args=()
packages=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$B/aar-x/$name"
  out="$B/classes"
  case "$name" in androidx.test.*) out="$B/test-classes" ;; esac
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ] || [ ! -f "$out/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    rm -rf "$out/META-INF"
    touch "$dir/.done" "$out/.aar-$name"
  fi
  case "$name" in androidx.test.*) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# R for the app and for each library, and the resource package Robolectric loads.
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --extra-packages "$extra"

# AIDL interfaces. Two binder interfaces that they pass stand in the sources as Java: declare them.
if [ -d "$ROOT/src/main/aidl" ]; then
  printf 'interface com.sollalor.callback.%s;\n' ICdnStateChangeListener IConnectionChangeListener \
    > "$B/java-interfaces.aidl"
  find "$ROOT/src/main/aidl" -name '*.aidl' | while read -r f; do
    aidl -p"$B/java-interfaces.aidl" -I"$ROOT/src/main/aidl" -o"$B/generated-sources/aidl" "$f"
  done
fi

# Native stand-ins: stubs/native/<lib>.c becomes lib<lib>.so.
for c in "$ROOT"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$B/native/lib$lib.so" "$c" -lm
done

# Robolectric reads the app's resources and manifest from here.
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.sollalor.screenstreamer
PROPS

# The services' servers' stand-in (stubs/server): a self-signed certificate for the host names the
# app calls, kept as the stand-in's keystore and the test JVM's trust store, and a hosts file that
# maps those names to this machine's loopback (surefire's argLine passes both to the JVM).
SI="$B/stand-in"
HOSTS="api.twitch.tv www.twitch.tv irc.twitch.tv live.twitch.tv www.googleapis.com
  accounts.google.com www.youtube.com a.rtmp.youtube.com graph.facebook.com m.facebook.com
  www.facebook.com live-api.facebook.com api.ustream.tv www.ustream.tv livehouse.in rtmp.livehouse.in
  firebaseremoteconfig.googleapis.com"
mkdir -p "$SI"
# A certificate made for another list of names is made anew.
[ "$(cat "$SI/names" 2>/dev/null)" = "$HOSTS" ] || rm -f "$SI/stand-in.p12"
echo "$HOSTS" > "$SI/names"
if [ ! -f "$SI/stand-in.p12" ]; then
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  "$JDK/bin/keytool" -genkeypair -storetype PKCS12 -keystore "$SI/stand-in.p12" -storepass stand-in \
    -keypass stand-in -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext "SAN=$san" >/dev/null 2>&1
fi
# One loopback address per build directory, so that builds running side by side don't share ports.
n=$(echo "$B" | cksum | cut -d' ' -f1)
ip=127.$((n % 200 + 20)).$((n / 200 % 250 + 1)).1
[ "$(basename "$B")" = target ] && ip=127.0.0.1
{ echo "127.0.0.1 localhost $(hostname)"; for h in $HOSTS; do echo "$ip $h"; done; } > "$SI/hosts"
