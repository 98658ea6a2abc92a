package app.task;

/**
 * Combines cancellation and result access in one type, so holders of a running task need only this
 * handle.
 */
public interface TaskHandle extends Cancellable, Resultable {
}
