package J3;

/**
 * A name that could not be checked in; unchecked.
 */
class DuplicateNameX extends RuntimeException {
}
