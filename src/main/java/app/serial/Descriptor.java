package app.serial;

/**
 * What a serialisable resource describes itself with (see ResourceBase and ResourceSpec).
 */
public interface Descriptor {
}
