#!/usr/bin/env bash
# Console test: starts ./backend the README way with a fresh data folder, types commands at the g! prompt on
# stdin, and checks what they print, the files they change and the log. Run it after `mvn -B verify`.
# The last line is 'N passed, N failed'; it exits non-zero on any failure.
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
runtime=$root/com.fennerix.backend.app/target/backend
work=$(mktemp -d)
export BACKEND_DATA=$work/data
persistent=$BACKEND_DATA/persistent
log=$BACKEND_DATA/logs/backend.log
version=$(sed -n 's/^Bundle-Version: *//p' "$runtime/plugins/com.fennerix.backend.impl/META-INF/MANIFEST.MF" | tr -d '\r')
regkey='HKLM\SOFTWARE\Wow6432Node\Apache Software Foundation\Procrun 2.0\vScopeServer\Parameters\Java'
passed=0 failed=0 launches=0 pid= OUT= rc=

cleanup() {
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then pkill -P "$pid"; kill "$pid"; fi
  rm -f "$runtime/hs_err_pid4711.log" "$runtime/crash.mdmp" "$runtime/java_pid4711.hprof"
  rm -rf "$work"
}
trap cleanup EXIT

pass() { passed=$((passed + 1)); echo "ok - $1"; }
fail() { failed=$((failed + 1)); echo "not ok - $1"; printf '%s\n' "${2:-}" | head -n 15 | sed 's/^/#   /'; }
# check NAME CONDITION: passes when the shell condition holds
check() { if eval "$2"; then pass "$1"; else fail "$1" "$OUT"; fi; }
# has REGEX...: the last command's output matches every regex
has() { local re; for re in "$@"; do grep -qE -- "$re" <<< "$OUT" || return 1; done; }
# logged REGEX: the log has it since this launch began
logged() { tail -n +"$mark" "$log" | grep -qE -- "$1"; }
count() { cat "$log" 2>/dev/null | grep -cE -- "$1"; }
prompts() { grep -o 'g! ' "$out" | wc -l; }
wait_for() { local i; for i in $(seq 600); do eval "$1" && return 0; sleep 0.1; done; return 1; }

# await_start STARTS PROMPTS: waits for the application start after the given counts
await_start() {
  wait_for "[ \$(count app.appStarted) -gt $1 ] && [ \$(prompts) -gt $2 ]" || fail "launch $launches starts" "$(tail -n 20 "$out")"
  sleep 1
}

# launch: starts ./backend (with JAVA_OPTS as set) and waits for its g! prompt
launch() {
  launches=$((launches + 1))
  out=$work/console-$launches.out
  mark=$(($(cat "$log" 2>/dev/null | wc -l) + 1))
  local starts; starts=$(count app.appStarted)
  rm -f "$work/in" && mkfifo "$work/in"
  "$root/backend" < "$work/in" > "$out" 2>&1 &
  pid=$!
  exec 3> "$work/in"
  await_start "$starts" 0
}

# run COMMAND: types it and waits for the next prompt; OUT is what it printed
run() {
  local before size; before=$(prompts); size=$(stat -c %s "$out")
  printf '%s\n' "$1" >&3
  if wait_for "[ \$(prompts) -gt $before ]"; then OUT=$(tail -c +$((size + 1)) "$out"); OUT=${OUT%g! }; else OUT="(no prompt after: $1)"; fi
}

# finish LINE...: types the lines, ends stdin and waits for ./backend to end; rc is its exit code
finish() {
  printf '%s\n' "$@" >&3
  exec 3>&-
  wait_for "! kill -0 $pid 2>/dev/null" || { pkill -P "$pid"; kill "$pid"; }
  wait "$pid"; rc=$?; pid=
  OUT=$(tail -n 5 "$out")
}

# restarted STARTS: waits for ./backend to launch again after exit code 23; the launch's log begins after that exit
restarted() {
  await_start "$1" "$(prompts)"
  mark=$(($(grep -n 'Exit code:23' "$log" | tail -n 1 | cut -d: -f1) + 1))
}

