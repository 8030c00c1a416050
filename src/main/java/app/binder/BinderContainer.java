package app.binder;

/**
 * A holder of binders (see BinderHolder).
 */
public interface BinderContainer {
}
