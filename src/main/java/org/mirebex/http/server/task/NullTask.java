/*
 * Answers a request with status 200 and an empty body after the shared Task setup; a setup failure
 * is only printed, and the body is closed either way.
 */
package org.mirebex.http.server.task;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class NullTask extends Task {

    public NullTask(Request request, Response response) {
        super(request, response);
    }

    public void run() {

        try {
            super.run();
            response.setCode(Status.OK.getCode());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // close connection
        body.close();
    }

    public String getTaskName() {
        return "null";
    }

}