# ---------------------------------------------------------------- first start (issue 3)
launch
check "start log names the product and version" 'logged "BackendApplication - Back end v$version\$"'
check "start log names the OSGi console" 'logged "OSGi console: Enabled on stdout/stdin"'
run backendState
check "backendState prints running" 'has "^running"'
run project
check "first start creates and opens project default" \
  'has "Open project: default" "Location: $persistent/projects/default" && test -f "$persistent/projects/default/project.prefs"'

# ---------------------------------------------------------------- jobs and diagnostics (issue 4)
run jobs
check "jobs with none running" 'has "^Jobs: 0"'
run 'cancelJob 42'
check "cancelJob of an unknown id" 'has "^false"'
run mem
check "mem" 'has "^Used:[0-9]+  Max:[0-9]+" "HeapMemoryUsage:"'
run locations
check "locations" 'has "^Install: $runtime" "^Persistent: $persistent\$" "^Project: $persistent/projects/default\$"'
run product
check "product" 'has "^Name: Back end" "^Version: $version" "^BuildTime: [0-9]{4}-"'
run installation
check "installation" 'has "^Path: $runtime" "^MachineId: .+" "^MachineName: .+" "^InstallId: [0-9a-f-]{36}" "^DevMode: false"'
run java
check "java" 'has "^semver: [0-9]+\.[0-9]+\.[0-9]+" "^java.version=" "^java.home="'
run ports
check "ports" 'has "^ConsolePort: "'
run settings
check "settings lists the program settings" 'has "^cacheOmniSearch=false" "^defaultDbEngine=null" "^oomHeapDumpFile=null" "^vScope4Mode=false"'
run 'enableCaching true'
run settings
check "enableCaching true sets the three caches" \
  'has "^cacheModelCapFilter=true \(default: false\)" "^cacheOmniSearch=true \(default: false\)" "^cacheTableAggregates=true \(default: false\)"'
run 'setting cacheOmniSearch'
check "setting ID" 'has "^cacheOmniSearch=true \(default: false\)"'
run 'setting defaultDbEngine kevas2'
check "setting ID VALUE updates" 'has "^Updated defaultDbEngine=kevas2"'
run 'setting defaultDbEngine kevas2'
check "setting ID VALUE again is unchanged" 'has "^Unchanged defaultDbEngine=kevas2"'
run 'setting defaultDbEngine null'
run 'setting nosuch'
check "setting of an unknown id is refused" 'has "Unknown program setting: nosuch"'

run listDumpFiles
check "listDumpFiles without dump files" 'has "No dump files found in installation directory"'
touch "$runtime/hs_err_pid4711.log" "$runtime/crash.mdmp" "$runtime/java_pid4711.hprof"
run listDumpFiles
check "listDumpFiles lists hs_err, mdmp and hprof files" 'has "Dump file: $runtime/hs_err_pid4711.log" \
  "Dump file: $runtime/crash.mdmp" "Dump file: $runtime/java_pid4711.hprof" "Total: 3 files"'
run 'removeDumpFile crash.mdmp'
check "removeDumpFile NAME is a dry run" \
  'has "crash.mdmp \(not removed\)" "1 dump files would have been removed" && test -f "$runtime/crash.mdmp"'
run "removeDumpFile '*' false"
check "removeDumpFile '*' false removes them" \
  'has "3 dump files removed" && ! ls "$runtime/hs_err_pid4711.log" "$runtime/crash.mdmp" "$runtime/java_pid4711.hprof" 2>/dev/null'

mkdir -p "$work/tree/d1/d2"
touch "$work/tree/f1" "$work/tree/f2" "$work/tree/f3" "$work/tree/d1/g1" "$work/tree/d1/g2" "$work/tree/d1/g3" "$work/tree/d1/d2/h1"
run "lsRecursive $work/tree 1 2"
check "lsRecursive keeps its depth and per-folder limits" \
  'test "$(grep -c "	$work/tree/f" <<< "$OUT")/$(grep -c "	$work/tree/d1/g" <<< "$OUT")/$(grep -c "/d2/" <<< "$OUT")" = 2/2/0'

