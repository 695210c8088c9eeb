package app.face.will.encode;

/**
 * Declares no methods, so implementing it requires nothing.
 */
public interface FrameSink {
}
