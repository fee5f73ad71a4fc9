import java.security.MessageDigest

// One project entry per key: each invocation gives another maven-purifier.root, so another key.
def locked = new File(localRepositoryPath, 'downloads/javadoc/locked')
locked.mkdirs()
new File(locked, 'element-list').text = 'org.example.lib\n'
def sha = MessageDigest.getInstance('SHA-256').digest(new File(locked, 'element-list').bytes).encodeHex().toString()
def entry = { String key, String directory, String source ->
  "<project id=\"$key\"><execution id=\"default-cli\"><link url=\"https://docs.example.org/api/\" directory=\"$directory\">$source</link></execution></project>"
}
new File(localRepositoryPath, 'downloads/javadoc/index.xml').text = '<javadoc version="1">' +
    entry('javadoc-links', 'downloads/javadoc/locked', "<source name=\"element-list\" sha256=\"$sha\"/>") +
    entry('it/javadoc-links', 'downloads/javadoc/locked', "<source name=\"element-list\" sha256=\"${'0' * 64}\"/>") +
    entry('target/it/javadoc-links', 'downloads/javadoc/locked', '') +
    entry('../target/it/javadoc-links', 'downloads/javadoc/locked', "<source name=\"index.html\" sha256=\"$sha\"/>") +
    entry('../../target/it/javadoc-links', '../outside', "<source name=\"element-list\" sha256=\"$sha\"/>") +
    '</javadoc>'
true
