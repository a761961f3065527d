/*
 * Declares a final class with no fields or methods, so it carries no behavior.
 */
package org.pridara.duchinese.models.json;

public final class JsonUtils {}
