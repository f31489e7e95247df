#!/usr/bin/env python3
"""Recomputes left-out.txt: compiles all of src/main/java, leaves out each file that has errors (with a
one-line reason: what it lacks), and repeats until the rest compiles. Run from the project's root.
With --from-current it starts from the list as it stands instead of from an empty one (quicker)."""
import collections, os, re, subprocess, sys

HEADER = ("# Sources of src/main/java that are not in the build yet, one a line with the reason.\n"
          "# The build compiles every other file; tools/left-out.py recomputes this list.\n")


def reasons(log):
    errs = collections.OrderedDict()
    pat = r'\[ERROR\] (?:file://)?\S*?/target/included-sources/(\S+?\.(?:kt|java)):?\[?(\d+)[:,](\d+)\]?:? (.*(?:\n\[ERROR\]   symbol:.*)?)'
    for m in re.finditer(pat, log):
        errs.setdefault(m.group(1), []).append(m.group(4).strip())
    out = {}
    for path, msgs in errs.items():
        names = []
        for msg in msgs:
            for n in re.findall(r"Unresolved reference '([^']+)'", msg) + re.findall(r'symbol:\s+(?:class|variable|method) (\w+)', msg):
                if n not in names:
                    names.append(n)
        out[path] = ('missing: ' + ', '.join(names[:8]) + (' …' if len(names) > 8 else '')) if names \
            else 'does not compile: ' + msgs[0].splitlines()[0][:100]
    return out


def write(entries):
    with open('left-out.txt', 'w') as f:
        f.write(HEADER)
        for path in sorted(entries):
            f.write(f'{path}  # {entries[path]}\n')


def main():
    entries = {}
    if '--from-current' in sys.argv:
        for line in open('left-out.txt'):
            if line.strip() and not line.startswith('#'):
                path, _, why = line.partition('  # ')
                if os.path.exists('src/main/java/' + path.strip()):
                    entries[path.strip()] = why.strip()
    write(entries)
    for _ in range(40):
        r = subprocess.run(['mvn', '-B', '-q', 'compile', '-Dmaven.test.skip'], capture_output=True, text=True)
        log = r.stdout + r.stderr
        if r.returncode == 0:
            print(f'compiles; left out: {len(entries)}')
            return 0
        found = reasons(log)
        if not found:
            print(log[-4000:])
            return 1
        entries.update(found)
        write(entries)
        print(f'left out so far: {len(entries)}', flush=True)
    return 1


if __name__ == '__main__':
    sys.exit(main())
