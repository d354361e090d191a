package model;

/**
 * Marker type of the serialisable model, extended by the app.serial resource interfaces.
 */
public interface SpecNode {
}
