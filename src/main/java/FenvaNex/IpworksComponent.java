package FenvaNex;

/** The callback of the card validation engine, implemented by its bean. */
public interface IpworksComponent {

  void fireError(int errorCode, String description);
}
