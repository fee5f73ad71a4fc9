def pom = new groovy.xml.XmlSlurper().parse(new File(localRepositoryPath, 'org/example/it/pins/1/pins-1.pom'))
assert pom.parent.version.text() == '5.10.2'
assert pom.dependencies.dependency.find { it.artifactId.text() == 'junit' }.version.text() == '4.13.2'
assert pom.build.plugins.plugin.find { it.artifactId.text() == 'maven-install-plugin' }.version.text() == '3.1.3'
def log = new File(basedir, 'build.log').text
assert log.contains('external project input metadata has drifted')
assert log.contains('external project inputs must be a frozen file outside the source tree')
