#!/usr/bin/env python3
"""Dev-time helper (not part of the build): computes the transitive closure of
AndroidX/Compose artifacts with Gradle-like 'highest version wins' semantics,
fetching POMs through Maven itself (one mvn run per BFS level), and prints
<dependency> blocks with exclusions *:* for pom.xml.
usage: closure.py main:g:a:v ... test:g:a:v ..."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
M2 = os.path.expanduser('~/.m2/repository')
NS = {'m': 'http://maven.apache.org/POM/4.0.0'}
SKIP = {('org.jetbrains.kotlin','kotlin-stdlib-common'), ('org.jetbrains.kotlin','kotlin-stdlib-jdk7'),
        ('org.jetbrains.kotlin','kotlin-stdlib-jdk8')}
def vkey(v):
    return [int(x) if x.isdigit() else -1 for x in re.split(r'[.-]', v)]
def pom_path(g,a,v): return f"{M2}/{g.replace('.','/')}/{a}/{v}/{a}-{v}.pom"
def fetch(coords):
    need=[c for c in coords if not os.path.exists(pom_path(*c))]
    if not need: return
    deps=''.join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>" for g,a,v in need)
    d=tempfile.mkdtemp()
    open(d+'/pom.xml','w').write(f"<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
    r=subprocess.run(['mvn','-B','-q','-f',d+'/pom.xml','dependency:resolve'],capture_output=True,text=True)
    if r.returncode: print(r.stdout[-3000:],file=sys.stderr)
def parse(g,a,v):
    t=ET.parse(pom_path(g,a,v)).getroot()
    pk=t.findtext('m:packaging',default='jar',namespaces=NS)
    out=[]
    for d in t.findall('m:dependencies/m:dependency',NS):
        sc=d.findtext('m:scope',default='compile',namespaces=NS)
        if sc not in ('compile','runtime') or d.findtext('m:optional',namespaces=NS)=='true': continue
        dv=(d.findtext('m:version',namespaces=NS) or '').strip('[]').split(',')[0]
        if '$' in dv or not dv:
            print(f'WARN unresolved version {d.findtext("m:artifactId",namespaces=NS)} {dv} in {a}',file=sys.stderr); continue
        out.append((d.findtext('m:groupId',namespaces=NS),d.findtext('m:artifactId',namespaces=NS),dv))
    redirect=any(dg==g and da in (a+'-android',a+'-jvm') for dg,da,_ in out)
    return pk,out,redirect
roots={'main':[],'test':[]}
# pins: 'pin:g:VERSION' pins a whole group, 'pin:g:a:VERSION' one artifact (like Gradle's aligned constraints)
PIN={}
for arg in sys.argv[1:]:
    parts=arg.split(':')
    if parts[0]=='pin':
        PIN[tuple(parts[1:-1])]=parts[-1]; continue
    s,g,a,v=parts; roots[s].append((g,a,v))
def pinned(g,a,v): return PIN.get((g,a)) or PIN.get((g,)) or v
def closure(rootlist):
    best={}; frontier=[(g,a,pinned(g,a,v)) for g,a,v in rootlist]
    for g,a,v in frontier: best[(g,a)]=v
    while frontier:
        fetch(frontier); nxt=[]
        for g,a,v in frontier:
            if best.get((g,a))!=v: continue
            _,deps,_=parse(g,a,v)
            if not g.startswith(('androidx.','org.jetbrains.kotlin','com.google.firebase','com.google.android.gms','com.google.dagger','io.coil-kt')): continue  # leaves: let Maven resolve
            for dg,da,dv in deps:
                dv=pinned(dg,da,dv)
                if (dg,da) in SKIP: continue
                if (dg,da) not in best or vkey(dv)>vkey(best[(dg,da)]):
                    best[(dg,da)]=dv; nxt.append((dg,da,dv))
        frontier=nxt
    res={}
    for (g,a),v in best.items():
        pk,_,red=parse(g,a,v)
        if red or pk=='pom' or (g,a+'-android') in best or (g,a+'-jvm') in best: continue
        res[(g,a)]=(v,'aar' if pk=='aar' else 'jar')
    return res
main=closure(roots['main']); allc=closure(roots['main']+roots['test'])
for (g,a),(v,t) in sorted(allc.items()):
    if (g,a) in main and main[(g,a)][0]!=v: print(f"<!-- WARN {g}:{a} main {main[(g,a)][0]} vs test {v} -->")
for scope,items in (('main',{k:allc[k] for k in allc if k in main}),('test',{k:allc[k] for k in allc if k not in main})):
    print(f"<!-- {scope}: {len(items)} artifacts -->")
    for (g,a),(v,t) in sorted(items.items()):
        print(f"{scope} {t} {g}:{a}:{v}")
