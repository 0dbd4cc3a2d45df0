/*
 * Supplies the secret used to sign the hadoop.auth cookie. It fetches the cluster server key
 * through the security library and returns the key's raw bytes as a string, or null with a warning
 * when no key comes back.
 */
package com.galvitor.security.maprauth;

import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;

import org.apache.hadoop.security.authentication.server.CookieSignatureSecretFactory;
import org.apache.log4j.Logger;

public class MaprSignatureSecretFactory implements CookieSignatureSecretFactory {
  private static final Logger LOG = Logger.getLogger(MaprSignatureSecretFactory.class);

  @Override
  public String getSignatureSecret() {
    String signatureSecret = null;
    MutableInt err = new MutableInt();
    Security.Key key = com.galvitor.security.Security.GetKey(Security.ServerKeyType.ServerKey, err);
    // Only a null key counts as missing; in that case the method returns null.
    if (key != null){
      // The key bytes are turned into text with the platform default charset.
      signatureSecret = new String(key.getKey().toByteArray());
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder()
          .append("Picked up ")
          .append(Security.ServerKeyType.ServerKey.name())
          .append(" to sign ")
          .append("hadoop.auth")
          .append(" cookie").toString());
      }
    } else {
      LOG.warn("Couldn't retrieve " + Security.ServerKeyType.ServerKey.name()
          + ", most likely because MapR security is not enabled.");
    }
    return signatureSecret;
  }
}
