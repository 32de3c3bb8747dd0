package com.bumptech.glide.load.engine.cache;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks2;

import com.bumptech.glide.load.engine.Resource;

public class LruResourceCache extends com.bumptech.glide.util.LruCache<com.bumptech.glide.load.Key, Resource<?>> implements MemoryCache {
  private ResourceRemovedListener listener;

  public LruResourceCache(long size) {
    super(size);
  }

  @Override
  protected void onItemEvicted(com.bumptech.glide.load.Key key, Resource<?> item) {
    // The listener stays null until setResourceRemovedListener is called, and null items are never reported.
    if (listener != null && item != null) {
      listener.onResourceRemoved(item);
    }
  }

  @Override
  public Resource<?> remove(com.bumptech.glide.load.Key key) {
    return super.remove(key);
  }

  @Override
  public void setResourceRemovedListener(ResourceRemovedListener listener) {
    this.listener = listener;
  }

  @Override
  protected int getSize(Resource<?> item) {
    // A null item takes the parent's size rule; any other item reports its own getSize().
    return item == null ? super.getSize(null) : item.getSize();
  }

  @SuppressLint("InlinedApi")
  @Override
  public void trimMemory(int level) {
    // Background or higher levels clear everything. UI hidden or running critical trims to half of
    // getMaxSize(), e.g. 100 becomes 50. Lower levels leave the cache unchanged.
    if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
      clearMemory();
    } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
        || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
      trimToSize(getMaxSize() / 2);
    }
  }
}
