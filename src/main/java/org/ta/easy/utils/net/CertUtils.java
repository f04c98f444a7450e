package org.ta.easy.utils.net;

/**
 * Root of the client chain (CertUtils, OkClient, ContentType, OkMethods). Holds no certificate
 * helpers: OkClient builds its client with the platform's default trust, so the JVM's or device's
 * trust store decides which servers are accepted.
 */
abstract class CertUtils {

    /**
     * Package-private, so only the client classes of this package extend the chain.
     */
    CertUtils() {  }
}
