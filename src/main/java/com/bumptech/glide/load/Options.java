/*
 * Glide's set of load options keyed by Option, also used as a cache key: equality and hash follow
 * the stored map, and updateDiskCacheKey feeds each entry into a digest through its Option.
 */
package com.bumptech.glide.load;

import java.security.MessageDigest;

public final class Options implements Key {
  private final androidx.collection.ArrayMap<Option<?>, Object> values = new com.bumptech.glide.util.CachedHashCodeArrayMap<>();

  public void putAll(Options other) {
    // Entries from other overwrite entries here with the same key; other is left unchanged.
    this.values.putAll((androidx.collection.SimpleArrayMap<Option<?>, Object>) other.values);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return this.values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{values=" + values + '}';
  }

  public <T> Options set(Option<T> option, T value) {
    this.values.put(option, value);
    return this;
  }

  public <T> T get(Option<T> option) {
    // An absent key yields the option's default, but a key stored with a null value returns null,
    // not the default.
    return (this.values.containsKey(option)) ? (T) this.values.get(option) : option.getDefaultValue();
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Walks entries by index so each Option writes its own value into the digest, in the map's
    // storage order.
    for (int i = 0; i < values.size(); i++) {
      update(values.keyAt(i), values.valueAt(i), messageDigest);
    }
  }

  private static <T> void update(
      Option<T> option, Object value, MessageDigest messageDigest) {
    option.update((T) value, messageDigest);
  }
}
