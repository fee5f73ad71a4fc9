def log = new File(basedir, 'build.log').text
def warnings = log.readLines().findAll { it.contains('maven-purifier: this is Maven ') && it.contains('the lock was made with Maven 0.0.') }
assert warnings.size() == 2
assert warnings.count { it.contains('this is Maven 4.0.0-rc-6,') } == 1
assert !log.contains("the lock was made with Maven ${mavenVersion}.")