run threadDump
check "threadDump logs the threads" 'has "^Thread dump logged for [0-9]+ live threads" && logged "\"main\" ID:1 prio:"'
run threadDumpMX
check "threadDumpMX logs the threads" 'has "^Thread dump logged for [0-9]+ live threads" && logged "BackendConsoleCommands - \"main\" prio=[0-9]+ Id=1"'
run "heapDump $work/heap.hprof"
check "heapDump writes an hprof file" 'has "Wrote heap dump snapshot to: $work/heap.hprof" && test -s "$work/heap.hprof"'

mkdir -p "$work/src/sub" && echo a > "$work/src/a.txt" && echo b > "$work/src/b.log" && echo c > "$work/src/sub/c.txt"
vsnc=$persistent/projects/default/vsnc
run "vsyncCopy $work/src true"
check "vsyncCopy DIR true copies with sub-folders" 'wait_for "test -f $vsnc/src/sub/c.txt -a -f $vsnc/src/a.txt"'
run vsyncClear
check "vsyncClear empties the vsnc folder" 'wait_for "test -d $vsnc -a -z \"\$(ls -A $vsnc)\""'
run "vsyncCopy $work/src false"
check "vsyncCopy DIR false copies only its files" \
  'wait_for "logged \"Copied $work/src \(subfolders:false\)\"" && test -f "$vsnc/src/b.log" -a ! -e "$vsnc/src/sub"'
run vsyncInterrupt
check "vsyncInterrupt" 'test -z "$(tr -d "[:space:]" <<< "$OUT")"'

run "copyFiles $work/src $work/copy '.*\.txt' false"
check "copyFiles copies only the matching files" \
  'wait_for "logged \"Copied $work/src \(targetPath:$work/copy\)\"" && test -f "$work/copy/src/sub/c.txt" -a -f "$work/copy/src/a.txt" -a ! -e "$work/copy/src/b.log"'
run "copyFiles $work/src $work/dry '.*' true"
check "copyFiles dry run copies nothing" 'wait_for "logged \"Copied $work/src \(targetPath:$work/dry\)\"" && test ! -e "$work/dry"'
run "moveFiles $work/src $work/moved '.*\.log' false"
check "moveFiles moves the matching files" \
  'wait_for "logged \"Moved $work/src \(targetPath:$work/moved\)\"" && test -f "$work/moved/src/b.log" -a ! -e "$work/src/b.log" -a -f "$work/src/a.txt"'
run "copyFiles $work/src $work/copy '[' false"
check "copyFiles with a bad regex" 'has "^Failed to compile pattern"'

run 'be = $.context getService ($.context getServiceReference com.fennerix.backend.Backend)'
run '$be setupCompleted'
check "Backend service: setup not completed at first" 'has "^false"'
run '$be setSetupCompleted true'
run '$be firstStart'
firststart=$(grep -oE '^[0-9]{13}' <<< "$OUT")
check "Backend service: first start recorded" 'test -n "$firststart"'
run 'autoUpload true'
check "autoUpload true" 'has "^true"'
run 'pm = $.context getService ($.context getServiceReference com.fennerix.backend.ProjectManager)'
reopen=$(($(wc -l < "$log") + 1))
run '$pm reOpenProject $none'
check "ProjectManager.reOpenProject closes and reopens the project" \
  'wait_for "tail -n +$reopen \"$log\" | grep -A9 project.closeProject.projectName=default | grep -q project.openProject.projectName=default"'

check "BackendEvent writes the on-disk event log" 'test -s "$persistent/logdb/logging.events"'
run resetLog
check "resetLog empties the event log and log store" 'test -d "$persistent/logdb" -a -z "$(ls -A "$persistent/logdb")"'

run 'createProject alpha'
check "createProject while a project is open" 'has "A project is already open"'
run closeProject
run 'createProject alpha'
check "createProject NAME makes and opens it" 'has "^New project: alpha" && test -f "$persistent/projects/alpha/project.prefs"'
run 'createProject a/b'
check "createProject a/b is refused" 'has "Do not support sub-folder for new projects"'
run projects
check "projects lists default and alpha" 'has "^Projects location: $persistent/projects\$" \
  "^ alpha \(file:$persistent/projects/alpha/\)" "^ default \(file:$persistent/projects/default/\)"'
