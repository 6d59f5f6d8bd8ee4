package FenvaNex;

/**
 * Stand-in for the Windows certificate store (store types 11 and 12), which
 * this platform does not have: opening it fails with a clear error.
 */
class WindowsStoreHandler extends StoreHandler {

  WindowsStoreHandler() {
  }

  @Override
  void open(int storeType, byte[] store, String password) {
    throw new EngineException(271, "Store type not supported: the Windows certificate store is not available on this platform.");
  }
}
