/*
 * Holds shared render property keys: an image destination string, a flag for whether replacement
 * text is a link, and an untyped image size.
 */
package app.image.support;

import render.RenderProperty;

public abstract class ImageOptions {

    public static final RenderProperty<String> destination =
            RenderProperty.of("image-destination");

    public static final RenderProperty<Boolean> replacementTextIsLink =
            RenderProperty.of("image-replacement-text-is-link");

    public static final RenderProperty<Object> size =
            RenderProperty.of("image-size");

}
