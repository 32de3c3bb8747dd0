package com.bumptech.glide.load.engine.a0;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;

import com.bumptech.glide.load.engine.u;

public class LruResourceCache extends com.bumptech.glide.r.g_2<com.bumptech.glide.load.f_2, u<?>> implements h {
  private h.a listener;

  public LruResourceCache(long size) {
    super(size);
  }

  @Override
  protected void a_5(com.bumptech.glide.load.f_2 key, u<?> item) {
    // The listener stays null until a(h.a) is called, and null items are never reported.
    if (listener != null && item != null) {
      listener.a(item);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public u<?> a(com.bumptech.glide.load.f_2 key) {
    return (u<?>) super.c_5(key);
  }

  @Override
  public void a(h.a listener) {
    this.listener = listener;
  }

  @Override
  protected int b(u<?> item) {
    // A null item takes the parent's size rule; any other item reports its own b().
    return item == null ? super.b(null) : item.b();
  }

  @SuppressLint("InlinedApi")
  @Override
  public void a(int level) {
    // Background or higher levels clear everything. UI hidden or running critical passes half of
    // b() to a, e.g. 100 becomes 50. Lower levels leave the cache unchanged.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
      a();
    } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      a(b() / 2);
    }
  }
}
