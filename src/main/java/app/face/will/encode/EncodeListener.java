/*
 * Marker interface: it declares no methods, so implementing it adds no behaviour.
 */
package app.face.will.encode;

public interface EncodeListener {
}
