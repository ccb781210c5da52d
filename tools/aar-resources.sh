#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class path, so this takes classes.jar and
# libs/*.jar out of each AAR (runtime ones into target/classes, test ones into target/test-classes), and makes the
# R classes and the resources apk with Debian's aapt from src/main/res and the runtime AARs' res/.
# Argument: framework-res.apk. Maven's dependency plugin lists the AARs in target/aar-main.txt and target/aar-test.txt.
set -euo pipefail
framework=$1
res=() packages=com.lorvelia.sdklite

unpack() { # $1: file listing AARs, $2: folder their classes go to; adds their res/ and packages to those for aapt
    for aar in $(tr ':' ' ' < "$1"); do
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    done
}

unpack target/aar-test.txt target/test-classes
res=() packages=com.lorvelia.sdklite   # only the runtime AARs' resources go into the app
unpack target/aar-main.txt target/classes

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$packages"
