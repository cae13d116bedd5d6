/*
 * Meets the view-binding contract for KeyPinCodeActivity without binding any view or listener.
 * Both shorter constructors end in the Context form, which stores nothing, so unbind has nothing
 * to release.
 */
package tw.org.norsavia.mobilecert.activity;

import android.content.Context;
import android.view.View;

import butterknife.Unbinder;

public class KeyPinCodeActivity_ViewBinding implements Unbinder {
  public KeyPinCodeActivity_ViewBinding(KeyPinCodeActivity target) {
    this(target, target);
  }

  @Deprecated
  public KeyPinCodeActivity_ViewBinding(KeyPinCodeActivity target, View source) {
    this(target, source.getContext());
  }

  public KeyPinCodeActivity_ViewBinding(KeyPinCodeActivity target, Context context) {
  }

  @Override
  public void unbind() {
  }
}
