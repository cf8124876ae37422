/*
 * Callback that gets a Single's emitter together with a ready Twitter client.
 */
package com.fennoria.rx;

import io.reactivex.SingleEmitter;

import twitter4j.Twitter;

public interface SingleHandlerWithTwitterInstance<T> {
    void handle(SingleEmitter<T> emitter, Twitter twitterInstance) throws Exception;
}
