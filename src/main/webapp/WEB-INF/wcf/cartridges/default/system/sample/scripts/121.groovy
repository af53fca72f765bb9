// The file of the stored row renderers-first in the home's site storage, which the download task 120 answers with.
new File(com.raldaro.wcf.prototype.PersistenceManager.siteDir, "storage/renderers-first.xml")
