package app.files;

/**
 * Base of the file helper classes.
 */
abstract class FileBase {
}
