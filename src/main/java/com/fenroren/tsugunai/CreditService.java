/*
 * Every network call goes through send, which starts a fresh thread, and every answer comes back
 * through a ResolveCallback, with null meaning the request failed. The fetched credits live in
 * UserModel, and generateFullCredits reads whatever UserModel holds at the time. A posted nickname
 * is stored in UserModel only after the server has answered.
 */
package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sponsor credits: loads them from the credit server, posts the player's nickname there, and builds the credit
 * sections the runtime shows. HTTP runs off the main thread; results come back on the main looper.
 */
public class CreditService {
    private static final String TAG = "CreditService";
    private final ConfigModel configModel;
    private final UserModel userModel;

    public CreditService(ConfigModel configModel, UserModel userModel) {
        this.configModel = configModel;
        this.userModel = userModel;
    }

    // One section per tier, highest first.
    public JSONArray generateFullCredits() {
        JSONArray sections = new JSONArray();
        JSONObject credits = userModel.getSponsorCredits();
        try {
            // Counts down from the last tier, so with three tiers the order is gold, silver,
            // bronze; a tier with no entry still gets a section with an empty names list.
            for (int i = Const.Tiers.length - 1; i >= 0; i--) {
                JSONArray names = credits.optJSONArray(Const.Tiers[i]);
                sections.put(new JSONObject().put("title", Const.Tiers[i]).put("names", names != null ? names : new JSONArray()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create credit sections: " + e.toString());
        }
        // Returns whatever was built before any failure, never null.
        return sections;
    }

    public void loadSponsorCredits() {
        // A null body makes send issue a GET.
        send(null, new ResolveCallback() {
            @Override
            public void invoke(Object data) {
                try {
                    // A failed request yields null, which fails to parse here, so
                    // setSponsorCredits is skipped, the stored credits stay as they were and the
                    // error is only logged.
                    userModel.setSponsorCredits(new JSONObject((String) data));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load credits: " + e.toString());
                }
            }
        });
    }

    // done gets the server's answer, or null when the nickname was not posted.
    public void postCreditNickname(final String nickname, final int tier, final ResolveCallback done) {
        try {
            // Tiers count from 1: tier 1 posts "bronze" and tier 3 posts "gold"; any other value
            // throws here, and the catch turns that into done(null) without sending a request.
            JSONObject post = new JSONObject().put("nickname", nickname).put("tier", Const.Tiers[tier - 1]);
            send(post.toString(), new ResolveCallback() {
                @Override
                public void invoke(Object data) {
                    // The nickname is saved locally only when the server answered, so a failed
                    // post leaves the old nickname in place.
                    if (data != null) {
                        userModel.setCreditNickname(nickname, tier);
                    }
                    done.invoke(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to post nickname: " + e.toString());
            done.invoke(null);
        }
    }

    // GETs the credits URL, or POSTs the body there; callback gets the answer, or null when the request failed.
    private void send(final String body, final ResolveCallback callback) {
        // Bound to the main looper whatever thread calls send, so callbacks always run on the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(configModel.getCreditsUrl()).openConnection();
                    if (body != null) {
                        // Enabling output switches HttpURLConnection to POST; without a body the
                        // request stays a GET.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        OutputStream os = connection.getOutputStream();
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                        os.close();
                    }
                    // Reads the whole answer as one token; a non-success status makes
                    // getInputStream throw and an empty body makes next() throw, and both leave
                    // answer null.
                    answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Credit server request failed: " + e.toString());
                }
                // Copied into a final local so the inner Runnable can capture it.
                final String result = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(result);
                    }
                });
            }
        }).start();
    }
}
