def javadoc = new File(basedir, 'javadoc.jsonl').readLines().findAll { it.startsWith('{"event":"javadoc"') }
assert javadoc.size() == 1
assert javadoc[0].startsWith('{"event":"javadoc","project":".","execution":"default-cli","options":"')
assert javadoc[0].contains('-windowtitle\\u000a\'Purifier Record\'')
assert !new File(basedir, 'skipped.jsonl').text.contains('"event":"javadoc"')
