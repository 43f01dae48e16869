package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.UserValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The params of a request made as a user: the user's token. The map that build() gives is the
 * builder's own and may be changed further (API methods take path keys out of it).
 */
public class DefaultRequestParamsBuilder {
    protected final Map<String, String> mParams = new HashMap<>();

    protected DefaultRequestParamsBuilder(UserValue user) {
        if (user != null) {
            APIUtil.setUserToken(mParams, user);
        }
    }

    public static DefaultRequestParamsBuilder of(UserValue user) {
        return new DefaultRequestParamsBuilder(user);
    }

    protected static String flag(boolean on) {
        return on ? "1" : "0";
    }

    public Map<String, String> build() {
        return mParams;
    }
}
