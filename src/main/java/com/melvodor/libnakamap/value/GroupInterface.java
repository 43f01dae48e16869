package com.melvodor.libnakamap.value;

/**
 * An item of a public category: a group or a child category.
 */
public interface GroupInterface {
    String getIcon();
}
