#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes), makes R and target/resources.ap_ with aapt, and makes the stand-ins' TLS keystore.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=()
pkgs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d $T/classes -x 'META-INF/*' > /dev/null 2>&1 || true
    done
    case $name in
        com.android.support.*|com.google.android.gms.play-services-basement-*)
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
            ;;
    esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

# One keystore for the stand-in servers, also the test JVM's trust store: every name in stubs/hosts.
if [ ! -f $T/stubs.jks ]; then
    # A DNS name in a certificate can't hold '_': such a name is covered by a wildcard for its parent.
    san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) { n = $i; if (n ~ /_/) sub(/^[^.]*/, "*", n); printf "dns:%s,", n } }' stubs/hosts)
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
        -ext "SAN=${san}ip:127.0.0.1" -keystore $T/stubs.jks -storetype JKS \
        -storepass changeit -keypass changeit -noprompt 2> /dev/null
fi
