package app.image.support;

public abstract class ImageSupport {

    /**
     * Creates a new instance of the ImageSupport.
     *
     * @return new {@link ImageSupport} instance
     */
    public static ImageSupport create() {
        // Always returns a new DefaultImageSupport, a class visible only inside this package.
        return new DefaultImageSupport();
    }
}
