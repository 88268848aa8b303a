package com.nortafen.sdk.residential;

/**
 * A value that tells its observers when it changes.
 */
public interface ObservableInterface<T> {

    void addObserver(Observer<T> observer);

    void removeObserver(Observer<T> observer);

    interface Observer<T> {
        void onChange(T value);
    }
}