run closeProject
run 'openProject alpha'
check "openProject NAME" 'has "^Opening project: alpha \(file:$persistent/projects/alpha/\)"'
run closeProject
mkdir -p "$persistent/projects/group" && cp -r "$persistent/projects/alpha" "$persistent/projects/group/beta"
run 'openProject group/beta'
check "openProject DIR/NAME" 'has "^Opening project: beta \(file:$persistent/projects/group/beta/\)"'
run closeProject
run "openProject file:$persistent/projects/alpha/"
check "openProject file:URI" 'has "^Opening project: alpha \(file:$persistent/projects/alpha/\)"'
run project
check "project prints the open project and its location" 'has "^Open project: alpha" "^Location: $persistent/projects/alpha\$"'
run closeProject
run 'openProject nosuch'
check "openProject of a missing project" 'has "Project folder not found: nosuch"'
run closeProject
check "closeProject with none open" 'has "^No project open"'
run 'openProject default'

# ---------------------------------------------------------------- stand-ins and services (issue 5)
run getXmx
check "getXmx before any value" 'test -z "$(tr -d "[:space:]" <<< "$OUT")" \
  && logged "Failed to read memory from registry: ERROR: The system was unable to find the specified registry key or value"'
"$root/stubs/bin/reg" add "$regkey" /f /v Options /t REG_MULTI_SZ /d "-Xms256m -Xmx1g -Dx=y" > /dev/null
run getXmx
check "getXmx reads -Xmx from the registry" 'has "^1g"'
run 'setXmx 2g'
run getXmx
check "setXmx 2g keeps the other options" 'has "^2g" && grep -qF "	-Xms256m -Xmx2g -Dx=y" "$BACKEND_DATA/registry"'
"$root/stubs/bin/reg" add "$regkey" /f /v Options /t REG_MULTI_SZ /d "-Dlog=/opt/Café/log -Xmx1G" > /dev/null
run getXmx
OUT1=$OUT
run 'setXmx 3g'
check "getXmx reads an upper-case unit and setXmx keeps non-ASCII options" \
  'grep -q "^1G" <<< "$OUT1" && grep -qF "	-Dlog=/opt/Café/log -Xmx3g" "$BACKEND_DATA/registry"'
"$root/stubs/bin/reg" add "$regkey" /f /v Options /t REG_MULTI_SZ /d "-Xms256m" > /dev/null
run 'setXmx 2g'
run getXmx
check "setXmx adds -Xmx when there is none" 'has "^2g" && grep -qF "	-Xms256m\0-Xmx2g" "$BACKEND_DATA/registry"'
run 'setXmx 2x'
check "setXmx 2x is refused" 'has "Invalid format: .2x.\. Valid formats: .8192m., .8g."'
run processInformation
check "processInformation off Windows" 'has "^No process properties available"'

run 'cl = $.context getService ($.context getServiceReference com.fennerix.backend.code.CodeLibraryInfo)'
run 'each ($cl codeLibraries) { echo library ($it jarFile) ($it licenseType) }'
shipped=$(ls "$runtime/plugins" | grep -v '^com\.fennerix\.')
missing=
for jar in $shipped; do grep -qE "^library $jar (APACHE20|EPL20|MIT)\$" <<< "$OUT" || missing="$missing $jar"; done
check "getCodeLibraries lists every shipped third-party jar with its licence" \
  'test -z "$missing" -a "$(grep -c "^library " <<< "$OUT")" = "$(wc -l <<< "$shipped")"'

