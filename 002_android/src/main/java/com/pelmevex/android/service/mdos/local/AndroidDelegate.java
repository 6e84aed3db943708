/*
 * Declares the calls made from the JavaScript side into Android. JSDelegate extends it, so one
 * object answers both directions. _newPlayer returns a Player for a given unique key string.
 */
package com.pelmevex.android.service.mdos.local;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface containing the JavaScript to Android callbacks.
 */
public interface AndroidDelegate {

    void ready();

    void close();

    void openURL(String url);

    Player _newPlayer (String uniqueKey);

    Map<String, String> getSystemInfo();

    Map<String, String> getSession();

    Map<String, String> getSocialVars();

    boolean twitterCanTweet();

    int getOrientation();

    void rewardConfirmation();

    boolean attribution(HashMap<String, String> message);
}
