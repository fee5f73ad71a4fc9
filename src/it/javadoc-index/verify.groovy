assert new File(basedir, 'build.log').text.contains('unsupported locked documentation index')
