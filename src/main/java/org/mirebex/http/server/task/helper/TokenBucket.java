/*
 * Data holder for a random token plus client IP, user agent and note.
 */
package org.mirebex.http.server.task.helper;

public class TokenBucket {
    public String token;
    public String remoteIp = "n.a.";
    public String userAgent = "n.a.";
    public String note = "n.a.";
}
