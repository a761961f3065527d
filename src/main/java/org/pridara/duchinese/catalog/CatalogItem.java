package org.pridara.duchinese.catalog;

/**
 * Common base of the catalog's lessons and courses (JsonLesson, JsonCourse): anything the server
 * lists under an id.
 */
public abstract class CatalogItem {
    public abstract String getIdentifier();
}
