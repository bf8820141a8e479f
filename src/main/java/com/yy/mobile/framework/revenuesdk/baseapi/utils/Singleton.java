/*
 * Lazily builds one object per holder through the subclass's create().
 */
package com.yy.mobile.framework.revenuesdk.baseapi.utils;

/**
 * Creates its object once, on the first get(), and hands out the same one after.
 */
public abstract class Singleton<T> {

    /**
     * volatile makes the fully built object visible to threads that skip the lock after the first
     * check.
     */
    private volatile T instance;

    protected abstract T create();

    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = create();
                }
            }
        }
        return instance;
    }
}
