/*
 * Builds a fresh TokenBucket each time the cache asks for one. It fills the bucket with a random
 * token and, when a Request is passed, with the client IP and User-Agent.
 */
package org.mirebex.http.server.task.helper;

import java.security.SecureRandom;
import java.util.Random;

import org.mirebex.util.datastruct.MSCacheLoader;
import org.mirebex.utils.codec.MSBase64codec;
import org.simpleframework.http.Request;

public class CacheBucketLoader implements MSCacheLoader<String, TokenBucket> {
    private static final Random rnd = new SecureRandom();
    private byte[] rndbytes;

    @Override
    public TokenBucket load(String key, Object req) {
        Request request = (Request) req;
        // 32 bytes from the shared SecureRandom become the token text through MSBase64codec.
        rndbytes = new byte[16*2];
        rnd.nextBytes(rndbytes);
        TokenBucket token = new TokenBucket();
        token.token = MSBase64codec.encode(rndbytes);
        if (request != null) {
            try {
                // If this lookup throws, remoteIp keeps its default "n.a.".
                token.remoteIp = request.getClientAddress().getAddress().getHostAddress();
            } catch (Exception e) {  //Ignore
            }
            token.userAgent = request.getValue("User-Agent");
            // The header value replaces the "n.a." default unconditionally, so a null result
            // leaves userAgent null.
            if (token.userAgent!=null)
                token.userAgent = token.userAgent.replaceAll("[;,]", "_");//-- keep separators out of the value
        }
        return token;
    }
}
