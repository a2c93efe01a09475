package com.google.firebase.components;

/** Passes the held object and the container to Component, then returns the object. */
public final class c_2 implements ComponentFactory {

  public final Object a;

  public c_2(Object value) {
    a = value;
  }

  @Override
  public final Object create(ComponentContainer container) {
    // Every call returns the same held object after this call.
    Component.access$35000(a, container);
    return a;
  }
}
