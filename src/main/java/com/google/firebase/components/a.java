package com.google.firebase.components;

/** Passes the held object and the container to Component, then returns the object. */
public final class a implements ComponentFactory {

  /**
   * The held object is set once here and returned unchanged by create.
   */
  public final Object a;

  public a(Object value) {
    a = value;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Component.access$34800(a, container);
    // Every call returns this same instance; no new object is created.
    return a;
  }
}
