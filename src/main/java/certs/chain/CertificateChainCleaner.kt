/*
 * Declares chain cleaning for a hostname; indexing the companion with a trust manager asks the
 * current platform to build the matching cleaner.
 */
package certs.chain

import platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract  class CertificateChainCleaner {

    abstract fun clean(chain: List<Certificate>, hostname: String): List<Certificate>
    companion object Default {

        operator fun get(trustManager: X509TrustManager): CertificateChainCleaner {
            return Platform.instance.platform().buildCertificateChainCleaner(trustManager)
        }
    }
}
