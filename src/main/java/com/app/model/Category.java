/*
 * Holds an id and a name; equals and hashCode both use only the id, so two instances with one id
 * but different names count as one.
 */
package com.app.model;

/**
 * A privacy choice for albums. Two categories are equal when their ids are.
 */
public class Category {
    private long id;
    private String name;

    public Category(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Category && id == ((Category) o).id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
