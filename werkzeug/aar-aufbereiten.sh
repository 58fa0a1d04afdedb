#!/usr/bin/env bash
# Bereitet die AAR-Abhängigkeiten für Maven auf (von pom.xml in generate-sources aufgerufen):
# - Klassen (classes.jar, libs/*.jar) der App-AARs nach target/classes, die der Test-AARs nach target/test-classes;
# - die Ressourcen der App und der AARs übersetzt Debians aapt zu target/resources.ap_ (samt Manifest, für
#   Robolectric) und zu den R-Klassen der Bibliotheken in target/generated-sources/r.
# Debians aapt kennt nur API 29: Kopien der Ressourcen und des Manifests werden dafür angepasst, nie die Originale.
set -euo pipefail
cd "$(dirname "$0")/.."
ziel=target
rm -rf "$ziel/aar-inhalt" "$ziel/generated-sources/r"
mkdir -p "$ziel/aar-inhalt" "$ziel/generated-sources/r" "$ziel/classes" "$ziel/test-classes"

ressourcen=()
pakete=()
for aar in "$ziel"/aar/alle/*.aar; do
  name=$(basename "$aar" .aar)
  inhalt="$ziel/aar-inhalt/$name"
  unzip -qo "$aar" -d "$inhalt"
  if [ -f "$ziel/aar/haupt/$name.aar" ]; then klassen="$ziel/classes"; else klassen="$ziel/test-classes"; fi
  for jar in "$inhalt"/classes.jar "$inhalt"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$klassen"
  done
  # Ressourcen und R-Klassen nur für die App selbst, nicht für Test-Bibliotheken.
  [ -f "$ziel/aar/haupt/$name.aar" ] || continue
  if [ -d "$inhalt/res" ]; then
    # android:lStar gibt es erst ab API 31; die Kurzform <id name="x"/> kennt aapt nicht.
    find "$inhalt/res" -name '*.xml' -exec sed -i -E \
      -e '/android:lStar/d' -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    ressourcen+=(-S "$inhalt/res")
  fi
  if [ -s "$inhalt/R.txt" ]; then
    pakete+=("$(grep -o 'package="[^"]*"' "$inhalt/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# Manifest-Attribute jenseits von API 29 fallen in der Kopie für aapt weg.
mkdir -p "$ziel/aapt"
grep -v 'android:dataExtractionRules' src/main/AndroidManifest.xml > "$ziel/aapt/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$ziel/aapt/AndroidManifest.xml" \
  -S src/main/res "${ressourcen[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pakete[*]}")" \
  -J "$ziel/generated-sources/r" \
  -F "$ziel/resources.ap_"

# Die App behält ihr eigenes R.java mit seinen festen Kennungen (res/values/public.xml).
rm "$ziel/generated-sources/r/de/valvitix/wifipilot/R.java"
