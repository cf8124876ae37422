/*
 * An ArrayList that also implements twitter4j's ResponseList, so a plain list can be used where a
 * ResponseList is required. It carries the rate-limit status given at construction and always
 * reports an access level of 1.
 */
package com.fennoria.util;

import java.util.ArrayList;

import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;

public class MyResponseList<T> extends ArrayList<T>
        implements ResponseList<T> {
    /**
     * Being transient, the status is not written by Java serialization, so a deserialized list
     * returns null here.
     */
    private transient RateLimitStatus rateLimitStatus = null;

    public MyResponseList(RateLimitStatus rateLimitStatus) {
        this.rateLimitStatus = rateLimitStatus;
    }

    @Override
    public int getAccessLevel() {
        return 1;
    }

    @Override
    public RateLimitStatus getRateLimitStatus() {
        return rateLimitStatus;
    }
}
