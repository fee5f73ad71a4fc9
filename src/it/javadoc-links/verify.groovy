new File(localRepositoryPath, 'downloads/javadoc/index.xml').delete()
def options = new File(basedir, 'target/maven-javadoc-plugin-stale-data.txt').text
assert options.contains("-linkoffline\n'https://docs.example.org/api' '${new File(localRepositoryPath, 'downloads/javadoc/locked').canonicalPath}'")
def log = new File(basedir, 'build.log').text
assert log.contains('locked documentation metadata changed: https://docs.example.org/api/')
assert log.contains('locked documentation metadata is absent')
assert log.contains('unsupported locked documentation metadata file')
assert log.contains('locked documentation directory escapes the repository')
