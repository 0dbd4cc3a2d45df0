/*
 * Stand-in for a type of the Hadoop fork the code was written for (Apache hadoop-auth has no
 * such type): gives the secret that signs the hadoop.auth cookie.
 */
package org.apache.hadoop.security.authentication.server;

public interface CookieSignatureSecretFactory {
  String getSignatureSecret();
}
