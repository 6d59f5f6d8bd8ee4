package alvaria;

/**
 * A list of Header objects. The library only names this type so far.
 */
public class HeaderList {
}
