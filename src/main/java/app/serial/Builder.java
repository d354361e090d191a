package app.serial;

/**
 * What builds a serialisable resource (see ResourceSpec).
 */
public interface Builder {
}
