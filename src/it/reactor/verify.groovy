def lines = { name -> new File(basedir, name).readLines() }
def installs = { List<String> record, String artifactId, String extension ->
  record.count { it.startsWith('{"event":"install","groupId":"org.example.it","artifactId":"' + artifactId + '","version":"1","classifier":"","extension":"' + extension + '"') }
}

def spy = lines('spy.jsonl')
assert spy.size() == spy.toSet().size()
assert spy.any { it.startsWith('{"event":"download","repository":"central","repositoryUrl":"https://repo.maven.apache.org/maven2","url":"https://repo.maven.apache.org/maven2/junit/junit/4.13.2/junit-4.13.2.jar"') }
[['reactor', 'pom'], ['a', 'pom'], ['a', 'jar'], ['b', 'pom'], ['b', 'jar']].each { assert installs(spy, it[0], it[1]) == 1 }

def goal = lines('goal.jsonl')
[['reactor', 'pom'], ['a', 'pom'], ['a', 'jar'], ['b', 'pom'], ['b', 'jar']].each { assert installs(goal, it[0], it[1]) == 1 }
assert goal.contains('{"event":"repository","repository":"central","repositoryUrl":"https://repo.maven.apache.org/maven2"}')
assert !goal.any { it.contains('"event":"runtime"') }

def runtime = lines('runtime.jsonl').findAll { it.contains('"event":"runtime"') }
assert runtime.size() == 1
assert runtime[0].startsWith('{"event":"runtime","projectGroupId":"org.example.it","projectArtifactId":"b","groupId":"org.example.it","artifactId":"a","version":"1"')

def parts = new File(basedir, 'part.jsonl.parts/build').listFiles()
assert parts.size() == 1 && parts[0].name.startsWith('record-')
assert installs(parts[0].readLines(), 'reactor', 'pom') == 1 && installs(parts[0].readLines(), 'a', 'jar') == 0

assert new File(basedir, 'build.log').text.contains('MAVEN_PURIFIER_RECORD is unset')
