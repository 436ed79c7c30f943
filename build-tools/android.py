#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for here.

  prepare      run before `mvn`: installs a one-file Maven extension that resolves every AAR as a
               jar, then gives each AAR the build needs a `.jar` (its classes) beside it in the
               local repository.
  resources C  run by the pom (generate-sources) with the test class path C: aapt makes R for the
               app and every AAR on C, and the resource apk plus test_config.properties that
               Robolectric reads.
"""
import io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser('~/.m2/repository')
TARGET = os.path.join(ROOT, 'target')
EXT = ('local.build', 'aar-as-jar', '1')
HANDLER = '''<component-set><components><component>
<role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
<implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
<configuration><type>aar</type><extension>jar</extension><language>java</language>
<addedToClasspath>true</addedToClasspath></configuration></component></components></component-set>
'''


def mvn(*args, pom=None):
    cmd = ['mvn', '-B'] + (['-f', pom] if pom else []) + list(args)
    return subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)


def install_extension():
    group, artifact, version = EXT
    folder = os.path.join(REPO, *group.split('.'), artifact, version)
    jar = os.path.join(folder, f'{artifact}-{version}.jar')
    if os.path.exists(jar):
        return
    os.makedirs(folder, exist_ok=True)
    with zipfile.ZipFile(jar, 'w') as z:
        z.writestr('META-INF/plexus/components.xml', HANDLER)
    with open(jar[:-4] + '.pom', 'w') as f:
        f.write(f'<project><modelVersion>4.0.0</modelVersion><groupId>{group}</groupId>'
                f'<artifactId>{artifact}</artifactId><version>{version}</version></project>\n')


def artifact_path(coords, ext):
    group, artifact, version = coords
    return os.path.join(REPO, *group.split('.'), artifact, version, f'{artifact}-{version}.{ext}')


def write_classes_jar(aar, jar):
    """Writes the AAR's classes.jar, with the entries of its libs/*.jar, as a plain jar."""
    seen = set()
    with zipfile.ZipFile(aar) as a, zipfile.ZipFile(jar + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        inner = ['classes.jar'] + [n for n in a.namelist() if n.startswith('libs/') and n.endswith('.jar')]
        for name in inner:
            if name not in a.namelist():
                continue
            with zipfile.ZipFile(io.BytesIO(a.read(name))) as z:
                for entry in z.namelist():
                    if entry not in seen:
                        seen.add(entry)
                        out.writestr(entry, z.read(entry))
    os.replace(jar + '.tmp', jar)


def prepare():
    install_extension()
    for _ in range(6):
        result = mvn('dependency:resolve')
        missing = sorted(set(re.findall(r'([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)', ''.join(
            re.split(r'could not be resolved:|Could not find artifact', line, 1)[-1]
            for line in result.stdout.splitlines(True)
            if 'could not be resolved:' in line or 'Could not find artifact' in line))))
        if result.returncode == 0:
            return
        if not missing:
            sys.stdout.write(result.stdout[-4000:])
            sys.exit('prepare: dependency resolution failed')
        fetch = os.path.join(TARGET, 'aar-fetch')
        os.makedirs(fetch, exist_ok=True)
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                       '<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                       '</exclusion></exclusions></dependency>' for g, a, v in missing)
        with open(os.path.join(fetch, 'pom.xml'), 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId>'
                    f'<artifactId>aar-fetch</artifactId><version>1</version><dependencies>{deps}'
                    '</dependencies></project>\n')
        got = mvn('dependency:resolve', pom=os.path.join(fetch, 'pom.xml'))
        if got.returncode != 0:
            sys.stdout.write(got.stdout[-4000:])
            sys.exit('prepare: could not fetch ' + ', '.join(':'.join(m) for m in missing))
        for coords in missing:
            jar = artifact_path(coords, 'jar')
            write_classes_jar(artifact_path(coords, 'aar'), jar)
            for stale in (jar + '.lastUpdated',):
                if os.path.exists(stale):
                    os.remove(stale)
    sys.exit('prepare: dependencies still unresolved')


def fix_values(text):
    # aapt (v1) reads neither aapt2's short id form nor attributes newer than its framework-res.
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"[^>]*/>|\s+android:lStar="[^"]*"',
                  '', text)


def resources(classpath):
    work = os.path.join(TARGET, 'aar-res')
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for jar in classpath.split(os.pathsep):
        aar = jar[:-4] + '.aar'
        if not jar.endswith('.jar') or not os.path.exists(aar):
            continue
        out = os.path.join(work, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            manifest = z.read('AndroidManifest.xml').decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            if not names:
                continue
            if not os.path.isdir(out):
                for name in names:
                    path = os.path.join(out, name)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(name)
                    if name.endswith('.xml'):
                        data = fix_values(data.decode()).encode()
                    with open(path, 'wb') as f:
                        f.write(data)
        res_dirs.append(os.path.join(out, 'res'))
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk, '-J', gen,
            '--extra-packages', ':'.join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                'android_custom_package=com.bribeno.signage\n')


if __name__ == '__main__':
    if sys.argv[1:2] == ['prepare']:
        prepare()
    elif sys.argv[1:2] == ['resources']:
        resources(sys.argv[2])
    else:
        sys.exit(__doc__)
