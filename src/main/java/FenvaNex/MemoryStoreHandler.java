package FenvaNex;

/** The default store handler: every store is read into memory through the JCA. */
class MemoryStoreHandler extends StoreHandler {

  MemoryStoreHandler() {
  }

  /** Chooses the entry with this alias for the key and PEM getters; other text keeps the loaded one. */
  void setAlias(String alias) {
    aliasEntry = null;
    for (int i = 0; alias != null && alias.length() > 0 && i < parser.getEntries().size(); i++) {
      CertEntry e = (CertEntry) parser.getEntries().get(i);
      if (alias.equals(e.alias)) aliasEntry = e;
    }
  }
}
