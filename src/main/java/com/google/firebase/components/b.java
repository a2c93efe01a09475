package com.google.firebase.components;

/** Passes the held object and the container to Component, then returns the object. */
public final class b implements ComponentFactory {

  public final Object a;

  public b(Object value) {
    a = value;
  }

  @Override
  public final Object create(ComponentContainer container) {
    // Every call returns the same held object after the call above.
    Component.access$34900(a, container);
    return a;
  }
}
