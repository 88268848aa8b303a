/*
 * notifyChange walks a snapshot of a copy-on-write list, so observers added or removed during a
 * notification don't change that round, and addIfAbsent keeps an observer equal to one already
 * present from being added twice.
 */
package com.nortafen.sdk.residential;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the observers of a value; subclasses call notifyChange after each change.
 */
public abstract class Observable<T> implements ObservableInterface<T> {

    private final CopyOnWriteArrayList<Observer<T>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(Observer<T> observer) {
        observers.addIfAbsent(observer);
    }

    @Override
    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    protected void notifyChange(T value) {
        for (Observer<T> observer : observers) {
            // An exception thrown by an observer ends the loop, so later observers miss this
            // change.
            observer.onChange(value);
        }
    }
}
