package FenvaNex;

/** A PKCS#12 store; with loadAnyKey a key with no certificate may be selected. */
class PfxStoreHandler extends StoreHandler {

  PfxStoreHandler(boolean loadAnyKey) {
    if (loadAnyKey) parser.allowAnyKey();
  }
}
