package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Hands the held registrar to ComponentRuntime, then returns it. */
public final class f implements Provider {
  public final ComponentRegistrar a;

  public f(ComponentRegistrar registrar) {
    a = registrar;
  }

  @Override
  public final Object get() {
    // Every call returns the same registrar after passing it to ComponentRuntime.
    ComponentRuntime.access$34800(a);
    return a;
  }
}
