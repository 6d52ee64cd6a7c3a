#!/usr/bin/env bash
# Makes every AAR in this project's dependency graph usable by plain Maven:
#  1. installs the tiny build extension tools/aar-ext (type "aar" -> file "<a>-<v>.jar", on class paths;
#     type "aarfile" -> the real .aar),
#  2. asks Maven to resolve the project; every "<g>:<a>:jar:<v>" it cannot find is fetched as the real
#     .aar from Maven Central, its classes.jar (plus any libs/*.jar merged in) is written next to it in the
#     local repository as <a>-<v>.jar, marked as locally installed; repeat until resolution passes.
# Idempotent; run it before the first `mvn` on a fresh machine (and after adding an AAR dependency).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
MVN="mvn -B -q"
REPO=$(cd /tmp && $MVN help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null | tail -1 || true)
[ -d "$REPO" ] || REPO="$HOME/.m2/repository"

# 1. the build extension (only an XML file in a jar)
EXT="$REPO/local/build/aar-as-jar-extension/1.0/aar-as-jar-extension-1.0.jar"
if [ ! -f "$EXT" ] || ! cmp -s <(unzip -p "$EXT" META-INF/plexus/components.xml) tools/aar-ext/META-INF/plexus/components.xml; then
  tmp=$(mktemp -d); (cd tools/aar-ext && zip -qr "$tmp/ext.jar" META-INF)
  (cd "$tmp" && $MVN install:install-file -Dfile="$tmp/ext.jar" -DgroupId=local.build -DartifactId=aar-as-jar-extension \
       -Dversion=1.0 -Dpackaging=jar >/dev/null)
  rm -rf "$tmp"
fi

work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
for round in 1 2 3 4 5 6; do
  if $MVN dependency:resolve > "$work/out.txt" 2>&1; then echo "aar-bootstrap: all dependencies resolve"; exit 0; fi
  missing=$( { sed -n 's/.*could not be resolved: //p' "$work/out.txt";
               sed -n 's/.*Could not find artifact \([^ ]*\) in .*/\1/p' "$work/out.txt"; } \
            | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' | sort -u || true)
  if [ -z "$missing" ]; then cat "$work/out.txt" >&2; echo "aar-bootstrap: resolution failed for another reason" >&2; exit 1; fi
  echo "aar-bootstrap round $round: $(echo "$missing" | wc -l) AAR(s) to convert"
  # fetch the real .aar files in one Maven call (a throw-away pom, no extension, no transitive deps)
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local.build</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
    for m in $missing; do IFS=: read -r g a _ v <<<"$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > "$work/pom.xml"
  $MVN -f "$work/pom.xml" dependency:resolve > "$work/fetch.txt" 2>&1 || { cat "$work/fetch.txt" >&2; echo "aar-bootstrap: these are not AARs on the registry either" >&2; exit 1; }
  for m in $missing; do IFS=: read -r g a _ v <<<"$m"
    dir="$REPO/${g//.//}/$a/$v"; aar="$dir/$a-$v.aar"; jar="$dir/$a-$v.jar"
    x="$work/x/$a-$v"; mkdir -p "$x/classes"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$x" 2>/dev/null || true
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && (cd "$x/classes" && unzip -q -o "$j"); done
    rm -rf "$x/classes/META-INF/MANIFEST.MF"
    (cd "$x/classes" && if [ -n "$(ls -A)" ]; then zip -qr "$jar.tmp" .; else mkdir -p META-INF && echo "Manifest-Version: 1.0" > META-INF/MANIFEST.MF && zip -qr "$jar.tmp" .; fi)
    mv "$jar.tmp" "$jar"
    grep -q "^$a-$v.jar>=" "$dir/_remote.repositories" 2>/dev/null || echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  done
done
echo "aar-bootstrap: still unresolved after 6 rounds" >&2; exit 1
