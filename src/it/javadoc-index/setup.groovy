def index = new File(basedir, '../../javadoc-index-repo/downloads/javadoc/index.xml')
index.parentFile.mkdirs()
index.text = '<javadoc version="2"/>'
true
