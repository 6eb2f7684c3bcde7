/*
 * Lifecycle contract for presenters: call init before use, release when done.
 */
package com.telvitra.kongdoctor.presenter;

public abstract class BasePresenter {

    public abstract void init();
    public abstract void release();

}
