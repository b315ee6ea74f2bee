#!/usr/bin/env bash
# Development build for one part: pom.xml less the excludes of the files named in LIST (one file name a line),
# built in its own target-PART folder.  Usage: build/try.sh PART LIST [maven goals and flags...]
set -euo pipefail
cd "$(dirname "$0")/.."
part=$1 list=$2; shift 2
python3 - "$part" "$list" <<'PY'
import sys
part, lst = sys.argv[1], sys.argv[2]
names = {l.strip().split('/')[-1] for l in open(lst) if l.strip()}
out = [l for l in open('pom.xml') if not (l.strip().startswith('<exclude>**/') and l.strip()[12:-10] in names)]
open('pom-%s.xml' % part, 'w').writelines(out)
PY
exec mvn -q -B -f "pom-$part.xml" -DbuildDir="$PWD/target-$part" "${@:-test-compile}"
