// Stand-in for com.textcount.TweetLengthCounter (an unidentified library no registry serves): counts
// a tweet's weighted length with twitter-text.
package com.textcount;

import com.twitter.twittertext.TwitterTextConfiguration;
import com.twitter.twittertext.TwitterTextParser;

public class TweetLengthCounter {
    private TwitterTextConfiguration mConfig;

    public void init() {
        mConfig = TwitterTextConfiguration.getDefaultConfig();
    }

    public int count(String text) {
        return TwitterTextParser.parseTweet(text, mConfig).weightedLength;
    }
}
