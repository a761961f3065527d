/*
 * Indexes CA certificates by subject name so that a certificate's issuer can be found. Candidates
 * are those whose subject matches the certificate's issuer name. Each candidate is tried in
 * insertion order, and the first whose public key verifies the signature is returned.
 */
package certs.chain

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertificateIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    private val subjectToCerts: MutableMap<X500Principal, MutableSet<X509Certificate>> = LinkedHashMap()

    init {
        caCerts.forEach {
            val subject = it.subjectX500Principal
            // Several CA certificates can share one subject, so each subject keeps an ordered set
            // of certificates, and duplicate certificates are dropped.
            subjectToCerts.getOrPut(subject) { LinkedHashSet() }.add(it)
        }
    }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val issuer = cert.issuerX500Principal
        val subjectCaCerts = subjectToCerts[issuer] ?: return null
        // When verification fails, the next candidate is tried, and the method returns null if no
        // candidate verifies.
        for (caCert in subjectCaCerts) {
            try {
                // Returns normally on success.
                cert.verify(caCert.publicKey)
                return caCert
            } catch (_: Exception) {
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean {
        return other === this || (other is CaCertificateIndex && other.subjectToCerts == subjectToCerts)
    }

    override fun hashCode(): Int {
        return subjectToCerts.hashCode()
    }
}
