package FenvaNex;

/** The store handler for PEM, key and SSH files and blobs (store types 6 and up). */
class PemStoreHandler extends StoreHandler {

  PemStoreHandler() {
  }
}
