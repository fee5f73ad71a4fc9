// pins-1.pom is published by the running Maven, pins-1-build.pom by Maven 4 alone.
['pins-1.pom', 'pins-1-build.pom'].each {
  def pom = new groovy.xml.XmlSlurper().parse(new File(localRepositoryPath, 'org/example/it/pins/1/' + it))
  assert pom.parent.version.text() == '5.10.2'
  assert pom.dependencies.dependency.find { it.artifactId.text() == 'junit' }.version.text() == '4.13.2'
  assert pom.build.plugins.plugin.find { it.artifactId.text() == 'maven-install-plugin' }.version.text() == '3.1.3'
  assert pom.build.pluginManagement.plugins.plugin.find { it.artifactId.text() == 'maven-install-plugin' }.version.text() == '3.1.3'
}
def log = new File(basedir, 'build.log').text
assert log.contains('external project input metadata has drifted')
assert log.contains('external project inputs must be a frozen file outside the source tree')
