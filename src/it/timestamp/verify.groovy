import java.util.jar.JarFile

def years = { String name -> new JarFile(new File(basedir, 'target/' + name)).entries().toList()*.timeLocal*.year.toSet() }
assert years('timestamp-1.jar') == [1980] as Set
assert years('set.jar') == [2001] as Set
