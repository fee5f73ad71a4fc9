def log = new File(basedir, 'build.log').text
assert log.count('maven-purifier: cannot enable locked goal replay: the locked repository session must remain offline') == 1
