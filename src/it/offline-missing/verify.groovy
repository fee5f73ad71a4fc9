def lines = new File(basedir, 'build.log').readLines().findAll { it.contains('maven-purifier: Maven could not resolve ') }
assert lines.size() == 2
assert lines[0].contains('could not resolve org.example.missing:one:pom:1 offline, because the lock does not hold it.')
assert lines[1].contains('could not resolve org.example.missing:a:pom:1, ')
assert lines[1].contains(':1, and 1 more offline, because the lock does not hold them.')
