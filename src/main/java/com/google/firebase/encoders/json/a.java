/*
 * A single shared ObjectEncoder instance. Its encode method passes the value and the
 * ObjectEncoderContext-cast context to JsonDataEncoderBuilder.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class a implements ObjectEncoder {

  public static final a a = new a();

  private a() {}

  @Override
  public final void encode(Object arg0, Object objectContext) {
    JsonDataEncoderBuilder.access$34800(arg0, (ObjectEncoderContext) objectContext);
    throw null;
  }
}
