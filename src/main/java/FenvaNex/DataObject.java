package FenvaNex;

/** The base of the byte data holders. */
abstract class DataObject {
}
