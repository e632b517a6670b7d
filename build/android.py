#!/usr/bin/env python3
"""Android build step run by Maven (exec-maven-plugin, generate-sources).

Maven resolves the AARs but puts none on a class path, and it has no resource compiler. This step:
1. unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
   target/test-classes), merging META-INF/services;
2. compiles each AAR's res and the app's res with Debian's aapt2 against framework-res.apk (API 29),
   after rewriting what aapt2 2.19 can't read (res folders above API 29, <macro>, android attrs that
   API 29 lacks);
3. links them into target/aapt/resources.apk, with the ids of the shipped R classes pinned;
4. writes each library package's R class from its R.txt with the linked ids.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
WORK = os.path.join(TARGET, 'aapt')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'asia.sytv14.app'
SHIPPED_R = {
    APP_PACKAGE: 'src/main/java/asia/sytv14/app/R.java',
    'androidx.recyclerview': 'src/main/java/androidx/recyclerview/R.java',
}
# android attrs that the libraries use and API 29 lacks; they become private attrs of the same name.
NEWER_ANDROID_ATTRS = {'lStar'}


def read_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def unpack_classes(aars, dest):
    services = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        for item in jar.infolist():
                            if item.is_dir():
                                continue
                            if item.filename.startswith('META-INF/services/'):
                                services.setdefault(item.filename, []).append(jar.read(item).decode())
                                continue
                            if item.filename.startswith('META-INF/'):
                                continue
                            out = os.path.join(dest, item.filename)
                            os.makedirs(os.path.dirname(out), exist_ok=True)
                            with open(out, 'wb') as f:
                                f.write(jar.read(item))
    for name, parts in services.items():
        out = os.path.join(dest, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'w') as f:
            f.write('\n'.join(p.strip() for p in parts) + '\n')


def aapt2(*args):
    result = subprocess.run(['aapt2', *args], capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        raise SystemExit('aapt2 ' + args[0] + ' failed')


def rewrite_res(res):
    """Makes a library's res readable by aapt2 2.19 at API 29."""
    for folder in list(os.listdir(res)):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(res, folder))
    macros = {}
    macro_re = re.compile(r'<macro name="([^"]+)">(.*?)</macro>\s*', re.S)
    xml_files = []
    for root, _, files in os.walk(res):
        for name in files:
            if name.endswith('.xml'):
                xml_files.append(os.path.join(root, name))
    for path in xml_files:
        text = open(path, encoding='utf-8').read()
        for name, value in macro_re.findall(text):
            macros[name] = value.strip()
    for path in xml_files:
        text = open(path, encoding='utf-8').read()
        new = macro_re.sub('', text)
        for _ in range(5):
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
        for attr in NEWER_ANDROID_ATTRS:
            new = new.replace('<attr name="android:%s"/>' % attr, '<attr name="%s" format="float"/>' % attr)
            new = new.replace('<attr name="android:%s" />' % attr, '<attr name="%s" format="float"/>' % attr)
            new = new.replace('android:%s=' % attr, 'app_private_%s=' % attr)
            new = new.replace('"android:%s"' % attr, '"%s"' % attr)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def shipped_ids():
    """The ids of the shipped R classes, as aapt2 --stable-ids lines."""
    lines = []
    for path in SHIPPED_R.values():
        text = open(os.path.join(BASE, path), encoding='utf-8').read()
        for block in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', text, re.S):
            kind = block.group(1)
            if kind == 'styleable':
                continue
            for name, value in re.findall(r'public static int (\w+) = (0x[0-9a-fA-F]+|\d+);', block.group(2)):
                number = int(value, 0)
                res_name = name.replace('_', '.') if kind == 'style' else name
                lines.append('%s:%s/%s = 0x%08x' % (APP_PACKAGE, kind, res_name, number))
    return sorted(set(lines))


def parse_symbols(path):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, linked):
    lines = ['package %s;' % package, '', 'public final class R {', '    private R() {}']
    by_type = {}
    for kind, name in names:
        key = (kind, name)
        if key not in linked:
            for attr in NEWER_ANDROID_ATTRS:
                key = (kind, name.replace('_android_' + attr, '_' + attr))
        if key in linked:
            by_type.setdefault(kind, []).append((name, linked[key]))
    for kind in sorted(by_type):
        lines.append('    public static final class %s {' % kind)
        lines.append('        private %s() {}' % kind)
        for name, (java_type, value) in sorted(by_type[kind]):
            lines.append('        public static %s %s = %s;' % (java_type, name, value))
        lines.append('    }')
    lines.append('}')
    out = os.path.join(TARGET, 'generated-sources', 'aapt', *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    main_aars = read_list('aars-main.txt')
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    os.makedirs(WORK, exist_ok=True)
    stamp = os.path.join(WORK, 'classes.stamp')
    key = '\n'.join(main_aars + ['--'] + test_aars)
    if not os.path.exists(stamp) or open(stamp).read() != key:
        unpack_classes(main_aars, os.path.join(TARGET, 'classes'))
        unpack_classes(test_aars, os.path.join(TARGET, 'test-classes'))
        with open(stamp, 'w') as f:
            f.write(key)

    libraries = []  # (package, R.txt names, compiled zip), deepest dependency first
    for aar in reversed(main_aars):
        name = os.path.basename(aar)[:-4]
        lib_dir = os.path.join(WORK, 'lib', name)
        flat = os.path.join(WORK, name + '.zip')
        with zipfile.ZipFile(aar) as z:
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            names = []
            if 'R.txt' in z.namelist():
                for line in z.read('R.txt').decode('utf-8').splitlines():
                    parts = line.split(None, 3)
                    if len(parts) == 4:
                        names.append((parts[1], parts[2]))
            has_res = any(n.startswith('res/') and not n.endswith('/') for n in z.namelist())
            if has_res and not os.path.exists(flat):
                shutil.rmtree(lib_dir, ignore_errors=True)
                for entry in z.namelist():
                    if entry.startswith('res/') and not entry.endswith('/'):
                        z.extract(entry, lib_dir)
                rewrite_res(os.path.join(lib_dir, 'res'))
                aapt2('compile', '--dir', os.path.join(lib_dir, 'res'), '-o', flat)
        libraries.append((package, names, flat if has_res else None))

    app_flat = os.path.join(WORK, 'app.zip')
    aapt2('compile', '--dir', os.path.join(BASE, 'src/main/res'), '-o', app_flat)
    stable = os.path.join(WORK, 'stable-ids.txt')
    with open(stable, 'w') as f:
        f.write('\n'.join(shipped_ids()) + '\n')
    symbols = os.path.join(WORK, 'R.txt')
    args = ['link', '-I', FRAMEWORK, '--manifest', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
            '--auto-add-overlay', '--no-version-vectors', '--stable-ids', stable,
            '--output-text-symbols', symbols, '-o', os.path.join(WORK, 'resources.apk')]
    for _, _, flat in libraries:
        if flat:
            args += ['-R', flat]
    args += ['-R', app_flat]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        args += ['-A', assets]
    aapt2(*args)

    linked = parse_symbols(symbols)
    written = set(SHIPPED_R)
    for package, names, _ in libraries:
        if package in written or not names:
            continue
        written.add(package)
        write_r(package, names, linked)


if __name__ == '__main__':
    main()
