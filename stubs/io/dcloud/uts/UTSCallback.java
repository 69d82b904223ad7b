package io.dcloud.uts;

/**
 * Stand-in for the host runtime's callback type, which no registry serves. The host hands the
 * page's function in as a subclass; fnJS is a slot where module code caches the wrapper it built
 * around the callback. Only what Index.kt uses is here.
 */
public abstract class UTSCallback {
  public Object fnJS;

  /** Calls the page's function with the given arguments. */
  public abstract void invoke(Object... args);
}