run 'upload nightly check'
check "upload COMMENT writes a file" 'wait_for "test \$(ls $persistent/uploads 2>/dev/null | wc -l) = 1"'
upload=$(ls -d "$persistent"/uploads/*)
OUT=$(cat "$upload")
check "the upload holds the comment, version, projects path and open project" 'has "^comment=nightly check\$" \
  "^backend.backendVersion=$version\$" "^projectManager.projectsPath=$persistent/projects\$" "^projectManager.projectName=default\$" \
  && logged "Upload written to: $upload"'
run upload
wait_for "test \$(ls $persistent/uploads | wc -l) = 2"
OUT=$(cat $(ls -d "$persistent"/uploads/* | grep -v "^$upload\$"))
check "upload without words has no comment" 'has "^backend.backendVersion=" && ! has "^comment="'
run '$.context getServiceReference com.fennerix.backend.vScope4Service'
check "vScope4Service is not registered by default" 'test -z "$(tr -d "[:space:]" <<< "$OUT")"'

finish close y
check "close ends with exit code 0" 'test "$rc" = 0 && logged "app.appFinished appExitCode=0"'

# ---------------------------------------------------------------- second start, restart (issues 3 and 4)
launch
check "second start reopens default" 'logged "project.openProject projectName=default" && ! logged "Creating default project"'
run 'be = $.context getService ($.context getServiceReference com.fennerix.backend.Backend)'
run '$be setupCompleted'
check "Backend service: setup completed kept across a restart" 'has "^true"'
run '$be firstStart'
check "Backend service: first start kept across a restart" 'has "^$firststart"'
run getAutoUpload
check "getAutoUpload after a restart" 'has "^true"'
run "projectsPath $work/elsewhere/projects"
run getProjectsPath
check "projectsPath DIR makes it and getProjectsPath prints it" 'has "^$work/elsewhere/projects" && test -d "$work/elsewhere/projects"'
starts=$(count app.appStarted)
run restart
restarted "$starts"
check "restart ends the launch with 23" 'grep -q "appFinished appExitCode=23 reason=Console command" "$log"'
run 'getprop osgi.clean'
check "the next launch runs with osgi.clean=true and onetime.props is gone" 'has "osgi.clean=true" && test ! -e "$persistent/onetime.props"'
run backendState
check "backendState prints running after the restart" 'has "^running"'
run getProjectsPath
check "the next start uses the projects path" 'has "^$work/elsewhere/projects"'
finish close y

# ---------------------------------------------------------------- Windows process monitor on the wmic stand-in (issue 5)
JAVA_OPTS=-Dosgi.os=win32 launch
run processInformation
javapid=$(pgrep -P "$pid" java)
now=$(date +%s%3N)
sample=$(grep -oE 'sampleTime = [0-9]+' <<< "$OUT" | grep -oE '[0-9]+$')
check "processInformation lists this JVM's counters" 'has "^Process properties for process $javapid@" \
  "^  diskReadBytes = [0-9]+" "^  userTime = [0-9]+" "^  kernelTime = [0-9]+" "^  pageFaults = [0-9]+" \
  && test -n "$sample" && test $((now - sample)) -lt 60000 -a $((now - sample)) -gt -60000'
finish close y

# ---------------------------------------------------------------- vScope4 mode and backendDebug (issue 5)
JAVA_OPTS="-DvScope4Mode=true -DbackendDebug=true -Dorg.osgi.service.log.admin.loglevel=INFO" launch
run '$.context getServiceReference com.fennerix.backend.vScope4Service'
check "vScope4Mode=true registers vScope4Service" 'has "com.fennerix.backend.vScope4Service" && logged "Registered vScope4Service service"'
check "backendDebug=true forwards the framework's log entries to log4j" \
  'logged "INFO +\[Equinox Log Thread.*\] [a-z.]+ - (ServiceEvent|BundleEvent) "'
finish close y

# ---------------------------------------------------------------- out of memory, then jvmExit (issue 4)
JAVA_OPTS="-Xmx96m -DoomHeapDumpFile=oom.hprof" launch
starts=$(count app.appStarted)
run triggerOOM
restarted "$starts"
check "triggerOOM writes oom.status and the heap dump, then restarts" \
  'grep -q "Wrote status to: $persistent/oom.status" "$log" && grep -q "appFinished appExitCode=23 reason=Out of memory" "$log" \
  && test -s "$persistent/oom.hprof"'
check "the next start reads and deletes oom.status" \
  'logged "Found status file from earlier OutOfMemory shutdown: $persistent/oom.status" && test ! -e "$persistent/oom.status"'
finish 'jvmExit 5'
check "jvmExit 5 ends with exit code 5" 'test "$rc" = 5'

echo "$passed passed, $failed failed"
[ "$failed" = 0 ]
