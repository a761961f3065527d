package certs.chain

import java.security.cert.X509Certificate

/**
 * Finds the trusted CA certificate that issued a given certificate.
 */
interface TrustRootIndex {
/**
 * Returns the trusted CA certificate that signed [cert], or null if no trusted CA
 * certificate was used to verify it.
 */
    fun findIssuer(cert: X509Certificate): X509Certificate?
}
