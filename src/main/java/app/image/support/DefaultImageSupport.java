package app.image.support;

/**
 * Default implementation of {@link ImageSupport}.
 */
class DefaultImageSupport extends ImageSupport {
}
