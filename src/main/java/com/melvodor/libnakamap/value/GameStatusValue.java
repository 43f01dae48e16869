package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A user's profile for one game (a game status): the game, the profile's text and its capture
 * images.
 */
public class GameStatusValue implements Serializable {
    private final GameValue game;
    private final String description;
    private final List<AssetValue> images;

    public GameStatusValue(JSONObject json) {
        game = new GameValue(json.optJSONObject("game"));
        description = JSONUtil.getString(json, "description", "");
        images = ValueLists.list(json.optJSONArray("images"), AssetValue::new);
    }

    public GameValue getGame() {
        return game;
    }

    public String getDescription() {
        return description;
    }

    public List<AssetValue> getImages() {
        return images;
    }
}
