package FenvaNex;

/** A bean that receives the 3-D Secure 1.0.2 engine's events. */
public interface MpiEventSource extends EventSource {
}
