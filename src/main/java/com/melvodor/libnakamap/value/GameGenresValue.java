/*
 * Represents one row of the game search, either a genre or a single game, and type tells a caller
 * which kind it holds. The JSON constructor only produces a GENRES row, with no game and no next
 * page. createFromGameValue wraps a GameValue as a GAMES row that carries the game in item and the
 * paging token in nextPage. As in the other value classes, setters write into one instance and
 * build() returns that instance.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A game genre of the game search, or a game listed under one (type tells which).
 */
public class GameGenresValue implements Serializable, Cloneable {
    private String key;
    private String name;
    private String icon;
    private String sort;
    private GameValue item;
    private Type type;
    private String nextPage;

    public GameGenresValue() {}

    public GameGenresValue(JSONObject json) {
        // With a null object the method returns before the assignments below, so type stays null,
        // not GENRES.
        if (json == null) return;
        key = JSONUtil.getString(json, "key", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        sort = JSONUtil.getString(json, "sort", null);
        // Genre rows parsed from JSON never carry a game or a next page. Only createFromGameValue
        // and the full constructor set those.
        item = null;
        type = Type.GENRES;
        nextPage = null;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getSort() {
        return sort;
    }

    public GameValue getItem() {
        return item;
    }

    public Type getType() {
        return type;
    }

    public String getNextPage() {
        return nextPage;
    }

    public GameGenresValue(String key, String name, String icon, String sort, GameValue item, Type type, String nextPage) {
        this.key = key;
        this.name = name;
        this.icon = icon;
        this.sort = sort;
        this.item = item;
        this.type = type;
        this.nextPage = nextPage;
    }

    /**
     * Copies the game's name and icon to the row's top level and leaves key and sort null. For a
     * game named "Puzzle" with next page "2", the result is (null, "Puzzle", icon, null, game,
     * GAMES, "2"). A null game throws NullPointerException at game.getName().
     */
    public static GameGenresValue createFromGameValue(GameValue game, String nextPage) {
        return new GameGenresValue(null, game.getName(), game.getIcon(), null, game, Type.GAMES, nextPage);
    }

    public enum Type {
        GENRES, GAMES
    }

    public static GameGenresValueBuilder builder() {
        return new GameGenresValueBuilder(new GameGenresValue());
    }

    public GameGenresValueBuilder toBuilder() {
        // The clone is shallow: the copy shares the same GameValue in item with the original.
        try {
            return new GameGenresValueBuilder((GameGenresValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class GameGenresValueBuilder {
        private final GameGenresValue value;

        private GameGenresValueBuilder(GameGenresValue value) {
            this.value = value;
        }

        public GameGenresValueBuilder key(String key) {
            value.key = key;
            return this;
        }

        public GameGenresValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public GameGenresValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public GameGenresValueBuilder sort(String sort) {
            value.sort = sort;
            return this;
        }

        public GameGenresValueBuilder item(GameValue item) {
            value.item = item;
            return this;
        }

        public GameGenresValueBuilder type(Type type) {
            value.type = type;
            return this;
        }

        public GameGenresValueBuilder nextPage(String nextPage) {
            value.nextPage = nextPage;
            return this;
        }

        public GameGenresValue build() {
            return value;
        }
    }
}
