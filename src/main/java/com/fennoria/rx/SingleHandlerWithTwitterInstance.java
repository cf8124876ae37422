package com.fennoria.rx;

import io.a.m;

import twitter4j.ar;

public interface SingleHandlerWithTwitterInstance<T> {
    /**
     * Implementations report through emitter and may throw. Only some exception types are caught
     * by the caller.
     */
    void handle(m<T> emitter, ar twitterInstance) throws Throwable;
}
