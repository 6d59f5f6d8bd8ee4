package alvaria;

/**
 * A list of HTTPCookie objects. The library only names this type so far.
 */
public class HTTPCookieList {
}
