package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** Hands the held registrar to ComponentRuntime.Builder, then returns it. */
public final class g implements Provider {
  public final ComponentRegistrar a;

  public g(ComponentRegistrar registrar) {
    a = registrar;
  }

  @Override
  public final Object get() {
    // Every call returns the same registrar after this call.
    ComponentRuntime.Builder.access$34800(a);
    return a;
  }
}
