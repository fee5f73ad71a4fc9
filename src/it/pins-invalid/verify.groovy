assert new File(basedir, 'build.log').text.contains('maven-purifier: invalid Nix module coordinate nocolon')
