/*
 * Exposes a Provider through getProvider.
 */
package app.model.provider;

public interface ProductProvider {
    Provider getProvider();
}
