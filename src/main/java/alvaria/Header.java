package alvaria;

/**
 * An HTTP header. The library only names this type so far.
 */
public class Header {
}
